/*
 * Names the event category, sent in lowercase with its underscores kept, for example
 * "app_lifecycle".
 */
package com.fenvobex.meet.analytics;

import java.util.Locale;

public enum EventCategory {
    APP_LIFECYCLE,
    NETWORK,
    MEET_CREATION,
    MEET_VIEW,
    CHAT,
    PROFILE,
    SEARCH,
    LOGIN,
    SIGNUP,
    SHARING,
    NOTIFICATION,
    REFERRAL_PROGRAM,
    TOUR_INFO,
    APP_RATING,
    PHOTO,
    MEET_SUBSCRIPTION,
    DEEP_LINK,
    SETTINGS,
    REVIEW,
    PROMO_MEET;

    @Override
    public String toString() {
        return this.name().toLowerCase(Locale.ENGLISH);
    }
}
