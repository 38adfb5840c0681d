/*
 * Hosts the home tabs: it builds a ForumPagerAdapter on the child fragment manager, binds it to a
 * SlidingTabLayout and starts on My Board (3) or the board list (1), depending on myboard_as_home.
 * Because the offscreen limit equals the page count, every page fragment stays attached. That lets
 * getFragment find any page by its adapter tag, so the page-change listener can trigger a page's
 * first fetchData when it is selected.
 */
package tw.com.lanvotix.android.forum;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.SlidingTabLayout;

public class ForumPagerFragment extends BaseFragment {

    public static final String TAG = "bahamut_pager";

    private ViewPager pager;

    public static final ForumPagerFragment newInstance() {
        return new ForumPagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean myboardAsHome = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getBoolean("myboard_as_home", false);

        ForumPagerAdapter adapter = new ForumPagerAdapter(getActivity(), getChildFragmentManager());
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // With six titles the limit is 6, so no page is torn down when swiping away; getFragment
        // relies on that to find pages other than neighbours.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setCurrentItem(myboardAsHome ? 3 : 1);

        SlidingTabLayout tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        // The listener is set on the tab layout, not the pager; setViewPager follows it.
        tabLayout.setOnPageChangeListener(new PageChangeListener());
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.bahamut_color));
        tabLayout.setViewPager(pager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pager.removeAllViews();
        // After this, getCurrentFragment cannot be used until onViewCreated sets the pager again.
        pager = null;
    }

    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            BaseFragment fragment = getFragment(position);
            if (fragment != null && !fragment.isInitialized()) {
                fragment.fetchData();
            }
        }
    }

    public BaseFragment getFragment(int position) {
        // FragmentPagerAdapter tags its fragments by container id and position
        String tag = "android:switcher:" + R.id.pager + ":" + position;
        return (BaseFragment) getChildFragmentManager().findFragmentByTag(tag);
    }

    public BaseFragment getCurrentFragment() {
        return getFragment(pager.getCurrentItem());
    }
}
