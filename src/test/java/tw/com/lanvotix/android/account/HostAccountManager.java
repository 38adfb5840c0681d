/*
 * Robolectric tests get `getAuthTokenByFeatures` answered from inside the test process. A
 * `HostFuture` is both the binder that the app's `Authenticator` reports to and the future handed
 * back to the caller. Its `onResult` stores the bundle, marks the future done and posts the
 * caller's callback to the main looper, so the callback runs only when that looper runs. An error
 * completes it with a null bundle. That makes `getResult` throw and `isCancelled` report true.
 */
package tw.com.lanvotix.android.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Test support, registered for every test in robolectric.properties: does the host's part of
 * AccountManager.getAuthTokenByFeatures, which Robolectric cannot run (no AccountManagerService
 * to bind the app's AuthenticatorService): asks the app's Authenticator, starts the intent it
 * returns from the calling activity, and answers the callback with what AuthenticatorActivity
 * hands its AccountAuthenticatorResponse.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    /**
     * The `handler` argument is not used; callbacks always go to the main looper. When an intent
     * is returned, the future is not done on return. It completes later, once
     * `AuthenticatorActivity` calls the response built here.
     */
    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
            String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Authenticator authenticator = new Authenticator(RuntimeEnvironment.getApplication());
        HostFuture future = new HostFuture(callback);
        // Wrapping the future means the `onResult` and `onError` calls that the authenticator
        // makes through this response land directly on `HostFuture`.
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(future);
        // With several accounts of the type, only `accounts[0]` is ever asked for a token.
        Account[] accounts = getAccountsByType(accountType);
        // The branch is chosen by the account count. For example, zero accounts of `accountType`
        // go to `addAccount` with `addAccountOptions`, and one or more go to `getAuthToken` with
        // `getAuthTokenOptions`.
        Bundle answer = accounts.length == 0
                ? authenticator.addAccount(response, accountType, authTokenType, features, addAccountOptions)
                : authenticator.getAuthToken(response, accounts[0], authTokenType, getAuthTokenOptions);
        // An answer that carries `KEY_INTENT` needs user interaction, so its result is deferred to
        // whatever that screen reports.
        Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            // The intent is started from the caller's activity, so this path requires a non-null
            // `activity`.
            activity.startActivity(intent);
        } else {
            // An immediate answer still reaches the callback only through the posted `Runnable` in
            // `onResult`, never inline.
            future.onResult(answer);
        }
        return future;
    }

    /**
     * One object serves both sides: the authenticator reports into it, and the caller reads from
     * it.
     */
    static class HostFuture extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        /**
         * A null `result` with `done` set means the request ended in error. A null `result` with
         * `done` clear means it has not finished yet.
         */
        private Bundle result;
        private boolean done;

        HostFuture(AccountManagerCallback<Bundle> callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(Bundle value) {
            result = value;
            done = true;
            // Posting rather than calling directly keeps the callback on the main thread. A test
            // sees it only after the main looper is idled.
            new Handler(Looper.getMainLooper()).post(() -> callback.run(this));
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // The error code and message are dropped. Completing with null is what makes
            // `getResult` throw and `isCancelled` return true.
            onResult(null);
        }

        @Override
        public Bundle getResult() throws OperationCanceledException {
            // This does not block. Before `onResult` arrives it throws the same
            // `OperationCanceledException` as after an error.
            if (result == null) {
                throw new OperationCanceledException();
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
            // The timeout is ignored; this behaves exactly like the untimed `getResult`.
            return getResult();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported: nothing changes, and false is returned.
            return false;
        }

        @Override
        public boolean isCancelled() {
            // This is true only after completion with a null bundle, which is the error path or an
            // explicit null result.
            return done && result == null;
        }

        @Override
        public boolean isDone() {
            return done;
        }
    }
}
