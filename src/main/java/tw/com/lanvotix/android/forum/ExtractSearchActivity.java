/*
 * Runs a forum search in a web view placed inside the drawer layout's content frame.
 * handleSearchIntent reads the query and the bsn from each ACTION_SEARCH intent, both at creation
 * and for later intents. It stores the query as a recent suggestion and loads the search page. The
 * search menu view and onSearchRequested pass the current bsn back as app data, so each new search
 * keeps the same board value. Any intent that is not a search closes the activity.
 */
package tw.com.lanvotix.android.forum;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import tw.com.lanvotix.android.util.DrawerActivity;
import tw.com.lanvotix.android.view.CollapseSearchView;
import tw.com.lanvotix.android.view.CommonWebView;

public class ExtractSearchActivity extends DrawerActivity {
	private CommonWebView webView;
	
	private long bsn;
	
	@SuppressWarnings("ConstantConditions")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = (FrameLayout) findViewById(R.id.content);
		LayoutInflater.from(this).inflate(R.layout.webview, layout);
		webView = (CommonWebView) findViewById(R.id.web_view);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		handleSearchIntent(getIntent());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		gaSendScreen(R.string.ga_g_search);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The web view is detached and destroyed on teardown, and the field is nulled so the view
		// is not kept alive afterward.
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchMenuItem = menu.findItem(R.id.itemSearch);
		Bundle appData = new Bundle();
		appData.putLong("bsn", bsn);
		CollapseSearchView searchView = (CollapseSearchView) searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setSearchMenuItem(searchMenuItem);
		searchView.setAppData(appData);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleSearchIntent(intent);
	}
	
	@Override
	public boolean onSearchRequested() {
		Bundle appSearchData = new Bundle();
		appSearchData.putLong("bsn", bsn);
		startSearch(null, false, appSearchData, false);
		return true;
	}
	
	private void handleSearchIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
			// bsn falls back to 0 when the app data has no "bsn" entry.
			bsn = appData.getLong("bsn", 0);
			String query = intent.getStringExtra(SearchManager.QUERY);
			search(query);
		}
		else {
			finish();
		}
	}
	
	private void search(String query) {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SuggestionsProvider.AUTHORITY, SuggestionsProvider.MODE);
        suggestions.saveRecentQuery(query, null);
        setTitle(String.format(getString(R.string.search_title), query));
        // The query is encoded with Uri.encode before it goes into the URL, so "a b" is sent as
        // "a%20b".
        String params = "?bsn=" + bsn + "&q=" + Uri.encode(query);
		webView.loadUrl("http://api.board.example/mobile_app/forum/v1/search_g.php" + params);
	}
}
