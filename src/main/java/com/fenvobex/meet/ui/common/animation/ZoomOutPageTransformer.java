package com.fenvobex.meet.ui.common.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades pages as they leave the centre. Position 0 is the centred page, and -1 or 1 is
 * one full page width to either side.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = .85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {

        final int pageWidth = view.getWidth();
        final int pageHeight = view.getHeight();

        if (position < -1f) { // [-Infinity, -1)

            // This page is way off-screen to the left.
            view.setAlpha(0f);

        } else if (position <= 1f) { // [-1f, 1f]

            // Modify the default slide transition to shrink the page as well
            final float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));

            // Example: at position 0.5, scaleFactor = max(0.85, 0.5) = 0.85, so a 1000 px tall
            // page gets a 75 px vertical margin and an alpha of 0.5. A centred page gets scale 1
            // and alpha 1.
            final float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            final float horzMargin = pageWidth * (1 - scaleFactor) / 2;

            if (position < 0) {

                final float translationX = horzMargin - vertMargin / 2;
                view.setTranslationX(translationX);

            } else {

                final float translationX = -horzMargin + vertMargin / 2;
                view.setTranslationX(translationX);

            }

            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

        } else { // (1,+Infinity]

            // This page is way off-screen to the right.
            view.setAlpha(0f);
        }
    }

}
