package com.fenvobex.meet.ui.common.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages leaving to the left slide away as usual; a page leaving to the right stays in place,
 * shrinking and fading as if it sank behind the page sliding over it. Position 0 is the centred
 * page, and -1 or 1 is one full page width to either side.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = .75f;

    @Override
    public void transformPage(View view, float position) {

        final int pageWidth = view.getWidth();

        if (position < -1f) { // [-Infinity, -1)

            // This page is way off-screen to the left.
            view.setAlpha(0f);

        } else if (position <= 0f) { // [-1f, 0f]

            // Use the default slide transition when moving to the left page
            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);

        } else if (position <= 1f) { // (0f, 1f]

            // Fade the page out.
            view.setAlpha(1 - position);

            // Counteract the default slide transition, so the page stays where it is.
            view.setTranslationX(pageWidth * -position);

            // Scale the page down (between MIN_SCALE and 1)
            // Example: at position 0.5 the page is drawn at 0.875 of its size with an alpha of 0.5.
            final float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else { // (1,+Infinity]

            // This page is way off-screen to the right.
            view.setAlpha(0f);
        }
    }

}
