package com.fenvobex.meet.ui.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * Detector class that checks for simple tap / click events on a view.
 */
public class TapDetector {

    /** The maximum allowed press duration in ms to define a valid click. */
    private static final int MAX_CLICK_DURATION = 500;
    /** The maximum allowed distance in dp to define a valid click. */
    private static final int MAX_CLICK_DISTANCE = 15;

    /**
     * Holds the application context, so the detector does not keep an Activity alive.
     */
    private Context mApplicationContext;

    /** Variables to maintain press state */
    private long pressStartTime;
    private float pressedX;
    private float pressedY;

    public TapDetector(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    public boolean isTap(MotionEvent event) {
        switch (event.getAction()) {
        // Only DOWN and UP matter; MOVE and CANCEL return false and keep the stored start point.
        case MotionEvent.ACTION_DOWN: {
            pressStartTime = System.currentTimeMillis();
            pressedX = event.getX();
            pressedY = event.getY();
            break;
        }
        case MotionEvent.ACTION_UP: {
            long pressDuration = System.currentTimeMillis() - pressStartTime;
            float distance = distance(mApplicationContext.getResources(), pressedX, pressedY, event.getX(), event.getY());
            // Both limits are strict, so a 500 ms press or exactly 15 dp of movement is not a tap.
            if (pressDuration < MAX_CLICK_DURATION && distance < MAX_CLICK_DISTANCE)
                return true;
        }
        }
        return false;
    }

    private static float distance(Resources r, float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        return pxToDp(r, distanceInPx);
    }

    private static float pxToDp(Resources r, float px) {
        // dp = px / density, e.g. 45 px at density 3.0 is 15 dp.
        return px / r.getDisplayMetrics().density;
    }
}
