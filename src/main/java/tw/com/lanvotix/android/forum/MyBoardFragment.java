/*
 * Shows the logged-in user's subscribed boards in a drag-sortable list, with an optional banner ad
 * as the list header. fetchData asks the forum service for the list through the account object. A
 * JSON array response builds Board rows and fills orders from each entry's "bsn" and "order". A
 * dropped row is moved in the adapter, and postOrder then sends only the positions that differ
 * from orders. The list data, initialized, showAd and orders are saved and restored when the
 * fragment is recreated. Intent events add or remove single boards, or switch the list style.
 */
package tw.com.lanvotix.android.forum;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;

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

public class MyBoardFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener, DragSortListView.DropListener {

	public static final String TAG = "myboard";
	
	/**
	 * showAd goes into the arguments, which onViewCreated reads only on first creation; after
	 * that, the saved state supplies it.
	 */
	public static MyBoardFragment newInstance(boolean showAd) {
		Bundle args = new Bundle();
		args.putBoolean("showAd", showAd);
		MyBoardFragment fragment = new MyBoardFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	private BaseActivity activity;
	private BahamutAccount bahamut;
	
	private DragSortListView listView;
	private EmptyView emptyView;
	
	/**
	 * Set true only once a non-empty list has loaded from the server. isInitialized reports it,
	 * the saved state keeps it, and onLogout clears it.
	 */
	private boolean initialized;
	private boolean showAd;
	/**
	 * Holds the server-side order number for each board key. It stays null until a fetch response
	 * arrives or saved state restores it, and postOrder does nothing while it is null.
	 */
	private HashMap<Long, Integer> orders;
	
	private MobileBannerView banner;
	
	/**
	 * Comes from the "simple_list" preference and changes on UPDATE_LIST_STYLE events; it picks
	 * the background and the divider.
	 */
	private boolean simpleList;
	private boolean myboardAsHome;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The hosting activity must be a BaseActivity; it supplies the account object and the
		// progress spinner.
		activity = (BaseActivity) getActivity();
		bahamut = activity.getBahamut();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		simpleList = prefs.getBoolean("simple_list", false);
		myboardAsHome = prefs.getBoolean("myboard_as_home", false);
		
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		// A banner is built on each view creation, but it only becomes a list header through
		// addHeader.
		banner = new MobileBannerView(activity, params);
		
		// Without this call, onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.forum_my_board, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		emptyView = (EmptyView) view.findViewById(R.id.empty_view);
		emptyView.setOnClickListener(this);
		
		listView = (DragSortListView) view.findViewById(R.id.list_view);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setDropListener(this);
		
		// The detailed style drops the divider and uses a light gray background; the simple style
		// keeps the list's default divider on white.
		if (!simpleList) {
			listView.setDivider(null);
			view.setBackgroundResource(R.color.light_gray);
		} else {
			view.setBackgroundResource(android.R.color.white);
		}
		
		Intent intent = activity.getIntent();
		// On first creation, the list loads at once only when the activity was started with
		// ACTION_SEND or "myboard_as_home" is set; otherwise nothing loads here.
		if (savedInstanceState == null) {
			initialized = false;
			showAd = getArguments().getBoolean("showAd", false);
			if ((intent != null && intent.getAction() != null && 
					intent.getAction().equals(Intent.ACTION_SEND)) || myboardAsHome) {
				fetchData();
			}
		} else {
			// On recreation, saved rows rebuild the list with no request. If no rows were saved
			// but a load had succeeded, the list is fetched again.
			ArrayList<Board> data = savedInstanceState.getParcelableArrayList("data");
			initialized = savedInstanceState.getBoolean("initialized");
			showAd = savedInstanceState.getBoolean("showAd");
			orders = (HashMap<Long, Integer>) savedInstanceState.getSerializable("orders");
			
			if (data != null) {
				// The header is added before the adapter is set, since older ListView versions
				// reject headers added afterwards.
				addHeader();
				MyBoardAdapter adapter = new MyBoardAdapter(activity, data);
				listView.setAdapter(adapter);
			} else if (initialized) {
				fetchData();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// getInputAdapter gives the adapter passed to setAdapter rather than the header-wrapping
		// one, so the cast to MyBoardAdapter holds.
		MyBoardAdapter adapter = (MyBoardAdapter) listView.getInputAdapter();
		if (adapter != null) {
			outState.putParcelableArrayList("data", adapter.getData());
		}
		
		outState.putBoolean("initialized", initialized);
		outState.putBoolean("showAd", showAd);
		outState.putSerializable("orders", orders);
	}
	
	@Override
	public void onLoginSucceed() {
		super.onLoginSucceed();
		// After login, only the page currently shown by the parent pager reloads at once.
		ForumPagerFragment parent = (ForumPagerFragment) getParentFragment();
		if (parent != null && parent.getCurrentFragment() == this) {
			fetchData();
		}
	}
	
	@Override
	public void onLogout() {
		super.onLogout();
		initialized = false;
		emptyView.showToastr(R.string.myboard_login_tip);
		listView.setAdapter(null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_myboard, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.itemRefresh:
			fetchData();
			break;
		case R.id.itemSortByStroke:
			postOrder(true);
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
		
		// When logged out, the login tip is shown, and a tap on the empty view then starts login
		// through onClick.
		if (!bahamut.isLogged()) {
			emptyView.showToastr(R.string.myboard_login_tip);
		} else {
			emptyView.showProgressBar();
			activity.setProgressBarIndeterminateVisibility(true);
			bahamut.get("https://api.board-portal.example/mobile_app/forum/v1/myboard.php", new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
					try {
						emptyView.showToastr(json.getString("message"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				};
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
					try {
						// An empty array shows the no-data text and leaves initialized false. orders
						// starts empty, so boards subscribed next can be ordered.
						if (json.length() == 0) {
							orders = new HashMap<>();
							emptyView.showToastr(R.string.nodata);
						} else {
							ArrayList<Board> data = new ArrayList<>();
							orders = new HashMap<>();
							for (int i=0; i<json.length(); i++) {
								JSONObject board = json.getJSONObject(i);
								data.add(new Board(board));
								// For example, an entry with bsn 100 and order 3 stores 100 → 3,
								// which postOrder later compares against the row's new position.
								orders.put(board.getLong("bsn"), board.getInt("order"));
							}
							
							addHeader();
							MyBoardAdapter adapter = new MyBoardAdapter(activity, data);
							listView.setAdapter(adapter);
							initialized = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// A non-JSON failure is routed to the JSON overload, so both cases show the
					// same server-busy toast.
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}
				@Override
				public void onFinish() {
					// onFinish runs after both success and failure, so the spinner shown before
					// the request always gets hidden.
					activity.setProgressBarIndeterminateVisibility(false);
				}
			});
		}
	}
	
	@Override
	public void drop(int from, int to) {
		// A drop back onto the same slot sends nothing; otherwise the adapter's data is reordered
		// first, because postOrder reads positions from it.
		if (from != to) {
			MyBoardAdapter adapter = (MyBoardAdapter) listView.getInputAdapter();
			adapter.move(from, to);
			postOrder(false);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows without a Board item, such as the banner header, are ignored.
		Board board = (Board) parent.getItemAtPosition(position);
		if (board != null) {
			Intent intent = new Intent(activity, BActivity.class);
			intent.putExtra("board", board);
			Intent shareIntent = activity.getIntent();
			// When the activity was started by a share intent, its extras are passed on to
			// BActivity.
			if (shareIntent != null && shareIntent.getAction() != null && 
					shareIntent.getAction().equals(Intent.ACTION_SEND)) {
				intent.putExtra("sharedData", shareIntent.getExtras());
			}
			activity.startActivity(intent);
			gaSendEvent(R.string.ga_category_home, R.string.ga_action_my_board, R.string.ga_label_list);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Board board = (Board) parent.getItemAtPosition(position);
		// Returning false for rows without a board leaves the long click unhandled; a board row
		// opens an unsubscribe action mode instead.
		if (board == null) {
			return false;
		} else {
			activity.startActionMode(new SubscribeActionModeCallback(activity, board,
					SubscribeActionModeCallback.Type.UNSUBSCRIBE));
			return true;
		}
	}
	
	@Override
	public void onClick(View v) {
		if (!bahamut.isLogged()) {
			bahamut.login(activity);
		} else {
			fetchData();
		}
	}
	
	@Override
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * On UPDATE_MYBOARD, an unsubscribe removes the board and shows the no-data text once the list
	 * is empty. A subscribe puts the board at the top, creating a one-row adapter if none exists.
	 * orders is not touched here, so a new board has no entry and postOrder sends its position on
	 * the next drop.
	 */
	public void onEvent(Intent event) {
		if ("tw.com.lanvotix.android.action.UPDATE_MYBOARD".equals(event.getAction())) {
			Board board = event.getParcelableExtra("board");
			boolean unsubscribe = event.getBooleanExtra("unsubscribe", false);
			
			MyBoardAdapter adapter = (MyBoardAdapter) listView.getInputAdapter();
			if (unsubscribe) {
				if (adapter != null) {
					adapter.remove(board);
					if (adapter.getCount() == 0) {
						emptyView.showToastr(R.string.nodata);
					}
				}
			} else {
				if (adapter == null) {
					ArrayList<Board> data = new ArrayList<Board>();
					data.add(board);
					adapter = new MyBoardAdapter(activity, data);
					listView.setAdapter(adapter);
				} else {
					adapter.add(0, board);
				}
			}
		} else if ("tw.com.lanvotix.android.action.UPDATE_LIST_STYLE".equals(event.getAction())) {
			updateContent(event.getBooleanExtra("simpleList", false));
		}
	}
	
	private void postOrder(final boolean sortByStroke) {
		if (orders != null) {
			RequestParams params = new RequestParams();
			// Every order request carries "vcode" from Static.getCsrfVerifyCode; "reorder" is "1"
			// for a server-side sort and "2" for explicit positions.
			params.put("vcode", Static.getCsrfVerifyCode(bahamut));
			
			if (sortByStroke) {
				params.put("reorder", "1");
			} else {
				params.put("reorder", "2");
				MyBoardAdapter adapter = (MyBoardAdapter) listView.getInputAdapter();
				ArrayList<Board> data = adapter.getData();
				// Positions are 1-based, and only changed ones are sent, after which orders is
				// updated so the next drop sends only new differences. For example, rows A,B,C
				// with orders 1,2,3 dragged to B,A,C send B=1 and A=2 but not C. A board missing
				// from orders compares against null and is always sent.
				for (int i=0; i<data.size(); i++) {
					Board board = data.get(i);
					long bsn = board.bsn;
					int order = i+1;
					if (!Integer.valueOf(order).equals(orders.get(bsn))) {
						params.put("ordernum[" + bsn + "]", String.valueOf(order));
						orders.put(bsn, order);
					}
				}
			}
			
			activity.setProgressBarIndeterminateVisibility(true);
			bahamut.post("https://api.board-portal.example/mobile_app/forum/v2/bookmark_order.php", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						// A "message" in the response is shown as a toast and suppresses the
						// refetch. Otherwise a server-side sort reloads the list to show the new
						// order.
						if (response.has("message")) {
							Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
						} else if (sortByStroke) {
							fetchData();
						}
					} catch (Exception e) {
						//ignore
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}
				@Override
				public void onFinish() {
					activity.setProgressBarIndeterminateVisibility(false);
				}
			});
		}
	}
	
	/**
	 * Switches the list style live: the simple style takes its divider from the theme's
	 * listDivider attribute, while the detailed style removes the divider.
	 */
	private void updateContent(boolean simpleList) {
		this.simpleList = simpleList;
		
		if (simpleList) {
			//set divider
			int[] attrs = new int[] {android.R.attr.listDivider};
			TypedArray ta = activity.obtainStyledAttributes(attrs);
			Drawable divider = ta.getDrawable(0);
			// The TypedArray is recycled as soon as the drawable is read, as the platform requires
			// for obtained attribute arrays.
			ta.recycle();
			
			getView().setBackgroundResource(android.R.color.white);
			listView.setDivider(divider);
		} else {
			getView().setBackgroundResource(R.color.light_gray);
			listView.setDivider(null);
		}
		
		MyBoardAdapter adapter = (MyBoardAdapter) listView.getInputAdapter();
		if (adapter != null) {
			// The adapter gets the new style too, so its rows can follow it.
			adapter.setSimpleList(simpleList);
		}
	}
	
	/**
	 * The ad reloads on every call, but the header count check keeps repeated fetches from
	 * stacking banners.
	 */
	private void addHeader() {
		if (showAd) {
			banner.loadAd();
			if (listView.getHeaderViewsCount() == 0) {
				listView.addHeaderView(banner);
			}
		}
	}
}
