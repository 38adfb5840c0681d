/*
 * Hosts a BoardListFragment inside a drawer activity, titled from the "title" extra. The fragment
 * receives the category, showAd and search query as its arguments. It is added only when no
 * fragment tagged "board_list" exists, so after recreation the restored fragment is kept. The
 * options menu connects the collapsible search view to this activity's searchable configuration.
 */
package tw.com.lanvotix.android.forum;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import tw.com.lanvotix.android.util.DrawerActivity;
import tw.com.lanvotix.android.view.CollapseSearchView;

public class BoardListActivity extends DrawerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        setTitle(getIntent().getStringExtra("title"));
        if (getSupportFragmentManager().findFragmentByTag("board_list") == null) {
            Bundle args = new Bundle();
            // A missing category extra falls back to 21.
            args.putInt("category", getIntent().getIntExtra("category", 21));
            args.putBoolean("showAd", true);
            // This is null when the activity was not started by a search.
            args.putString("keyword", getIntent().getStringExtra(SearchManager.QUERY));
            BoardListFragment fragment = BoardListFragment.newInstance(args);
            fm.beginTransaction().add(R.id.content, fragment, "board_list").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forum_main, menu);
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.itemSearch);
        CollapseSearchView searchView = (CollapseSearchView)searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The search view also gets its own menu item, passed in through setSearchMenuItem.
        searchView.setSearchMenuItem(searchMenuItem);
        return super.onCreateOptionsMenu(menu);
    }
}
