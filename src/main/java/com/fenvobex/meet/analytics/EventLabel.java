/*
 * Gives optional event labels, sent in lowercase with their underscores kept. For example,
 * setOptOut sends "enabled" or "disabled" here.
 */
package com.fenvobex.meet.analytics;

import java.util.Locale;

public enum EventLabel {
    ACTIVE,
    PASSIVE,
    POST_PHOTO,
    MY_MEETS_EMPTY_SEARCH,
    ALL_MEETS_ACTION_SEARCH,
    ACTION_ADD_MEET,
    MEET_SEARCH_EMPTY_ADD_MEET,
    SHARE_APP,
    SHARE_MEET,
    SIGN_UP,
    ENABLED,
    DISABLED,
    CONNECTED,
    DISCONNECTED,
    POST_COMMENT,
    OPERATOR,
    TOUR,
    DEPARTURE_DATE,
    INITIAL_MEET_MESSAGE,
    MEET_NOTIFICATION,
    EARN_MORE,
    REFERRAL_BANNER_OPEN,
    REFERRAL_BANNER_CLOSE,
    LOG_IN_TO_REFER,
    CHECK_AVAILABILITY,
    GET_INSURANCE_QUOTE,
    ACTION_TOUR_INFO,
    SLIDE_TOUR_INFO,
    POSITIVE,
    NEGATIVE,
    NEUTRAL,
    PICK_PHOTO,
    TAKE_PHOTO,
    NORMAL,
    DEFERRED,
    LANDSCAPE,
    PORTRAIT,
    UNDEFINED,
    LEAVE_REVIEW;

    @Override
    public String toString() {
        // Locale.ENGLISH stops the device locale from changing letters during lower-casing.
        return this.name().toLowerCase(Locale.ENGLISH);
    }
}
