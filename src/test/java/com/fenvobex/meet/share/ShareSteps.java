package com.fenvobex.meet.share;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.fenvobex.meet.R;
import com.fenvobex.meet.settings.SettingsSteps;
import com.fenvobex.meet.ui.common.fragment.SettingsFragment;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;

/**
 * Steps of the share tests: the share dialog, logging in, and the Google+ app on the device.
 */
final class ShareSteps {

    private ShareSteps() {
    }

    /**
     * Taps Share the app in Settings, then the given button of the share dialog.
     */
    static void shareTheApp(MainActivity main, int buttonId) {
        SettingsSteps.tap(main, SettingsFragment.Setting.SHARE);
        SettingsSteps.dialog().findViewById(buttonId).performClick();
        AppHost.idle();
    }

    /**
     * Logs in as Anna on the Profile tab, as the user does, and waits until the profile shows.
     */
    static void logIn(final MainActivity main) {
        main.getSupportActionBar().getTabAt(2).select();
        AppHost.idle();
        ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Email)).setText("anna@example.com");
        ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Password)).setText("meet1234");
        main.findViewById(R.id.UserProfileFragment_Button_LogIn).performClick();
        AppHost.runUntil(() -> main.findViewById(R.id.UserProfileFragment_LoggedInView).isShown());
    }

    /**
     * Puts the Google+ app on the device: an activity of its package that takes shared text.
     */
    static void installGooglePlus() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.plus";
        info.activityInfo.name = "com.google.android.apps.plus.ShareActivity";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
    }
}
