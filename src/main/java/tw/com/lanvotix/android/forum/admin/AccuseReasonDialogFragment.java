/*
 * Shows a dialog without a title listing the reasons given for one report, identified by the
 * arguments bsn, asn and area. The list is fetched from the accuse-reason endpoint and shown
 * through AccuseReasonAdapter. On recreation a saved list is shown again without a request; if
 * none was saved the list is fetched again. A reply that is a JSON array becomes the list, a JSON
 * object with "message" is shown as a toast, and any failure shows a server-busy toast.
 */
package tw.com.lanvotix.android.forum.admin;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.forum.data.AccuseReason;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.view.EmptyView;

public class AccuseReasonDialogFragment extends DialogFragment {

    private BaseActivity activity;
    private EmptyView emptyView;
    private ListView listView;

    private long bsn;
    private String asn;
    private String area;

    /**
     * The bundle passed in becomes the fragment's arguments, so it must hold "bsn" as a long and
     * "asn" and "area" as strings.
     */
    public static final AccuseReasonDialogFragment newInstance(Bundle args) {
        AccuseReasonDialogFragment fragment = new AccuseReasonDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        return inflater.inflate(R.layout.accuse_reason, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = (EmptyView) view.findViewById(R.id.empty_view);
        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setEmptyView(emptyView);

        if (savedInstanceState == null) {
            bsn = getArguments().getLong("bsn");
            asn = getArguments().getString("asn");
            area = getArguments().getString("area");
            fetchData();
        } else {
            bsn = savedInstanceState.getLong("bsn");
            asn = getArguments().getString("asn");
            area = getArguments().getString("area");
            // No list is saved if the dialog was recreated before a reply arrived, for example
            // while the request was still pending or after it failed; in that case the request is
            // sent again.
            ArrayList<AccuseReason> data = savedInstanceState.getParcelableArrayList("data");
            if (data != null) {
                AccuseReasonAdapter adapter = new AccuseReasonAdapter(activity, data);
                listView.setAdapter(adapter);
            } else {
                fetchData();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("bsn", bsn);
        outState.putString("asn", asn);
        outState.putString("area", area);

        AccuseReasonAdapter adapter = (AccuseReasonAdapter) Static.getAdapter(listView);
        if (adapter != null) {
            outState.putParcelableArrayList("data", adapter.getData());
        }
    }

    /**
     * Each successful array reply builds a new adapter, replacing any list already shown instead
     * of adding to it.
     */
    public void fetchData() {
        RequestParams params = new RequestParams();
        params.put("bsn", bsn);
        params.put("asn", asn);
        params.put("area", area);
        activity.getBahamut().get("https://api.forumsite.example/mobile_app/forum/v1/BM_accuse_reason.php", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    ArrayList<AccuseReason> data = new ArrayList<AccuseReason>();
                    for (int i = 0; i < response.length(); ++i) {
                        data.add(new AccuseReason(response.getJSONObject(i)));
                    }
                    AccuseReasonAdapter adapter = new AccuseReasonAdapter(activity, data);
                    listView.setAdapter(adapter);
                } catch (Exception e) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.has("message")) {
                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A reply that is not valid JSON is passed to the JSON failure handler so that it
                // shows the same toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
