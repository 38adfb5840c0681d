package tw.com.lanvotix.android.util;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.Window;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.ForumActivity;
import tw.com.lanvotix.android.forum.ForumApplication;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.setting.SettingActivity;

/**
 * Base of the app's activities. It sets no content view: subclasses set their own layout or add
 * fragments to android.R.id.content.
 */
public abstract class BaseActivity extends FragmentActivity {

	protected Tracker tracker;
	
	private ActionMode actionMode;
	
	private int touchSlop;
	private float lastY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//window features must be requested before any content is added
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		
		//get application tracker
		tracker = ((ForumApplication)getApplication()).getTracker();
		
		touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		
		//registEventBus: from onCreate to onDestroy, so login events reach activities that are
		//not on top
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//unregistEventBus
		EventBus.getDefault().unregister(this);
	}
	
	public BahamutAccount getBahamut() {
		return BahamutAccount.getInstance(getApplicationContext());
	}
	
	public void onEvent(Integer event) {
		switch(event.intValue()) {
		
			//登入成功
			case BahamutAccount.EVENT_LOGIN_SUCCEED:
				onLoginSucceed();
				break;
				
			//登入取消
			case BahamutAccount.EVENT_LOGIN_CANCELED:
				onLoginCanceled();
				break;
				
			//登出
			case BahamutAccount.EVENT_LOGOUT:
				onLogout();
				break;
		}
	}
	
	public void onLoginSucceed() {}
	
	public void onLoginCanceled() {}
	
	public void onLogout() {}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		
			case android.R.id.home:
				finish();
				return true;
				
			case R.id.itemSetting:
				startActivity(new Intent(this, SettingActivity.class));
				return true;
				
			case R.id.itemGoHome:
				Intent intent = new Intent(this, ForumActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				return true;
				
			default:
				//other items go on to the fragments (itemRefresh, ...)
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Vertical drags: every touchSlop of travel calls onScrollBottomUp (finger moving up) or
	 * onScrollTopDown (finger moving down). The event always goes on to the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		switch(ev.getActionMasked()) {
		
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				break;
				
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - lastY;
				if(dy <= -touchSlop) {
					lastY = ev.getY();
					onScrollBottomUp();
				} else if(dy >= touchSlop) {
					lastY = ev.getY();
					onScrollTopDown();
				}
				break;
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * The finger moves up (the content scrolls towards its bottom).
	 */
	public boolean onScrollBottomUp() {
		return false;
	}
	
	/**
	 * The finger moves down (the content scrolls towards its top).
	 */
	public boolean onScrollTopDown() {
		return false;
	}
	
	@Override
	public void onActionModeStarted(ActionMode mode) {
		super.onActionModeStarted(mode);
		actionMode = mode;
	}
	
	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
		if(actionMode == mode)
			actionMode = null;
	}
	
	public void finishActionMode() {
		if(actionMode != null)
			actionMode.finish();
	}
	
	public void gaSendScreen(int screenName) {
		
		tracker.setScreenName(getString(screenName));
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	public void gaSendEvent(int category, int action, int label) {
		
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
		event.setCategory(getString(category));
		event.setAction(getString(action));
		
		//若label > 0，表示需要加入label一併送出GA。
		if(label > 0)
			event.setLabel(getString(label));
		
		tracker.send(event.build());
	}
}
