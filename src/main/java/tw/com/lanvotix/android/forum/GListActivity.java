/*
 * Hosts the G directory browser inside the drawer layout. On first creation it adds a root
 * GListFragment for board bsn. Deeper levels pushed on the back stack show up as breadcrumbs, and
 * a tap on the root crumb pops back to that root. After every back-stack change the crumb strip
 * scrolls to its right end. bsn is kept across recreation and passed to both search entry points,
 * so searches are scoped to the board.
 */
package tw.com.lanvotix.android.forum;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentBreadCrumbs;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import tw.com.lanvotix.android.forum.data.Extract;
import tw.com.lanvotix.android.util.DrawerActivity;
import tw.com.lanvotix.android.view.CollapseSearchView;

public class GListActivity extends DrawerActivity {

	private FragmentBreadCrumbs breadcrumbs;
	private HorizontalScrollView scrollView;

	// params
	private long bsn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// setup views
		LayoutInflater inflater = LayoutInflater.from(this);
		// The layout goes into the content frame of DrawerActivity rather than replacing the
		// activity's whole content.
		inflater.inflate(R.layout.forum_g, (FrameLayout) findViewById(R.id.content));

		if (savedInstanceState == null) {
			// A missing extra yields a bsn of 0.
			bsn = getIntent().getLongExtra("bsn", 0L);
		} else {
			bsn = savedInstanceState.getLong("bsn");
		}

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the FragmentManager restores its fragments itself, so the root is added
		// only when no fragment with this tag exists; otherwise a duplicate would be stacked on
		// top.
		if (fm.findFragmentByTag(GListFragment.TAG) == null) {
			// The root node has sn 0, so the first list request asks for the top level of the
			// tree.
			Extract root = new Extract(0L, getString(R.string.forum_g_root),
					Extract.Type.DIRECTORY);

			Bundle extras = new Bundle();
			extras.putLong("bsn", bsn);
			extras.putParcelable("parent", root);

			GListFragment listFragment = GListFragment.newInstance(extras);
			fm.beginTransaction()
					.add(R.id.content_g, listFragment, GListFragment.TAG)
					.commit();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

		scrollView = (HorizontalScrollView) findViewById(R.id.scroll_view);

		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {

				// Posting defers the scroll until the crumb strip has been laid out with the new
				// entries, so FOCUS_RIGHT reaches the newest crumb.
				scrollView.post(new Runnable() {

					@Override
					public void run() {

						scrollView.fullScroll(View.FOCUS_RIGHT);
					}
				});
			}
		});

		// setup bread crumbs
		breadcrumbs = (FragmentBreadCrumbs) findViewById(R.id.breadcrumbs);
		breadcrumbs.setActivity(this);
		breadcrumbs.setParentTitle(getString(R.string.forum_g_root), null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Pops every back-stack entry; the root fragment was added without addToBackStack,
				// so it stays.
				getSupportFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
	}

	@Override
	protected void onStart() {

		super.onStart();
		gaSendScreen(R.string.ga_g_list);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putLong("bsn", bsn);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		this.getMenuInflater().inflate(R.menu.forum_main, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.itemSearch);

        Bundle appData = new Bundle();
        // The board id travels as search app data, so the search receives the current bsn.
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
		startSearch(null, false, appSearchData, false);
		return true;
	}

}
