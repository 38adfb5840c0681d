/*
 * Sends the registration id to the forum server for the logged-in account. The registration counts
 * as successful only when the server echoes the same id back.
 */
package tw.com.lanvotix.android.gcm;

import android.app.Activity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.Static;

public class GCMImpl extends GCM {
	private BahamutAccount bahamut;
	private JSONObject json;

	public GCMImpl(Activity activity) {
		super(activity);
		bahamut = BahamutAccount.getInstance(activity);
	}
	
	@Override
	protected boolean sendRegistrationIdToBackend(String regId) {
		// With no logged-in account nothing is sent, and false keeps the id from being stored.
		if(bahamut.isLogged()) {
			RequestParams params = new RequestParams();
	    	params.put("regId", regId);
	    	params.put("vcode", Static.getCsrfVerifyCode(bahamut));
	    	// Reset before each request so a response from an earlier call can't be read as this
	    	// one's.
	    	json = null;
	    	
			bahamut.postSync("https://api.forum-app.example/mobile_app/forum/v2/gcm_register.php", params, new JsonHttpResponseHandler() {
				@Override
		        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		        	json = response;
		        }
			});
			
			// json is read as soon as postSync returns; if it is still null or lacks regId, the
			// exception is caught and false is returned.
			try {
				// the backend echoes the registration id on success, "message" on error
	        	if(!json.has("message")) {
					return regId.equals(json.getString("regId"));
	        	}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
    	return false;
	}

}
