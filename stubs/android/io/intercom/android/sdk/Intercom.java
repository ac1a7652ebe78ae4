// Stand-in for io.intercom.android.sdk.Intercom (Intercom support-chat SDK, 2015 API): the remote
// chat service is left out; the client keeps the workspace keys and the identified user with its
// attributes (readable through the getters) until reset() forgets them.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {

    private static final String TAG = "Intercom";

    private static Intercom instance;

    private final Application application;
    private final String apiKey;
    private final String appId;
    private String userId;
    private String email;
    private Map<String, Object> userAttributes = Collections.emptyMap();

    private Intercom(Application application, String apiKey, String appId) {
        this.application = application;
        this.apiKey = apiKey;
        this.appId = appId;
    }

    /** One client per application (process); a second call for the same application keeps it. */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (instance != null && instance.application == application) {
            Log.i(TAG, "Intercom has already been initialized");
            return;
        }
        instance = new Intercom(application, apiKey, appId);
    }

    public static synchronized Intercom client() {
        if (instance == null) {
            throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        }
        return instance;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
        email = registration.getEmail();
        userAttributes = Collections.unmodifiableMap(new HashMap<String, Object>(registration.getUserAttributes()));
        Log.i(TAG, "Registered identified user " + userId + " <" + email + "> " + userAttributes);
    }

    /** Forgets the registered user, as on logout. */
    public synchronized void reset() {
        userId = null;
        email = null;
        userAttributes = Collections.emptyMap();
        Log.i(TAG, "Reset: no user registered");
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getEmail() {
        return email;
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return userAttributes;
    }
}
