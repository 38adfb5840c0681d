/*
 * Shows one level of the G directory tree for board bsn: the children of the parent Extract,
 * fetched from the G1 endpoint with parent.sn. A JSON array response becomes the list, and a JSON
 * object carrying "message" shows that text instead. Tapping a directory adds another
 * GListFragment for that entry on top, with a breadcrumb title and a back-stack entry. Tapping any
 * other entry starts GContentActivity. initialized is false until an array has been parsed;
 * refresh resets it, and isInitialized reports it.
 */
package tw.com.lanvotix.android.forum;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanvotix.android.forum.data.Extract;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.EmptyView;
import tw.com.lanvotix.android.view.RefreshLayout;

public class GListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	public static final String TAG = "forum_g_list";

	private BaseActivity activity;

	private ListView listView;
	private EmptyView emptyView;
	private RefreshLayout refreshLayout;

	// params
	private long bsn;
	private Extract parent;

	private boolean initialized;

	public static final GListFragment newInstance(Bundle extras) {

		GListFragment fragment = new GListFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.refreshable_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// find views
		listView = (ListView) view.findViewById(R.id.list_view);
		emptyView = (EmptyView) view.findViewById(R.id.empty_view);
		listView.setEmptyView(emptyView);

		// set event handler
		listView.setOnItemClickListener(this);

		refreshLayout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(this);

		// set color
		view.setBackgroundColor(Color.WHITE);

		if (savedInstanceState == null) {
			bsn = getArguments().getLong("bsn");
			parent = getArguments().getParcelable("parent");

			initialized = false;
			fetchData();
		} else {
			bsn = savedInstanceState.getLong("bsn");
			parent = savedInstanceState.getParcelable("parent");
			initialized = savedInstanceState.getBoolean("initialized");

			ArrayList<Extract> data = savedInstanceState
					.getParcelableArrayList("data");
			if (data != null) {
				listView.setAdapter(new GListAdapter(data));
			} else {
				fetchData();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("initialized", initialized);
		outState.putLong("bsn", bsn);
		outState.putParcelable("parent", parent);

		// No adapter means nothing is saved; after an empty result the adapter is null, so
		// restoring fetches again.
		GListAdapter adapter = (GListAdapter) Static.getAdapter(listView);
		if (adapter != null) {
			outState.putParcelableArrayList("data", adapter.getData());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.itemRefresh:
			refresh();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void fetchData() {
		super.fetchData();
		final RequestParams params = new RequestParams();
		params.put("bsn", String.valueOf(bsn));
		// The parent's sn selects which level is listed; it is 0 for the root that the activity
		// creates.
		params.put("p", String.valueOf(parent.sn));

		// send request
		activity.setProgressBarIndeterminateVisibility(true);
		emptyView.showProgressBar();
		activity.getBahamut().get("http://api.forum.example/mobile_app/forum/v1/G1.php", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject json) {
						try {
							// An object response without "message" changes nothing on screen.
							if (json.has("message")) {
								String message = json.getString("message");
								Toast.makeText(activity, message,
										Toast.LENGTH_SHORT).show();
								emptyView.showToastr(message);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray json) {

						try {
							ArrayList<Extract> data = new ArrayList<Extract>();
							for (int i = 0; i < json.length(); ++i) {
								data.add(new Extract(json.getJSONObject(i)));
							}

							// Set only after every entry parsed; an exception inside the loop
							// skips this line and leaves initialized false.
							initialized = true;
							// With no entries the old adapter is removed, and the empty view shows
							// the no-data text.
							if (data.size() == 0) {
								listView.setAdapter(null);
								emptyView.showToastr(R.string.nodata);
							} else {
								GListAdapter adapter = new GListAdapter(data);
								listView.setAdapter(adapter);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(activity, R.string.server_busy,
								Toast.LENGTH_SHORT).show();
						emptyView.showToastr(R.string.server_busy);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						onFailure(statusCode, headers, throwable,
								(JSONObject) null);
					}

					@Override
					public void onFinish() {
						// Called after success or failure, so the pull-to-refresh spinner stops
						// either way.
						if (refreshLayout != null) {
							refreshLayout.setRefreshing(false);
						}
						activity.setProgressBarIndeterminateVisibility(false);
					}
				});
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The Extract is read from the row's tag, because the adapter's getItem returns null.
		Extract item = (Extract) view.getTag();
		Intent intent;

		switch (item.type) {

		case DIRECTORY: {

			Bundle extras = new Bundle();
			extras.putLong("bsn", bsn);
			extras.putParcelable("parent", item);

			GListFragment listFragment = newInstance(extras);
			FragmentTransaction ft = activity.getSupportFragmentManager()
					.beginTransaction();
			// This title is what the activity's breadcrumb strip shows for the new level.
			ft.setBreadCrumbTitle(item.title);
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right,
					android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			ft.add(R.id.content_g, listFragment, GListFragment.TAG);
			// The entry is named by the directory's sn, so each level can be told apart on the
			// back stack.
			ft.addToBackStack(String.valueOf(item.sn));
			ft.commit();
			break;
		}
		default: {

			intent = new Intent(activity, GContentActivity.class);
			intent.putExtra("bsn", bsn);
			intent.putExtra("sn", item.sn);
			// The label passed on is this level's title, which the content screen shows as its
			// parent label.
			intent.putExtra("label", this.parent.title);
			activity.startActivity(intent);
			break;
		}
		}
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	public void refresh() {
		// initialized is reset before fetching, so it stays false until the new array has been
		// parsed.
		initialized = false;
		refreshLayout.setRefreshing(true);
		fetchData();
	}

}
