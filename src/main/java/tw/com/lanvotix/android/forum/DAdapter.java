/*
 * Feeds comment rows to a list view, showing avatar, nickname, date and text for each and greying
 * deleted comments with their reason. getView inflates a row once, keeps its child views in a
 * Holder stored as the row's tag, and rebinds the holder on every call, including recycled rows.
 * Tapping an avatar opens that user's home page using the user id the bind step stored on the
 * avatar. add and remove change the list and notify the view.
 */
package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tw.com.lanvotix.android.forum.data.Comment;

public class DAdapter extends BaseAdapter implements View.OnClickListener
{
	public class Holder
	{
		/**
		 * The comment currently bound to this row, replaced on each getView.
		 */
		public Comment data;
		
		public ImageView avatarView;
		public TextView nicknameView;
		public TextView dateView;
		public TextView commentView;
		public TextView reasonView;
	}
	
	/**
	 * The caller's own list; changes made directly to it or through getData are not shown until
	 * notifyDataSetChanged runs.
	 */
	private ArrayList<Comment> data;
	private DisplayImageOptions displayOptions;
	private LayoutInflater inflater;
	private int primaryTextColor;
	
	public DAdapter(Context context, ArrayList<Comment> data)
	{
		super();
		
		this.data = data;
		this.inflater = LayoutInflater.from(context);
		// Kept so a recycled row that last showed a deleted comment can go back to the normal text
		// color.
		this.primaryTextColor = context.getResources().getColor(android.R.color.primary_text_light);
		
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// Starts from the shared defaults and changes only the placeholder shown while an avatar
		// loads.
		builder.cloneFrom(Static.defaultDisplayImageOptions());
		builder.showImageOnLoading(R.drawable.unknown_user);
		this.displayOptions = builder.build();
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RelativeLayout view = null;
		Holder holder = null;
		
		// Child views are looked up only for a newly inflated row; a recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			view = (RelativeLayout) inflater.inflate(R.layout.forum_d_listitem, parent, false);
			
			holder = new Holder();

	  		holder.avatarView = (ImageView) view.findViewById(R.id.avatar);
	  		holder.commentView = (TextView) view.findViewById(R.id.comment);
	  		holder.dateView = (TextView) view.findViewById(R.id.date);
	  		holder.nicknameView = (TextView) view.findViewById(R.id.nickname);
	  		holder.reasonView = (TextView) view.findViewById(R.id.delete_reason);
	  		
	  		// The adapter itself listens to every avatar and tells them apart by the view tag, not
	  		// by position.
	  		holder.avatarView.setOnClickListener(this);
	  		
	  		view.setTag(holder);
		}
		else {
			view = (RelativeLayout) convertView;
			holder = (Holder) view.getTag();
		}
		
		Comment comment = data.get(position);
		
		holder.data = comment;
		
  		ImageLoader.getInstance().displayImage(comment.avatar, holder.avatarView, displayOptions);
  		holder.nicknameView.setText(comment.nickname);
  		holder.dateView.setText(comment.date);
  		holder.commentView.setText(comment.content);
  		// the avatar carries the user id for onClick
  		holder.avatarView.setTag(comment.userid);
  		
  		// Both branches set the color and the reason visibility because a recycled row may still
  		// carry the other state.
  		if (comment.deleted) {
  			holder.commentView.setTextColor(Color.GRAY);
  			holder.reasonView.setText(comment.deleteReason);
  			holder.reasonView.setVisibility(View.VISIBLE);
  		}
  		else {
  			holder.commentView.setTextColor(primaryTextColor);
  			holder.reasonView.setVisibility(View.GONE);
  		}

		return view;
	}

	@Override
	public void onClick(View v)
	{
		String userid = (String) v.getTag();
		// The user id from the avatar's tag is appended as the owner query parameter of the home
		// page address.
		Static.openUrl(v.getContext(), "http://m.board.example/home/home.php?owner=" + userid);
	}
	
	public ArrayList<Comment> getData()
	{
		return data;
	}
	
	public void add(Comment comment)
	{
		data.add(comment);
		notifyDataSetChanged();
	}
	
	public void remove(Comment comment)
	{
		// Uses List.remove, so only the first element equal to the argument is dropped.
		data.remove(comment);
		notifyDataSetChanged();
	}
	
	public void remove(ArrayList<Comment> data)
	{
		// The parameter shadows the field; every element of this.data equal to any element of the
		// argument is removed.
		this.data.removeAll(data);
		notifyDataSetChanged();
	}
}
