/*
 * Scrolls a ScrollView to a child view's edge and tests whether a view is shown in full, using one
 * static Rect shared by all calls.
 */
package com.fenvobex.meet.util;

import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

/**
 * THIS CLASS IS NOT THREAD SAFE, a shared Rect is reused!
 */
public final class ViewUtils {

    /**
     * Every isViewFullyVisible call overwrites this, so concurrent calls clash.
     */
    private static Rect mReuseRect = new Rect();

    public static enum ViewPosition {
        TOP
        ,BOTTOM
        ,LEFT
        ,RIGHT
    }

    /**
     * Padding is subtracted from the edge, e.g. top 500 with padding 20 scrolls to y 480.
     */
    public static void scrollToView(View v, ScrollView scrollView, ViewPosition position, int padding) {
        switch(position){
            case TOP:
                scrollView.smoothScrollTo(0, v.getTop() - padding);
                break;
            case BOTTOM:
                scrollView.smoothScrollTo(0, v.getBottom() - padding);
                break;
            case LEFT:
                scrollView.smoothScrollTo(v.getLeft() - padding, 0);
                break;
            case RIGHT:
                scrollView.smoothScrollTo(v.getRight() - padding, 0);
                break;
        }
    }

    public static boolean isViewFullyVisible(View view){
        mReuseRect.setEmpty();
        // A false result means no part is visible; otherwise the visible rect must match the
        // view's full size.
        Boolean completelyObscured = !view.getGlobalVisibleRect(mReuseRect);
        return !completelyObscured && mReuseRect.height() == view.getHeight() && mReuseRect.width() == view.getWidth();
    }
}
