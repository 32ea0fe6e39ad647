/*
 * Stand-in for Google Play services' Scope, which can't be had here: an OAuth scope asked for by
 * a GoogleApiClient (Plus.SCOPE_PLUS_LOGIN, Plus.SCOPE_PLUS_PROFILE).
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }
}
