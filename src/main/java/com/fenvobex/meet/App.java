/*
 * Runs app-wide setup once when the process starts. After the background warm-up task it starts
 * the shared utilities, then crash logging, then the Facebook SDK, and last it may register this
 * device with the server.
 */
package com.fenvobex.meet;

import android.app.Application;
import android.os.AsyncTask;

import com.facebook.FacebookSdk;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.AddDeviceRequest;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.ApplicationUtils;
import com.fenvobex.meet.util.CrashLogger;
import com.fenvobex.meet.util.DeviceInfo;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // runs an empty task on the thread pool executor before anything else
        new EmptyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ApplicationUtils.startUtilities(getApplicationContext());
        initializeCrashLogging();
        FacebookSdk.sdkInitialize(getApplicationContext());
        addDeviceInfoIfLoggedIn();
    }

    private void initializeCrashLogging() {
        CrashLogger crashLogger = CrashLogger.getInstance();
        crashLogger.initialize(getApplicationContext());
        // The crash logger gets its client id from DeviceInfo, so crash reports can be matched to
        // this install.
        crashLogger.setClientId(DeviceInfo.getClientId(getApplicationContext()));
    }

    private void addDeviceInfoIfLoggedIn() {
        // The device is registered only when the network is up, the stored flag says device info
        // is not yet updated, and a logged-in user exists.
        if (ApplicationUtils.isNetworkConnected(getApplicationContext(), false) &&
                !Preferences.getInstance(getApplicationContext()).isDeviceInfoUpdated()) {
            ActiveUser activeUser = ActiveUser.getInstance(getApplicationContext());
            if (activeUser != null && activeUser.isLoggedIn()) {
                // This runs asynchronously with a null callback, so the result is not handled
                // here.
                RequestHandler.executeRequestAsync(new AddDeviceRequest(getApplicationContext()), null);
            }
        }
    }

    /**
     * The task's background work does nothing and returns null.
     */
    private static final class EmptyAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }
}
