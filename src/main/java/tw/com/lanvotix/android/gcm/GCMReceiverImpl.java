/*
 * Turns forum push messages into system notifications. A message whose command is /KICKOUT logs
 * the account out. Any other message gets a title built from its count. Only when the logged-in
 * account matches the message's userid does it post a notification that opens ForumActivity and
 * publish the new count on the EventBus. notify applies the user's preferences for showing, sound
 * and vibration.
 */
package tw.com.lanvotix.android.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import de.greenrobot.event.EventBus;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.ForumActivity;
import tw.com.lanvotix.android.forum.R;

public class GCMReceiverImpl extends GCMReceiver {

	@Override
	protected void onMessage(Context context, Intent data) {
		super.onMessage(context, data);
		
		BahamutAccount bahamut = BahamutAccount.getInstance(context);
		if(data.hasExtra("command") && data.getStringExtra("command").equals("/KICKOUT")) {
			bahamut.logout();
		} else {
			String msg = data.getStringExtra("msg");
			String countS = data.getStringExtra("count");
			String userid = data.getStringExtra("userid");
			
			int notifications = 0;
			try {
				// A missing or non-numeric count leaves notifications at 0, which gives the plain
				// app-name title; a count of 3 fills the format string with 3.
				notifications = Integer.valueOf(countS);
			} catch(Exception e) {
				
			}
			
			String title;
			if(notifications == 0) {
				title = context.getString(R.string.app_name);
			} else {
				title = String.format(context.getString(R.string.notify_title_format), notifications);
			}
			
			// Messages for another user, or received while logged out, are dropped, so one
			// account's alerts never show under another.
			if(bahamut.isLogged() && bahamut.useridEquals(userid)) {
				Intent intent = new Intent(context, ForumActivity.class);
				intent.putExtra("notification", true);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent and refreshes
				// its extras each time.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				notify(context, title, msg, contentIntent);
				
				// Carries index 1 and the parsed count to EventBus subscribers.
				Intent i = new Intent("tw.com.lanvotix.android.action.NOTIFICATION_COUNT");
				i.putExtra("index", 1);
				i.putExtra("count", notifications);
				EventBus.getDefault().post(i);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void notify(Context context, String title, String msg, PendingIntent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Notifications are shown unless the user has turned this preference off.
        boolean showNotification = prefs.getBoolean("show_notification", true);
        
        if(showNotification) {
	        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
	        mBuilder.setAutoCancel(true);
	        mBuilder.setOnlyAlertOnce(true);
	        mBuilder.setSmallIcon(R.drawable.ic_notification);
	        mBuilder.setTicker(context.getString(R.string.notification_ticker));
	        mBuilder.setWhen(System.currentTimeMillis());
	        mBuilder.setContentTitle(title);
			mBuilder.setContentText(msg);
			mBuilder.setContentIntent(intent);
			
			// "default" selects the system notification sound, an empty value leaves the
			// notification silent, and anything else is parsed as a sound URI.
			String ringtoneString = prefs.getString("ringtone", "default");
			Uri ringtone = null;
			if(ringtoneString.equals("default")) {
				ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else if(ringtoneString != null && !ringtoneString.isEmpty()) {
				ringtone = Uri.parse(ringtoneString);
			}
			
			if(ringtone != null) {
				mBuilder.setSound(ringtone);
			}
		    
		    boolean useVibrator = prefs.getBoolean("use_vibrator", true);
		    if(useVibrator) {
		    	mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		    }
		    
			NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id makes each new notification replace the previous one instead of
			// stacking.
			mNotifyMgr.notify(8857, mBuilder.build());
        }
	}

}
