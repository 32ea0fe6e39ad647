/*
 * Stand-in for Google Play services' ConnectionResult, which can't be had here. The only failure
 * the stand-in GoogleApiClient reports is SIGN_IN_REQUIRED, after Plus.AccountApi.clearDefaultAccount.
 * Its resolution stands for the account picker: it chooses the local account again and hands the
 * activity RESULT_OK for the request code, later on the main looper, as the picker's result
 * arrives.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import stubs.account.LocalAccount;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public boolean hasResolution() {
        return mErrorCode == SIGN_IN_REQUIRED;
    }

    public void startResolutionForResult(final Activity activity, final int requestCode)
            throws IntentSender.SendIntentException {
        if (!hasResolution()) {
            return;
        }
        LocalAccount.setDefaultAccountChosen(true);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverActivityResult(activity, requestCode, Activity.RESULT_OK);
            }
        });
    }

    /**
     * The picker's result goes to the activity's own onActivityResult, which no public call
     * reaches from outside the activity.
     */
    private static void deliverActivityResult(Activity activity, int requestCode, int resultCode) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                    int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, null);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
