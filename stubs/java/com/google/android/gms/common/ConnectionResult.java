/*
 * Stand-in for Google Play services (com.google.android.gms.common), which is not served with
 * this project: the services always report themselves available. Only the members the app calls
 * are here, written from the app's calls.
 */
package com.google.android.gms.common;

/**
 * Result codes of the availability check.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
