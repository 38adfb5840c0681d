/*
 * Hosts the Authenticator in a service. The Authenticator is created once in onCreate, and its
 * binder is handed to each client that binds.
 */
package tw.com.lanvotix.android.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Exposes the Authenticator to AccountManager (R.xml.authenticator in the manifest).
 */
public class AuthenticatorService extends Service {

	private Authenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

}
