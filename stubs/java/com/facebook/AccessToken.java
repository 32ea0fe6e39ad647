/*
 * Stand-in for the Facebook SDK's AccessToken, which can't be had here: the token of the local
 * sign-in. LoginManager makes it the current token when a log-in succeeds, and logOut clears it.
 * It lives in memory only.
 */
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final Date mExpires;

    public AccessToken(String token, Date expires) {
        mToken = token;
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }
}
