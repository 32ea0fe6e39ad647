/*
 * Names the action part of analytics events. toString sends the constant name in lowercase with
 * its underscores kept, so MEET_POST_FAILED is sent as "meet_post_failed".
 */
package com.fenvobex.meet.analytics;

import java.util.Locale;

public enum EventAction {
    STARTED,
    STOPPED,
    STATE_CHANGED,
    PRESSED,
    FINAL_TIME_TRACKED,
    OPERATOR_SELECTED,
    TOUR_SELECTED,
    DEPARTURE_DATE_SELECTED,
    MEET_SUBMITTED,
    MEET_POST_SUCCESSFUL,
    MEET_POST_FAILED,
    MEET_NOT_FOUND,
    OPENED_FROM_SEARCH,
    OPENED_DIRECTLY,
    APP_SHARED,
    MEET_SHARED,
    REFERRAL_INVITE_SHARED,
    PRE_DEPARTURE_INVITE_SHARED,
    CONNECTED_WITH_SOCIAL,
    LOGGED_IN_WITH_EMAIL,
    SIGNED_UP_WITH_EMAIL,
    LOGGED_OUT,
    DATA_ENTERED,
    COMMENT_POST_SUCCESSFUL,
    COMMENT_POST_FAILED,
    PHOTO_POST_SUCCESSFUL,
    PHOTO_POST_FAILED,
    UNAVAILABLE_OFFLINE,
    OPENED,
    CLOSED,
    SUBSCRIBED,
    UNSUBSCRIBED,
    IMAGE_LOADING_CHANGED,
    TOUR_IMAGES_CHANGED,
    NOTIFICATIONS_CHANGED,
    ANALYTICS_PERMISSION_CHANGED,
    TUTORIALS_CHANGED,
    ADD_MEET_OPENED,
    MEET_CHAT_OPENED,
    PROMO_MEET_OPENED,
    VIEWED,
    REVIEW_PROMPT_OPTION_SELECTED;

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the lowercase text the same on every device locale.
        return this.name().toLowerCase(Locale.ENGLISH);
    }
}
