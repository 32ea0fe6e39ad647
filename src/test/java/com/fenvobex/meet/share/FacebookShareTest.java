/*
 * Shares the app to Facebook from the share dialog in Settings. With no access token and no
 * logged-in user, the first share logs in through Facebook and then shares. Later shares open the
 * share dialog at once with the stored token. The system property facebook.share selects a cancel
 * or error outcome for those later shares. tearDown clears it so it cannot carry into other tests
 * in the same JVM.
 */
package com.fenvobex.meet.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.AccessToken;
import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Traveller;
import com.fenvobex.meet.settings.SettingsSteps;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.ActiveUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    private Application mApp;

    @Before
    public void setUp() {
        AppHost.startServer();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("facebook.share");
    }

    @Test
    public void withoutATokenItLogsInToFacebookFirstThenSharesAndSaysWhenCancelledOrFailed() {
        final MainActivity main = SettingsSteps.openSettings();
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(ActiveUser.getInstance(mApp).isLoggedIn());

        ShareSteps.shareTheApp(main, R.id.ShareDialog_ButtonFacebook);
        // Login finishing is the signal to wait for. By then the "Shared!" toast has been shown
        // and a token stored.
        AppHost.runUntil(() -> ActiveUser.getInstance(mApp).isLoggedIn());
        assertTrue(ShadowToast.showedToast("Shared!"));
        assertNotNull(AccessToken.getCurrentAccessToken());
        assertTrue(ActiveUser.getInstance(mApp).isLoginMethod(Traveller.LoginMethod.FACEBOOK));
        // The progress indicator must be hidden after each outcome: shared, cancelled and failed.
        assertFalse(main.isProgressLoadingShown());

        // With the token, the share dialog opens at once.
        System.setProperty("facebook.share", "cancel");
        ShareSteps.shareTheApp(main, R.id.ShareDialog_ButtonFacebook);
        // Cancel and error each show their own toast.
        assertEquals("Sharing cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isProgressLoadingShown());

        System.setProperty("facebook.share", "error");
        ShareSteps.shareTheApp(main, R.id.ShareDialog_ButtonFacebook);
        assertEquals("Sharing failed", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isProgressLoadingShown());
    }
}
