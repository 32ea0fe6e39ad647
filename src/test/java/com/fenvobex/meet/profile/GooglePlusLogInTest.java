/*
 * Covers the Google+ log-in from the Profile tab, including the runtime accounts permission. The
 * first test denies the request, then turns on the rationale so that the next tap shows an info
 * dialog before asking again, grants the permission, and waits for the profile and a connected API
 * client. The second grants up front, logs in, logs out, and logs in again, checking that the
 * Google session ends and comes back. The helper answers the latest permission request by calling
 * the activity's result callback directly.
 */
package com.fenvobex.meet.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.ActiveUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusLogInTest {

    @Test
    public void logsInWithGooglePlusOnceTheAccountsPermissionIsGranted() {
        final MainActivity main = ProfileSteps.startApp();
        ProfileSteps.profileTab(main);

        // The app asks for the accounts permission first; the user denies it, and nothing more
        // happens.
        main.findViewById(R.id.UserProfileFragment_Button_GooglePlus).performClick();
        AppHost.idle();
        // After the denial no progress is shown and nobody is logged in. The request object is
        // kept so a fresh request can be proved below.
        ShadowActivity.PermissionsRequest denied = answerPermissionRequest(main, PackageManager.PERMISSION_DENIED);
        assertFalse(main.isProgressLoadingShown());
        assertFalse(ActiveUser.getInstance(main).isLoggedIn());

        // Next time it says why first, then asks again; now the user allows it.
        shadowOf(ProfileSteps.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        // With the rationale flag set on the package manager's shadow, this tap must show the
        // explanation dialog before any new request.
        main.findViewById(R.id.UserProfileFragment_Button_GooglePlus).performClick();
        AppHost.idle();
        assertEquals("Info | Meet needs access to your accounts to log you in with your Google account. | OK",
                ProfileSteps.dialogText(main));
        ProfileSteps.press(main, DialogInterface.BUTTON_POSITIVE);
        // The grant is recorded on the application's shadow before the answer is delivered, so any
        // later permission check also sees it as granted.
        shadowOf(ProfileSteps.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // assertNotSame proves that a second request was made, rather than the denied one being
        // answered again.
        assertNotSame(denied, answerPermissionRequest(main, PackageManager.PERMISSION_GRANTED));

        ProfileSteps.waitForProfile(main);
        assertTrue(ProfileSteps.profile(main), ProfileSteps.profile(main).startsWith("Sam Taylor | Austria | "));
        assertTrue(ActiveUser.getInstance(main).getGooglePlusUser().length() > 0);
        assertTrue(main.getGoogleAPIClient().isConnected());
    }

    @Test
    public void logOutEndsTheGoogleSessionAndTheNextLogInPicksTheAccountAgain() {
        final MainActivity main = ProfileSteps.startApp();
        ProfileSteps.profileTab(main);
        // Granting first skips both the request path and the rationale path.
        shadowOf(ProfileSteps.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        main.findViewById(R.id.UserProfileFragment_Button_GooglePlus).performClick();
        ProfileSteps.waitForProfile(main);
        // Tour the world may or may not open here, so it is closed only when it is shown; then
        // pending requests settle before the log-out.
        if (ProfileSteps.tourTheWorldDialog(main) != null) {
            ProfileSteps.closeTourTheWorld(main);
        }
        ProfileSteps.settle();

        main.findViewById(R.id.UserProfileFragment_Button_LogOut).performClick();
        AppHost.idle();
        assertFalse(ActiveUser.getInstance(main).isLoggedIn());
        // Log-out must also disconnect the API client and leave no dialog over the logged-out
        // form.
        assertFalse(main.getGoogleAPIClient().isConnected());
        assertNull(AppHost.dialog(main));
        assertTrue(main.findViewById(R.id.UserProfileFragment_LoggedOutView).isShown());

        // With the app's default account cleared, Google asks which account to use; the user
        // picks it and is logged in again.
        main.findViewById(R.id.UserProfileFragment_Button_GooglePlus).performClick();
        ProfileSteps.waitForProfile(main);
        assertTrue(ProfileSteps.profile(main), ProfileSteps.profile(main).startsWith("Sam Taylor | Austria | "));
        assertFalse(main.isProgressLoadingShown());
    }

    /** The user answers the permission dialog the app asked for, which hands the answer back. */
    private static ShadowActivity.PermissionsRequest answerPermissionRequest(MainActivity main, int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);
        // The result callback is invoked with the recorded request code and permissions, and a
        // one-element result array that matches the single requested permission.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
        AppHost.idle();
        return request;
    }
}
