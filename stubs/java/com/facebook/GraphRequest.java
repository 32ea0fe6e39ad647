/*
 * Stand-in for the Facebook SDK's GraphRequest, which can't be had here: the Graph API answered
 * locally. "me" answers the local account of stubs/account.properties (see LocalAccount) with the
 * fields the "fields" parameter asks for (id and name when none are asked for), as the Graph API
 * does; any other path answers no JSON. The answer reaches the callback on the main looper, as the
 * real request's does.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import stubs.account.LocalAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Properties;

public class GraphRequest {
    private static final String PATH_ME = "me";
    private static final String PARAMETER_FIELDS = "fields";
    private static final String DEFAULT_FIELDS = "id,name";

    private final String mGraphPath;
    private final Bundle mParameters;
    private Callback mCallback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        mGraphPath = graphPath;
        mParameters = parameters;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void executeAsync() {
        final Callback callback = mCallback;
        final GraphResponse response = new GraphResponse(PATH_ME.equals(mGraphPath) ? me() : null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject me() {
        Properties account = LocalAccount.get();
        String fields = (mParameters == null) ? null : mParameters.getString(PARAMETER_FIELDS);
        try {
            JSONObject user = new JSONObject();
            user.put("id", account.getProperty(LocalAccount.KEY_ID));
            user.put("name", account.getProperty(LocalAccount.KEY_FIRST_NAME) + " "
                    + account.getProperty(LocalAccount.KEY_LAST_NAME));
            user.put("first_name", account.getProperty(LocalAccount.KEY_FIRST_NAME));
            user.put("last_name", account.getProperty(LocalAccount.KEY_LAST_NAME));
            user.put("email", account.getProperty(LocalAccount.KEY_EMAIL));
            user.put("locale", account.getProperty(LocalAccount.KEY_LOCALE));
            user.put("gender", account.getProperty(LocalAccount.KEY_GENDER));
            JSONObject location = new JSONObject();
            location.put("city", account.getProperty(LocalAccount.KEY_LOCATION_CITY));
            location.put("country", account.getProperty(LocalAccount.KEY_LOCATION_COUNTRY));
            user.put("location", location);

            // Only the fields asked for are answered; a field the account has no value for is left
            // out (JSONObject.put drops null values).
            JSONObject me = new JSONObject();
            for (String field : (fields == null ? DEFAULT_FIELDS : fields).split(",")) {
                String name = field.trim();
                if (user.has(name)) {
                    me.put(name, user.get(name));
                }
            }
            return me;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
