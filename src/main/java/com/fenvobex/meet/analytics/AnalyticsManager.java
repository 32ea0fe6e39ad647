/*
 * Wraps a Google Analytics tracker in a lazily created singleton. The constructor reads the
 * dispatch period, the enabled flag and the property id from resources. It also installs an
 * exception reporter ahead of the existing default handler. Screens call onResume and onStop, and
 * a depth counter turns those calls into one STARTED and one STOPPED event per visible stretch.
 * cleanUp drops the singleton, so the next getInstance builds and configures a fresh tracker.
 */
package com.fenvobex.meet.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Traveller;

/**
 * Class to wrap Google Analytics SDK for an easier interface
 * and to add more functionality, eg. setting custom Dispatch Interval via res/values/integers.xml
 */
public final class AnalyticsManager {

    /**
     * Null until getInstance first runs, and again after cleanUp.
     */
    private static AnalyticsManager mInstance;
    private Tracker mTracker;
    private GoogleAnalytics mAnalytics;
    private Context mApplicationContext;
    /**
     * Counts onResume calls not yet matched by onStop. For example, A resumes (0→1, STARTED), then
     * B resumes (1→2), then A stops (2→1), then B stops (1→0, STOPPED).
     */
    private int mSessionDepth;
    /**
     * The last screen sent, so trackView can skip sending the same screen twice in a row.
     */
    private AppView mCurrentAppView;

    public AnalyticsManager(Context applicationContext) {
        mApplicationContext = applicationContext.getApplicationContext();
        mSessionDepth = 0;
        mAnalytics = GoogleAnalytics.getInstance(mApplicationContext);
        mAnalytics.setLocalDispatchPeriod(mApplicationContext.getResources().
                getInteger(R.integer.analytics_dispatch_interval));
        mAnalytics.getLogger().setLogLevel(0);
        // When the analytics_enabled resource is false, dry-run mode builds hits but never sends
        // them.
        mAnalytics.setDryRun(!mApplicationContext.getResources().
                getBoolean(R.bool.analytics_enabled));
        mTracker = mAnalytics.newTracker(mApplicationContext.getString(R.string.analytics_property_id));
        mTracker.enableAdvertisingIdCollection(true);

        // The reporter receives the previous default handler, so uncaught exceptions are reported
        // through the tracker and then passed on to that handler.
        ExceptionReporter exceptionReporter = new ExceptionReporter(
                mTracker, // Currently used Tracker.
                Thread.getDefaultUncaughtExceptionHandler(), // Current default exception handler
                mApplicationContext); // Context of the application.
        exceptionReporter.setExceptionParser(new AnalyticsThrowableParser());
        Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
    }

    /**
     * Only the first call uses the given context. Later calls return the same instance until
     * cleanUp.
     */
    public static AnalyticsManager getInstance(Context applicationContext) {
        if (mInstance == null) {
            mInstance = new AnalyticsManager(applicationContext);
        }
        return mInstance;
    }

    public void onStop() {
        // The count is clamped at zero, so an extra onStop never drives it negative and never
        // sends a second STOPPED.
        mSessionDepth = mSessionDepth > 0 ? mSessionDepth - 1 : 0;
        if (mSessionDepth == 0) {
            trackEvent(EventCategory.APP_LIFECYCLE, EventAction.STOPPED, null, null);
        }
    }

    public void onResume() {
        int oldDepth = mSessionDepth;
        mSessionDepth++;
        // STARTED is sent only when the count moves from zero to one.
        if (oldDepth == 0) {
            trackEvent(EventCategory.APP_LIFECYCLE, EventAction.STARTED, null, null);
        }
    }

    public void trackEvent(EventCategory category, EventAction action, String label, Long count) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category.toString())
                .setAction(action.toString())
                .setLabel(label)
                .setValue(count == null ? 0L : count)
                .build());
    }

    public void trackView(AppView appView) {
        // A null view is ignored, and a view equal to the current one is not sent again.
        if (appView != null && !appView.equals(mCurrentAppView)) {
            mCurrentAppView = appView;
            mTracker.setScreenName(appView.toString());
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void trackLogin(Traveller.LoginMethod loginMethod) {
        if (!Traveller.LoginMethod.EMAIL.equals(loginMethod)) {
            // Any method other than EMAIL is recorded as a social connection, with the method's
            // name as the label.
            trackEvent(EventCategory.LOGIN, EventAction.CONNECTED_WITH_SOCIAL, loginMethod.toString(), 1L);
        }
        else {
            trackEvent(EventCategory.LOGIN, EventAction.LOGGED_IN_WITH_EMAIL, null, 1L);
        }
    }

    /**
     * After this the object must not be used, because its tracker and analytics are null. Call
     * getInstance to get a working instance.
     */
    public void cleanUp() {
        mAnalytics = null;
        mTracker = null;
        mApplicationContext = null;
        mCurrentAppView = null;
        mInstance = null;
    }

    public boolean getOptOut() {
        return mAnalytics.getAppOptOut();
    }

    public void setOptOut(boolean optOut) {
        // The change event is sent before opt-out takes effect, so turning analytics off is still
        // recorded.
        trackEvent(
                EventCategory.SETTINGS,
                EventAction.ANALYTICS_PERMISSION_CHANGED,
                (optOut ? EventLabel.DISABLED : EventLabel.ENABLED).toString(),
                null);
        mAnalytics.setAppOptOut(optOut);
    }

    private static class AnalyticsThrowableParser implements ExceptionParser {
        @Override
        public String getDescription(String threadName, Throwable throwable) {
            // The description holds the thread name and the full stack trace, not just the
            // exception message.
            return "Thread: " + threadName + ", Throwable: " + Log.getStackTraceString(throwable);
        }
    }
}
