/*
 * Shows one category of notifications in a list, fetched from the server for the category number
 * given as "index" and displayed through NotificationAdapter. fetchData uses the loading flag to
 * block overlapping requests, starts a login instead when the account is not logged in, and marks
 * the fragment initialized once a non-empty list is shown. Tapping a row opens its link, and
 * long-pressing a row with a non-zero flag opens an action mode whose single button posts a toggle
 * and, on success, updates the adapter. The category, state and list survive recreation through
 * the saved-instance bundle.
 */
package tw.com.lanvotix.android.notification;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.notification.data.NotificationData;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.EmptyView;

public class NotificationFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Category number sent as the "light" parameter and used to pick the stored unread count; only
	 * 1, 2 and 3 have stored counts.
	 */
	private int index;
	/**
	 * Set only after a non-empty list is shown; the pager reads it to decide whether selecting
	 * this page needs a fetch.
	 */
	private boolean initialized;
	/**
	 * True while a list request is in flight; cleared in onFinish and by refresh.
	 */
	private boolean loading;
	private BaseActivity activity;
	private EmptyView emptyView;
	private ListView listView;
	private BahamutAccount bahamut;
	private SharedPreferences prefs;

	public static NotificationFragment newInstance(int index) {
		Bundle args = new Bundle();
		args.putInt("index", index);
		NotificationFragment f = new NotificationFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Activity, account and preferences are taken here, so they are set before onViewCreated
		// and any fetch.
		activity = (BaseActivity)getActivity();
		bahamut = activity.getBahamut();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		return inflater.inflate(R.layout.list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		emptyView = (EmptyView)view.findViewById(R.id.empty_view);
		listView = (ListView)view.findViewById(R.id.list_view);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setEmptyView(emptyView);
		listView.setDrawSelectorOnTop(true);
		loading = false;

		// A fresh fragment reads its category from the arguments. A recreated one restores it
		// along with the list, which is rebuilt with an unread count of 0, so no row is
		// highlighted after a restore.
		if (savedInstanceState == null) {
			index = getArguments().getInt("index");
			initialized = false;
		} else {
			index = savedInstanceState.getInt("index");
			initialized = savedInstanceState.getBoolean("initialized");

			ArrayList<NotificationData> dataList = savedInstanceState.getParcelableArrayList("data");
			if (dataList != null) {
				NotificationAdapter adapter = new NotificationAdapter(dataList, 0);
				listView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("index", index);
		outState.putBoolean("initialized", initialized);

		NotificationAdapter adapter = (NotificationAdapter)listView.getAdapter();
		if (adapter != null) {
			// Stored so onViewCreated can rebuild the list without a new request; NotificationData
			// has to be Parcelable for this entry.
			outState.putParcelableArrayList("data", adapter.getData());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The record comes from the Holder that NotificationAdapter.getView attached to the row.
		NotificationData data = ((NotificationAdapter.Holder)view.getTag()).data;
		// A null intent means the link has no screen inside the app, so it is handed to
		// Static.openUrl instead.
		Intent intent = Static.getInternalIntent(activity, data.link);

		if (intent == null) {
			Static.openUrl(activity, data.link);
		} else {
			activity.startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		NotificationAdapter.Holder holder = (NotificationAdapter.Holder)view.getTag();
		// Rows with flag 0 have no toggle; returning false leaves the long press unconsumed.
		if (holder.data.flag == 0) {
			return false;
		}

		ActionMode.Callback callback = new NotificationActionModeCallback(holder.data);
		activity.startActionMode(callback);
		return true;
	}

	@Override
	public void fetchData() {
		super.fetchData();
		// A call while a request is pending is ignored until onFinish clears the flag.
		if (loading) return;

		// When not logged in, the login flow is started and no request is made, so loading stays
		// false and a later call can fetch.
		if (!bahamut.isLogged()) {
			bahamut.login(activity);
			return;
		}

		loading = true;
		emptyView.showProgressBar();
		activity.setProgressBarIndeterminateVisibility(true);
		RequestParams params = new RequestParams();
		params.put("light", String.valueOf(index));

		bahamut.get("https://api.service.example/mobile_app/v1/notify_list.php", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
				try {
					int unreadCount = 0;
					// Stored counts are used only once the "notification_fetched" preference is
					// set; otherwise no row is highlighted.
					boolean hasFetch = prefs.getBoolean("notification_fetched", false);

					if (hasFetch) {
						// An index other than 1 to 3 keeps an unread count of 0.
						switch (index) {
						case 1:
							unreadCount = prefs.getInt("count_normal", 0);
							break;
						case 2:
							unreadCount = prefs.getInt("count_subscribe", 0);
							break;
						case 3:
							unreadCount = prefs.getInt("count_recommend", 0);
							break;
						}
					}

					// Posts a count of 0 for this category on the event bus, since the list has
					// now been loaded.
					Intent intent = new Intent("tw.com.lanvotix.android.action.NOTIFICATION_COUNT");
					intent.putExtra("count", 0);
					intent.putExtra("index", index);
					EventBus.getDefault().post(intent);

					// An empty list shows a message but leaves initialized false, so selecting the
					// page again retries.
					if (json.length() == 0) {
						emptyView.showToastr(R.string.notification_empty);
						return;
					}

					ArrayList<NotificationData> data = new ArrayList<NotificationData>();
					for (int i = 0; i < json.length(); i++)
						data.add(new NotificationData(json.getJSONObject(i)));

					NotificationAdapter adapter = new NotificationAdapter(data, unreadCount);
					listView.setAdapter(adapter);
					initialized = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				try {
					if (json.has("message")) {
						emptyView.showToastr(json.getString("message"));
					}
				} catch (Exception e) {}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json) {
				if (emptyView != null) {
					emptyView.showToastr(R.string.server_busy);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
				// Non-JSON failures are routed to the JSON failure handler so both show the same
				// message.
				onFailure(statusCode, headers, t, (JSONObject)null);
			}

			@Override
			public void onFinish() {
				// Runs after success or failure, so fetchData is allowed again either way.
				loading = false;
				activity.setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	public void showToastr(int resId) {
		emptyView.showToastr(resId);
	}

	public void refresh() {
		// loading is cleared first so fetchData is not blocked by a request still in flight;
		// removing the adapter empties the list until new data arrives.
		loading = false;
		initialized = false;
		listView.setAdapter(null);
		fetchData();
	}

	/**
	 * Action mode for one record: the button label follows the record's current flag, and a click
	 * sends the toggle request.
	 */
	class NotificationActionModeCallback implements ActionMode.Callback {
		private static final int MENU_ID_FLAG = 1;
		private NotificationData data;

		public NotificationActionModeCallback(NotificationData data) {
			super();
			this.data = data;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			int resId;
			// Flags 1 and 2 label the notify switch and flags 3 and 4 the subscription; any other
			// flag returns false, which cancels the action mode.
			switch (data.flag) {
			case 1:
				resId = R.string.notify_off;
				break;
			case 2:
				resId = R.string.notify_on;
				break;
			case 3:
				resId = R.string.un_subscribe;
				break;
			case 4:
				resId = R.string.subscribe;
				break;
			default:
				return false;
			}

			menu.add(0, MENU_ID_FLAG, 0, resId)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case MENU_ID_FLAG:
				RequestParams params = new RequestParams();
				params.put("c", data.code);
				// The current flag is sent, not the value it will be toggled to.
				params.put("s", String.valueOf(data.flag));
				params.put("vcode", Static.getCsrfVerifyCode(bahamut));

				activity.setProgressBarIndeterminateVisibility(true);
				bahamut.post("https://api.service.example/mobile_app/v2/notify_onoff.php", params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
						try {
							// A message in the reply means the change was not applied, so it is
							// shown and the flag is left as it was.
							if (json.has("message")) {
								Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
								return;
							}

							NotificationAdapter adapter = (NotificationAdapter)Static.getAdapter(listView);
							// updateFlag toggles the same record object shown in the row, along
							// with its linked records, and redraws the list.
							adapter.updateFlag(data);
						} catch (Exception e) {}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json) {
						Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
						onFailure(statusCode, headers, t, (JSONObject)null);
					}

					@Override
					public void onFinish() {
						activity.setProgressBarIndeterminateVisibility(false);
					}
				});

				// The action mode closes as soon as the request is sent; the reply is still
				// handled by the callbacks above after it is gone.
				mode.finish();
				break;
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {}
	}
}
