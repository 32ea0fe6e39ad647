/*
 * Stand-in for Google Play services' Account API (Plus.AccountApi), which can't be had here.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

    String getAccountName(GoogleApiClient googleApiClient);

    void clearDefaultAccount(GoogleApiClient googleApiClient);
}
