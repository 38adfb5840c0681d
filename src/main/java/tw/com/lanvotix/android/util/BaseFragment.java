/*
 * Base for fragments that listen on the default EventBus for login and logout codes and report
 * screens and events to an analytics tracker. It registers in onCreate and unregisters in
 * onDestroy, so a subclass only overrides onLoginSucceed, onLoginCanceled or onLogout. The tracker
 * is taken from the application object once the activity exists.
 */
package tw.com.lanvotix.android.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.ForumApplication;

public abstract class BaseFragment extends Fragment {

	private FragmentActivity activity;
	
	protected Tracker tracker;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//registEventBus
		EventBus.getDefault().register(this);
	}
	
	/**
	 * The tracker is set here, so gaSendScreen and gaSendEvent must only be called after this has
	 * run.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//getActivity
		activity = getActivity();
		
		//get application tracker
		tracker = ((ForumApplication)activity.getApplication()).getTracker();
	}
	
	public void onDestroy() {
		super.onDestroy();
		//unregistEventBus
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * EventBus calls this for each posted Integer; codes other than the three account constants
	 * fall through the switch and are ignored.
	 */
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
	
	public boolean isInitialized() {
		return false;
	}
	
	/**
	 * 當初始化資料時，由使用者自行決定使用非同步的AsyncTask、AsyncHttpResponseHandler，或是僅僅單純的使用單一Thread。
	 * 而當資料抓完後，應當執行setContent或是實作一效果類似initialize method。
	 */
	public void fetchData() {}
	
	/**
	 * screenName is a string resource id, resolved with getString before it becomes the screen
	 * name.
	 */
	public void gaSendScreen(int screenName) {
		
		tracker.setScreenName(getString(screenName));
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * All three arguments are string resource ids. A label of 0 or less means no label is sent, so
	 * gaSendEvent(cat, act, 0) sends only the category and action.
	 */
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
