/*
 * Base activity whose layout holds a DrawerLayout with a right-hand notification drawer that hosts
 * a NotificationPagerFragment. Counts for three tabs (normal, subscribe, recommend) are kept in
 * the default SharedPreferences. They are shown as a badge on an action-bar view and on the
 * fragment's tabs. They come from the cache, from fetchNotificationCount's server call, or from
 * Intent events that carry a tab index and a count. Logout zeroes the badge and clears the cache,
 * so the next menu build while logged in fetches again.
 */
package tw.com.lanvotix.android.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.readystatesoftware.viewbadger.BadgeView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.notification.NotificationPagerFragment;

public abstract class DrawerActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Order value for the notification item, passed to menu.add.
	 */
	public static final int ORDER_NOTIFICATION_ACTIONVIEW = 100;
	
	/**
	 * 本Activity提供的Layout必須包含以下Components:
	 * R.id.drawer_layout 的 DrawerLayout，以及 R.id.nav_right 的右側抽屜容器
	 */
	protected int contentViewResId = R.layout.drawer_layout;
	
	protected DrawerLayout drawerLayout;
	protected ActionBarDrawerToggle drawerToggle;
	
	protected NotificationPagerFragment notificationPagerFragment;
	
	private DrawerListener drawerListener;
	
	private SharedPreferences prefs;
	
	private BadgeView badge;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(contentViewResId);
		
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		// DrawerToggle forwards each drawer open and close to the notification fragment, to
		// drawerListener and to analytics.
		drawerToggle = new DrawerToggle(this, drawerLayout);
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_right, Gravity.RIGHT);
		
		//Set-up: NotificationPagerFragment
		FragmentManager fm = getSupportFragmentManager();
		// Looking the fragment up by tag first avoids adding a second copy when the activity is
		// recreated and the FragmentManager has restored the old one.
		notificationPagerFragment = (NotificationPagerFragment) fm.findFragmentByTag(NotificationPagerFragment.TAG);
		if(notificationPagerFragment == null) {
			notificationPagerFragment = NotificationPagerFragment.newInstance();
			fm.beginTransaction().add(R.id.nav_right, notificationPagerFragment, NotificationPagerFragment.TAG).commit();
		}
		
		//Set-up preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		drawerToggle = null;
		drawerLayout.setDrawerListener(null);
		drawerListener = null;
	}
	
	@Override
	public void onBackPressed() {
		
		// Back first closes whichever drawer is visible. It leaves the activity only when both
		// drawers are hidden.
		if(drawerLayout.isDrawerVisible(Gravity.LEFT) || drawerLayout.isDrawerVisible(Gravity.RIGHT)) {
			drawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		//Add notification action view
		LinearLayout actionview = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.notification_actionview, null);
		actionview.setOnClickListener(this);
		View view = actionview.findViewById(R.id.notification_icon);
		int dp10 = Static.dp2px(this, 10);
		badge = new BadgeView(this, view);
		badge.setTextSize(10);
		badge.setBadgeMargin(dp10);
		MenuItem item = menu.add(0, 0, ORDER_NOTIFICATION_ACTIONVIEW, R.string.notification);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setActionView(actionview);
		
		// When an earlier fetch cached the counts, they are reused instead of calling the server.
		// The action badge shows the normal count, the same value as tab 1.
		if(getBahamut().isLogged()) {
			
			//分頁索引: 1 一般, 2 訂閱, 3 推薦
			if(prefs.getBoolean("notification_fetched", false)) {
				setNotificationCount(prefs.getInt("count_normal", 0));
				notificationPagerFragment.setTabBadgeCount(1, prefs.getInt("count_normal", 0));
				notificationPagerFragment.setTabBadgeCount(2, prefs.getInt("count_subscribe", 0));
				notificationPagerFragment.setTabBadgeCount(3, prefs.getInt("count_recommend", 0));
			} else {
				fetchNotificationCount();
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean value;
		
		switch(item.getItemId()) {
		
			// Refresh goes to the notification fragment only while the right drawer is open.
			// Otherwise the case has no break and falls into default, so the superclass handles
			// it.
			case R.id.itemRefresh:
				if(drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
					notificationPagerFragment.refreshCurrentFragment();
					value = true;
					break;
				}
				
			default:
				value = super.onOptionsItemSelected(item);
		}
		
		return value;
	}
	
	@Override
	public void onClick(View v) {
		
		// Only the notification action view toggles the right drawer; clicks from other views do
		// nothing.
		if(v.getId() == R.id.notification_action_view) {
			if(drawerLayout.isDrawerOpen(Gravity.RIGHT))
				drawerLayout.closeDrawer(Gravity.RIGHT);
			else
				drawerLayout.openDrawer(Gravity.RIGHT);
		}
	}
	
	@Override
	public void onLoginSucceed() {
		super.onLoginSucceed();
		
		// After login, an open notification drawer reloads its current page.
		if(drawerLayout.isDrawerOpen(Gravity.RIGHT))
			notificationPagerFragment.refreshCurrentFragment();
	}
	
	@Override
	public void onLogout() {
		super.onLogout();
		
		// Zeroes the badge and the cache. notification_fetched becomes false, so a later menu
		// build while logged in asks the server again.
		setNotificationCount(0);
		resetNotificationCount();
	}
	
	/**
	 * Does nothing until the menu has created the badge. The current text is parsed and counts as
	 * 0 when it can't be. If the badge shows "3" and count is 3, nothing changes; a count of 0
	 * sets the text to "0" and hides the badge.
	 */
	public void setNotificationCount(int count) {
		
		if(badge != null) {
			int now = 0;
			try { now = Integer.valueOf(badge.getText().toString()); } catch (Exception e) {}
			
			if(now != count) {
				badge.setText(String.valueOf(count));
				if(count == 0)
					badge.hide(true);
				else
					badge.show(true);
			}
		}
	}
	
	public void fetchNotificationCount() {
		
		if(getBahamut().isLogged()) {
			
			// Responses containing "message" are skipped. Otherwise "num" must hold at least three
			// ints in tab order: normal, subscribe, recommend.
			getBahamut().get("https://api.forum.example/mobile_app/forumapp/v1/notify_getnum.php", new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
					
					try {
						if(!json.has("message")) {
							JSONArray nums = json.getJSONArray("num");
							
							int count1 = nums.getInt(0);
							int count2 = nums.getInt(1);
							int count3 = nums.getInt(2);

							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("notification_fetched", true);
							editor.putInt("count_normal", count1);
							editor.putInt("count_subscribe", count2);
							editor.putInt("count_recommend", count3);
							// Marking the counts as fetched makes onCreateOptionsMenu use this
							// cache instead of calling the server.
							editor.commit();
							
							setNotificationCount(nums.getInt(0));
							notificationPagerFragment.setTabBadgeCount(1, count1);
							notificationPagerFragment.setTabBadgeCount(2, count2);
							notificationPagerFragment.setTabBadgeCount(3, count3);
						}
						
					} catch (Exception e) {}	
				}
			});
		}
	}
	
	/**
	 * Clears the cache without touching the badge; onLogout sets the badge itself.
	 */
	public void resetNotificationCount() {
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("notification_fetched", false);
		editor.putInt("count_normal", 0);
		editor.putInt("count_subscribe", 0);
		editor.putInt("count_recommend", 0);
		editor.commit();
	}
	
	public void setDrawerListener(DrawerListener listener) {
		this.drawerListener = listener;
	}
	
	public void closeDrawer(int drawerGravity) {
		drawerLayout.closeDrawer(drawerGravity);
	}
	
	public void openDrawer(int drawerGravity) {
		drawerLayout.openDrawer(drawerGravity);
	}
	
	/**
	 * Handles NOTIFICATION_COUNT intents, where index picks the tab (1 normal, 2 subscribe, 3
	 * recommend). The tab badge is set for any index, but only tab 1 drives the action badge and
	 * only indexes 1 to 3 are stored. For example, index 2 with count 5 stores count_subscribe=5
	 * and leaves the action badge alone.
	 */
	public void onEvent(Intent event) {
		
		if("tw.com.lanvotix.android.action.NOTIFICATION_COUNT".equals(event.getAction())) {
			int count = event.getIntExtra("count", 0);
			int index = event.getIntExtra("index", 0);
			
			notificationPagerFragment.setTabBadgeCount(index, count);
			if(index == 1)
				setNotificationCount(count);
			
			String key;
			switch(index) {
				case 1:
					key = "count_normal";
					break;
				
				case 2:
					key = "count_subscribe";
					break;
					
				case 3:
					key = "count_recommend";
					break;
				
				default:
					return;
			}
			
			prefs.edit().putInt(key, count).commit();
		}
	}
	
	/**
	 * Callbacks set through setDrawerListener. Only one listener is held, and each call replaces
	 * the last.
	 */
	public interface DrawerListener {
		void onLeftDrawerOpened();
		void onLeftDrawerClosed();
		void onRightDrawerOpened();
		void onRightDrawerClosed();
	}
	
	/**
	 * An inner class, so it can reach the activity's fragment, listener and gaSendScreen.
	 */
	class DrawerToggle extends ActionBarDrawerToggle {
		
		public DrawerToggle(Activity activity, DrawerLayout drawerLayout) {
			super(activity, drawerLayout, R.drawable.ic_drawer, R.string.open_drawer, R.string.close_drawer);
		}
		
		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			
			// The right drawer is recognised by the nav_right id. Opening it also tells the
			// fragment and sends the notification screen to analytics, while the left drawer only
			// notifies the listener.
			if(drawerView.getId() == R.id.nav_right) {
				notificationPagerFragment.drawerOpen();
				if(drawerListener != null)
					drawerListener.onRightDrawerOpened();
				
				gaSendScreen(R.string.ga_notification);
				
			} else if(drawerView.getId() == R.id.nav_left) {
				if(drawerListener != null)
					drawerListener.onLeftDrawerOpened();
			}
		}
		
		@Override
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
			
			if(drawerView.getId() == R.id.nav_right) {
				notificationPagerFragment.drawerClose();
				if(drawerListener != null)
					drawerListener.onRightDrawerClosed();
			} else if(drawerView.getId() == R.id.nav_left) {
				if(drawerListener != null)
					drawerListener.onLeftDrawerClosed();
			}
		}
	}
}
