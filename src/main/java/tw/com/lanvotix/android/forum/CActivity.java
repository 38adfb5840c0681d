package tw.com.lanvotix.android.forum;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.sql.ReadHistoryTable;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;
import tw.com.lanvotix.android.util.DrawerActivity;
import tw.com.lanvotix.android.view.CollapseSearchView;

/**
 * Shows one topic's floors: a CFragment built from the launching intent's extras ("topic" is
 * required; "author", "title", "backToList", "lastItem", "index", "showComment" are optional).
 */
public class CActivity extends DrawerActivity
{
	private Topic topic;
	private CFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The launching intent is kept over recreation, so the topic is read from it every time.
		topic = getIntent().getParcelableExtra("topic");
		
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager has already restored the fragment; reusing it by
		// tag keeps a second copy from being added.
		fragment = (CFragment) fm.findFragmentByTag(CFragment.TAG);
		if (fragment == null) {
			fragment = CFragment.newInstance(getIntent().getExtras());
			fm.beginTransaction().add(R.id.content, fragment, CFragment.TAG).commit();
		}
		
		// Marks the topic as read for BAdapter, which matches the reply timestamp of the board
		// list. Starters without a timestamp (0) would only overwrite a real mark.
		if (savedInstanceState == null && topic.replyTimestamp != 0)
			ReadHistoryTable.insert(SqliteHelper.getInstance(this), topic.bsn, topic.snA, topic.replyTimestamp);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		gaSendScreen(R.string.ga_c);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// ForumView starts reply (20) and edit (30) from the activity; CFragment handles both.
		if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.forum_main, menu);
		
		SearchManager manager = (SearchManager) getSystemService(SEARCH_SERVICE);
		MenuItem searchMenuItem = menu.findItem(R.id.itemSearch);
		Bundle appData = new Bundle();
		// The board number is handed to search so queries stay scoped to this board.
		appData.putLong("bsn", topic.bsn);
		
		CollapseSearchView collapseSearchView = (CollapseSearchView) searchMenuItem.getActionView();
		collapseSearchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
		collapseSearchView.setSearchMenuItem(searchMenuItem);
		collapseSearchView.setAppData(appData);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		// Home is left to CFragment, which may reopen the board list.
		return id == android.R.id.home ? false : super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onSearchRequested()
	{
		Bundle appSearchData = new Bundle();
		appSearchData.putLong("bsn", topic.bsn);
		startSearch(null, false, appSearchData, false);
		return true;
	}
	
	@Override
	public boolean onScrollBottomUp()
	{
		// Scroll gestures reach the fragment only while both drawers are closed.
		if (!drawerLayout.isDrawerOpen(Gravity.RIGHT) && !drawerLayout.isDrawerOpen(Gravity.LEFT) && fragment != null) {
			fragment.onScrollBottomUp();
		}
		return super.onScrollBottomUp();
	}
	
	@Override
	public boolean onScrollTopDown()
	{
		if (!drawerLayout.isDrawerOpen(Gravity.RIGHT) && !drawerLayout.isDrawerOpen(Gravity.LEFT) && fragment != null) {
			fragment.onScrollTopDown();
		}
		return super.onScrollTopDown();
	}
}
