/*
 * Shows the topics that a title search on one board returns, a page at a time, in a list that asks
 * for the next page when the user scrolls to its end. The paging state lives in fields.
 * onViewCreated seeds it from the fragment arguments or from the saved bundle, and
 * onSaveInstanceState writes it back together with the topics already loaded. fetchData sends the
 * board number, keyword and page, and on a non-empty reply it appends the new topics and advances
 * the page. onScroll and refresh are the other callers that start a load. setQuery and setListType
 * only change fields, so the new values take effect on the next fetchData, such as the one refresh
 * starts.
 */
package tw.com.lanvotix.android.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.EmptyView;

public class TopicSearchTitleFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private long bsn;
	private String listType;
	private BaseActivity activity;
	private String query;
	private boolean initialized;
	private int page;
	private boolean loading;
	private boolean noMoreData;
	/**
	 * First visible position at which onScroll last started a load; -1 means none yet, so the
	 * first time the user reaches the bottom always loads.
	 */
	private int lastSavedFirstVisibleItem;
	/**
	 * Last state reported by onScrollStateChanged; it starts at the int default 0, which is
	 * SCROLL_STATE_IDLE, so onScroll loads nothing until the user actually scrolls.
	 */
	private int scrollState;
	/**
	 * Recomputed from each non-empty reply; while true, topics marked deleted are kept in the
	 * list.
	 */
	private boolean master;
	private EmptyView emptyView;
	private ListView listView;

	public static final TopicSearchTitleFragment newInstance(Bundle bundle) {
		TopicSearchTitleFragment f = new TopicSearchTitleFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because the response handler in fetchData shows toasts and progress
		// through it.
		activity = (BaseActivity)getActivity();
		return inflater.inflate(R.layout.refreshable_list, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		emptyView = (EmptyView)v.findViewById(R.id.empty_view);
		listView = (ListView)v.findViewById(R.id.list_view);
		listView.setDrawSelectorOnTop(true);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		// Pull-to-refresh is turned off; reloading goes through refresh() instead.
		v.findViewById(R.id.refresh_layout).setEnabled(false);

		// Fresh start: read the search from the arguments and load page 1. listType defaults to
		// "", so the "subbsn" check in fetchData sends no ltype.
		if (savedInstanceState == null) {
			bsn = getArguments().getLong("bsn");
			listType = getArguments().getString("listType", "");
			query = getArguments().getString("query");
			initialized = false;
			page = 1;
			loading = false;
			noMoreData = false;
			lastSavedFirstVisibleItem = -1;
			master = false;
			fetchData();
		}
		else {
			bsn = savedInstanceState.getLong("bsn");
			listType = savedInstanceState.getString("listType");
			query = savedInstanceState.getString("query");
			// The key "initialize" matches the key that onSaveInstanceState writes.
			initialized = savedInstanceState.getBoolean("initialize");
			page = savedInstanceState.getInt("page");
			loading = savedInstanceState.getBoolean("loading");
			noMoreData = savedInstanceState.getBoolean("noMoreData");
			lastSavedFirstVisibleItem = savedInstanceState.getInt("lastSavedFirstVisibleItem");
			master = savedInstanceState.getBoolean("master");

			// With saved topics the list is rebuilt without a request; otherwise the page held in
			// `page` is requested, which is still 1 if nothing had loaded yet.
			if (initialized) {
				ArrayList<Topic> data = savedInstanceState.getParcelableArrayList("data");
				if (data != null) {
					TopicSearchTitleAdapter adapter = new TopicSearchTitleAdapter(activity, data);
					listView.setAdapter(adapter);
				}
				else {
					fetchData();
				}
			}
			else {
				fetchData();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("initialize", initialized);
		outState.putLong("bsn", bsn);
		outState.putString("listType", listType);
		outState.putString("query", query);
		outState.putInt("page", page);
		outState.putBoolean("noMoreData", noMoreData);
		outState.putInt("lastSavedFirstVisibleItem", lastSavedFirstVisibleItem);
		outState.putBoolean("master", master);

		// Topics are saved only when the list has an adapter; with none, restoring falls back to
		// fetchData.
		TopicSearchTitleAdapter adapter = (TopicSearchTitleAdapter)Static.getAdapter(listView);
		if (adapter != null) {
			outState.putParcelableArrayList("data", adapter.getData());
		}
	}

	@Override
	public void fetchData() {
		super.fetchData();
		// onScroll can fire many times before a reply arrives, so this guard stops overlapping
		// requests and, after an empty page, any further requests until refresh clears noMoreData.
		if (noMoreData || loading) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("bsn", String.valueOf(bsn));
		params.put("keyword", query);
		params.put("page", String.valueOf(page));
		// ltype goes out only for list types that start with "subbsn"; a null or other value sends
		// none.
		if (listType != null && listType.startsWith("subbsn")) {
			params.put("ltype", listType);
		}
		// Set before the request starts so that a second call made before the reply returns early
		// at the guard above.
		loading = true;
		activity.setProgressBarIndeterminateVisibility(true);
		emptyView.showProgressBar();
		activity.getBahamut().get("https://api.forumapp.example/mobile_app/forum/v1/B.php", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				try {
					// A reply that carries "message" is treated as an error: the text is shown and
					// the hosting activity is closed.
					if (json.has("message")) {
						Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
						activity.finish();
					}
					else {
						TopicSearchTitleAdapter adapter = (TopicSearchTitleAdapter)Static.getAdapter(listView);
						ArrayList<Topic> data = new ArrayList<Topic>();
						JSONArray list = json.getJSONArray("list");
						// An empty page marks the end of the results. If nothing has been shown
						// yet the empty view says there is no data; otherwise a reach-bottom toast
						// appears.
						if (list.length() == 0) {
							noMoreData = true;
							if (adapter == null) {
								emptyView.showToastr(R.string.nodata);
							}
							else {
								Toast.makeText(activity, R.string.reach_bottom_notice, Toast.LENGTH_SHORT).show();
							}
						}
						else {
							JSONObject otherInfo = json.getJSONObject("otherInfo");
							master = otherInfo.getInt("isBM2") == 1;
							ArrayList<Topic> currData = null;
							if (adapter != null) {
								currData = adapter.getData();
							}
							for (int i = 0, count = list.length(); i < count; i++) {
								Topic topic = new Topic(list.getJSONObject(i));
								// deleted topics are only listed for board masters; skip duplicates
								if (master || !topic.deleted) {
									// indexOf relies on Topic.equals, so a topic already shown
									// from an earlier page is dropped. Repeats within the same
									// page are not checked against each other.
									if (currData == null || currData.indexOf(topic) == -1) {
										data.add(topic);
									}
								}
							}
							if (adapter == null) {
								adapter = new TopicSearchTitleAdapter(activity, data);
								listView.setAdapter(adapter);
							}
							else {
								adapter.addAll(data);
							}
							// The page advances only after a non-empty reply, so a failed request
							// leaves `page` unchanged and the next scroll asks for the same page
							// again.
							page++;
						}
					}
				}
				catch (Exception e) {}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Failure leaves page and noMoreData as they were, so loading can be retried by
				// scrolling.
				Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
				if (emptyView != null) {
					emptyView.showToastr(R.string.server_busy);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A non-JSON failure body is passed to the JSON overload so that both failure
				// types are handled the same way.
				onFailure(statusCode, headers, throwable, (JSONObject)null);
			}

			@Override
			public void onFinish() {
				// onFinish runs after success and after failure, so isInitialized reports true
				// after any completed attempt and loading is always cleared.
				initialized = true;
				loading = false;
				activity.setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The row's tag is its adapter holder; a row with no tag opens nothing.
		TopicSearchTitleAdapter.Holder holder = (TopicSearchTitleAdapter.Holder)v.getTag();
		if (holder != null) {
			Intent intent = new Intent(activity, CActivity.class);
			intent.putExtra("topic", holder.data);
			activity.startActivity(intent);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A load starts only while the user is scrolling and the last row is visible. For example,
		// with first item 10, 8 items visible and 18 in total, 10 + 8 >= 18 triggers a load.
		if (!loading && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Repeated callbacks at the same position start only one load.
			if (firstVisibleItem != lastSavedFirstVisibleItem) {
				lastSavedFirstVisibleItem = firstVisibleItem;
				fetchData();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	/**
	 * Resets paging and removes the adapter, so the next reply builds a new list from page 1.
	 * loading is cleared so the guard does not block this fetch while an older request is still in
	 * flight.
	 */
	public void refresh() {
		page = 1;
		noMoreData = false;
		loading = false;
		initialized = false;
		master = false;
		lastSavedFirstVisibleItem = -1;
		listView.setAdapter(null);
		fetchData();
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setListType(String listType) {
		this.listType = listType;
	}
}
