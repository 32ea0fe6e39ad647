/*
 * Stand-in for ShowcaseView's Target, a UI library that can't be had here: what a ShowcaseView
 * points at, as a point in window coordinates.
 */
package com.espian.showcaseview.targets;

import android.graphics.Point;

public interface Target {

    Point getPoint();
}
