// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging, push):
// register() hands out a registration id and keeps it in SharedPreferences of its own
// ("com.google.android.gms.gcm"), so the device keeps its id for the same sender ids. A push is
// delivered as GCM does it: broadcast an Intent with action com.google.android.c2dm.intent.RECEIVE
// and the message as String extras (extra "message_type" absent = a normal message) to the app's
// receiver; getMessageType reads that intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_MESSAGE_TYPE = "message_type";
    static final String PREFERENCES = "com.google.android.gms.gcm";
    static final String KEY_REGISTRATION_ID = "regId|";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new GoogleCloudMessaging(applicationContext);
        }
        return instance;
    }

    /**
     * Returns the registration id of this app for the given sender ids, the same one on every
     * call. Blocks like the real one, so it may not run on the main thread.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IOException(ERROR_MAIN_THREAD);
        }
        String key = KEY_REGISTRATION_ID + TextUtils.join(",", senderIds);
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String registrationId = preferences.getString(key, null);
            if (registrationId == null) {
                byte[] token = new byte[105];
                new SecureRandom().nextBytes(token);
                registrationId = "APA91b" + Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                preferences.edit().putString(key, registrationId).commit();
            }
            return registrationId;
        }
    }

    /** The type of a message delivered by GCM, or null when the intent is not a GCM delivery. */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
