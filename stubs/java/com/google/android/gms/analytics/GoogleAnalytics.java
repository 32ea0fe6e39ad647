/*
 * Stand-in for Google Analytics' GoogleAnalytics, which can't be had here: the settings it is
 * given are kept in memory and the app opt-out is read back; Trackers keep their hits in memory
 * instead of sending them. As with the real SDK, the opt-out is not kept across app starts, and
 * while it is set no hit is kept.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Logger mLogger = new Logger();
    private int mLocalDispatchPeriod;
    private boolean mDryRun;
    private boolean mAppOptOut;
    private final List<Tracker> mTrackers = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        mLocalDispatchPeriod = dispatchPeriodInSeconds;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public synchronized void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(this, trackingId);
        mTrackers.add(tracker);
        return tracker;
    }

    /**
     * The trackers made so far (the stand-in's own reader, for their kept hits).
     */
    public synchronized List<Tracker> getTrackers() {
        return new ArrayList<>(mTrackers);
    }

    public synchronized boolean getAppOptOut() {
        return mAppOptOut;
    }

    public synchronized void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }
}
