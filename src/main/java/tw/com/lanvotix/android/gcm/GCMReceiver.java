/*
 * Receives GCM broadcasts and routes them to overridable hooks, all empty here. A registration
 * intent with a non-empty registration_id goes to onRegistered, and a received message goes to
 * onSendError, onDeleted or onMessage according to its GCM message type.
 */
package tw.com.lanvotix.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(GCM.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			if(null != regId && !regId.isEmpty()) {
				onRegistered(context, regId);
			}
		} else if(GCM.ACTION_RECEIVE.equals(action)){
			GoogleCloudMessaging gcmm = GoogleCloudMessaging.getInstance(context);
			String messageType = gcmm.getMessageType(intent);
			// Other message types, and other actions, are ignored.
			if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				onSendError(context);
			} else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				onDeleted(context);
			} else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				onMessage(context, intent);
			}
		}
	}
	
	protected void onRegistered(Context context, String regId) {}
	
	protected void onSendError(Context context) {}
	
	protected void onDeleted(Context context) {}
	
	protected void onMessage(Context context, Intent data) {}
}
