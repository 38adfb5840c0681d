package tw.com.lanvotix.android.forum.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.forum.data.Subboard;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.view.EmptyView;
import tw.com.lanvotix.android.view.RefreshLayout;

public class AdminSubboardDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "admin_subboard";

    private BaseActivity activity;
    private RefreshLayout refreshLayout;
    private ListView listView;
    private EmptyView emptyView;
    private ArrayList<Topic> items;
    private long bsn;
    private String listType;
    private ArrayList<Subboard> data;

    public static final AdminSubboardDialogFragment newInstance(Bundle args) {
        AdminSubboardDialogFragment fragment = new AdminSubboardDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        return inflater.inflate(R.layout.refreshable_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
        listView = (ListView) view.findViewById(R.id.list_view);
        emptyView = (EmptyView) view.findViewById(R.id.empty_view);

        refreshLayout.setOnRefreshListener(this);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);

        if (savedInstanceState == null) {
            items = getArguments().getParcelableArrayList("items");
            bsn = getArguments().getLong("bsn");
            listType = getArguments().getString("listType");
            fetchData();
        } else {
            items = savedInstanceState.getParcelableArrayList("items");
            bsn = savedInstanceState.getLong("bsn");
            listType = savedInstanceState.getString("listType");
            data = savedInstanceState.getParcelableArrayList("data");
            if (data == null) {
                fetchData();
            } else {
                ArrayAdapter<Subboard> adapter = new ArrayAdapter<Subboard>(
                        activity, android.R.layout.simple_list_item_1, data);
                listView.setAdapter(adapter);
            }
        }

        String title = String.format(getString(R.string.admin_subboard_title), items.size());
        getDialog().setTitle(title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("items", items);
        outState.putLong("bsn", bsn);
        outState.putString("listType", listType);
        outState.putParcelableArrayList("data", data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Subboard subboard = (Subboard) listView.getItemAtPosition(position);

        RequestParams params = new RequestParams();
        params.put("vcode", Static.getAdminVerifyCode(activity.getBahamut()));
        params.put("bsn", bsn);
        params.put("subbsn", subboard.sn);
        ArrayList<Long> sns = new ArrayList<>();
        for (Topic topic : items) sns.add(topic.snA);
        params.put("jsn", sns);

        activity.setProgressBarIndeterminateVisibility(true);
        activity.getBahamut().post("https://api.forum.example/mobile_app/forum/v1/BM_subboard.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                try {
                    if (response.has("message")) {
                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        // post refresh board event
                        Intent event = new Intent("tw.com.lanvotix.android.action.REFRESH_B");
                        event.putExtra("bsn", bsn);
                        EventBus.getDefault().post(event);

                        String message = getString(R.string.admin_subboard_done, subboard.title);
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

                        dismiss();
                    }
                } catch (Exception ex) {
                    onFailure(statusCode, headers, ex, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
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

    @Override
    public void onRefresh() {
        fetchData();
    }

    public void fetchData() {
        RequestParams params = new RequestParams();
        params.put("bsn", bsn);

        refreshLayout.setRefreshing(true);
        activity.getBahamut().get("https://api.forum.example/mobile_app/forum/v1/subboard.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    data = new ArrayList<>();
                    for (int i = 0; i < response.length(); i++) {
                        Subboard subboard = new Subboard(response.getJSONObject(i));
                        if (subboard.sn != 0) {
                            data.add(subboard); // skip entries with subboard number 0
                        }
                    }
                    ArrayAdapter<Subboard> adapter = new ArrayAdapter<Subboard>(
                            activity, android.R.layout.simple_list_item_1, data);
                    listView.setAdapter(adapter);
                } catch (Exception ex) {
                    onFailure(statusCode, headers, ex, (JSONObject) null);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.has("message")) {
                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(activity, R.string.admin_subboard_failed_warning, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                refreshLayout.setRefreshing(false);
            }
        });
    }
}
