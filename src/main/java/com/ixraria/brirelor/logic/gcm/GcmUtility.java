package com.ixraria.brirelor.logic.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixraria.brirelor.logic.service.BrireLorService;

import java.io.IOException;

/**
 * Registers the device with GCM and keeps the registration id (the "gcm key") in the "api"
 * preferences. Sending the key to the server is up to the listener.
 */
public class GcmUtility {

    public interface GcmRegistrationIdListener {
        void onPushRegistrationId(String registrationId);
    }

    private static final String SENDER_ID = "YOUR_SENDER_ID";

    private static final String GCM_KEY = "gcm_key";

    private final Context context;
    private final GcmRegistrationIdListener listener;

    public GcmUtility(Context context, GcmRegistrationIdListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Registers in the background, as register blocks. On success the key is stored and then
     * handed to the listener on the main thread; on failure it is only logged.
     */
    public void registerForGcm() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    String registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                    BrireLorService.getPreferences(context).edit().putString(GCM_KEY, registrationId).commit();
                    return registrationId;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId != null) {
                    listener.onPushRegistrationId(registrationId);
                }
            }
        }.execute();
    }

    /**
     * The key stored by the last successful registration, or null when there is none, so requests
     * then leave gcm_key out.
     */
    public static String getGcmKey(Context context) {
        return BrireLorService.getPreferences(context).getString(GCM_KEY, null);
    }
}
