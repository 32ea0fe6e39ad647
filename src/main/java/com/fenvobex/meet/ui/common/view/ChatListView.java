/*
 * A ListView that passes each over-scroll callback on to one optional listener, after the
 * platform's own handling, so code holding the list can react when it is scrolled beyond its
 * content.
 */
package com.fenvobex.meet.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that tells a listener when it is scrolled past its content.
 */
public class ChatListView extends ListView {

    /**
     * Only one listener is held; setting another replaces it, and null turns the callback off.
     */
    private OnOverScrolledListener mOnOverScrolledListener;

    public ChatListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatListView(Context context) {
        super(context);
    }

    public void setOnOverScrolledListener(OnOverScrolledListener listener) {
        mOnOverScrolledListener = listener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // The super call runs first, so the list's own over-scroll handling is done before the
        // listener gets the same four values.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (mOnOverScrolledListener != null) {
            mOnOverScrolledListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    public static interface OnOverScrolledListener {
        public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }
}
