/*
 * Supplies the pages of the home ViewPager. It builds six fixed fragments by position, while the
 * page count and titles come from the forum_pager_title string array. The myboard_as_home
 * preference is read once, in the constructor. It decides whether the board list shows ads and is
 * also passed to MyBoardFragment, so a changed preference takes effect only when a new adapter is
 * built.
 */
package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForumPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> titles;
    private boolean myboardAsHome;

    public ForumPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        List<String> list = Arrays.asList(context.getResources()
                .getStringArray(R.array.forum_pager_title));
        // Copied into an ArrayList so the titles are independent of the fixed-size Arrays.asList
        // view.
        titles = new ArrayList<>(list);
        myboardAsHome = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("myboard_as_home", false);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0–5 return null, so the title array must not list more than six
        // entries.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = CategoryFragment.newInstance();
                break;
            case 1:
                Bundle args = new Bundle();
                args.putInt("category", 21);
                // Ads on the board list are requested only when My Board is not the home page; for
                // example, with myboard_as_home = true, showAd is false.
                args.putBoolean("showAd", !myboardAsHome);
                fragment = BoardListFragment.newInstance(args);
                break;
            case 2:
                fragment = HotTopicFragment.newInstance();
                break;
            case 3:
                fragment = MyBoardFragment.newInstance(myboardAsHome);
                break;
            case 4:
                fragment = BoardHistoryFragment.newInstance();
                break;
            case 5:
                fragment = SaveForLaterFragment.newInstance();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
