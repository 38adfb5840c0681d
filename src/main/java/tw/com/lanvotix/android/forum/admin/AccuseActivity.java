/*
 * Hosts a tabbed pager of report lists for one board, with a count badge on each of the first two
 * tabs. The board number and title come from the launching intent or from saved state, and the
 * pager adapter builds its fragments from that board number. Selecting a tab loads that tab's
 * fragment if it has not loaded yet, and the refresh menu item reloads the current tab. Badge
 * counts are saved as ints and put back once the tabs and badges exist.
 */
package tw.com.lanvotix.android.forum.admin;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.readystatesoftware.viewbadger.BadgeView;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.SlidingTabLayout;

public class AccuseActivity extends BaseActivity {
	private long bsn;
	private String title;
	private ViewPager pager;
	private BadgeView badge1;
	private BadgeView badge2;
	/**
	 * Loads a page lazily: a page is fetched only the first time it is selected, unless it has
	 * already initialized itself.
	 */
	class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			BaseFragment f = getFragment(position);
			if (f != null && !f.isInitialized()) {
				f.fetchData();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (savedInstanceState == null) {
			// A missing extra gives board number 0.
			bsn = getIntent().getLongExtra("bsn", 0);
			title = getIntent().getStringExtra("title");
		}
		else {
			bsn = savedInstanceState.getLong("bsn");
			title = savedInstanceState.getString("title");
		}
		if (title != null) {
			setTitle(title);
		}

		AccusePagerAdapter adapter = new AccusePagerAdapter(this, getSupportFragmentManager(), bsn);
		pager = (ViewPager)findViewById(R.id.pager);
		// All pages are kept alive, so their fragments stay findable by tag in getFragment.
		pager.setOffscreenPageLimit(adapter.getCount());
		pager.setAdapter(adapter);
		SlidingTabLayout slidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
		slidingTabLayout.setOnPageChangeListener(new PageChangeListener());
		slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.bahamut_color));
		slidingTabLayout.setCustomTabView(R.layout.notification_tab_view, R.id.tab_view);
		slidingTabLayout.setViewPager(pager);

		// Each badge attaches to the first child of a tab in the sliding layout's tab strip. This
		// expects the strip to hold at least two tabs built from notification_tab_view.
		LinearLayout tabHost = (LinearLayout)slidingTabLayout.getChildAt(0);
		LinearLayout tab = (LinearLayout)tabHost.getChildAt(0);
		badge1 = new BadgeView(this, tab.getChildAt(0));
		badge1.setTextSize(10);
		tab = (LinearLayout)tabHost.getChildAt(1);
		badge2 = new BadgeView(this, tab.getChildAt(0));
		badge2.setTextSize(10);

		// Badge values are restored only after both badges exist, because setBadgeValue writes to
		// them.
		if (savedInstanceState != null) {
			int b1 = savedInstanceState.getInt("badge1");
			int b2 = savedInstanceState.getInt("badge2");
			setBadgeValue(b1, b2);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String s1 = badge1.getText().toString();
		String s2 = badge2.getText().toString();
		outState.putLong("bsn", bsn);
		outState.putString("title", title);
		// Badge text is parsed back to an int, and empty text is saved as 0.
		outState.putInt("badge1", s1.isEmpty() ? 0 : Integer.valueOf(s1));
		outState.putInt("badge2", s2.isEmpty() ? 0 : Integer.valueOf(s2));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pager.removeAllViews();
		pager = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.itemRefresh:
			// Only the visible page is refreshed; if its fragment has not been created, nothing
			// happens.
			AccuseFragment f = (AccuseFragment)getCurrentFragment();
			if (f != null) {
				f.onRefresh();
			}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	public BaseFragment getFragment(int index) {
		// tag that the pager adapter gives to the fragment at this position
		String tag = "android:switcher:" + R.id.pager + ":" + index;

		// Returns null when the fragment for that position has not been created.
		FragmentManager fm = getSupportFragmentManager();
		return (BaseFragment)fm.findFragmentByTag(tag);
	}

	public BaseFragment getCurrentFragment() {
		return getFragment(pager.getCurrentItem());
	}

	/**
	 * The text is always set, even to 0, but a badge is shown only for a positive count. For
	 * example, (3, 0) shows "3" on the first tab and hides the second, whose "0" still saves as 0.
	 */
	public void setBadgeValue(int b1, int b2) {
		badge1.setText(String.valueOf(b1));
		badge2.setText(String.valueOf(b2));
		if (b1 > 0) {
			badge1.show(true);
		}
		else {
			badge1.hide();
		}
		if (b2 > 0) {
			badge2.show(true);
		}
		else {
			badge2.hide();
		}
	}
}
