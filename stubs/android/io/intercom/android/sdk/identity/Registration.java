// Stand-in for io.intercom.android.sdk.identity.Registration (Intercom support-chat SDK, 2015
// API taking a Map of user attributes): the identity of a user to register with Intercom.
package io.intercom.android.sdk.identity;

import java.util.HashMap;
import java.util.Map;

public class Registration {

    private String email;
    private String userId;
    private Map<String, Object> userAttributes = new HashMap<String, Object>();

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Registration withUserAttributes(Map<String, Object> userAttributes) {
        this.userAttributes = new HashMap<String, Object>(userAttributes);
        return this;
    }

    public String getEmail() {
        return email;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getUserAttributes() {
        return userAttributes;
    }
}
