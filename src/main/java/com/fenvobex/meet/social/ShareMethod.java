/*
 * Share channels whose string form is their lower-case English name.
 */
package com.fenvobex.meet.social;

import java.util.Locale;

public enum ShareMethod {
    EMAIL,
    FACEBOOK,
    GOOGLE_PLUS,
    SMS;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
