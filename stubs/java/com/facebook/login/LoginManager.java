/*
 * Stand-in for the Facebook SDK's LoginManager, which can't be had here: log-in signs in as the
 * local account of stubs/account.properties (see LocalAccount) without asking, every permission
 * asked for being granted. As with the real SDK, the result arrives later on the main looper: the
 * new token becomes the current AccessToken and the registered callback gets onSuccess. logOut
 * clears the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import stubs.account.LocalAccount;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LoginManager {
    // Facebook's long-lived tokens last about 60 days.
    private static final long TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * The real SDK keeps the callback in the given manager and reaches it through the activity's
     * result; the stand-in keeps the callback registered last and calls it itself.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = mCallback;
        final String userId = LocalAccount.get().getProperty(LocalAccount.KEY_ID);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = new AccessToken("local-token-" + userId,
                        new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
