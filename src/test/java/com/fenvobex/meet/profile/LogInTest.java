/*
 * Tests e-mail and password log-in end to end against the stub server, plus one parse of a log-in
 * response on its own. The first test checks when the button is enabled, the progress indicator,
 * the profile text with a join date computed from the clock, and that the device is registered for
 * push. The second covers no connection, a rejected password, and a network loss during a Facebook
 * log-in. The third feeds a hand-written JSON body straight to the request's response builder.
 */
package com.fenvobex.meet.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.request.LogInRequest;
import com.fenvobex.meet.network.response.LogInResponse;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.ActiveUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubs.host.AppHost;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {

    @Test
    public void logsInWithEmailAndPasswordAndRegistersTheDevice() {
        final MainActivity main = ProfileSteps.startApp();
        ProfileSteps.profileTab(main);
        assertEquals("Title: Log in", AppHost.screen(main).get(0));

        // Log in is enabled once both fields are filled in.
        assertFalse(main.findViewById(R.id.UserProfileFragment_Button_LogIn).isEnabled());
        ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Email)).setText("anna@example.com");
        // Only the e-mail is filled in at this point, so the button must still be off; logIn then
        // fills in both fields.
        assertFalse(main.findViewById(R.id.UserProfileFragment_Button_LogIn).isEnabled());
        ProfileSteps.logIn(main, "anna@example.com", ProfileSteps.PASSWORD);
        // Progress shows straight after the tap, before any answer has been handled.
        assertTrue(main.isProgressLoadingShown());

        ProfileSteps.waitForProfile(main);
        assertFalse(main.isProgressLoadingShown());
        assertEquals("Title: Profile", AppHost.screen(main).get(0));
        // The expected date is the current time minus 400 days, formatted as MMM dd, yyyy with
        // English month names, to match the profile's member-since line.
        String joined = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(400)));
        assertEquals("Anna Berg | Norway | Member since " + joined
                + " | You have earned €20 towards your next tour | Invite friends | Log out", ProfileSteps.profile(main));

        // The device is registered for push messages and added to the traveller on the server.
        final Preferences preferences = Preferences.getInstance(main);
        AppHost.runUntil(preferences::isDeviceInfoUpdated);
        assertNotNull(preferences.getPushRegistrationId());
    }

    @Test
    public void offlineOnlyAToastAndAWrongPasswordTheFailedDialog() {
        final MainActivity main = ProfileSteps.startApp();
        ProfileSteps.profileTab(main);

        // With no connection the log-in gets only a toast, and the progress indicator must not be
        // left showing.
        AppHost.setNetworkConnected(false);
        ProfileSteps.logIn(main, "anna@example.com", ProfileSteps.PASSWORD);
        AppHost.idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isProgressLoadingShown());

        AppHost.setNetworkConnected(true);
        // This password has one character more than the valid one, so the server rejects it and
        // the failed dialog follows.
        ProfileSteps.logIn(main, "anna@example.com", "meet12345");
        AppHost.runUntil(() -> AppHost.dialog(main) != null);
        assertEquals("Log in failed | Your e-mail address or password is wrong. Please try again. | OK",
                ProfileSteps.dialogText(main));
        assertFalse(main.isProgressLoadingShown());
        ProfileSteps.press(main, DialogInterface.BUTTON_POSITIVE);
        assertNull(AppHost.dialog(main));
        assertFalse(ActiveUser.getInstance(main).isLoggedIn());
        assertTrue(main.findViewById(R.id.UserProfileFragment_LoggedOutView).isShown());

        // The network goes while Facebook connects: the log-in fails, and its progress goes.
        ApiServer.stop();
        // With the stub server stopped and then the connection dropped, the wait ends only when
        // progress is gone and every request has finished.
        main.findViewById(R.id.UserProfileFragment_Button_Facebook).performClick();
        assertTrue(main.isProgressLoadingShown());
        AppHost.setNetworkConnected(false);
        AppHost.runUntil(() -> !main.isProgressLoadingShown() && AppHost.requestsDone());
        assertFalse(ActiveUser.getInstance(main).isLoggedIn());
    }

    @Test
    public void aLocationEndingInACommaGivesNoLocation() {
        // The location in this body ends with a comma. Parsing must not raise an exception, and
        // the location must come out null.
        LogInResponse response = new LogInRequest(ProfileSteps.app()).buildResponse(new ByteArrayInputStream(
                "{\"status\":\"OK\",\"id\":\"5003\",\"name\":\"Lena Fischer\",\"location\":\"Vienna,\"}"
                        .getBytes(StandardCharsets.UTF_8)));
        assertNull(response.getException());
        assertEquals("Lena Fischer", response.getUserName());
        assertNull(response.getUserLocation());
    }
}
