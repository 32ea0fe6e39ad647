/*
 * Stand-in for Google Play services' Person (Google+ profile), which can't be had here: Plus
 * answers the local account as one. Each field comes as a has/get pair.
 */
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();

    boolean hasName();

    Name getName();

    boolean hasLanguage();

    String getLanguage();

    boolean hasGender();

    /**
     * 0 male, 1 female, 2 other.
     */
    int getGender();

    boolean hasCurrentLocation();

    String getCurrentLocation();

    boolean hasImage();

    interface Name {

        boolean hasHonorificPrefix();

        String getHonorificPrefix();

        boolean hasGivenName();

        String getGivenName();

        boolean hasMiddleName();

        String getMiddleName();

        boolean hasFamilyName();

        String getFamilyName();

        boolean hasHonorificSuffix();

        String getHonorificSuffix();
    }
}
