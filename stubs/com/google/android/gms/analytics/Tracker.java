// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (an analytics service, not rebuilt): hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    /**
     * Hits are dropped; the real Tracker sends them.
     */
    public void send(Map<String, String> params) {
    }

    public void setScreenName(String screenName) {
    }
}
