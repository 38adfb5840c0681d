/*
 * Shows a ranked list of boards held in an ArrayList, each row giving its 1-based rank and title,
 * plus the board image in full style. The style comes from the "simple_list" preference and flips
 * through setSimpleList. getItemViewType follows the flag, so a reused convertView always has the
 * current style's layout and a Holder built to match it in inflateView.
 */
package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tw.com.lanvotix.android.forum.data.Board;

public class BoardListAdapter extends BaseAdapter {

    /**
     * This is the same list passed to the constructor, and addAll appends to it in place.
     */
    private ArrayList<Board> data;
    private boolean simpleList;
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;

    public BoardListAdapter(Context context, ArrayList<Board> data) {
        this.data = data;

        // Starts from the shared default image options and overrides only the loading image.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cloneFrom(Static.defaultDisplayImageOptions());
        optionsBuilder.showImageOnLoading(R.drawable.board_placeholder);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        simpleList = sp.getBoolean("simple_list", false);
        inflater = LayoutInflater.from(context);

        displayOptions = optionsBuilder.build();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows carry their Board in Holder.data, and getData returns the whole list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return simpleList ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        if (convertView == null) {
            // A new row is inflated in the current style, and view-type recycling ensures a reused
            // row matches it.
            rowView = inflateView(parent);
        } else {
            rowView = convertView;
        }
        Board item = data.get(position);
        Holder holder = (Holder)rowView.getTag();
        holder.data = item;
        // The rank comes from the position, so position 0 shows "1".
        holder.rankView.setText(String.valueOf(position + 1));
        holder.titleView.setText(item.title);
        // Compact rows have no image view (their holder's imageView is null), so loading is
        // skipped for them.
        if (!simpleList) {
            ImageLoader.getInstance().displayImage(item.boardImage, holder.imageView, displayOptions);
        }
        return rowView;
    }

    public class Holder {
        public Board data;
        public TextView rankView;
        public TextView titleView;
        public ImageView imageView;
    }

    public ArrayList<Board> getData() {
        return data;
    }

    public void addAll(ArrayList<Board> list) {
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void setSimpleList(boolean value) {
        simpleList = value;
        notifyDataSetChanged();
    }

    private View inflateView(ViewGroup parent) {
        View rowView;
        if (simpleList) {
            rowView = inflater.inflate(R.layout.forum_hotboard_listitem_simple, parent, false);
        } else {
            rowView = inflater.inflate(R.layout.forum_hotboard_listitem, parent, false);
        }
        Holder holder = new Holder();
        holder.rankView = (TextView)rowView.findViewById(R.id.rank);
        holder.titleView = (TextView)rowView.findViewById(R.id.title);
        if (simpleList) {
            // Compact rows keep no image view, and getView never loads an image into them.
            holder.imageView = null;
        } else {
            holder.imageView = (ImageView)rowView.findViewById(R.id.image);
        }
        rowView.setTag(holder);

        return rowView;
    }
}
