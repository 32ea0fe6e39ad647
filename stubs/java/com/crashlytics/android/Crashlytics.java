/*
 * Stand-in for Crashlytics, which can't be had here: a Fabric Kit that keeps the user identifier
 * and the logged exceptions in memory instead of sending them.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics extends Kit {
    private static final List<Throwable> sLoggedExceptions = new ArrayList<>();
    private static String sUserIdentifier;

    private Crashlytics() {
    }

    public static synchronized void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static synchronized void logException(Throwable throwable) {
        sLoggedExceptions.add(throwable);
    }

    public static class Builder {

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
