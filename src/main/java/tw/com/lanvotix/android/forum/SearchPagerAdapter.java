/*
 * Supplies the two search pages, title search at position 0 and content search at position 1, each
 * built from the same args bundle. Page titles come from the search_pager_title array, whose
 * length also sets the page count. FragmentPagerAdapter calls getItem only when it has no fragment
 * for that page yet.
 */
package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Arrays;
import java.util.List;

import tw.com.lanvotix.android.util.BaseFragment;

public class SearchPagerAdapter extends FragmentPagerAdapter {
	private Bundle args;
	private List<String> titles;
	
	public SearchPagerAdapter(Context context, FragmentManager fm, Bundle args) {
		super(fm);
		this.args = args;
		titles = Arrays.asList(context.getResources().getStringArray(R.array.search_pager_title));
	}

	@Override
	public Fragment getItem(int position) {
		BaseFragment fragment = null;
		switch (position) {
		case 0:
			fragment = TopicSearchTitleFragment.newInstance(args);
			break;
		case 1:
			fragment = TopicSearchContentFragment.newInstance(args);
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
