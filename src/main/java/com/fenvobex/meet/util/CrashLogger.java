/*
 * Wraps Crashlytics behind a lazily created singleton. initialize starts Fabric in a background
 * task on the shared thread pool, and the other calls forward to Crashlytics only once Fabric
 * reports itself initialized, so calls made earlier or without initialization are silently
 * dropped. Debuggable builds never initialize Fabric, so on them every call does nothing.
 */
package com.fenvobex.meet.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashLogger {

    private CrashLogger() {

    }

    /**
     * The holder class is loaded on the first call, giving thread-safe lazy creation without
     * locking.
     */
    public static CrashLogger getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void initialize(Context context) {
        new InitializeCrashLoggingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    public void setClientId(String clientId) {
        if (Fabric.isInitialized()) {
            Crashlytics.setUserIdentifier(clientId);
        }
    }

    public void logException(Exception e) {
        if (Fabric.isInitialized()) {
            Crashlytics.logException(e);
        }
    }

    private static final class LazyHolder {
        private static final CrashLogger INSTANCE = new CrashLogger();
    }

    private static final class InitializeCrashLoggingTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... params) {
            Context context = params[0];
            // A null context only logs a warning; Fabric then stays uninitialized.
            if (context == null) {
                TrLog.w(CrashLogger.class, "Could not initialize crash logging with null context!");
            } else {
                context = context.getApplicationContext();
                // crash logging is skipped for debug build types, which are debuggable
                final String buildType = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        ? "debug" : "release";
                // buildType can only be "debug" or "release" here, so this reduces to the
                // debuggable flag check.
                if (buildType.toLowerCase().contains("debug")) {
                    TrLog.i(CrashLogger.class, "Skipping crash logging initialization for debug build!");
                } else {
                    final Crashlytics crashlyticsKit = new Crashlytics.Builder().build();
                    Fabric.with(context.getApplicationContext(), crashlyticsKit);
                }
            }
            return null;
        }
    }
}
