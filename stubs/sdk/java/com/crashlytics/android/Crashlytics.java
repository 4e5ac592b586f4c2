// Stand-in for the Crashlytics crash-report SDK (not served by any registry): keeps what it is given.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    public static final Map<String, String> values = new HashMap<>();

    public static void setString(String key, String value) {
        values.put(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        values.put("user_identifier", identifier);
    }

    public static void setUserEmail(String email) {
        values.put("user_email", email);
    }

    public static void setUserName(String name) {
        values.put("user_name", name);
    }
}
