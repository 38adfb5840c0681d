/*
 * Shows one page of reported forum items, either topics or comments, for the board given by bsn,
 * and loads further pages from the accuse-list endpoint as the user scrolls to the bottom.
 * fetchData is the only place that requests data; it is guarded by the loading and noMoreData
 * flags, and each successful non-empty reply appends rows and advances page. Pull-to-refresh
 * resets the paging state and clears the list before fetching again. The paging state, the type
 * and the loaded rows are saved in the instance state and restored without a new request when rows
 * exist. A tap on a row opens the reported item in CoActivity.
 */
package tw.com.lanvotix.android.forum.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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

import tw.com.lanvotix.android.forum.CoActivity;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.forum.data.Accuse;
import tw.com.lanvotix.android.forum.data.AccuseComment;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.EmptyView;
import tw.com.lanvotix.android.view.RefreshLayout;

public class AccuseFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * The numeric value, not the enum name, is what the server receives as the "t" parameter;
     * TOPIC sends 3 and COMMENT sends 1.
     */
    public enum Type {
        TOPIC(3), COMMENT(1);
        private int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private long bsn;
    private Type type;
    private int page;
    private boolean loading;
    private boolean noMoreData;
    private boolean initialized;
    /**
     * Holds the first visible position that last started a load from scrolling, so that further
     * scroll events at the same position do not request the same page again; -1 means no load has
     * been started this way.
     */
    private int lastSavedFirstVisibleItem;

    private RefreshLayout refreshLayout;
    private ListView listView;
    private EmptyView emptyView;

    private int scrollState;

    private AccuseActivity activity;

    public static final AccuseFragment newInstance(Type type, long bsn) {
        Bundle args = new Bundle();
        args.putLong("bsn", bsn);
        args.putSerializable("type", type);
        AccuseFragment fragment = new AccuseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (AccuseActivity) getActivity();
        return inflater.inflate(R.layout.refreshable_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
        listView = (ListView) view.findViewById(R.id.list_view);
        emptyView = (EmptyView) view.findViewById(R.id.empty_view);
        refreshLayout.setOnRefreshListener(this);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // No request from an earlier view can still be tracked here, so loading always starts
        // false for a new view.
        loading = false;

        if (savedInstanceState == null) {
            initialized = false;
            page = 1;
            noMoreData = false;
            lastSavedFirstVisibleItem = -1;
            bsn = getArguments().getLong("bsn");
            type = (Type) getArguments().getSerializable("type");
            // Only the TOPIC fragment loads at once; a COMMENT fragment stays empty until
            // fetchData is called by another caller or by onRefresh.
            if (type == Type.TOPIC) {
                fetchData();
            }
        } else {
            initialized = savedInstanceState.getBoolean("initialize");
            page = savedInstanceState.getInt("page");
            noMoreData = savedInstanceState.getBoolean("noMoreData");
            lastSavedFirstVisibleItem = savedInstanceState.getInt("lastSavedFirstVisibleItem");
            bsn = savedInstanceState.getLong("bsn");
            type = (Type) savedInstanceState.getSerializable("type");

            // "data" is missing when no adapter was set at save time, meaning nothing was loaded
            // or the last load came back empty; noMoreData tells these two cases apart.
            ArrayList<Accuse> data = savedInstanceState.getParcelableArrayList("data");
            if (data == null) {
                if (noMoreData) {
                    emptyView.showToastr(R.string.admin_empty_accuse);
                } else {
                    fetchData();
                }
            } else if (data.size() == 0) {
                emptyView.showToastr(R.string.admin_empty_accuse);
            } else {
                AccuseAdapter adapter = new AccuseAdapter(activity, type, data);
                listView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("initialize", initialized);
        outState.putInt("page", page);
        outState.putBoolean("noMoreData", noMoreData);
        outState.putInt("lastSavedFirstVisibleItem", lastSavedFirstVisibleItem);
        outState.putLong("bsn", bsn);
        outState.putSerializable("type", type);

        AccuseAdapter adapter = (AccuseAdapter) Static.getAdapter(listView);
        if (adapter != null) {
            outState.putParcelableArrayList("data", adapter.getData());
        }
    }

    @Override
    public void fetchData() {
        super.fetchData();

        // Returning early here means at most one request runs at a time, and after an empty page
        // nothing is requested until onRefresh clears noMoreData.
        if (noMoreData || loading) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("bsn", bsn);
        params.put("t", type.getValue());
        params.put("page", page);

        // The flag is set before the request is sent and cleared in onFinish, which runs after
        // either success or failure.
        loading = true;
        activity.setProgressBarIndeterminateVisibility(true);
        emptyView.showProgressBar();
        activity.getBahamut().get("https://api.forumsite.example/mobile_app/forum/v1/BM_accuse_list.php", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A reply with "message" is shown as a toast. page, initialized and the list
                    // stay unchanged, so the same page can be requested again.
                    if (response.has("message")) {
                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The badge counts are read only from the first successful reply after
                    // creation or refresh, so later pages do not update them.
                    if (!initialized) {
                        JSONObject count = response.getJSONObject("count");
                        activity.setBadgeValue(count.getInt("forum_C"), count.getInt("forum"));
                    }

                    initialized = true;
                    ArrayList<Accuse> data = new ArrayList<Accuse>();
                    JSONArray list = response.getJSONArray("list");
                    // An empty list ends paging: with page at 3 after two full loads, an empty
                    // third page sets noMoreData and page stays 3.
                    if (list.length() == 0) {
                        noMoreData = true;
                        emptyView.showToastr(R.string.admin_empty_accuse);
                    } else {
                        for (int i = 0; i < list.length(); ++i) {
                            // Comment rows are built as AccuseComment, which onItemClick checks
                            // with instanceof to open the comment view.
                            if (type == Type.TOPIC) {
                                data.add(new Accuse(list.getJSONObject(i)));
                            } else {
                                data.add(new AccuseComment(list.getJSONObject(i)));
                            }
                        }

                        AccuseAdapter adapter = (AccuseAdapter) Static.getAdapter(listView);
                        // After onRefresh sets the adapter to null, the first page builds a new
                        // adapter; later pages append to the existing one.
                        if (adapter == null) {
                            adapter = new AccuseAdapter(activity, type, data);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(data);
                        }

                        // The page only advances after a non-empty list, so it always names the
                        // next page to request, e.g. 1 becomes 2 after the first load.
                        ++page;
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
                // A reply that cannot be parsed as JSON is routed to the JSON failure handler, so
                // both kinds of failure show the same toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFinish() {
                activity.setProgressBarIndeterminateVisibility(false);
                // The refresh spinner is stopped here whatever the outcome, including a reply that
                // only carries a message.
                refreshLayout.setRefreshing(false);
                loading = false;
            }
        });
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Accuse accuse = (Accuse) parent.getItemAtPosition(position);
        if (accuse != null) {
            Intent intent = new Intent(activity, CoActivity.class);
            intent.putExtra("bsn", accuse.bsn);
            intent.putExtra("sn", accuse.snB);
            // Topic and comment reports open the same screen; only the extra flag differs.
            if (accuse instanceof AccuseComment) {
                intent.putExtra("showComment", true);
            }
            activity.startActivity(intent);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads are triggered only while the user is scrolling, not by layout changes, which also
        // call onScroll with the idle state.
        if (!loading && scrollState != SCROLL_STATE_IDLE) {
            // The last row is visible when first plus visible count reaches the total, e.g. first
            // 10, visible 5, total 15 gives 15 >= 15 and starts a load.
            if (firstVisibleItem + visibleItemCount >= totalItemCount && firstVisibleItem != lastSavedFirstVisibleItem) {
                lastSavedFirstVisibleItem = firstVisibleItem;
                fetchData();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }

    @Override
    public void onRefresh() {
        page = 1;
        initialized = false;
        noMoreData = false;
        // Clearing the adapter first makes the next successful reply replace the rows rather than
        // append to them.
        listView.setAdapter(null);
        refreshLayout.setRefreshing(true);
        fetchData();
    }
}
