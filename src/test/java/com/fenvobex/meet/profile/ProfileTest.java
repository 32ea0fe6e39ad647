/*
 * Follows one logged-in session on the profile: the shown name, country and referral balance, the
 * picture loaded from the server, a Synchronize that pulls in a meet followed elsewhere, and the
 * log-out. The follow is posted straight to the server over HTTP by the shared helper, so only
 * Synchronize can bring it into the app. After log-out, the form must come back with the e-mail
 * kept and the Log in button off.
 */
package com.fenvobex.meet.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.ActiveUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void showsTheTravellerSynchronizesAndLogsOut() {
        final MainActivity main = ProfileSteps.startApp();
        ProfileSteps.profileTab(main);
        ProfileSteps.logIn(main, "anna@example.com", ProfileSteps.PASSWORD);
        ProfileSteps.waitForProfile(main);
        // Tour the world opens over the profile after this log-in, and it is closed before the
        // profile is read.
        ProfileSteps.closeTourTheWorld(main);
        assertTrue(ProfileSteps.profile(main).startsWith("Anna Berg | Norway | Member since "));
        assertTrue(ProfileSteps.profile(main).contains("You have earned €20 towards your next tour"));

        // Her picture comes from the server.
        final ImageView picture = (ImageView) main.findViewById(R.id.UserProfileFragment_UserIcon);
        // The wait ends only when a shown bitmap is 160 pixels wide, so the server's image itself
        // must have been set, not just any drawable.
        AppHost.runUntil(() -> picture.isShown() && picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 160);

        // She follows another meet from her other phone; Synchronize brings it here.
        final ActiveUser user = ActiveUser.getInstance(main);
        // The meet must not be followed beforehand, or the wait below would pass without any
        // synchronizing.
        assertFalse(user.isSubscribedMeet(3002L));
        ProfileSteps.followOnServer(user.getTravellerId(), 3002);
        AppHost.tapActionBarItem(main, R.id.action_synchronize);
        AppHost.runUntil(() -> user.isSubscribedMeet(3002L));

        // Log out: the log-in form again, with her e-mail address kept.
        main.findViewById(R.id.UserProfileFragment_Button_LogOut).performClick();
        AppHost.idle();
        assertFalse(user.isLoggedIn());
        assertEquals("Title: Log in", AppHost.screen(main).get(0));
        assertTrue(main.findViewById(R.id.UserProfileFragment_LoggedOutView).isShown());
        assertFalse(main.findViewById(R.id.UserProfileFragment_LoggedInView).isShown());
        assertEquals("anna@example.com",
                ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Email)).getText().toString());
        assertFalse(main.findViewById(R.id.UserProfileFragment_Button_LogIn).isEnabled());
    }
}
