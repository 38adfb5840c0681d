/*
 * Binds rows of a saved-for-later cursor into list items. newView inflates a row, stores a Holder
 * of its text views in the tag, then binds it. bindView builds a SaveForLaterTopic from the
 * current cursor row and keeps it in holder.data, where SaveForLaterFragment reads it on click.
 * The topic title is split into title and tag views by Static.separateTitleTag.
 */
package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.lanvotix.android.forum.data.SaveForLaterTopic;

public class SaveForLaterAdapter extends CursorAdapter {
	
	private LayoutInflater inflater;

	public SaveForLaterAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		SaveForLaterTopic item = new SaveForLaterTopic(cursor);
		Holder holder = (Holder) view.getTag();
		holder.data = item;
		holder.boardNameView.setText(item.boardTitle);
		Static.separateTitleTag(holder.titleView, holder.tagView, item.title);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		RelativeLayout view = (RelativeLayout) 
				inflater.inflate(R.layout.save_for_later_listitem, parent, false);
		Holder holder = new Holder();
		holder.titleView = (TextView) view.findViewById(R.id.title);
		holder.boardNameView = (TextView) view.findViewById(R.id.board_name);
		holder.tagView = (TextView) view.findViewById(R.id.tag);
		view.setTag(holder);
		bindView(view, context, cursor);
		return view;
	}
	
	public class Holder {
		public TextView titleView;
		public TextView boardNameView;
		public TextView tagView;
		public SaveForLaterTopic data;
	}

}
