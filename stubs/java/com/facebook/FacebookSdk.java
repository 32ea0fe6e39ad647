/*
 * Stand-in for the Facebook SDK's FacebookSdk, which can't be had here: the SDK's start-up call.
 * The stand-ins need no application id and reach no server, so there is nothing to set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        // nothing to set up
    }
}
