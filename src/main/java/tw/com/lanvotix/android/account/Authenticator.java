/*
 * Answers AccountManager requests for this app's accounts. Adding an account, updating credentials
 * and asking for a token that is not stored all return a bundle holding an intent for
 * AuthenticatorActivity, built by loginIntent. That intent carries the token type, the account
 * name and the caller's response, so the activity can report back. A token AccountManager already
 * stores is returned at once, with no login screen.
 */
package tw.com.lanvotix.android.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The account authenticator for ACCOUNT_TYPE. New accounts and missing tokens are sent to
 * AuthenticatorActivity; a stored token of an account is answered at once.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	private Context context;

	public Authenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		return loginIntent(response, authTokenType, null);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		// peekAuthToken reads only the token AccountManager has cached. A null or empty value
		// sends the user to login for this same account.
		String rune = AccountManager.get(context).peekAuthToken(account, authTokenType);
		if (TextUtils.isEmpty(rune)) {
			return loginIntent(response, authTokenType, account.name);
		}

		// These three keys are what AccountManager hands to the caller of getAuthToken as the
		// finished result.
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, rune);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return loginIntent(response, authTokenType, account.name);
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return context.getString(R.string.ba_account_label);
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// Reports true only when no features are asked for. For example, an empty array or null
		// gives true, while ["x"] gives false.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	private Bundle loginIntent(AccountAuthenticatorResponse response, String authTokenType, String userid) {
		Intent intent = new Intent(context, AuthenticatorActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, BahamutAccount.ACCOUNT_TYPE);
		intent.putExtra(AuthenticatorActivity.KEY_AUTH_TOKEN_TYPE, authTokenType);
		// From addAccount this name is null, since no account exists yet.
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, userid);
		// The activity needs this response to deliver its result to whoever called AccountManager.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

}
