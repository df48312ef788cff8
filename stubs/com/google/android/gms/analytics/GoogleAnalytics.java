package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics library, which is not served: no analytics service is reached.
 * Its trackers write each hit they are sent to Android's log.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
