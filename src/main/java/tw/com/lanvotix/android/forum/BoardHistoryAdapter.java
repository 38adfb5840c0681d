/*
 * Binds board-history rows from a Cursor, building a Board from the current row on each bind. The
 * layout is chosen in newView from the "simple_list" preference: either the platform
 * simple_list_item_1 text row, or a title-and-image row that shows a placeholder while the image
 * loads. getItemViewType follows the flag, so after setSimpleList the list stops reusing rows of
 * the other style.
 */
package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import tw.com.lanvotix.android.forum.data.Board;

public class BoardHistoryAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private boolean simpleList;
    private DisplayImageOptions displayOptions;

    public BoardHistoryAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        inflater = LayoutInflater.from(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        simpleList = sp.getBoolean("simple_list", false);
        // Copies the shared default image options and overrides only the image shown while
        // loading.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cloneFrom(Static.defaultDisplayImageOptions());
        optionsBuilder.showImageOnLoading(R.drawable.board_placeholder);
        displayOptions = optionsBuilder.build();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Board item = new Board(cursor);
        // The holder was set as the tag in newView; in compact style it carries only data.
        Holder holder = (Holder)view.getTag();
        holder.data = item;
        if (simpleList) {
            // In compact style the inflated root is itself the TextView.
            TextView text1 = (TextView)view;
            text1.setText(item.title);
        } else {
            holder.titleView.setText(item.title);
            ImageLoader.getInstance().displayImage(item.boardImage, holder.imageView, displayOptions);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports the same type, and that type flips with the style, so recycled rows
        // never cross styles.
        return simpleList ? 1 : 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Holder holder = new Holder();
        View view;
        if (simpleList) {
            view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        } else {
            view = inflater.inflate(R.layout.forum_boardhistory_listitem, parent, false);
            holder.titleView = (TextView)view.findViewById(R.id.title);
            holder.imageView = (ImageView)view.findViewById(R.id.image);
        }
        view.setTag(holder);
        // newView binds immediately. CursorAdapter also calls bindView after newView, so a new row
        // is filled twice from the same cursor row.
        bindView(view, context, cursor);
        return view;
    }

    public class Holder {
        public Board data;
        public TextView titleView;
        public ImageView imageView;
    }

    public void setSimpleList(boolean value) {
        simpleList = value;
        notifyDataSetChanged();
    }
}
