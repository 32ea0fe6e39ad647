/*
 * Stand-in for Google Analytics' Logger, which can't be had here: the stand-in writes no log, the
 * level is only kept.
 */
package com.google.android.gms.analytics;

public class Logger {
    private int mLogLevel;

    Logger() {
    }

    public void setLogLevel(int level) {
        mLogLevel = level;
    }
}
