/*
 * Hosts one topic search fragment and sends later search intents and search requests to it, so a
 * new search reuses the current screen with its board context.
 */
package tw.com.lanvotix.android.forum;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import tw.com.lanvotix.android.util.DrawerActivity;

public class TopicSearchActivity extends DrawerActivity {

    private TopicSearchFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // =================================================================
        // Fragment
        // =================================================================
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is looked up by tag first because a recreated activity gets it back from
        // the fragment manager, and adding another would stack a second copy.
        fragment = (TopicSearchFragment) fm.findFragmentByTag(TopicSearchFragment.TAG);

        if (fragment == null) {
            // The launching intent's extras become the fragment's arguments, which it expects to
            // hold the query and the search app data.
            fragment = TopicSearchFragment.newInstance(getIntent().getExtras());
            fm.beginTransaction()
                    .add(R.id.content, fragment, TopicSearchFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        gaSendScreen(R.string.ga_topic_search);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only ACTION_SEARCH intents carry a query, and other intents leave the fragment
        // unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getExtras().getString(SearchManager.QUERY);
            fragment.onNewQuery(query);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Keep the current search context when a new search starts
        startSearch(null, false, fragment.getAppData(), false);
        // Returning true reports the search request as handled.
        return true;
    }
}
