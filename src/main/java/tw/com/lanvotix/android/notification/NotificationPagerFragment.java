/*
 * Hosts the notification categories as pages of a ViewPager with sliding tabs, each tab carrying a
 * count badge. Every page stays attached, so its fragment can be found by its pager tag, and a
 * page fetches its list the first time it is selected. The hosting screen fetches the current page
 * when the drawer opens and returns to the first page when it closes. It also sets tab badge
 * counts, and after logout replaces all pages and hides every badge.
 */
package tw.com.lanvotix.android.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.readystatesoftware.viewbadger.BadgeView;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.SlidingTabLayout;

public class NotificationPagerFragment extends BaseFragment {
	public static final String TAG = "notification_pager";
	private BaseActivity activity;
	private ViewPager pager;
	private BadgeView badge1, badge2, badge3;

	public static final NotificationPagerFragment newInstance() {
		return new NotificationPagerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity)getActivity();

		return inflater.inflate(R.layout.pager_bottom_tab, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		NotificationPagerAdapter adapter = new NotificationPagerAdapter(activity, getChildFragmentManager());

		pager = (ViewPager)view.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// Keeping every page attached lets getFragment find each one by tag, not just the visible
		// page and its neighbours.
		pager.setOffscreenPageLimit(adapter.getCount());

		SlidingTabLayout tabs = (SlidingTabLayout)view.findViewById(R.id.sliding_tabs);
		tabs.setSelectedIndicatorColors(getResources().getColor(R.color.bahamut_color));
		tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				fetchFragmentData(position);
			}
		});
		tabs.setCustomTabView(R.layout.notification_tab_view, R.id.tab_view);
		tabs.setViewPager(pager);

		// The tab strip is the first child of the tab layout; each tab is cast to LinearLayout,
		// and its first child is the view the badge attaches to.
		LinearLayout tabStrip = (LinearLayout)tabs.getChildAt(0);

		View tabView = ((LinearLayout)tabStrip.getChildAt(0)).getChildAt(0);
		badge1 = new BadgeView(activity, tabView);
		badge1.setTextSize(10);

		tabView = ((LinearLayout)tabStrip.getChildAt(1)).getChildAt(0);
		badge2 = new BadgeView(activity, tabView);
		badge2.setTextSize(10);

		tabView = ((LinearLayout)tabStrip.getChildAt(2)).getChildAt(0);
		badge3 = new BadgeView(activity, tabView);
		badge3.setTextSize(10);
	}

	@Override
	public void onLogout() {
		super.onLogout();
		reset();
	}

	public void drawerOpen() {
		// Opening the drawer fetches the visible page's list and cancels the status-bar
		// notification with id 8857.
		NotificationFragment f = getFragment(pager.getCurrentItem());
		if (f != null) f.fetchData();

		NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(8857);
	}

	public void drawerClose() {
		pager.setCurrentItem(0);
	}

	public void refreshCurrentFragment() {
		NotificationFragment f = getFragment(pager.getCurrentItem());
		if (f != null) f.refresh();
	}

	/**
	 * Indices 1 to 3 map to the badges on tabs 0 to 2, and other indices are ignored. A count of 0
	 * hides the badge, so (2, 5) shows "5" on the second tab and (2, 0) hides it.
	 */
	public void setTabBadgeCount(int index, int count) {
		BadgeView badge;
		switch (index) {
		case 1:
			badge = badge1;
			break;
		case 2:
			badge = badge2;
			break;
		case 3:
			badge = badge3;
			break;
		default:
			return;
		}

		if (count == 0) {
			badge.hide(true);
		} else {
			badge.setText(String.valueOf(count));
			badge.show(true);
		}
	}

	public void reset() {
		// A new adapter replaces the pages, so their fragments start uninitialized, and every
		// badge is hidden.
		NotificationPagerAdapter adapter = new NotificationPagerAdapter(activity, getChildFragmentManager());

		pager.setAdapter(adapter);
		setTabBadgeCount(1, 0);
		setTabBadgeCount(2, 0);
		setTabBadgeCount(3, 0);
	}

	// pager fragments are tagged with the pager's view id and their position
	private NotificationFragment getFragment(int position) {
		String tag = "android:switcher:" + pager.getId() + ":" + position;
		return (NotificationFragment)getChildFragmentManager().findFragmentByTag(tag);
	}

	private void fetchFragmentData(int position) {
		NotificationFragment f = getFragment(position);
		// Only the first selection loads data; later selections keep the existing list until
		// refresh is called.
		if (f != null && !f.isInitialized()) {
			f.fetchData();
		}
	}

}
