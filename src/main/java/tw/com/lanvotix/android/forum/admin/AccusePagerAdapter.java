/*
 * Supplies the two tabs of the report screen: position 0 holds the topic report list and position
 * 1 the comment report list, both for the same board bsn. Tab titles and the tab count come from
 * the accuse_pager_title string array.
 */
package tw.com.lanvotix.android.forum.admin;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Arrays;
import java.util.List;

import tw.com.lanvotix.android.forum.R;

public class AccusePagerAdapter extends FragmentPagerAdapter {

    private long bsn;
    private List<String> titles;

    public AccusePagerAdapter(Context context, FragmentManager fm, long bsn) {
        super(fm);
        this.bsn = bsn;
        this.titles = Arrays.asList(context.getResources().getStringArray(R.array.accuse_pager_title));
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0: {
                fragment = AccuseFragment.newInstance(AccuseFragment.Type.TOPIC, bsn);
                break;
            }
            case 1: {
                fragment = AccuseFragment.newInstance(AccuseFragment.Type.COMMENT, bsn);
                break;
            }
        }
        // Positions other than 0 and 1 yield null, so the title array must not have more than two
        // entries.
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
