/*
 * Binds a list of notification records to list rows, inflating each row once and caching its child
 * views in a Holder stored as the row's tag. Rows whose flag is 2 or 4 are drawn disabled, with a
 * desaturated thumbnail and tag-stripped text, while other rows render their HTML. The first
 * unreadCount rows get a highlighted background. updateFlag toggles a record's flag between 1 and
 * 2 or between 3 and 4, copies the new value to each record sharing its tracker uid and type, and
 * redraws the list.
 */
package tw.com.lanvotix.android.notification;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.notification.data.NotificationData;

public class NotificationAdapter extends BaseAdapter {
	private ArrayList<NotificationData> data;
	/**
	 * Number of leading rows drawn as unread: rows at positions 0 to unreadCount-1 are
	 * highlighted.
	 */
	private int unreadCount;
	/**
	 * Zero-saturation colour filter built once in the constructor and reused for every greyed
	 * thumbnail.
	 */
	private ColorMatrixColorFilter colorFilter;

	public NotificationAdapter(ArrayList<NotificationData> data, int unreadCount) {
		this.data = data;
		this.unreadCount = unreadCount;

		ColorMatrix mat = new ColorMatrix();
		mat.setSaturation(0);
		this.colorFilter = new ColorMatrixColorFilter(mat);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int i) {
		return data.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		RelativeLayout layout;
		Holder holder;

		// A recycled row already carries its Holder as tag, so view lookups by id happen only when
		// a row is first inflated.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			layout = (RelativeLayout)inflater.inflate(R.layout.notification_view, parent, false);
			holder = new Holder();
			holder.thumbnailView = (ImageView)layout.findViewById(R.id.thumbnail);
			holder.msgView = (TextView)layout.findViewById(R.id.msg);
			holder.titleView = (TextView)layout.findViewById(R.id.title);
			holder.dateView = (TextView)layout.findViewById(R.id.date);
			layout.setTag(holder);
		} else {
			layout = (RelativeLayout)convertView;
			holder = (Holder)layout.getTag();
		}

		NotificationData data = this.data.get(position);
		// The record is kept on the holder so click handlers can read it from the row view alone,
		// without the position.
		holder.data = data;
		holder.dateView.setText(data.date);

		// items whose flag is 2 or 4 are shown greyed out
		boolean isGrayscale = (data.flag == 2 ||
							  data.flag == 4);

		if (data.thumbPIC != null) {
			holder.thumbnailView.setVisibility(View.VISIBLE);
			// A recycled view may still carry the grey filter from an earlier row, so it is
			// cleared before the image is loaded.
			holder.thumbnailView.setColorFilter(null);
			ImageLoader.getInstance().displayImage(data.thumbPIC, holder.thumbnailView);
			if (isGrayscale) {
				holder.thumbnailView.setColorFilter(colorFilter);
			}
		} else {
			holder.thumbnailView.setVisibility(View.GONE);
		}

		String msg = data.msg;
		if (isGrayscale) {
			holder.msgView.setEnabled(false);
			// The non-greedy pattern removes each tag on its own, so "<b>Hi</b> there" becomes "Hi
			// there".
			holder.msgView.setText(msg.replaceAll("<[^>]*?>", ""));
		} else {
			holder.msgView.setEnabled(true);
			holder.msgView.setText(Html.fromHtml(msg));
		}

		if (data.title != null) {
			String title = data.title;
			if (isGrayscale) {
				holder.titleView.setEnabled(false);
				holder.titleView.setText(title.replaceAll("<[^>]*?>", ""));
			} else {
				holder.titleView.setEnabled(true);
				holder.titleView.setText(Html.fromHtml(title));
			}
			holder.titleView.setVisibility(View.VISIBLE);
		} else {
			holder.titleView.setVisibility(View.GONE);
		}

		// Example: with unreadCount 3, positions 0, 1 and 2 get the yellow background and every
		// later row is transparent.
		if (position < this.unreadCount) {
			layout.setBackgroundResource(R.color.light_yellow);
		} else {
			layout.setBackgroundColor(Color.TRANSPARENT);
		}

		return layout;
	}

	public ArrayList<NotificationData> getData() {
		return this.data;
	}

	public void updateFlag(NotificationData data) {
		// indexOf uses equals, so the argument is normally the record held by a row's Holder; if
		// it is not in the list, nothing changes.
		int index = this.data.indexOf(data);

		if (index == -1) return;

		// Example: a record with flag 1 becomes 2 and is then shown greyed, and a second call
		// turns it back to 1. Flags outside 1 to 4 leave the list untouched and skip the redraw.
		switch (data.flag) {
		case 1:
			this.data.get(index).flag = 2;
			break;
		case 2:
			this.data.get(index).flag = 1;
			break;
		case 3:
			this.data.get(index).flag = 4;
			break;
		case 4:
			this.data.get(index).flag = 3;
			break;
		default:
			return;
		}

		NotificationData updateData = this.data.get(index);
		String uid = updateData.trackerUid;
		int type = updateData.trackerType;

		// Records with the same tracker uid and type share one state, so the new flag is copied to
		// all of them. A null uid or a type of -1 limits the change to this one record.
		if (uid != null && type != -1) {
			int size = this.data.size();
			for (int i = 0; i < size; i++) {
				String uid2 = this.data.get(i).trackerUid;
				if (uid2 != null && uid2.equals(uid) && this.data.get(i).trackerType == type) {
					this.data.get(i).flag = updateData.flag;
				}
			}
			notifyDataSetChanged();
		} else {
			notifyDataSetChanged();
		}
	}

	public class Holder {
		public ImageView thumbnailView;
		public TextView msgView;
		public TextView titleView;
		public TextView dateView;
		public NotificationData data;
	}

}
