/*
 * Shows one forum board's topic list, loaded page by page as JSON from a remote endpoint and fed
 * into a BAdapter as the user scrolls to the bottom. onViewCreated either restores everything from
 * the saved Bundle or starts the first fetchData call. The fields page, loading, noMoreData and
 * lastSavedFirstVisibleItem are shared by fetchData, onScroll, refresh and onSaveInstanceState,
 * and refresh resets them. The first successful page builds the adapter, banner header, title,
 * subscription flag and master flag, and later pages only append topics not yet listed. Buttons
 * and the list's multi-choice mode start posting, subscribing, browsing and master-only admin
 * actions, and the account object asks for a login where one is needed.
 */
package tw.com.lanvotix.android.forum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.readystatesoftware.viewbadger.BadgeView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.ad.MobileBannerView;
import tw.com.lanvotix.android.forum.admin.AccuseActivity;
import tw.com.lanvotix.android.forum.admin.AdminDeleteActivity;
import tw.com.lanvotix.android.forum.admin.AdminLockActivity;
import tw.com.lanvotix.android.forum.admin.AdminSubboardDialogFragment;
import tw.com.lanvotix.android.forum.admin.AdminTopActivity;
import tw.com.lanvotix.android.forum.data.Board;
import tw.com.lanvotix.android.forum.data.CustomAdData;
import tw.com.lanvotix.android.forum.data.Subboard;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.EmptyView;
import tw.com.lanvotix.android.view.RefreshLayout;
import tw.com.lanvotix.android.view.SlideLinearLayout;

/**
 * One instance is the listener for item clicks, scroll-driven paging, button clicks,
 * pull-to-refresh and the multi-select action mode of its own list.
 */
public class BFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.MultiChoiceModeListener {

    public static final String TAG = "forum_b";
    /**
     * Value of "code" in an error reply. When it arrives while the user is logged out, fetchData
     * asks for a login instead of closing the activity.
     */
    private static final int CODE_PERMISSION_DENIED = 1;

    private BaseActivity activity;
    /**
     * Shown while the post1 request runs. It is set to null in onDestroyView, so a late onFinish
     * from that request skips hiding it.
     */
    private ProgressDialog progress;
    private SharedPreferences prefs;
    private BahamutAccount bahamut;
    private MobileBannerView banner;
    /**
     * Ad picked from the "ad" array of the first page and handed to the adapter. It is saved with
     * the instance state, so the same ad comes back after recreation.
     */
    private CustomAdData customAd;

    // UI Components
    private RefreshLayout refreshLayout;
    private SlideLinearLayout slideLayout;
    private EmptyView emptyView;
    private ListView listView;
    private Button postButton;
    private Button subscribeButton;
    private BadgeView badge;
    private LinearLayout accuseButton;

    // fetch data parameters
    private int page;
    /**
     * Latest state from onScrollStateChanged. onScroll ignores calls while this is idle, so layout
     * passes alone never start paging.
     */
    private int scrollState;
    /**
     * Subboard filter sent as "ltype". An empty string means the full board, and onActivityResult
     * relies on that to insert a new topic in place.
     */
    private String listType;
    /**
     * Handle of the latest fetchData request. refresh cancels it if it is still loading.
     */
    private RequestHandle request;

    // bundle
    private Board board;
    private SqliteHelper sqlite;
    /**
     * True once a non-empty page has been shown. It enables the subscribe button while
     * unsubscribed and is what isInitialized reports.
     */
    private boolean initialized;
    /**
     * Guards fetchData against overlapping requests. It is set just before a request and cleared
     * in that request's onFinish or by refresh.
     */
    private boolean loading;
    /**
     * Set when a page comes back with an empty list. fetchData then returns at once until refresh
     * clears it.
     */
    private boolean noMoreData;
    private boolean subscribed;
    /**
     * Taken from "isBM2" in each non-empty reply. It decides whether the accuse button shows,
     * whether deleted topics are kept and whether the admin action mode opens.
     */
    private boolean master; // 板主

    /**
     * First visible position at the last scroll-triggered fetch. It is -1 after a reset, so any
     * position may trigger the next one.
     */
    private int lastSavedFirstVisibleItem;
    /**
     * Title shown in the activity. It comes from a subboard or, on first load, from "boardName"
     * only while still null.
     */
    private String title;

    /**
     * Handed to PostActivity with the next successful post1 reply and then cleared, so only one
     * post carries it.
     */
    private Bundle sharedData; // share from others

    // 接收新主題發表成功，捲動到置底
    private boolean scrollToNonTop = false;

    /**
     * Set when the list was refused while logged out. onLoginSucceed retries the fetch and
     * onLoginCanceled closes the activity.
     */
    private boolean permissionDenied = false;

    /**
     * Stores the board under the "board" key that onViewCreated reads on first creation.
     */
    public static final BFragment newInstance(Board board) {
        Bundle args = new Bundle();
        args.putParcelable("board", board);
        return newInstance(args);
    }

    /**
     * The bundle must hold "board". An optional "sharedData" bundle makes onViewCreated start the
     * post flow right away.
     */
    public static final BFragment newInstance(Bundle bundle) {
        BFragment instance = new BFragment();
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Rows are redrawn each time the fragment starts. The screen reported then depends on the
     * simple_list preference.
     */
    @Override
    public void onStart() {
        super.onStart();
        BaseAdapter adapter = Static.getAdapter(listView);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (prefs.getBoolean("simple_list", false)) {
            gaSendScreen(R.string.ga_b_text);
        } else {
            gaSendScreen(R.string.ga_b_image);
        }
    }

    /**
     * Prepares the helpers that do not depend on views. The banner gets list-item layout params
     * because addHeader puts it into the ListView as a header.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        activity = (BaseActivity) getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        progress = new ProgressDialog(activity);
        progress.setIndeterminate(true);
        sqlite = SqliteHelper.getInstance(activity);
        bahamut = activity.getBahamut();

        final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        banner = new MobileBannerView(activity, params);

        // 注意到此時UI尚未初始化
        return inflater.inflate(R.layout.forum_b, container, false);
    }

    /**
     * Wires the views and listeners. It then either sets first-time defaults and fetches page 1,
     * or restores all fields and the topic list from savedInstanceState.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        slideLayout = (SlideLinearLayout) view.findViewById(R.id.slide_layout);

        emptyView = (EmptyView) view.findViewById(R.id.empty_view);
        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setDrawSelectorOnTop(true);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // Modal multi-choice lets a long press start an action mode. onCreateActionMode only
        // allows that for masters.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);

        // 分類看板
        view.findViewById(R.id.extract).setOnClickListener(this);

        // 發表文章
        postButton = (Button) view.findViewById(R.id.post);
        postButton.setOnClickListener(this);

        // 訂閱/取消訂閱
        subscribeButton = (Button) view.findViewById(R.id.subscribe);
        subscribeButton.setOnClickListener(this);

        // 板主專區
        accuseButton = (LinearLayout) view.findViewById(R.id.accuse_manage);
        accuseButton.setOnClickListener(this);
        // Badge attached to the label inside the accuse button. It shows the count loaded by
        // setAccuseButton.
        badge = new BadgeView(activity, accuseButton.findViewById(R.id.accuse_manage_label));
        badge.setTextSize(10);

        refreshLayout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        // The image style drops the divider and uses a gray background. The simple style keeps the
        // layout's divider on white, and updateContent makes the same switch at runtime.
        if (!prefs.getBoolean("simple_list", false)) {
            listView.setDivider(null);
            view.setBackgroundResource(R.color.light_gray);
        } else {
            view.setBackgroundResource(android.R.color.white);
        }

        // Instance fields outlive the view, so this flag is cleared here; otherwise the fetchData
        // call below could be blocked by a value left from an earlier view.
        loading = false; // reset loading status

        if (savedInstanceState == null) {
            // 第一次建立
            board = getArguments().getParcelable("board");
            // These defaults match those set by refresh, so a first load and a refresh start from
            // the same state.
            page = 1;
            noMoreData = false;
            initialized = false;
            master = false;
            lastSavedFirstVisibleItem = -1;
            title = null;
            listType = "";
            subscribed = false;
            customAd = null;
            fetchData();
            // The fetch starts first. The post button is then clicked in code, which logs in if
            // needed or requests post1 and opens PostActivity with sharedData.
            if (getArguments().containsKey("sharedData")) {
                // share data from others
                sharedData = getArguments().getBundle("sharedData");
                postButton.performClick();
            }
        } else {
            board = savedInstanceState.getParcelable("board");
            page = savedInstanceState.getInt("page");
            noMoreData = savedInstanceState.getBoolean("noMoreData");
            initialized = savedInstanceState.getBoolean("initialized");
            lastSavedFirstVisibleItem = savedInstanceState.getInt("lastSavedFirstVisibleItem");
            master = savedInstanceState.getBoolean("master");
            title = savedInstanceState.getString("title");
            listType = savedInstanceState.getString("listType");
            subscribed = savedInstanceState.getBoolean("subscribed");
            customAd = savedInstanceState.getParcelable("customAd");

            // The restored title is shown at once, since no reply will arrive to set it.
            activity.setTitle(title);

            ArrayList<Topic> data = savedInstanceState.getParcelableArrayList("data");
            // Data is missing when no adapter existed at save time, for example if the first page
            // had not arrived yet.
            if (data == null) {
                // 畫面旋轉狀態遺失
                fetchData();
            } else {
                // 畫面旋轉狀態恢復
                addHeader();
                // The adapter is rebuilt from the saved topics, and page and noMoreData were
                // restored above, so the next scroll continues with the page after the last one
                // loaded.
                BAdapter adapter = new BAdapter(activity, data, sqlite);
                adapter.setCustomAd(customAd);
                listView.setAdapter(adapter);
            }
        }

        // Buttons reflect the flags just set or restored. setAccuseButton also sends a count
        // request when master is true.
        setSubscribeButton();
        setAccuseButton();
    }

    /**
     * The progress dialog is dismissed and dropped together with the view, and callbacks that run
     * later check it for null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sqlite.close();
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Writes the same keys that onViewCreated reads back. "data" is only written when an adapter
     * exists, and without it the restore path fetches again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("board", board);
        outState.putInt("page", page);
        outState.putBoolean("noMoreData", noMoreData);
        outState.putBoolean("initialized", initialized);
        outState.putInt("lastSavedFirstVisibleItem", lastSavedFirstVisibleItem);
        outState.putBoolean("master", master);
        outState.putString("title", title);
        outState.putString("listType", listType);
        outState.putBoolean("subscribed", subscribed);
        outState.putParcelable("customAd", customAd);
        BAdapter adapter = (BAdapter) Static.getAdapter(listView);
        if (adapter != null) {
            outState.putParcelableArrayList("data", adapter.getData());
        }
    }

    /**
     * Retries the list if it was refused before the login, then asks bookmark_check for the
     * subscription state. A "message" in that reply is only shown as a toast and leaves the flag
     * unchanged.
     */
    @Override
    public void onLoginSucceed() {
        super.onLoginSucceed();
        if (permissionDenied) {
            permissionDenied = false;
            fetchData();
        }

        RequestParams params = new RequestParams();
        params.put("bsn", String.valueOf(board.bsn));
        bahamut.get("https://api.lanvotix.com.tw/mobile_app/forum/v1/bookmark_check.php", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                try {
                    if (json.has("message")) {
                        String message = json.getString("message");
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    } else {
                        // 通過權限判斷
                        setSubscribed(json.getBoolean("subscribed"));
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * A refused list has nothing to show without a login, so cancelling the login closes the
     * activity.
     */
    @Override
    public void onLoginCanceled() {
        super.onLoginCanceled();
        if (permissionDenied) {
            activity.finish();
        }
    }

    /**
     * Clears master and subscribed so the subscribe button and admin UI go back to their
     * logged-out state. setAccuseButton then hides the button and its badge.
     */
    @Override
    public void onLogout() {
        super.onLogout();
        master = false;
        setSubscribed(false);
        setAccuseButton();
    }

    /**
     * Request code 10 is the PostActivity started from the post branch of onClick, and it returns
     * the new topic.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10:
                    Topic topic = data.getParcelableExtra("topic");
                    BAdapter adapter = (BAdapter) Static.getAdapter(listView);
                    // In the full board list the new topic is placed at the adapter's first
                    // non-top position, where it shows without a reload.
                    if (listType.isEmpty() && adapter != null) {
                        int nonTop = adapter.getFirstNonTopPosition();
                        adapter.add(nonTop, topic);

                        // 捲動到「置底上方」
                        listView.post(new Runnable() {

                            @Override
                            public void run() {
                                BAdapter adapter = (BAdapter) Static.getAdapter(listView);
                                int nonTop = adapter.getFirstNonTopPosition();
                                listView.setSelection(nonTop + 1); // +1會加上header的位置
                            }
                        });
                    } else {
                        // In a subboard or without an adapter, the fragment switches to the full
                        // board and reloads. The flag makes fetchData scroll to the new topic's
                        // area once the first page arrives.
                        scrollToNonTop = true;
                        setSubboard(new Subboard(board.title));
                        ((BActivity) activity).setListType("");
                    }
                    break;
            }
        }
    }

    /**
     * The refresh menu item takes the same path as a pull-to-refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.itemRefresh:
                refresh();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Rows without a holder tag are ignored. Other rows open CActivity with the row's topic and
     * the board title, after an event whose label depends on the list style.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BAdapter.BaseHolder holder = (BAdapter.BaseHolder) view.getTag();
        if (holder != null) {
            final int label;
            if (prefs.getBoolean("simple_list", false)) {
                label = R.string.ga_label_text_to_c;
            } else {
                label = R.string.ga_label_image_to_c;
            }
            gaSendEvent(
                    R.string.ga_category_etc_click,
                    R.string.ga_action_b,
                    label
            );

            Intent intent = new Intent(activity, CActivity.class);
            intent.putExtra("topic", holder.data);
            intent.putExtra("title", board.title);
            activity.startActivity(intent);
        }
    }

    /**
     * 長捲動時會連續呼叫，呼叫前需確認noMoreData與loading狀態
     */
    @Override
    public void fetchData() {
        super.fetchData();

        // Callers include every onScroll near the bottom, so this guard keeps one request in
        // flight and stops paging once the board is exhausted.
        if (noMoreData || loading) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("bsn", String.valueOf(board.bsn));
        params.put("ltype", listType);
        params.put("page", String.valueOf(page));

        // Set before the request is sent so scrolling during the round trip cannot start a second
        // one. onFinish clears it.
        loading = true;
        emptyView.showProgressBar();
        activity.setProgressBarIndeterminateVisibility(true);
        // The handle is kept so refresh can cancel this request.
        request = bahamut.get("https://api.lanvotix.com.tw/mobile_app/forum/v1/B.php", params, new JsonHttpResponseHandler() {

            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    // A "message" in the reply means the list was not returned.
                    if (json.has("message")) {
                        refreshLayout.setRefreshing(false);

                        // Only the permission code while logged out leads to a login. Any other
                        // message is shown and the activity closes.
                        if (json.getInt("code") == CODE_PERMISSION_DENIED && !bahamut.isLogged()) {
                            permissionDenied = true;
                            bahamut.login(activity);
                        } else {
                            Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }
                    } else {
                        // During a refresh the old adapter is dropped here, so the code below
                        // builds a fresh list from page 1 instead of appending to the old one.
                        if (refreshLayout.isRefreshing()) {
                            listView.setAdapter(null);
                        }

                        refreshLayout.setRefreshing(false);
                        BAdapter adapter = (BAdapter) Static.getAdapter(listView);
                        ArrayList<Topic> data = new ArrayList<Topic>();

                        JSONArray list = json.getJSONArray("list");
                        // An empty page ends paging. With no adapter the empty view says there is
                        // no data; otherwise a toast says the bottom was reached.
                        if (list.length() == 0) {
                            noMoreData = true;
                            // 沒有資料
                            if (adapter == null) {
                                emptyView.showToastr(R.string.nodata);
                            } else {
                                Toast.makeText(activity, R.string.reach_bottom_notice, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            JSONObject info = json.getJSONObject("otherInfo");
                            // Recomputed on every non-empty page, so a change of master rights
                            // takes effect on the next page.
                            master = info.getInt("isBM2") == 1;
                            // 進行新增資料
                            ArrayList<Topic> currData = null;
                            Topic topic;
                            if (adapter != null) {
                                currData = adapter.getData();
                            }

                            // 避免重複資料，有可能第一頁內容有所異動
                            for (int i = 0; i < list.length(); i++) {
                                topic = new Topic(list.getJSONObject(i));
                                // Deleted topics are kept only for masters, and topics already in
                                // the adapter are skipped using Topic.equals via indexOf. For
                                // example, if a new topic pushes page 1's last topic onto page 2,
                                // that topic is found in currData and not added twice.
                                if ((master || !topic.deleted) && (currData == null || currData.indexOf(topic) == -1)) {
                                    data.add(topic);
                                }
                            }

                            // Subscription, title and ad are taken only from the first page, when
                            // no adapter exists yet.
                            if (adapter == null) {
                                // 第一次載入
                                subscribed = info.getBoolean("subscribed");
                                if (title == null) {
                                    title = info.getString("boardName");
                                }
                                if (json.has("ad")) { // ad might be removed
                                    JSONArray ads = json.getJSONArray("ad");
                                    // One ad object is chosen by the index that Static.randInt
                                    // returns for the range 0 to ads.length() - 1.
                                    customAd = new CustomAdData(ads.getJSONObject(Static.randInt(0, ads.length() - 1)));
                                } else {
                                    customAd = null;
                                }
                                activity.setTitle(title);
                                addHeader();
                                adapter = new BAdapter(activity, data, sqlite);
                                adapter.setCustomAd(customAd);
                                listView.setAdapter(adapter);

                                // The activity's action mode is ended when the list is rebuilt, so
                                // a selection made on the replaced rows does not carry over.
                                activity.finishActionMode();
                            } else {
                                adapter.addAll(data);
                            }

                            // page moves on only after a non-empty page has been handled. An empty
                            // or failed reply leaves it unchanged.
                            initialized = true;
                            page++;

                            // 更新元件狀態
                            setSubscribeButton();
                            setAccuseButton();

                            // Set by onActivityResult when a new topic was posted from a subboard.
                            // It is used once and cleared.
                            if (scrollToNonTop) {
                                // 從(B)發表新主題成功後，捲動到非置頂上方
                                scrollToNonTop = false;
                                listView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        BAdapter adapter = (BAdapter) Static.getAdapter(listView);
                                        int nonTop = adapter.getFirstNonTopPosition();
                                        listView.setSelection(nonTop + 1); // +1會加上header的位置
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
                if (emptyView != null) {
                    emptyView.showToastr(R.string.server_busy);
                }
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                this.onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFinish() {
                loading = false;
                activity.setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading || scrollState == SCROLL_STATE_IDLE) {
            // 正在fetchData下載資料
            return;
        }

        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            if (firstVisibleItem != lastSavedFirstVisibleItem) {
                lastSavedFirstVisibleItem = firstVisibleItem;
                fetchData();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored only for onScroll's idle check.
        this.scrollState = scrollState;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Post needs a login and then a post1 request whose reply is passed to PostActivity. Extract
     * opens GListActivity, subscribe needs a login, and the accuse area needs both the master flag
     * and Static.verifyBM.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post:
                if (!bahamut.isLogged()) {
                    bahamut.login(activity);
                } else {
                    RequestParams params = new RequestParams();
                    params.put("type", String.valueOf(1));
                    params.put("bsn", String.valueOf(board.bsn));
                    progress.setMessage(getString(R.string.post_loading));
                    progress.show();

                    bahamut.get("https://api.lanvotix.com.tw/mobile_app/forum/v1/post1.php", params, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                            try {
                                if (json.has("message")) {
                                    Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent intentPost = new Intent(activity, PostActivity.class);
                                    intentPost.putExtra("json", json.toString());
                                    if (sharedData != null) {
                                        // share data from others
                                        intentPost.putExtra("sharedData", sharedData);
                                        sharedData = null;
                                    }
                                    // Request code 10 sends the result to onActivityResult, which
                                    // inserts the new topic.
                                    startActivityForResult(intentPost, 10);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFinish() {
                            // progress is null once the view has been destroyed.
                            if (progress != null) {
                                progress.hide();
                            }
                        }
                    });
                }
                break;
            case R.id.extract:
                Intent intentExtract = new Intent(activity, GListActivity.class);
                intentExtract.putExtra("bsn", board.bsn);
                activity.startActivity(intentExtract);
                break;
            case R.id.subscribe:
                if (!bahamut.isLogged()) {
                    bahamut.login(activity);
                } else {
                    // subscribe adds or removes the bookmark depending on the current flag.
                    subscribe();
                }
                break;
            case R.id.accuse_manage:
                if (master && Static.verifyBM(getChildFragmentManager(), prefs, board.bsn)) {
                    Intent intent = new Intent(activity, AccuseActivity.class);
                    intent.putExtra("bsn", board.bsn);
                    intent.putExtra("title", board.title);
                    activity.startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Receives Intents posted to this fragment through EventBus. A style change applies to any
     * board, while a refresh only applies when the event's "bsn" matches this board.
     */
    public void onEvent(Intent event) {
        final String action = event.getAction();
        if ("tw.com.lanvotix.android.action.UPDATE_LIST_STYLE".equals(action)) {
            updateContent(event.getBooleanExtra("simpleList", false));
        } else if ("tw.com.lanvotix.android.action.REFRESH_B".equals(action) && event.getLongExtra("bsn", 0) == board.bsn) {
            refresh();
        }
    }

    /**
     * Simple style takes the theme's listDivider drawable on a white background; the other style
     * has no divider on light gray. The TypedArray is recycled right after reading. The adapter
     * then redraws its rows in the new style.
     */
    private void updateContent(boolean simpleList) {
        if (simpleList) {
            int[] attrs = new int[]{
                    android.R.attr.listDivider
            };
            TypedArray ta = activity.obtainStyledAttributes(attrs);
            Drawable divider = ta.getDrawable(0);
            ta.recycle();

            getView().setBackgroundResource(android.R.color.white);
            listView.setDivider(divider);
        } else {
            getView().setBackgroundResource(R.color.light_gray);
            listView.setDivider(null);
        }
        BAdapter adapter = (BAdapter) Static.getAdapter(listView);
        if (adapter != null) {
            adapter.setSimpleList(simpleList);
        }
    }

    /**
     * Switching subboard changes the "ltype" filter and title and reloads from page 1.
     */
    public void setSubboard(Subboard subboard) {
        listType = subboard.listType;
        title = subboard.title;

        activity.setTitle(title);
        refresh();
    }

    /**
     * Called from outside as scrolling changes direction, to show or hide the sliding layout.
     */
    public void onScrollTopDown() {
        slideLayout.show();
    }

    public void onScrollDownTop() {
        slideLayout.hide();
    }

    public String getListType() {
        return listType;
    }

    /**
     * Updates the button without calling the server.
     */
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        setSubscribeButton();
    }

    /**
     * Resets paging to the defaults used on first creation and reloads page 1.
     */
    public void refresh() {
        page = 1;
        noMoreData = false;
        initialized = false;
        master = false;
        lastSavedFirstVisibleItem = -1;
        // A page request still running is dropped, so its reply can't take page 1's place.
        if (loading) {
            request.cancel(true);
            loading = false;
        }

        // show updating
        refreshLayout.setRefreshing(true);
        fetchData();
    }

    /**
     * 更新訂閱按鈕狀態 (不呼叫api)
     */
    private void setSubscribeButton() {
        if (subscribed) {
            subscribeButton.setEnabled(true);
            subscribeButton.setTextColor(getResources().getColor(R.color.bahamut_color));
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_subscribed, 0, 0);
        } else {
            // While unsubscribed, the button only becomes usable after a page has loaded; when
            // subscribed it is always usable.
            subscribeButton.setEnabled(initialized);
            subscribeButton.setTextColor(getResources().getColor(R.color.alpha_dark_gray));
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_subscribe, 0, 0);
        }
    }

    /**
     * Each call while master is true shows the button and sends a count request. The badge shows
     * the count when it is above 0 and hides otherwise.
     */
    private void setAccuseButton() {
        if (master) {
            accuseButton.setVisibility(View.VISIBLE);
            RequestParams params = new RequestParams();
            params.put("bsn", board.bsn);
            bahamut.get("https://api.lanvotix.com.tw/mobile_app/forum/v1/BM_accuse_count.php", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int count = response.getInt("count");
                        if (count > 0) {
                            badge.setText(String.valueOf(count));
                            badge.show(true);
                        } else {
                            badge.hide();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            accuseButton.setVisibility(View.GONE);
            badge.hide();
        }
    }

    /**
     * Posts to bookmark_del when subscribed and to bookmark_add when not, with the value from
     * Static.getCsrfVerifyCode as "vcode". Only a reply without "message" flips the local flag.
     */
    private void subscribe() {
        activity.setProgressBarIndeterminateVisibility(true);

        RequestParams params = new RequestParams();
        params.put("bsn", String.valueOf(board.bsn));
        params.put("vcode", Static.getCsrfVerifyCode(bahamut));

        String api;
        if (subscribed) {
            api = "https://api.lanvotix.com.tw/mobile_app/forum/v2/bookmark_del.php";
        } else {
            api = "https://api.lanvotix.com.tw/mobile_app/forum/v2/bookmark_add.php";
        }

        bahamut.post(api, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    if (json.has("message")) {
                        String message = json.getString("message");
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    } else {
                        subscribed = !subscribed;

                        int msg;
                        if (subscribed) {
                            msg = R.string.subscribed;
                        } else {
                            msg = R.string.unsubscribed;
                        }

                        // Other screens get the board and whether it was just unsubscribed.
                        Intent event = new Intent("tw.com.lanvotix.android.action.UPDATE_MYBOARD");
                        event.putExtra("board", board);
                        event.putExtra("unsubscribe", !subscribed);
                        EventBus.getDefault().post(event);

                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        setSubscribeButton();

                        if (subscribed) {
                            // An event is sent only for a new subscription, not for a removal.
                            gaSendEvent(R.string.ga_category_etc, R.string.ga_action_subscribe, 0);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                this.onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                activity.setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    /**
     * {@link AbsListView.MultiChoiceModeListener}
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean created = false;
        if (master && Static.verifyBM(getChildFragmentManager(), prefs, board.bsn)) {
            mode.getMenuInflater().inflate(R.menu.admin_b_actionmode, menu);
            mode.setTag(true);
            created = true;
        }
        return created;
    }

    /**
     * {@link AbsListView.MultiChoiceModeListener}
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu does not change after creation, so nothing is updated here.
        return false;
    }

    /**
     * {@link AbsListView.MultiChoiceModeListener}
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        // 準備要傳遞的參數
        ArrayList<Topic> items = new ArrayList<Topic>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        final int count = listView.getCount();

        // Checked positions are list positions, so getItemAtPosition is used and the header offset
        // is handled by the ListView.
        for (int i = 0; i < count; i++) {
            if (checked.get(i)) {
                items.add((Topic) listView.getItemAtPosition(i));
            }
        }

        Bundle args = new Bundle();
        args.putParcelableArrayList("items", items);
        args.putLong("bsn", board.bsn);
        args.putString("listType", listType);

        switch (item.getItemId()) {
            case R.id.itemAdminTop:
                Intent intentAdminTop = new Intent(activity, AdminTopActivity.class);
                intentAdminTop.putExtras(args);
                startActivity(intentAdminTop);
                break;
            case R.id.itemAdminSubboard:
                AdminSubboardDialogFragment subboardDialog = AdminSubboardDialogFragment.newInstance(args);
                subboardDialog.show(getChildFragmentManager(), AdminSubboardDialogFragment.TAG);
                break;
            case R.id.itemAdminLock:
                Intent intentAdminLock = new Intent(activity, AdminLockActivity.class);
                intentAdminLock.putExtras(args);
                startActivity(intentAdminLock);
                break;
            case R.id.itemAdminDelete:
                // Only delete passes the endpoint the admin screen should call.
                args.putString("api", "https://api.lanvotix.com.tw/mobile_app/forum/v1/BM_delete_b.php");
                Intent intentAdminDelete = new Intent(activity, AdminDeleteActivity.class);
                intentAdminDelete.putExtras(args);
                startActivity(intentAdminDelete);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * {@link AbsListView.MultiChoiceModeListener}
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The action-mode title shows how many topics are checked.
        mode.setTitle(String.valueOf(listView.getCheckedItemCount()));
    }

    /**
     * A new ad is loaded on each call, but the banner is added as a header only once, so later
     * first-page loads after a refresh do not stack banners.
     */
    public void addHeader() {
        // 載入廣告
        banner.loadAd();
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(banner);
        }
    }
}
