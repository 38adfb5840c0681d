/*
 * Stand-in for Google Play services analytics (com.google.android.gms.analytics), which is not
 * served with this project: trackers only log their hits with android.util.Log, nothing is sent.
 * Only the members the app calls are here, written from the app's calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * One per process. Hands out trackers that log.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A tracker configured by an XML resource; the stand-in names it by the resource id.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker("res:0x" + Integer.toHexString(configResId));
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
