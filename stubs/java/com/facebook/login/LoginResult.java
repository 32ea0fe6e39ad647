/*
 * Stand-in for the Facebook SDK's LoginResult, which can't be had here: what a successful log-in
 * (LoginManager) hands to its callback.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
