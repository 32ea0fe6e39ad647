/*
 * Checks when Tour the world opens as a dialog after a log-in. It opens on a traveller's first
 * log-in and again from Invite friends, but not on a later log-in by the same traveller. Another
 * traveller's first log-in opens it with that traveller's own code. The test ends by recreating
 * the activity while the dialog is shown.
 */
package com.fenvobex.meet.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class TourTheWorldTest {

    @Test
    public void opensOnceForEachTravellerAfterLoggingIn() {
        final MainActivity main = ProfileSteps.startApp();
        ProfileSteps.profileTab(main);
        ProfileSteps.logIn(main, "lena@example.com", ProfileSteps.PASSWORD);
        ProfileSteps.waitForProfile(main);
        DialogFragment dialog = ProfileSteps.tourTheWorldDialog(main);
        assertNotNull(dialog);
        String shown = AppHost.texts(dialog.getView());
        // The dialog text must end with the invite block for this traveller's balance and code,
        // followed by its Close button.
        assertTrue(shown, shown.endsWith(ProfileSteps.invite("€5", "LENA5003") + " | Close"));
        ProfileSteps.closeTourTheWorld(main);
        assertEquals("Title: Profile", AppHost.screen(main).get(0));

        // Invite friends opens it again.
        main.findViewById(R.id.UserProfileFragment_Button_InviteFriends).performClick();
        AppHost.idle();
        ProfileSteps.closeTourTheWorld(main);

        // Lena again: not any more. Marco, for the first time: yes.
        logOutAndIn(main, "lena@example.com");
        assertNull(ProfileSteps.tourTheWorldDialog(main));
        logOutAndIn(main, "marco@example.com");
        assertTrue(AppHost.texts(ProfileSteps.tourTheWorldDialog(main).getView()).contains("/invite/MARCO5002"));

        // Turning the device creates the screen again, Tour the world over it.
        AppHost.recreate(main);
    }

    private static void logOutAndIn(MainActivity main, String email) {
        // Pending requests are let finish before the log-out. The closing idle, after the profile
        // shows, lets any dialog open before the caller checks for it.
        ProfileSteps.settle();
        main.findViewById(R.id.UserProfileFragment_Button_LogOut).performClick();
        AppHost.idle();
        ProfileSteps.logIn(main, email, ProfileSteps.PASSWORD);
        ProfileSteps.waitForProfile(main);
        AppHost.idle();
    }
}
