/*
 * Keeps the signed-in user's session as cookies in a persistent store, which an async client and a
 * lazily built sync client share. validate() derives userid, nickname, rune and the logged flag
 * from those cookies. login asks AccountManager for a token of this type, which may open the
 * authenticator screen, then writes the session cookies through switchAccount. logout clears the
 * store and invalidates the token. Results go out as integer events on the default EventBus, and
 * every request helper adds the app's version parameters.
 */
package tw.com.lanvotix.android.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

public class BahamutAccount {


	public static final String ACCOUNT_TYPE = "tw.com.lanvotix";

	public static final String AUTH_TOKEN_TYPE = "user";

	public static final String KEY_USERID = "userid";
	public static final String KEY_NICKNAME = "nickname";

	public static final int EVENT_LOGIN_SUCCEED = 10001;
	public static final int EVENT_LOGIN_CANCELED = 10002;
	public static final int EVENT_LOGOUT = 10003;

	public static final int DEFAULT_TIMEOUT = 20000;
	public static final String DEFAULT_USER_AGENT = "Bahadroid (http://www.portal.example/)";


	// Every *.example API host, plus the one API host outside it (see switchAccount).
	private static final String COOKIE_DOMAIN      = ".example";
	private static final String COOKIE_DOMAIN_API  = "api.lanvotix.com.tw";
	private static final String COOKIE_PATH        = "/";
	private static final String COOKIE_NAME_ID     = "MB_BAHAID";
	private static final String COOKIE_NAME_NICK   = "MB_BAHANICK";
	private static final String COOKIE_NAME_RUNE   = "MB_BAHARUNE";


	/**
	 * Set only by getInstance and read directly by onApplicationCreate. The public constructor can
	 * still create separate instances.
	 */
	private static volatile BahamutAccount bahamut = null;

	private Context context;
	private PersistentCookieStore cookieStore;
	private AccountManager accountManager;
	private AsyncHttpClient client;
	private SyncHttpClient syncClient;

	/**
	 * validate resets these to empty strings, never to null, before it reads the cookies.
	 */
	private String userid   = "";
	private String nickname = "";
	private String rune     = "";

	private boolean logged  = false;

	public BahamutAccount(Context context) {
		this.context = context;
		this.cookieStore = new PersistentCookieStore(context);
		this.accountManager = AccountManager.get(context);
		this.client = new AsyncHttpClient();
		this.client.setUserAgent(DEFAULT_USER_AGENT);
		this.client.setTimeout(DEFAULT_TIMEOUT);
		this.client.setCookieStore(cookieStore);
		// Netscape matching sends a ".example" cookie to every host ending in ".example"; the
		// default spec would also need a domain attribute, which the persistent store drops.
		this.client.getHttpClient().getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.NETSCAPE);
		// Reading the stored cookies here means a session that survives a restart counts as logged
		// in at once.
		validate();
	}

	/**
	 * Synchronized, so concurrent first calls build one instance; the context from the first call
	 * is kept for the instance's whole life.
	 */
	public static synchronized BahamutAccount getInstance(Context context) {
		if (bahamut == null) {
			bahamut = new BahamutAccount(context);
		}
		return bahamut;
	}


	public void logout() {
		// Does nothing when not logged in. The fields are not re-read, so rune still holds the old
		// token for invalidateAuthToken, and the getters return the old values until validate
		// runs.
		if (logged) {
			cookieStore.clear();
			logged = false;

			accountManager.invalidateAuthToken(ACCOUNT_TYPE, rune);
			EventBus.getDefault().post(EVENT_LOGOUT);
		}
	}

	public void login(Activity activity) {
		// With an activity passed, AccountManager chooses or creates an account and may start the
		// authenticator screen. With a null handler the callback runs on the main thread.
		accountManager.getAuthTokenByFeatures(ACCOUNT_TYPE, AUTH_TOKEN_TYPE,
				null, activity, null, null, new AccountManagerCallback<Bundle>() {

					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle result = future.getResult();
							String userid = result.getString(AccountManager.KEY_ACCOUNT_NAME);
							String rune   = result.getString(AccountManager.KEY_AUTHTOKEN);

							Account account = new Account(userid, ACCOUNT_TYPE);

							// When the result carries no token, one is fetched for the returned
							// account with a blocking getResult.
							if (rune == null) {
								AccountManagerFuture<Bundle> tokenFuture = accountManager.getAuthToken(account,
										AUTH_TOKEN_TYPE, null, null, null, null);
								rune = tokenFuture.getResult().getString(AccountManager.KEY_AUTHTOKEN);
							}

							// The nickname comes from the user data the authenticator stored with
							// the account.
							String nickname = accountManager.getUserData(account, KEY_NICKNAME);

							switchAccount(userid, nickname, rune);
							EventBus.getDefault().post(EVENT_LOGIN_SUCCEED);
						}
						catch (OperationCanceledException e) {
							// The user backed out, and listeners receive the cancel event.
							EventBus.getDefault().post(EVENT_LOGIN_CANCELED);
						}
						catch (Exception e) {
							// A failed login reaches the listeners as not logged in.
							EventBus.getDefault().post(EVENT_LOGIN_CANCELED);
						}
					}

				}, null);
	}

	private void showWelcomeMessage() {
		// The format string takes userid first, then nickname.
		String welcome = String.format(context.getString(R.string.ba_welcome_message), userid, nickname);
		Toast.makeText(context, welcome, Toast.LENGTH_SHORT).show();
	}


	public void onApplicationCreate(String api) {
		// Needs getInstance to have run first, since it calls through the static instance.
		bahamut.get(api, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// A server reply of "login": false while logged in locally ends the local
					// session. When logged in, a reply that lacks "login" throws before the
					// message is shown, and the exception is ignored.
					if (logged && !response.getBoolean("login")) {
						logout();
					}

					if (response.has("message")) {
						Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception e) {
					// do nothing
				}
			}
		});
	}

	/**
	 * Scans every stored cookie whatever its domain, and a later cookie with the same name
	 * overwrites an earlier one. logged needs both userid and rune; the nickname is optional, and
	 * one that fails to decode becomes "".
	 */
	public boolean validate() {
		userid   = "";
		nickname = "";
		rune     = "";

		List<Cookie> cookies = cookieStore.getCookies();
		Iterator<Cookie> iter = cookies.iterator();

		while (iter.hasNext()) {
			Cookie cookie = iter.next();
			String name = cookie.getName();

			if (COOKIE_NAME_ID.equals(name)) {
				userid = cookie.getValue();
			}

			if (COOKIE_NAME_NICK.equals(name)) {
				try {
					nickname = URLDecoder.decode(cookie.getValue(), "UTF-8");
				}
				catch (Exception e) {
					nickname = "";
				}
			}

			if (COOKIE_NAME_RUNE.equals(name)) {
				rune = cookie.getValue();
			}
		}

		logged = !TextUtils.isEmpty(userid) && !TextUtils.isEmpty(rune);
		return logged;
	}

	public String getUserid() {
		return userid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getRune() {
		return rune;
	}

	public boolean useridEquals(String userid) {
		// Compares without regard to case; a null argument gives false.
		return this.userid == null ? false : this.userid.equalsIgnoreCase(userid);
	}

	public boolean isLogged() {
		return logged;
	}

	public void setClientTimeout(int timeout) {
		client.setTimeout(timeout);
	}

	public void addRequestCookie(Cookie cookie) {
		cookieStore.addCookie(cookie);
	}

	public List<Cookie> getCookies() {
		return cookieStore.getCookies();
	}

	public RequestHandle get(String url, ResponseHandlerInterface responseHandler) {
		// Every request helper passes through getParams, so each call carries _android and
		// _version. The async calls are tied to the context so cancelRequest can stop them.
		return client.get(context, url, getParams(new RequestParams()), responseHandler);
	}

	public RequestHandle get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		return client.get(context, url, getParams(params), responseHandler);
	}

	public RequestHandle getSync(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		// The sync variants block the calling thread until the reply is handled.
		return getSyncClient().get(url, getParams(params), responseHandler);
	}

	public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		return client.post(context, url, getParams(params), responseHandler);
	}

	public RequestHandle postSync(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		return getSyncClient().post(url, getParams(params), responseHandler);
	}


	public void cancelRequest() {
		// true lets requests that are already running be interrupted.
		client.cancelRequests(context, true);
	}

	private SyncHttpClient getSyncClient() {
		// Built on first use with the same cookie store and cookie policy, so sync and async
		// requests send the same session.
		if (syncClient == null) {
			syncClient = new SyncHttpClient();
			syncClient.setUserAgent(DEFAULT_USER_AGENT);
			syncClient.setTimeout(DEFAULT_TIMEOUT);
			syncClient.setCookieStore(cookieStore);
			syncClient.getHttpClient().getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.NETSCAPE);
		}
		return syncClient;
	}

	/**
	 * Changes the params object passed in and returns it; if the package lookup fails, the params
	 * go out unchanged.
	 */
	private RequestParams getParams(RequestParams params) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			params.put("_android", "");
			params.put("_version", String.valueOf(packageInfo.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			// to do nothing
		}
		return params;
	}

	private void switchAccount(String userid, String nickname, String rune) {
		Calendar calendar = Calendar.getInstance();
		// All three cookies expire three calendar months from now.
		calendar.add(Calendar.MONTH, 3);
		Date expiryDate = calendar.getTime();

		BasicClientCookie ckUserid = new BasicClientCookie(COOKIE_NAME_ID, userid);
		ckUserid.setDomain(COOKIE_DOMAIN);
		ckUserid.setPath(COOKIE_PATH);
		ckUserid.setExpiryDate(expiryDate);

		String encodedNickname = "";
		try {
			// The nickname is URL-encoded as UTF-8 so non-ASCII names fit in a cookie value;
			// validate decodes it. If encoding fails, the value stays "".
			encodedNickname = URLEncoder.encode(nickname, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {}

		BasicClientCookie ckNickname = new BasicClientCookie(COOKIE_NAME_NICK, encodedNickname);
		ckNickname.setDomain(COOKIE_DOMAIN);
		ckNickname.setPath(COOKIE_PATH);
		ckNickname.setExpiryDate(expiryDate);

		BasicClientCookie ckRune = new BasicClientCookie(COOKIE_NAME_RUNE, rune);
		ckRune.setDomain(COOKIE_DOMAIN);
		ckRune.setPath(COOKIE_PATH);
		ckRune.setExpiryDate(expiryDate);

		cookieStore.addCookie(ckUserid);
		cookieStore.addCookie(ckNickname);
		cookieStore.addCookie(ckRune);

		// The same three cookies again for the API host outside COOKIE_DOMAIN.
		for (BasicClientCookie ck : new BasicClientCookie[] {ckUserid, ckNickname, ckRune}) {
			BasicClientCookie apiCookie = new BasicClientCookie(ck.getName(), ck.getValue());
			apiCookie.setDomain(COOKIE_DOMAIN_API);
			apiCookie.setPath(COOKIE_PATH);
			apiCookie.setExpiryDate(expiryDate);
			cookieStore.addCookie(apiCookie);
		}

		// Reloads the fields and logged from the cookies just written, so the welcome message uses
		// the new userid and nickname.
		validate();

		showWelcomeMessage();
	}

}
