/*
 * Gets a push registration id from Google Cloud Messaging on a background task, saves it in
 * Preferences, and then sends AddDeviceRequest on the same thread. The caller passes a Context as
 * the first argument.
 */
package com.fenvobex.meet.network;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fenvobex.meet.R;
import com.fenvobex.meet.network.request.AddDeviceRequest;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.AsyncTask;
import com.fenvobex.meet.util.TrLog;

import java.io.IOException;

public class RegisterDeviceTask extends AsyncTask<Context, Void, Void> {
    @Override
    protected Void doInBackground(Context... params) {
        // The application context is used for both the GCM client and Preferences, so the task
        // does not hold on to the caller's context.
        Context context = params[0].getApplicationContext();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String regid = null;
        try {
            regid = gcm.register(context.getString(R.string.push_sender_id));
            Preferences.getInstance(context).setPushRegistrationId(regid);
        } catch (IOException e) {
            TrLog.v(getClass(), "Push server failed to respond!");
            e.printStackTrace();
        }
        // This runs whether or not registration succeeded. After an IOException no new id has been
        // saved, and the request is still sent.
        RequestHandler.executeRequest(new AddDeviceRequest(context));
        return null;
    }
}
