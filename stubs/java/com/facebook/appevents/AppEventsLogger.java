/*
 * Stand-in for the Facebook SDK's AppEventsLogger, which can't be had here: app activations are
 * kept in memory (the application id of each) instead of being sent to Facebook.
 */
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> sActivatedAppIds = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Context context, String applicationId) {
        sActivatedAppIds.add(applicationId);
    }
}
