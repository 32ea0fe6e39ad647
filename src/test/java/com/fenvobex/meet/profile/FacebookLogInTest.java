/*
 * Drives a Facebook log-in from the Profile tab through to the shown profile. It then logs out and
 * checks that the app's active user and the SDK's current access token are both cleared. Each tap
 * is followed by a wait, so that posted work and network answers land before the assertions read
 * them.
 */
package com.fenvobex.meet.profile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.ActiveUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FacebookLogInTest {

    @Test
    public void logsInWithFacebook() {
        final MainActivity main = ProfileSteps.startApp();
        ProfileSteps.profileTab(main);
        main.findViewById(R.id.UserProfileFragment_Button_Facebook).performClick();
        ProfileSteps.waitForProfile(main);
        // The full profile text is the assertion message, so a mismatch shows what was on screen;
        // only the leading name and country are fixed here.
        assertTrue(ProfileSteps.profile(main), ProfileSteps.profile(main).startsWith("Sam Taylor | Austria | "));
        assertTrue(ActiveUser.getInstance(main).getFacebookUser().length() > 0);

        // Logging out ends the Facebook session too.
        ProfileSteps.closeTourTheWorld(main);
        // Tour the world opens over the profile after this log-in. It is closed, and pending
        // requests are let finish, before Log out is tapped.
        ProfileSteps.settle();
        main.findViewById(R.id.UserProfileFragment_Button_LogOut).performClick();
        AppHost.idle();
        assertFalse(ActiveUser.getInstance(main).isLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
