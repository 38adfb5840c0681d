package tw.com.lanvotix.android.util;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import tw.com.lanvotix.android.forum.R;

/**
 * DrawerActivity with a left drawer as well, opened by the home icon (R.drawable.ic_drawer).
 * R.layout.double_drawer_layout adds R.id.nav_left (holding nav_list_view and nav_empty_view)
 * beside DrawerActivity's components.
 */
public abstract class DoubleDrawerActivity extends DrawerActivity {

	public DoubleDrawerActivity() {
		//read by DrawerActivity.onCreate
		contentViewResId = R.layout.double_drawer_layout;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		//show the drawer indicator in the state the left drawer is in
		drawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//home opens or closes the left drawer instead of finishing
		if(drawerToggle.onOptionsItemSelected(item))
			return true;
		
		return super.onOptionsItemSelected(item);
	}
}
