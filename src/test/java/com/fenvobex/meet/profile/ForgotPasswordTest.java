/*
 * Checks the forgot-password flow from the Profile tab. The send helper opens the dialog, types an
 * address and taps Send. Empty or malformed input is rejected locally with a toast and no further
 * dialog. A well-formed address goes to the server, whose answer shows as either a not-found
 * dialog or a sent dialog.
 */
package com.fenvobex.meet.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.EditText;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void sendsAReminderToAKnownAddressOnly() {
        final MainActivity main = ProfileSteps.startApp();
        ProfileSteps.profileTab(main);

        // Empty or not an address: a toast, and nothing is sent.
        int toasts = ShadowToast.shownToastCount();
        // The toast count taken just above is the baseline, so the two rejections below can be
        // counted as exactly two new toasts, not only judged by the latest toast's text.
        send(main, "");
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        // No dialog after a rejection means nothing followed the toast.
        assertNull(AppHost.dialog(main));
        send(main, "anna@example");
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.dialog(main));

        send(main, "nobody@example.com");
        AppHost.runUntil(() -> AppHost.dialog(main) != null);
        assertEquals("Password not sent | We couldn't find an account with that e-mail address. | OK",
                ProfileSteps.dialogText(main));
        ProfileSteps.press(main, DialogInterface.BUTTON_POSITIVE);

        // The spaces around the address are deliberate: it must still be accepted, so the outer
        // whitespace is expected to be ignored.
        send(main, " anna@example.com ");
        AppHost.runUntil(() -> AppHost.dialog(main) != null);
        assertEquals("Check your e-mail | We have sent you an e-mail with your new password. | OK",
                ProfileSteps.dialogText(main));
    }

    /** Opens the forgot password dialog, types the address and taps Send. */
    private static void send(MainActivity main, String email) {
        main.findViewById(R.id.UserProfileFragment_Button_ForgotPassword).performClick();
        AppHost.idle();
        assertEquals("Forgot your password? | Enter your e-mail address and we'll send you a new password. | Cancel | Send",
                ProfileSteps.dialogText(main));
        // The input is the first EditText in the dialog's view tree. It must be empty on each
        // opening, so an address typed earlier is not kept.
        EditText input = AppHost.views(AppHost.dialog(main).getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("", input.getText().toString());
        input.setText(email);
        ProfileSteps.press(main, DialogInterface.BUTTON_POSITIVE);
    }
}
