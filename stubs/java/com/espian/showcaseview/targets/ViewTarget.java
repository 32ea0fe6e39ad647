/*
 * Stand-in for ShowcaseView's ViewTarget, a UI library that can't be had here: targets the view
 * with the given id in the activity, found when the showcase asks for the point, so a view that
 * is not laid out yet (an action bar item, a fragment's view) can be named beforehand. The point
 * is the view's centre in window coordinates.
 */
package com.espian.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

public class ViewTarget implements Target {
    private final int mViewId;
    private final Activity mActivity;

    public ViewTarget(int viewId, Activity activity) {
        mViewId = viewId;
        mActivity = activity;
    }

    @Override
    public Point getPoint() {
        View view = mActivity.findViewById(mViewId);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }
}
