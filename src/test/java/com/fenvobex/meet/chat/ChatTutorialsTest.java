/*
 * Checks how the chat's tutorial showcases follow the Show tutorials check box in Settings. With
 * the box tapped once, opening the meet shows no showcase. Tapped a second time, each opening
 * shows the next unseen tutorial once, photo first and then tour info. Dismissing a showcase with
 * OK or leaving the chat with Back both count it as seen, and after both have been seen, none
 * shows again.
 */
package com.fenvobex.meet.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.espian.showcaseview.ShowcaseView;
import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ChatTutorialsTest {

    /**
     * Showcase texts as AppHost.texts joins them: title, body and button, separated by " | ".
     */
    private static final String PHOTO = "Share your photos | Tap here to post a photo to this meet. | OK";
    private static final String INFO = "Tour info | Tap here to see what's included in your tour, its itinerary and more. | OK";

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void whileTutorialsAreOnTheChatShowsEachOnceAndHidesItWhenItGoes() {
        final MainActivity main = ChatSteps.startApp();
        tapShowTutorials(main);
        ChatSteps.openMeet(main, "Andalusian Highlights");
        assertEquals(0, showcases(main).size());
        main.onBackPressed();

        tapShowTutorials(main);
        ChatSteps.openMeet(main, "Andalusian Highlights");
        assertEquals(PHOTO, AppHost.texts(showcases(main).get(0)));
        // OK dismisses the photo showcase; it does not come back on later openings.
        AppHost.views(showcases(main).get(0), Button.class).get(0).performClick();
        assertEquals(0, showcases(main).size());
        main.onBackPressed();

        ChatSteps.openMeet(main, "Andalusian Highlights");
        AppHost.idle();
        // After an idle pass exactly one showcase, the tour info one, is on screen.
        assertEquals(1, showcases(main).size());
        assertEquals(INFO, AppHost.texts(showcases(main).get(0)));
        // Back hides the showcase along with the chat, and the next opening shows none, so leaving
        // this way also counts it as seen.
        main.onBackPressed();
        AppHost.idle();
        assertEquals(0, showcases(main).size());

        ChatSteps.openMeet(main, "Andalusian Highlights");
        AppHost.idle();
        assertEquals(0, showcases(main).size());
    }

    /**
     * Only showcases currently shown count; dismissed ones may still be attached to the decor view
     * but are left out.
     */
    private static List<ShowcaseView> showcases(MainActivity main) {
        List<ShowcaseView> shown = new ArrayList<>();
        for (ShowcaseView showcase : AppHost.views(main.getWindow().getDecorView(), ShowcaseView.class)) {
            if (showcase.isShown()) {
                shown.add(showcase);
            }
        }
        return shown;
    }

    /** Settings: taps the check box of "Show tutorials". */
    private static void tapShowTutorials(MainActivity main) {
        // Tab 3 is Settings.
        main.getSupportActionBar().getTabAt(3).select();
        AppHost.idle();
        ListView settings = AppHost.shownList(main, ListView.class);
        // Only rows laid out as children are searched, so the setting has to be on screen without
        // scrolling.
        for (int i = 0; i < settings.getChildCount(); i++) {
            View row = settings.getChildAt(i);
            if (AppHost.texts(row).contains(main.getString(R.string.setting_show_tutorials))) {
                AppHost.views(row, CheckBox.class).get(0).performClick();
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("No Show tutorials row");
    }
}
