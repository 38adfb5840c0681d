/*
 * Stand-in for Google Play services (com.google.android.gms.common), which is not served with
 * this project: the services always report themselves available. Only the members the app calls
 * are here, written from the app's calls.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Availability check of the services. The stand-in is always available.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Whether the user could fix this result, for example by installing or updating the services.
     * The stand-in never gives an error, so none is one the user could fix.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
