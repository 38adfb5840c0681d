/*
 * Builds the search screen as a ViewPager of result pages, and treats page 0 as the title search
 * and page 1 as the content search. One appData bundle holds query, bsn and listType. It is built
 * from the arguments on first creation, restored from saved state later, and shared with the pager
 * adapter and the search view so later searches keep the same board. Pages load lazily when
 * selected. onNewQuery pushes a new query into pages that already exist and reloads only the ones
 * that had loaded.
 */
package tw.com.lanvotix.android.forum;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.CollapseSearchView;
import tw.com.lanvotix.android.view.SlidingTabLayout;

public class TopicSearchFragment extends BaseFragment {

    public static final String TAG = "topic_search_fragment";

    private BaseActivity activity;

    private Bundle appData;
    private CollapseSearchView searchView;
    private ViewPager pager;

    public static final TopicSearchFragment newInstance(Bundle arguments) {
        TopicSearchFragment fragment = new TopicSearchFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is kept here because onViewCreated and the options menu both use it.
        activity = (BaseActivity)getActivity();
        setHasOptionsMenu(true);

        if (savedInstanceState == null) {
            // Search context passed along with the search intent
            Bundle data = getArguments().getBundle(SearchManager.APP_DATA);
            appData = new Bundle();
            appData.putString("query", getArguments().getString(SearchManager.QUERY));
            // The arguments must carry an APP_DATA bundle. listType falls back to "" when it is
            // absent, but bsn has no such fallback.
            appData.putLong("bsn", data.getLong("bsn"));
            appData.putString("listType", data.getString("listType", ""));
        } else {
            appData = savedInstanceState.getBundle("appData");
        }

        return inflater.inflate(R.layout.pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // =============================================================
        // Title
        // =============================================================
        activity.setTitle(String.format(getString(R.string.search_title), appData.getString("query")));

        // =================================================================
        // Pager data
        // =================================================================
        SearchPagerAdapter adapter = new SearchPagerAdapter(activity, getChildFragmentManager(), appData);

        // Initialize pager
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // The offscreen limit equals the page count, so every page stays alive, keeps its state
        // when swiped away, and can be found by getFragment.
        pager.setOffscreenPageLimit(adapter.getCount());

        // =================================================================
        // Custom page indicator (tab)
        // =================================================================
        SlidingTabLayout tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        // Page selection runs the first fetch for a page through PageChangeListener.
        tabLayout.setOnPageChangeListener(new PageChangeListener());
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.bahamut_color));
        tabLayout.setCustomTabView(R.layout.notification_tab_view, R.id.tab_view);
        tabLayout.setViewPager(pager);

        // Save query
        if (savedInstanceState == null) {
            // The query is saved only on first creation, so recreating the fragment doesn't save
            // the same query again.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(activity, SuggestionsProvider.AUTHORITY, SuggestionsProvider.MODE);
            suggestions.saveRecentQuery(appData.getString("query"), null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The pager is cleared and dropped with the view, and a new one is made in the next
        // onViewCreated.
        pager.removeAllViews();
        pager = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBundle("appData", appData);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate menu
        inflater.inflate(R.menu.search, menu);
        // SearchView
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.itemSearch);
        searchView = (CollapseSearchView) searchMenuItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        searchView.setSearchMenuItem(searchMenuItem);
        // The search view gets the same appData, so a search typed here carries the current bsn
        // and listType with it.
        searchView.setAppData(appData);
    }

    public Bundle getAppData() {
        return appData;
    }

    public void onNewQuery(String query) {
        // appData is changed in place and then passed to the search view again, so the next search
        // from the menu carries the new query.
        appData.putString("query", query);
        searchView.setAppData(appData);
        activity.setTitle(String.format(getString(R.string.search_title), query));

        // A page the adapter hasn't created yet is null and gets nothing here.
        TopicSearchTitleFragment titleFragment = (TopicSearchTitleFragment) getFragment(0);
        if (titleFragment != null) {
            titleFragment.setQuery(query);
            // A page that never loaded only stores the query and loads it when first selected.
            if (titleFragment.isInitialized()) {
                titleFragment.refresh();
            }
        }

        TopicSearchContentFragment contentFragment = (TopicSearchContentFragment) getFragment(1);
        if (contentFragment != null) {
            contentFragment.setQuery(query);
            if (contentFragment.isInitialized()) {
                contentFragment.refresh();
            }
        }
    }

    // Looks up the page fragment by the tag the FragmentPagerAdapter gave it.
    // Returns null until the adapter has instantiated the page.
    public BaseFragment getFragment(int index) {
        // For index 1 the tag is "android:switcher:" followed by the pager's id, ":" and 1, which
        // matches the tag the adapter gives that page.
        String tag = "android:switcher:" + R.id.pager + ":" + index; // This is private in super class
        return (BaseFragment) getChildFragmentManager().findFragmentByTag(tag);
    }

    // Load fragment
    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            BaseFragment fragment = getFragment(position);
            // A page is fetched only once this way, and later selections keep what it already
            // shows.
            if (fragment != null && !fragment.isInitialized()) {
                fragment.fetchData();
            }
        }
    }
}
