/*
 * Shows one board's content, identified by a bsn long, inside a single GContentFragment. The bsn
 * comes from the launching intent, or from saved state after recreation, defaulting to 0. It is
 * attached as app data to both the action-bar search view and the search started by
 * onSearchRequested, so search requests from this screen carry the board id. Scroll gestures reach
 * the fragment only while both drawers are closed.
 */
package tw.com.lanvotix.android.forum;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import tw.com.lanvotix.android.util.DrawerActivity;
import tw.com.lanvotix.android.view.CollapseSearchView;

public class GContentActivity extends DrawerActivity {

    private long bsn;
    private GContentFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extra is read only on first creation; afterwards the value saved in
        // onSaveInstanceState is used, so a restore keeps the same board.
        if (savedInstanceState == null) {
            bsn = getIntent().getLongExtra("bsn", 0);
        } else {
            bsn = savedInstanceState.getLong("bsn");
        }

        FragmentManager fm = getSupportFragmentManager();
        fragment = (GContentFragment) fm.findFragmentByTag(GContentFragment.TAG);
        if (fragment == null) {
            // The fragment receives the whole intent extras bundle, not just bsn; it is reused by
            // tag on recreation.
            fragment = GContentFragment.newInstance(getIntent().getExtras());
            fm.beginTransaction().add(
                    R.id.content, fragment, GContentFragment.TAG).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        gaSendScreen(R.string.ga_g_content);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("bsn", bsn);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forum_main, menu);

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
    public boolean onSearchRequested() {
        Bundle appSearchData = new Bundle();
        appSearchData.putLong("bsn", bsn);
        // Starts search with no initial query, and passes the bsn as app data so the searchable
        // activity receives it.
        startSearch(null, false, appSearchData, false);
        return true;
    }

    @Override
    public boolean onScrollTopDown() {
        // While either drawer is open the gesture is not forwarded to the fragment, but the
        // superclass result is still returned.
        if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)
            && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            fragment.onScrollTopDown();
        }
        return super.onScrollTopDown();
    }

    @Override
    public boolean onScrollBottomUp() {
        if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)
            && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            // Bottom-up scrolls are forwarded to the fragment's onScrollDownTop under the same
            // both-drawers-closed check.
            fragment.onScrollDownTop();
        }
        return super.onScrollBottomUp();
    }
}
