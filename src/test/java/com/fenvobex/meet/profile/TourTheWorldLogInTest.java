/*
 * Opens Tour the world from the referral row of All meets while logged out, then logs in from its
 * Log in button. It expects to land back on Tour the world with the invite link, not on the
 * profile. It also checks that Tour the world is shown as a screen rather than as a dialog, and
 * that Back then leads to All meets.
 */
package com.fenvobex.meet.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class TourTheWorldLogInTest {

    @Test
    public void loggedOutItLogsInAndComesBackWithTheInviteLink() {
        final MainActivity main = ProfileSteps.startApp();
        // The referral row of All meets opens it.
        AppHost.runUntil(() -> shownList(main) != null && shownList(main).getCount() > 2);
        ListView meets = shownList(main);
        // Header views come first among the list's positions, so their count is added to reach the
        // referral row.
        meets.performItemClick(null, 1 + meets.getHeaderViewsCount(), 0);
        AppHost.idle();
        assertEquals("Title: Tour the world", AppHost.screen(main).get(0));
        assertFalse(main.findViewById(R.id.TourTheWorldFragment_ReferralActionContainer).isShown());

        main.findViewById(R.id.TourTheWorldFragment_Button_Login).performClick();
        AppHost.idle();
        assertEquals("Title: Log in", AppHost.screen(main).get(0));
        ProfileSteps.logIn(main, "anna@example.com", ProfileSteps.PASSWORD);
        AppHost.runUntil(() -> main.findViewById(R.id.TourTheWorldFragment_ReferralActionContainer).isShown());
        assertEquals("Title: Tour the world", AppHost.screen(main).get(0));
        String shown = AppHost.texts(main.findViewById(R.id.TourTheWorldFragment_ReferralActionContainer));
        assertTrue(shown, shown.startsWith(ProfileSteps.invite("€20", "ANNA5001")));
        assertFalse(main.isProgressLoadingShown());
        assertNull(ProfileSteps.tourTheWorldDialog(main));

        // Back, once she has read it, leads to All meets.
        AppHost.advance(1000);
        main.onBackPressed();
        AppHost.idle();
        assertEquals("Tabs: [All meets] My meets Profile Settings", AppHost.screen(main).get(1));
    }

    private static ListView shownList(MainActivity main) {
        // The first visible ListView is returned, which skips the lists on hidden tabs.
        for (ListView list : AppHost.views(main.getWindow().getDecorView(), ListView.class)) {
            if (list.isShown()) {
                return list;
            }
        }
        return null;
    }
}
