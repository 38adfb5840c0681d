/*
 * Adapter that fills a list of reported items. Each row shows an HTML-rendered title, the reason,
 * the date, and a button with the report count. Rows are recycled through a Holder kept in the
 * view's tag. Both row buttons use this adapter as their click listener and carry the row's item
 * in their own tags. The reason button opens a dialog fragment, and the delete button asks for
 * confirmation and then posts a deletion, with the outcome reported in a toast.
 */
package tw.com.lanvotix.android.forum.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.data.Accuse;
import tw.com.lanvotix.android.forum.data.AccuseComment;
import tw.com.lanvotix.android.util.BaseActivity;

public class AccuseAdapter extends BaseAdapter implements View.OnClickListener {
	private ArrayList<Accuse> data;
	/**
	 * Fixed for the adapter's lifetime: TOPIC hides the delete button on every row and sends area
	 * "forum_C" to the reason dialog.
	 */
	private AccuseFragment.Type type;
	private BaseActivity activity;
	private LayoutInflater inflater;

	public class Holder {
		public TextView titleView;
		public TextView reasonView;
		public TextView dateView;
		public Button reasonButton;
		public ImageButton deleteCommentButton;
		/**
		 * The item the row is currently bound to; it is rewritten on every getView.
		 */
		public Accuse data;
	}

	public AccuseAdapter(BaseActivity activity, AccuseFragment.Type type, ArrayList<Accuse> data) {
		this.data = data;
		this.type = type;
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the list has no stable ids.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout view;
		Holder holder;
		// Views are looked up and listeners attached only when a row is inflated; recycled rows
		// reuse the holder stored in their tag.
		if (convertView == null) {
			view = (RelativeLayout)inflater.inflate(R.layout.accuse_listitem, parent, false);
			holder = new Holder();
			holder.titleView = (TextView)view.findViewById(R.id.title);
			holder.reasonView = (TextView)view.findViewById(R.id.reason);
			holder.dateView = (TextView)view.findViewById(R.id.date);
			holder.reasonButton = (Button)view.findViewById(R.id.reason_button);
			holder.deleteCommentButton = (ImageButton)view.findViewById(R.id.delete_comment_button);
			holder.reasonButton.setOnClickListener(this);
			holder.deleteCommentButton.setOnClickListener(this);
			if (type == AccuseFragment.Type.TOPIC) {
				holder.deleteCommentButton.setVisibility(View.GONE);
			}
			view.setTag(holder);
		}
		else {
			view = (RelativeLayout)convertView;
			holder = (Holder)view.getTag();
		}
		Accuse accuse = data.get(position);
		// A recycled row may have shown another item, so the holder and both button tags are
		// rebound here on every call.
		holder.data = accuse;
		holder.titleView.setText(Html.fromHtml(accuse.title));
		holder.reasonView.setText(accuse.reason);
		holder.dateView.setText(accuse.date);
		// The report count is formatted into the admin_reason_count string resource.
		holder.reasonButton.setText(activity.getString(R.string.admin_reason_count, accuse.count));
		holder.reasonButton.setTag(accuse);
		holder.deleteCommentButton.setTag(accuse);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reason_button: {
			Accuse accuse = (Accuse)v.getTag();
			Bundle bundle = new Bundle();
			bundle.putLong("bsn", accuse.bsn);
			bundle.putString("asn", accuse.asn);
			// The area sent to the dialog depends on the list type: "forum_C" for TOPIC, "forum"
			// otherwise.
			bundle.putString("area", type == AccuseFragment.Type.TOPIC ? "forum_C" : "forum");
			AccuseReasonDialogFragment dialog = AccuseReasonDialogFragment.newInstance(bundle);
			dialog.show(activity.getSupportFragmentManager(), "dialog");
			}
			break;
		case R.id.delete_comment_button: {
			final AccuseComment comment = (AccuseComment)v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.delete_comment_confirm);
			builder.setNegativeButton(R.string.cancel, null);
			// Deletion runs only after the user confirms; cancel closes the dialog and does
			// nothing else.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (comment != null) {
						deleteComment(comment);
					}
				}
			});
			builder.show();
			}
			break;
		}
	}

	/**
	 * Returns the list the adapter displays, not a copy; the fragment saves it in its state.
	 */
	public ArrayList<Accuse> getData() {
		return data;
	}

	/**
	 * Appends to the same list that was passed to the constructor, then redraws the rows.
	 */
	public void addAll(ArrayList<Accuse> data) {
		this.data.addAll(data);
		notifyDataSetChanged();
	}

	/**
	 * Posts the board number, snB, code and the comment number as del[]. The list is not changed
	 * locally after a successful delete.
	 */
	private void deleteComment(AccuseComment comment) {
		RequestParams params = new RequestParams();
		params.put("bsn", comment.bsn);
		params.put("snB", comment.snB);
		params.put("code", comment.code);
		params.put("del[]", comment.commentSn);

		// The progress indicator is turned off in onFinish, which runs after both success and
		// failure.
		activity.setProgressBarIndeterminateVisibility(true);
		activity.getBahamut().post("https://api.forumapp.example/mobile_app/forum/v1/comment_del.php", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				try {
					// A reply that carries "message" is shown as is; any other successful reply
					// shows the done notice.
					if (json.has("message")) {
						Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(activity, R.string.admin_comment_delete_done, Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject)null);
			}

			@Override
			public void onFinish() {
				activity.setProgressBarIndeterminateVisibility(false);
			}
		});
	}
}
