/*
 * Stand-in for Google Play services cloud messaging (com.google.android.gms.gcm), which is not
 * served with this project: registration gives an id made on the device, and message types are
 * read from the intent. Only the members the app calls are here, written from the app's calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * One per application. register() returns the same id every time for this installation; it is
 * made once from a random UUID and kept in the stand-in's own SharedPreferences.
 */
public class GoogleCloudMessaging {

    /** Message type of an ordinary pushed message; also given when the intent names none. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static final String PREFERENCE_NAME = "gcm_stand_in";
    private static final String PROPERTY_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Returns this installation's registration id; at least one sender id must be given.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String regId = prefs.getString(PROPERTY_REGISTRATION_ID, null);
        if (regId == null) {
            regId = "device-" + UUID.randomUUID().toString();
            prefs.edit().putString(PROPERTY_REGISTRATION_ID, regId).commit();
        }
        return regId;
    }

    /**
     * The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none.
     */
    public String getMessageType(Intent intent) {
        if (intent == null) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
