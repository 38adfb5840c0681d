/*
 * Stand-in for Google Play services analytics (com.google.android.gms.analytics), which is not
 * served with this project: trackers only log their hits with android.util.Log, nothing is sent.
 * Only the members the app calls are here, written from the app's calls.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the values set on it and logs each hit sent, together with those values.
 */
public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    private final Map<String, String> values = new TreeMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Sent with every later hit.
     */
    public synchronized void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * The screen name sent with every later hit.
     */
    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(values);
        if (params != null) {
            hit.putAll(params);
        }
        Log.i(TAG, "hit for " + trackingId + ": " + hit);
    }
}
