/*
 * Stand-in for Google Analytics' Tracker, which can't be had here: each hit sent is kept in
 * memory as its parameter map, with the tracker's own parameters (tracking id "&tid", screen
 * name "&cd") added as the real tracker adds them. While the app is opted out no hit is kept.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private boolean mAdvertisingIdCollection;
    private String mScreenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public synchronized void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        if (mAnalytics.getAppOptOut()) {
            return;
        }
        Map<String, String> hit = new HashMap<>();
        hit.put("&tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        hit.putAll(params);
        mHits.add(hit);
    }

    /**
     * The hits kept so far, oldest first (the stand-in's own reader: what would have been sent).
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(mHits);
    }
}
