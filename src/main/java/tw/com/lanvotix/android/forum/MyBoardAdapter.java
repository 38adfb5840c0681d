/*
 * Shows the user's boards as list rows, either a title only or a title with a board image. The
 * image is loaded through ImageLoader, with a placeholder shown while it loads. The layout follows
 * the "simple_list" preference read at construction and setSimpleList afterwards. The layout is
 * also reported as the item view type, so the list recycles rows only within the same layout. The
 * add, remove and move methods edit the backing list in place and call notifyDataSetChanged so the
 * list redraws.
 */
package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tw.com.lanvotix.android.forum.data.Board;

public class MyBoardAdapter extends BaseAdapter
{
	private ArrayList<Board> data;
	private DisplayImageOptions displayOptions;
	private boolean simpleList;
	
	private LayoutInflater inflater;
	
	public MyBoardAdapter(Context context, ArrayList<Board> data)
	{
		this.data = data;
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		// Copies the shared default options and replaces only the loading image, so the shared
		// defaults stay as they are.
		optionsBuilder.cloneFrom(Static.defaultDisplayImageOptions());
		optionsBuilder.showImageOnLoading(R.drawable.board_placeholder);
		displayOptions = optionsBuilder.build();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		simpleList = prefs.getBoolean("simple_list", false);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return data.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// At any moment every row has the same type; after setSimpleList the type changes, so a
		// row of the old layout is not handed back as convertView for the new one.
		return simpleList ? 1 : 0;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		Holder holder;
		// A holder is created only along with a new row; imageView stays null for simple rows,
		// which is why the image load below runs only for full rows.
		if (convertView == null)
		{
			holder = new Holder();
			if (simpleList)
			{
				view = inflater.inflate(R.layout.forum_myboard_listitem_simple,
						parent, false);
				holder.titleView = (TextView) view.findViewById(R.id.title);
			}
			else
			{
				view = inflater.inflate(R.layout.forum_myboard_listitem,
						parent, false);
				holder.titleView = (TextView) view.findViewById(R.id.title);
				holder.imageView = (ImageView) view.findViewById(R.id.image);
			}
			// Sets list layout params on the row explicitly: full width and wrapped height.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			
			view.setTag(holder);
		}
		else
		{
			view = convertView;
			holder = (Holder) view.getTag();
		}
		Board item = data.get(position);
		holder.data = item;
		holder.titleView.setText(item.title);
		if (!simpleList)
			ImageLoader.getInstance().displayImage(item.boardImage,
					holder.imageView, displayOptions);
		
		return view;
	}
	
	public ArrayList<Board> getData()
	{
		return data;
	}
	
	public void add(Board board)
	{
		data.add(board);
		notifyDataSetChanged();
	}
	
	public void add(int index, Board board)
	{
		data.add(index, board);
		notifyDataSetChanged();
	}
	
	public void remove(Board board)
	{
		// Removes the first element equal to board; if none matches, the list is unchanged but
		// still redrawn.
		data.remove(board);
		notifyDataSetChanged();
	}
	
	/**
	 * 將原本位於 {@code from} 的元素移至 {@code to}。
	 * 
	 * @param from 原本的位置。
	 * @param to 新的位置。
	 */
	public void move(int from, int to)
	{
		// to is an index into the list after the removal: for [A,B,C], move(0,2) removes A to give
		// [B,C], then inserts at 2 to give [B,C,A]. remove(board) takes the first equal element,
		// which is the one at from unless an equal board sits earlier.
		Board board = data.get(from);
		data.remove(board);
		data.add(to, board);
		notifyDataSetChanged();
	}
	
	public void setSimpleList(boolean simpleList)
	{
		this.simpleList = simpleList;
		notifyDataSetChanged();
	}
	
	public class Holder
	{
		public Board data;
		public TextView titleView;
		public ImageView imageView;
	}
}
