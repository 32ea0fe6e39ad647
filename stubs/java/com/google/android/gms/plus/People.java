/*
 * Stand-in for Google Play services' People API (Plus.PeopleApi), which can't be had here.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public interface People {

    Person getCurrentPerson(GoogleApiClient googleApiClient);
}
