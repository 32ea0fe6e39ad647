/*
 * Finishes a login once the server answers OK: it records the login method for analytics, stores
 * the response as the active user, and then makes sure this device is registered with the backend.
 * Any other status leaves the app state unchanged and sends no device request.
 */
package com.fenvobex.meet.network;

import android.content.Context;

import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.request.AddDeviceRequest;
import com.fenvobex.meet.network.response.LogInResponse;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.AsyncTask;
import com.fenvobex.meet.util.Constants;

public class LoginResponseListener extends ResponseListener<LogInResponse> {

    @Override
    public void onReturn(LogInResponse response, AbstractNetworkRequest<LogInResponse> request) {
        // Only an OK status counts as a login; for any other status every step below is skipped.
        if (response.getStatus().equals(Constants.RESPONSE_STATUS_OK)) {
            AnalyticsManager.getInstance(response.getContext()).trackLogin(response.getLoginMethod());
            // We have a valid user. Set the app state to reflect that.
            ActiveUser.getInstance(response.getContext().getApplicationContext())
                    .setActiveUser(response);
            // Without a stored push registration id, RegisterDeviceTask first gets one and then
            // sends AddDeviceRequest itself. Otherwise the saved id is reused and AddDeviceRequest
            // is sent straight away, with a null listener, so a failure is only logged.
            if (Preferences.getInstance(request.getContext()).getPushRegistrationId() == null) {
                new RegisterDeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        request.getContext());
            } else {
                RequestHandler.executeRequestAsync(new AddDeviceRequest(request.getContext()), null);
            }
        }
    }
}
