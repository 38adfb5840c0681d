/*
 * Shows content search results for one board in a web view and loads only when fetchData is
 * called. The initialized flag records whether a load has happened, and it is saved with bsn and
 * query so a recreated fragment knows whether to reload. On first creation the values come from
 * the arguments, and after that from saved state. setQuery changes the query without loading, and
 * refresh loads the current query again.
 */
package tw.com.lanvotix.android.forum;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.CommonWebView;

public class TopicSearchContentFragment extends BaseFragment {

    private CommonWebView webView;

    private boolean initialized;
    private long bsn;
    private String query;

    public static final TopicSearchContentFragment newInstance(Bundle arguments) {
        TopicSearchContentFragment fragment = new TopicSearchContentFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // =============================================================
        // WebView
        // =============================================================
        webView = (CommonWebView) view.findViewById(R.id.web_view);

        if (savedInstanceState == null) {
            initialized = false;
            // The arguments are expected to hold "bsn" and "query", as placed in the app data by
            // the parent search fragment.
            bsn = getArguments().getLong("bsn");
            query = getArguments().getString("query");
        } else {
            initialized = savedInstanceState.getBoolean("initialized");
            bsn = savedInstanceState.getLong("bsn");
            query = savedInstanceState.getString("query");

            // The web view gets its own saved history back before any reload.
            webView.restoreState(savedInstanceState);

            // Only a page that had loaded before is fetched again, and a page never shown stays
            // empty until its tab is selected.
            if (initialized) {
                fetchData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is set only in onViewCreated, so it can be null here if no view was ever
        // created.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("initialized", initialized);
        outState.putLong("bsn", bsn);
        outState.putString("query", query);
        // Only called while the view exists, because webView is used directly here.
        webView.saveState(outState);
    }

    @Override
    public void fetchData() {
        super.fetchData();

        // The query is percent-encoded and bsn is not. For example, bsn 60076 and query "a b" give
        // "...search_c.php?bsn=60076&q=a%20b".
        String url = "https://api.forum.example/mobile_app/forum/v1/search_c.php"
                + "?bsn=" + bsn
                + "&q=" + Uri.encode(query);
        webView.loadUrl(url);
        // The flag is set as soon as the load starts, not when the page finishes, so a failed load
        // still counts as initialized.
        initialized = true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Reloads whatever query setQuery last stored, whether or not the page had loaded before.
     */
    public void refresh() {
        initialized = false;
        fetchData();
    }
}
