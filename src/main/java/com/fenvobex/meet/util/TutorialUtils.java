package com.fenvobex.meet.util;

import android.app.Activity;

import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.targets.Target;
import com.fenvobex.meet.R;
import com.fenvobex.meet.persistance.binary.Preferences;

/**
 * This class holds helpers for one-off tutorial showcases backed by stored preferences.
 */
public class TutorialUtils {

    /**
     * These are multipliers passed to setScaleMultiplier. The smaller value suits action bar
     * items, the larger one small buttons.
     */
    public static final float SHOWCASE_SCALE_ACTION_ITEM = 0.2f;
    public static final float SHOWCASE_SCALE_BUTTON_SMALL = 0.4f;

    /**
     * An enum describing the specifications for tutorials. Use this to
     * override the scale of a showcase.
     */
    public enum TutorialSpec {
        /**
         * Each constant pairs title and message string resources with a scale. The constant is
         * also the key under which Preferences records that it was shown.
         */
        MEET_CHAT_PHOTO_FEATURE(R.string.showcase_post_photo_title, R.string.showcase_post_photo_message, SHOWCASE_SCALE_BUTTON_SMALL)
        ,MEET_CHAT_TOUR_INFO(R.string.showcase_tour_info_title, R.string.showcase_tour_info_message, SHOWCASE_SCALE_ACTION_ITEM)
        ;

        private int     mTitleResId;
        private int     mMessageResId;
        private float   mShowcaseScale;

        private TutorialSpec(int titleResId, int messageResId, float showcaseScale) {
            mTitleResId = titleResId;
            mMessageResId = messageResId;
            mShowcaseScale = showcaseScale;
        }

        public int getTitleResId() {
            return mTitleResId;
        }

        public int getMessageResId() {
            return mMessageResId;
        }

        public float getShowcaseScale() {
            return mShowcaseScale;
        }
    }

    /**
     * A convenience method to display a tutorial showcase. A showcase is shown iff:<br>
     * <ol>
     *     <li>tutorials are allowed to be shown</li>
     *     <li>the tutorial for the given spec has not yet been shown</li>
     * </ol>
     * in the above order.<br>
     * In the case that a tutorial is shown, this method returns a new Showcase, otherwise
     * it will return the showcaseToHide that was passed in. This may be null.
     * @param activity          The activity hosting the tutorial.
     * @param showcaseToHide    A previous showcase, which will be returned iff no new
     *                          showcase will be created.
     * @param targetView        The view to showcase the feature for.
     * @param tutorialSpec      The tutorial specification to use.
     * @return A showcase to either hide using {@link #hideTutorial(com.espian.showcaseview.ShowcaseView)}, or null.
     */
    public static ShowcaseView showTutorial(Activity activity, ShowcaseView showcaseToHide,
                                            Target targetView, TutorialSpec tutorialSpec) {
        Preferences prefs = Preferences.getInstance(activity.getApplicationContext());
        // If no new showcase is inserted, the caller's previous one is returned unchanged. It is
        // not hidden here.
        ShowcaseView newShowcase = showcaseToHide;
        // The global tutorial switch is checked before the per-tutorial flag.
        if (prefs.showTutorials() && !prefs.tutorialShown(tutorialSpec)) {
            newShowcase = ShowcaseView.insertShowcaseView(targetView, activity,
                    tutorialSpec.getTitleResId(), tutorialSpec.getMessageResId(), null);
            newShowcase.setScaleMultiplier(tutorialSpec.getShowcaseScale());
            // The tutorial is marked as shown as soon as it is inserted, not when the user
            // dismisses it.
            prefs.setTutorialShown(tutorialSpec);
        }
        return newShowcase;
    }

    /**
     * Hide a showcase if it is not null and shown. This is a convenience method for one line hiding
     * of a showcase.
     * @param showcase  The showcase to hide
     * @return True iff the showcase is not null and shown, therefore a hiding call was made,
     * false otherwise.
     */
    public static boolean hideTutorial(ShowcaseView showcase) {
        boolean showcaseWasHidden = false;
        // Null and already hidden showcases are ignored and reported as false.
        if (showcase != null && showcase.isShown()) {
            showcase.hide();
            showcaseWasHidden = true;
        }
        return showcaseWasHidden;
    }
}
