package tw.com.lanvotix.android.notification;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Arrays;
import java.util.List;

import tw.com.lanvotix.android.forum.R;

/**
 * Pages of the notification drawer. Position p holds the NotificationFragment of index p + 1
 * (1 normal, 2 subscribe, 3 recommend); the titles and the count come from the title array.
 */
public class NotificationPagerAdapter extends FragmentPagerAdapter {

	private List<String> titles;

	public NotificationPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.titles = Arrays.asList(context.getResources().getStringArray(R.array.notification_title));
	}

	@Override
	public Fragment getItem(int position) {
		return NotificationFragment.newInstance(position + 1);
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
