/*
 * Wraps Google Cloud Messaging registration: it checks that Play services are available, gets a
 * registration id on a background task, and keeps that id in private preferences tagged with the
 * app version code. getRegistrationId returns the stored id only while the version still matches,
 * so a new version needs a fresh register call. RegisterTask stores the id only when
 * sendRegistrationIdToBackend reports success, which the base method never does; subclasses
 * override it to report to their server.
 */
package tw.com.lanvotix.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCM {
	private static final String TAG = "GCM";
	
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PREFERENCE_NAME = "com.google.android.gcm";
	
	private SharedPreferences prefs;
	private Context context;
	
	public GCM(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Only reports availability: it logs whether the error is user-recoverable but shows nothing,
	 * so callers decide what to do on false.
	 */
	public boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	    boolean result = false;
	    
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            Log.i(TAG, "User recoverable error");
	        } else {
	            Log.i(TAG, "Play service not supported.");
	        }
	    } else {
	    	result = true;
	    }
	    return result;
	}
	
	public String getRegistrationId() {
		// Returns an empty string both when nothing is stored and when the stored id belongs to
		// another version code.
		String regId = prefs.getString(PROPERTY_REG_ID, "");
		
		if(regId.isEmpty()) {
			regId = "";
		} else {
			// Defaults to Integer.MIN_VALUE so that an id saved without a version does not match
			// the current version code.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion();
			
			// a registration made by another app version is no longer valid
			if(registeredVersion != currentVersion) {
				regId = "";
			}
		}
		return regId;
	}
	
	public void storeRegistrationId(String regId) {
	    int appVersion = getAppVersion();
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // The id and version are committed together so getRegistrationId can later tie the id to
	    // this version.
	    editor.commit();
	}
	
	public void cleanRegistrationId() {
		// Removes only the id; the stored version remains, but an empty id skips the version
		// check.
		prefs.edit().remove(PROPERTY_REG_ID).commit();
	}
	
	public void register(String senderId) {
		// Returns at once; registration and the backend call run on the task's background thread.
		new RegisterTask(senderId).execute();
	}
	
	protected boolean sendRegistrationIdToBackend(String regId) {
		
		return false;
	}
	
	/**
	 * Returns 0 when the package info cannot be found.
	 */
	protected int getAppVersion() {
		 int versionCode = 0;

	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        versionCode = packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    	
	    }

	    return versionCode;
	}
	
	class RegisterTask extends AsyncTask<Void, Void, String> {
		private String senderId;
		
		public RegisterTask(String senderId) {
			this.senderId = senderId;
		}
		
		@Override
        protected String doInBackground(Void... params) {
            String msg = "";
            
            try {
                // These network calls run in doInBackground, off the main thread; an IOException
                // from register ends the task with an error message and nothing stored.
                String regId = GoogleCloudMessaging.getInstance(context).register(senderId);
                
                if(sendRegistrationIdToBackend(regId)) {
                	storeRegistrationId(regId);
                }
                msg = "Device registered, registration id=" + regId;
            } catch (IOException e) {
                msg = "Error: " + e.getMessage();
            }
            
            return msg;
        }

        /**
         * The result message is not used after the task finishes.
         */
        @Override
        protected void onPostExecute(String msg) {
        }
	}
}
