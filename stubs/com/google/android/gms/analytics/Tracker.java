/* Stand-in for the Google Analytics tracker: keeps every hit sent, with the app version set on it. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** Every hit sent by any tracker, in order. */
    public static final List<Map<String, String>> sent = new ArrayList<>();

    private String appVersion;

    public void setAppVersion(String version) {
        appVersion = version;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (appVersion != null)
            copy.put("&av", appVersion);
        synchronized (sent) {
            sent.add(copy);
        }
    }
}
