package tw.com.lanvotix.android.forum;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.ad.MobileBannerView;
import tw.com.lanvotix.android.forum.data.Board;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.EmptyView;
import tw.com.lanvotix.android.view.RefreshLayout;

/**
 * Ranked boards of one category (21 is the hot-board ranking), or the boards matching "keyword"
 * when it is a board search. Pull-to-refresh fetches the list again.
 */
public class BoardListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {

	public static final String API = "https://api.forum.example/mobile_app/forum/v1/board_list.php";
	
	/**
	 * Arguments: "category" (int, default 21), "showAd" (boolean) and "keyword" (String, a board
	 * search; the category is then not sent).
	 */
	public static BoardListFragment newInstance(Bundle args) {
		BoardListFragment fragment = new BoardListFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	private BaseActivity activity;
	private BahamutAccount bahamut;
	
	private ListView listView;
	private EmptyView emptyView;
	private RefreshLayout refreshLayout;
	private MobileBannerView banner;
	
	private boolean initialized;
	private boolean showAd;
	private boolean simpleList;
	private int category;
	private String keyword;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		bahamut = activity.getBahamut();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		simpleList = prefs.getBoolean("simple_list", false);
		
		Bundle args = getArguments();
		category = args.getInt("category", 21);
		showAd = args.getBoolean("showAd", false);
		keyword = args.getString("keyword");
		
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		banner = new MobileBannerView(activity, params);
		
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.refreshable_list, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		emptyView = (EmptyView) view.findViewById(R.id.empty_view);
		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		refreshLayout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(this);
		
		if (!simpleList) {
			listView.setDivider(null);
			view.setBackgroundResource(R.color.light_gray);
		} else {
			view.setBackgroundResource(android.R.color.white);
		}
		
		// A board search shows its query as the screen title.
		if (keyword != null) {
			activity.setTitle(keyword);
		}
		
		// The list loads by itself: the home pager never selects its start page, and
		// BoardListActivity has no pager. Saved rows are shown again without a request.
		if (savedInstanceState == null) {
			initialized = false;
			fetchData();
		} else {
			initialized = savedInstanceState.getBoolean("initialized");
			ArrayList<Board> data = savedInstanceState.getParcelableArrayList("data");
			if (data != null) {
				// addHeader runs before setAdapter because older ListView versions reject header
				// views added after an adapter is set.
				addHeader();
				BoardListAdapter adapter = new BoardListAdapter(activity, data);
				listView.setAdapter(adapter);
			} else {
				fetchData();
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listView.setOnItemClickListener(null);
		listView.setOnItemLongClickListener(null);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("initialized", initialized);
		BoardListAdapter adapter = (BoardListAdapter) Static.getAdapter(listView);
		if (adapter != null) {
			outState.putParcelableArrayList("data", adapter.getData());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.itemRefresh:
			fetchData();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public void fetchData() {
		super.fetchData();
		
		RequestParams params = new RequestParams();
		if (keyword != null) {
			params.put("keyword", keyword);
		} else {
			params.put("category", String.valueOf(category));
		}
		
		if (Static.getAdapter(listView) == null) {
			emptyView.showProgressBar();
		}
		activity.setProgressBarIndeterminateVisibility(true);
		bahamut.get(API, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				try {
					// A "message" replaces the list: shown in the empty view and as a toast.
					String message = json.getString("message");
					emptyView.showToastr(message);
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					onFailure(statusCode, headers, e, json);
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
				try {
					// An empty list keeps any earlier adapter and leaves initialized as it is.
					if (json.length() == 0) {
						emptyView.showToastr(keyword != null ? R.string.search_board_no_result : R.string.nodata);
					} else {
						ArrayList<Board> data = new ArrayList<>();
						for (int i = 0; i < json.length(); i++) {
							data.add(new Board(json.getJSONObject(i)));
						}
						
						addHeader();
						BoardListAdapter adapter = new BoardListAdapter(activity, data);
						listView.setAdapter(adapter);
						initialized = true;
					}
				} catch (Exception e) {
					// A board missing bsn, title or board_image shows the same busy message as a
					// network error.
					onFailure(statusCode, headers, e, (JSONObject) null);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				emptyView.showToastr(R.string.server_busy);
				Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			@Override
			public void onFinish() {
				// Runs after both success and failure, so both spinners always stop.
				activity.setProgressBarIndeterminateVisibility(false);
				if (refreshLayout != null) {
					refreshLayout.setRefreshing(false);
				}
			}
		});
	}
	
	@Override
	public boolean isInitialized() {
		return initialized;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The banner header row has no Holder tag.
		Object tag = view.getTag();
		if (tag instanceof BoardListAdapter.Holder) {
			Board board = ((BoardListAdapter.Holder) tag).data;
			Intent intent = new Intent(activity, BActivity.class);
			intent.putExtra("board", board);
			activity.startActivity(intent);
			gaSendEvent(R.string.ga_category_home, R.string.ga_action_hot_board, R.string.ga_label_list);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object tag = view.getTag();
		if (!(tag instanceof BoardListAdapter.Holder)) {
			return false;
		}
		activity.startActionMode(new SubscribeActionModeCallback(activity,
				((BoardListAdapter.Holder) tag).data, SubscribeActionModeCallback.Type.SUBSCRIBE));
		return true;
	}
	
	@Override
	public void onRefresh() {
		refreshLayout.setRefreshing(true);
		fetchData();
	}
	
	public void onEvent(Intent event) {
		// Other actions are ignored. A missing extra means the full list.
		if ("tw.com.lanvotix.android.action.UPDATE_LIST_STYLE".equals(event.getAction())) {
			updateContent(event.getBooleanExtra("simpleList", false));
		}
	}
	
	private void updateContent(boolean simpleList) {
		this.simpleList = simpleList;
		
		if (simpleList) {
			//set divider
			int[] attrs = new int[] {android.R.attr.listDivider};
			TypedArray ta = activity.obtainStyledAttributes(attrs);
			Drawable divider = ta.getDrawable(0);
			ta.recycle();
			
			getView().setBackgroundResource(android.R.color.white);
			listView.setDivider(divider);
		} else {
			getView().setBackgroundResource(R.color.light_gray);
			listView.setDivider(null);
		}
		
		BoardListAdapter adapter = (BoardListAdapter) Static.getAdapter(listView);
		if (adapter != null) {
			adapter.setSimpleList(simpleList);
		}
	}
	
	private void addHeader() {
		if (showAd) {
			banner.loadAd();
			// The ad reloads on every refill, but this check keeps the banner from being added as
			// a second header.
			if (listView.getHeaderViewsCount() == 0) {
				listView.addHeaderView(banner);
			}
		}
	}
}
