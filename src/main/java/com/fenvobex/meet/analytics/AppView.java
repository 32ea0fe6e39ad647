/*
 * Lists the screens and dialogs reported as analytics screen names. toString turns each constant
 * into space-separated words with capital initials. For example, ADD_A_MEET becomes "Add a Meet".
 */
package com.fenvobex.meet.analytics;

import java.util.Locale;

public enum AppView {
    SPLASH,
    INTRODUCTION,
    ALL_MEETS,
    ADD_A_MEET,
    OPERATORS,
    TOURS,
    DATE_PICKER,
    CONTENT_LOSS_WARNING,
    MY_MEETS,
    MEET_CHAT,
    TOUR_INFO,
    LOGIN,
    USER_PROFILE,
    FORGOT_PASSWORD_DIALOG,
    SIGNUP,
    FIND_MEET,
    SHARE_PROVIDER_DIALOG,
    SHARE_FACEBOOK_DIALOG,
    SHARE_GOOGLE_PLUS_DIALOG,
    LOGIN_PROMPT,
    NETWORK_CONNECTION_WARNING,
    SETTINGS,
    NOTIFICATIONS_DISABLED_WARNING,
    FEEDBACK_DIALOG,
    RATING_DIALOG,
    FREE_UP_SPACE,
    ABOUT_US,
    ABOUT_THE_APP,
    PRIVACY_POLICY,
    TERMS_AND_CONDITIONS,
    INVITE_A_FRIEND_DIALOG,
    SOFTWARE_LICENSES,
    ANALYTICS_OPT_OUT_DIALOG,
    MEET_PHOTO_GALLERY,
    TOUR_THE_WORLD,
    IMAGE_CONFIRMATION;

    @Override
    public String toString() {
        // explode by '_' and capitalize first letters
        String[] elements = this.name().toLowerCase(Locale.ENGLISH).split("_");
        StringBuilder sb = new StringBuilder();
        int elementCount = elements.length;
        for (int i = 0; i < elementCount; i++) {
            // Single-letter pieces stay lowercase. For example, the "a" in ADD_A_MEET stays "a"
            // while "add" becomes "Add".
            if (elements[i].length() > 1) {
                sb.append(elements[i].substring(0,1).toUpperCase(Locale.ENGLISH));
                sb.append(elements[i].substring(1,elements[i].length()));
            } else {
                sb.append(elements[i]);
            }
            // A space goes between pieces but not after the last one.
            if (i != elementCount-1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }
}
