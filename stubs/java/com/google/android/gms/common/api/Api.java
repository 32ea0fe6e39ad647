/*
 * Stand-in for Google Play services' Api, which can't be had here: the key of an API
 * (Plus.API) added to a GoogleApiClient, with the type of its options.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
