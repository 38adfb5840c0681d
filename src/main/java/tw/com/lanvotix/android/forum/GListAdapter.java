/*
 * Renders a list of Extract entries as single TextView rows, reusing recycled rows. Each row's
 * icon depends on whether the entry is a directory and on its newItem flag. getItem and getItemId
 * carry no data, so clicks read the Extract from the row's tag. getData exposes the backing list
 * so it can be saved with instance state.
 */
package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.lanvotix.android.forum.data.Extract;

public class GListAdapter extends BaseAdapter {

	private ArrayList<Extract> data;

	public GListAdapter(ArrayList<Extract> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Context context = parent.getContext();

		TextView view;
		if (convertView == null) {
			view = (TextView) LayoutInflater.from(context).inflate(
					R.layout.forum_g_listitem, parent, false);
		} else {
			view = (TextView) convertView;
		}

		Extract item = data.get(position);
		// The tag is how a click handler gets the Extract, since getItem returns null.
		view.setTag(item);
		view.setText(item.title);

		int iconRes;
		switch (item.type) {

			case DIRECTORY:
				// Any type other than DIRECTORY falls to the default branch and gets a file icon.
				iconRes = item.newItem ? R.drawable.ic_dir_new : R.drawable.ic_dir;
			break;
			default:
				iconRes = item.newItem ? R.drawable.ic_file_new : R.drawable.ic_file;
			break;
		}
		view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);

		return view;
	}

	public ArrayList<Extract> getData() {
		return data;
	}

}
