/*
 * Shares the app through Google+ from the share dialog in Settings. Logged out, the first share
 * logs in with Google+. With no Google+ app installed, that first share ends in a generic error
 * toast. After installGooglePlus, the app starts the Google+ app for a result. The test answers
 * with RESULT_OK or RESULT_CANCELED and checks the toasts and that the progress indicator is gone.
 */
package com.fenvobex.meet.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Traveller;
import com.fenvobex.meet.settings.SettingsSteps;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.ActiveUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusShareTest {

    private Application mApp;

    @Before
    public void setUp() {
        AppHost.startServer();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loggedOutItConnectsAndLogsInFirstThenHandsTheTextToTheGooglePlusApp() {
        final MainActivity main = SettingsSteps.openSettings();
        assertFalse(ActiveUser.getInstance(mApp).isLoggedIn());

        // Without the Google+ app on the device, once logged in the share can only say so.
        ShareSteps.shareTheApp(main, R.id.ShareDialog_ButtonGPlus);
        AppHost.runUntil(() -> ShadowToast.showedToast("Oops, something went wrong. Please try again later."));
        // The failed share still leaves the user logged in with Google+.
        assertTrue(ActiveUser.getInstance(mApp).isLoginMethod(Traveller.LoginMethod.GOOGLE_PLUS));

        ShareSteps.installGooglePlus();
        ShareSteps.shareTheApp(main, R.id.ShareDialog_ButtonGPlus);
        // The intent the app started is taken back so that its shared text can be checked.
        Intent plus = googlePlusShare(main).intent;
        assertEquals("I use Meet to chat with the people on my tours before we leave. Try it!\n"
                + "https://www.example.com/app", plus.getStringExtra(Intent.EXTRA_TEXT));
        // receiveResult delivers the result to the activity as if the Google+ app had finished
        // with it.
        shadowOf(main).receiveResult(plus, Activity.RESULT_OK, null);
        AppHost.idle();
        assertFalse(main.isProgressLoadingShown());
        // A successful share shows neither the cancelled nor the failed toast.
        assertFalse(ShadowToast.showedToast("Sharing cancelled") || ShadowToast.showedToast("Sharing failed"));

        // The user backs out of the Google+ app.
        ShareSteps.shareTheApp(main, R.id.ShareDialog_ButtonGPlus);
        shadowOf(main).receiveResult(googlePlusShare(main).intent, Activity.RESULT_CANCELED, null);
        AppHost.idle();
        assertEquals("Sharing cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isProgressLoadingShown());
    }

    /**
     * The share the app asked the Google+ app for (request code 10000).
     */
    private static ShadowActivity.IntentForResult googlePlusShare(MainActivity main) {
        ShadowActivity.IntentForResult started;
        // Drains the started-for-result intents in order and skips the others. Any intent read
        // here is consumed and cannot be seen by later calls.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if ("com.google.android.apps.plus".equals(started.intent.getPackage()) && started.requestCode == 10000) {
                return started;
            }
        }
        // Reached only once the queue is empty and no started intent matched.
        throw new AssertionError("The Google+ app was not asked to share");
    }
}
