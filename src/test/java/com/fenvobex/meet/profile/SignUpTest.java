/*
 * Tests the sign-up form reached from the Profile tab. The first test fills in the fields one at a
 * time. It checks that the error line names the first invalid field, in the order name, e-mail,
 * password, and that the button stays off until all three are valid. It then checks that a created
 * account leads back to the log-in form and can log in. The second test uses an address the server
 * already holds, expects the failure to clear only the e-mail, and then leaves the form with Back
 * after a change of focus. The error helper returns null whenever the error line is not visible.
 */
package com.fenvobex.meet.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void signsUpOnceTheFormIsValid() {
        final MainActivity main = ProfileSteps.startApp();
        ProfileSteps.profileTab(main);
        // The address begun on the log-in form is carried over.
        ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Email)).setText("tom.weber@example");
        main.findViewById(R.id.UserProfileFragment_Button_SignUp).performClick();
        // A second passes while the user reads the form.
        AppHost.advance(1000);
        assertEquals("Title: Sign up", AppHost.screen(main).get(0));
        EditText email = (EditText) main.findViewById(R.id.SignUpFragment_Input_Email);
        assertEquals("tom.weber@example", email.getText().toString());

        // The first field in the way says so, and Sign up stays off until all are valid.
        assertEquals("Please fill in your name.", error(main));
        ((EditText) main.findViewById(R.id.SignUpFragment_Input_Name)).setText("Tom Weber");
        // Once the name is in, the error moves on to the e-mail, which is still the incomplete
        // address carried over.
        assertEquals("Please enter a valid e-mail address.", error(main));
        email.setText("tom.weber@example.com");
        assertEquals("Your password needs at least 6 characters.", error(main));
        EditText password = (EditText) main.findViewById(R.id.SignUpFragment_Input_Password);
        // " 12345 " is seven characters long yet still fails, so the length is checked without the
        // outer spaces.
        password.setText(" 12345 ");
        assertEquals("Your password needs at least 6 characters.", error(main));
        assertFalse(main.findViewById(R.id.SignUpFragment_Button_SignUp).isEnabled());
        password.setText("123456");
        // With all three fields valid, the error line is INVISIBLE, so error() would now return
        // null.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.SignUpFragment_ErrorMessage).getVisibility());
        assertTrue(main.findViewById(R.id.SignUpFragment_Button_SignUp).isEnabled());

        main.findViewById(R.id.SignUpFragment_Button_SignUp).performClick();
        AppHost.runUntil(() -> AppHost.dialog(main) != null);
        assertEquals("Welcome to Meet | Your account has been created. You can now log in. | OK",
                ProfileSteps.dialogText(main));
        ProfileSteps.press(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Title: Log in", AppHost.screen(main).get(0));

        // The new account logs in.
        ProfileSteps.logIn(main, "tom.weber@example.com", "123456");
        ProfileSteps.waitForProfile(main);
        assertTrue(ProfileSteps.profile(main).startsWith("Tom Weber | "));
    }

    @Test
    public void aTakenAddressShowsTheFailureAndClearsTheAddress() {
        final MainActivity main = ProfileSteps.startApp();
        ProfileSteps.profileTab(main);
        main.findViewById(R.id.UserProfileFragment_Button_SignUp).performClick();
        AppHost.advance(1000);
        ((EditText) main.findViewById(R.id.SignUpFragment_Input_Name)).setText("Anna B.");
        ((EditText) main.findViewById(R.id.SignUpFragment_Input_Email)).setText("anna@example.com");
        ((EditText) main.findViewById(R.id.SignUpFragment_Input_Password)).setText("secret99");
        main.findViewById(R.id.SignUpFragment_Button_SignUp).performClick();
        AppHost.runUntil(() -> AppHost.dialog(main) != null);
        assertEquals("Sign up failed | We couldn't create your account. This e-mail address may already be in use. | OK",
                ProfileSteps.dialogText(main));

        ProfileSteps.press(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Title: Sign up", AppHost.screen(main).get(0));
        // After the failure only the e-mail is cleared, so the error line falls back to it and
        // Sign up goes off again.
        assertEquals("", ((EditText) main.findViewById(R.id.SignUpFragment_Input_Email)).getText().toString());
        assertEquals("Please enter a valid e-mail address.", error(main));
        assertFalse(main.findViewById(R.id.SignUpFragment_Button_SignUp).isEnabled());

        // Going back just after tapping into a field leaves no scroll behind.
        main.findViewById(R.id.SignUpFragment_Input_Password).requestFocus();
        // Focus moves between two fields just before Back. The form must still return to the
        // log-in screen a second later.
        main.findViewById(R.id.SignUpFragment_Input_Name).requestFocus();
        main.onBackPressed();
        AppHost.advance(1000);
        assertEquals("Title: Log in", AppHost.screen(main).get(0));
    }

    private static String error(MainActivity main) {
        TextView error = (TextView) main.findViewById(R.id.SignUpFragment_ErrorMessage);
        // INVISIBLE and GONE both count as no error, and either returns null.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }
}
