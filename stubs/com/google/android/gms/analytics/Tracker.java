/* Plain stand-in for Google Analytics (play-services-analytics, not served): trackers that send nowhere. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    /** There is no analytics service here: the hit is dropped. */
    public void send(Map<String, String> params) {
    }
}
