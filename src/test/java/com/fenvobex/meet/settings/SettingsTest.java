/*
 * Tests the Settings tab end to end under Robolectric. Each test starts the stub server, opens
 * MainActivity on Settings and uses SettingsSteps to tap rows. It then checks the dialogs, stored
 * preferences, server state, started intents and toasts that follow. The areas covered are
 * notifications, image download, the image cache, About, rating, the feedback and invite mails,
 * and offline behaviour. Waits through AppHost (idle, advance, runUntil) sit between steps so that
 * work the app posts or sends to the server has happened before any state is read.
 */
package com.fenvobex.meet.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenvobex.meet.R;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.ui.common.fragment.AboutTheAppFragment;
import com.fenvobex.meet.ui.common.fragment.CacheSettingsFragment;
import com.fenvobex.meet.ui.common.fragment.SettingsFragment.Setting;
import com.fenvobex.meet.ui.common.fragment.WebFragment;
import com.fenvobex.meet.ui.common.image.ImageManager;
import com.fenvobex.meet.ui.common.view.SwitchCompat;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.DeviceInfo;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import stubs.host.AppHost;
import stubs.server.ApiServer;

/**
 * Robolectric's runner lets views, dialogs, toasts, started intents and web views be inspected
 * through its shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Passed to the app singletons (Preferences, ImageManager, DeviceInfo, GoogleAnalytics) whose
     * state the tests read.
     */
    private Application mApp;
    /**
     * Set by setUp to the activity already on the Settings tab, which each test drives.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        // The server is started before openSettings launches the app, so any request made at
        // launch has something to answer it.
        AppHost.startServer();
        mApp = RuntimeEnvironment.getApplication();
        mMain = SettingsSteps.openSettings();
    }

    @Test
    public void turningNotificationsOffWarnsUntilToldNotToAndTellsTheServerAndTheSwitchIsOffWhileOffline() {
        // The server keeps notification state per client id, so the id the app reports is the one
        // used to query it.
        String device = DeviceInfo.getClientId(mApp);
        SwitchCompat notifications = (SwitchCompat) SettingsSteps.row(mMain, Setting.NOTIFICATIONS)
                .findViewById(R.id.SettingsListItem_Switch);
        assertTrue(notifications.isChecked());

        // The preference is already off while the warning dialog still shows, so the dialog warns
        // and does not ask for confirmation.
        notifications.performClick();
        AppHost.advance(1000);
        assertEquals("Turn off notifications? | You won't be told about new messages in the meets you follow."
                + " | Don't ask again | OK", SettingsSteps.dialogTexts());
        assertFalse(Preferences.getInstance(mApp).areNotificationsEnabled());
        // The server learns of the change asynchronously, so this polls until it reports
        // notifications off.
        AppHost.runUntil(() -> !ApiServer.notificationsOn(device));
        // dialog() is fetched again for each click because it returns null once the dialog is no
        // longer showing.
        SettingsSteps.dialog().findViewById(R.id.Dialog_DontAskAgain_CheckBox).performClick();
        SettingsSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // With Don't ask again ticked, turning notifications on and then off shows no dialog, but
        // each change still reaches the server.
        notifications.performClick();
        AppHost.advance(1000);
        assertNull(SettingsSteps.dialog());
        AppHost.runUntil(() -> ApiServer.notificationsOn(device));
        notifications.performClick();
        AppHost.advance(1000);
        assertNull(SettingsSteps.dialog());
        AppHost.runUntil(() -> !ApiServer.notificationsOn(device));

        // Offline the switch is disabled, and it is enabled again once the network returns.
        AppHost.setNetworkConnected(false);
        assertFalse(notifications.isEnabled());
        AppHost.setNetworkConnected(true);
        assertTrue(notifications.isEnabled());
    }

    @Test
    public void withDownloadImagesOffAnImageNotYetCachedIsNotFetched() {
        CheckBox downloadImages = (CheckBox) SettingsSteps.row(mMain, Setting.DOWNLOAD_IMAGES)
                .findViewById(R.id.SettingsListItem_CheckBox);
        // Turning the checkbox off shows a dialog starting "Download images" and stores the
        // preference at once.
        downloadImages.performClick();
        AppHost.idle();
        assertTrue(SettingsSteps.dialogTexts().startsWith("Download images"));
        assertFalse(Preferences.getInstance(mApp).shouldDownloadImages());

        final ImageManager images = ImageManager.getInstance(mApp);
        // The key is the tour image prefix plus a file name. isCached below confirms it is not on
        // disk yet.
        final String cover = mApp.getString(R.string.tour_image_prefix) + "205.jpg";
        ImageView target = new ImageView(mMain);
        ProgressBar progress = new ProgressBar(mMain);
        // The placeholder and the progress visibility are set during the call, so they are checked
        // with no wait.
        images.displayImageAsync(target, progress, cover, R.drawable.ic_launcher, false, true);
        assertEquals(R.drawable.ic_launcher, shadowOf(target.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // Still not cached, which shows no download was made while the setting was off.
        assertFalse(images.isCached(cover));

        // Turning the setting back on needs no wait before the preference reads true. The same
        // display call then fetches the image into the cache.
        downloadImages.performClick();
        assertTrue(Preferences.getInstance(mApp).shouldDownloadImages());
        images.displayImageAsync(target, progress, cover, R.drawable.ic_launcher, false, true);
        AppHost.runUntil(() -> images.isCached(cover));
    }

    @Test
    public void freeUpSpaceShowsTheCachedImagesAndClearsThem() {
        final ImageManager images = ImageManager.getInstance(mApp);
        // Waits until the app has cached at least one image, so the screen shows non-zero values.
        AppHost.runUntil(() -> images.getCount() > 0);
        SettingsSteps.tap(mMain, Setting.CACHE);
        CacheSettingsFragment cache = SettingsSteps.fragment(mMain, CacheSettingsFragment.class);
        assertEquals("Title: Free up space", AppHost.screen(mMain).get(0));
        // The shown size is images.size() / 1024 with two decimals, so size() is taken as
        // kilobytes. For example, count 3 and size 2560 expect "Images in cache | 3 | Space used |
        // 2.50 MB | Clear cache".
        assertEquals(String.format("Images in cache | %d | Space used | %.2f MB | Clear cache", images.getCount(),
                images.size() / 1024f), AppHost.texts(cache.getView()));

        View clear = cache.getView().findViewById(R.id.CacheSettings_Button_ClearCache);
        clear.performClick();
        // Clearing runs while the activity shows its progress indicator, so the indicator hiding
        // marks the end of the clear.
        AppHost.runUntil(() -> !mMain.isProgressLoadingShown());
        assertEquals("Images in cache | 0 | Space used | 0.00 MB | Clear cache", AppHost.texts(cache.getView()));
        // With nothing cached, the Clear cache button is disabled.
        assertFalse(clear.isEnabled());
    }

    @Test
    public void aboutShowsTheAppAndItsLinksAndTheAnalyticsBoxTurnsAnalyticsOnAndOff() {
        SettingsSteps.tap(mMain, Setting.ABOUT_THE_APP);
        View about = SettingsSteps.fragment(mMain, AboutTheAppFragment.class).getView();
        assertEquals("Version 1.3.9 (build 34) | localhost | Device ID: " + DeviceInfo.getClientId(mApp)
                + " | About us | Privacy policy | Terms and conditions | Software licences"
                + " | Send anonymous usage statistics", AppHost.texts(about));

        // The privacy policy link opens as an ACTION_VIEW intent, with tracking parameters
        // appended to its address.
        about.findViewById(R.id.AboutTheApp_PrivacyPolicy).performClick();
        Intent browser = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/privacy?utm_source=mobile_meet_app&utm_medium=in_app_links"
                + "&utm_campaign=android_meet_app_links", browser.getDataString());

        // Ticked means usage statistics are sent.
        CheckedTextView analytics = (CheckedTextView) about.findViewById(R.id.AboutTheApp_AnalyticsOptOut_CheckBox);
        // The checkbox reads opposite to GoogleAnalytics' app opt-out: ticked means not opted out.
        GoogleAnalytics ga = GoogleAnalytics.getInstance(mApp);
        assertTrue(analytics.isChecked());
        analytics.performClick();
        AppHost.idle();
        assertTrue(SettingsSteps.dialogTexts().startsWith("Usage statistics off"));
        assertTrue(ga.getAppOptOut());
        // Ticking it again clears the opt-out at once. No dialog check or idle is needed for that.
        analytics.performClick();
        assertFalse(ga.getAppOptOut());
    }

    @Test
    public void theSoftwareLicencesPageShowsTheLocalPage() {
        SettingsSteps.tap(mMain, Setting.ABOUT_THE_APP);
        SettingsSteps.fragment(mMain, AboutTheAppFragment.class).getView()
                .findViewById(R.id.AboutTheApp_SoftwareLicenses).performClick();
        AppHost.idle();
        assertEquals("Title: Software licences", AppHost.screen(mMain).get(0));
        WebView page = (WebView) SettingsSteps.fragment(mMain, WebFragment.class).getView()
                .findViewById(R.id.WebFragment_WebView);
        // The page is loaded as data with the assets html folder as its base, so relative links
        // resolve among the app's assets.
        assertEquals("file:///android_asset/html/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        // The heading check shows that the licence text itself was loaded.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Universal Image Loader</h2>"));
    }

    @Test
    public void rateOpensTheStorePageWhenLikedAndAFeedbackMailWhenItNeedsWork() {
        SettingsSteps.tap(mMain, Setting.RATE);
        assertEquals("Rate Meet | How do you like Meet 1.3.9? | Not now | Needs work | I like it",
                SettingsSteps.dialogTexts());
        SettingsSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The toast comes first, and the store page opens only after a delay. The 3500 ms advance
        // covers that delay before the started activity is read.
        assertEquals("Thank you! Please leave us a rating in the store.", ShadowToast.getTextOfLatestToast());
        AppHost.advance(3500);
        assertEquals("https://store.example.com/apps/details?id=com.fenvobex.meet",
                AppHost.nextStartedActivity().getDataString());

        SettingsSteps.tap(mMain, Setting.RATE);
        // "Needs work" leads to a feedback mail after the same delay.
        SettingsSteps.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals("Thank you! Please tell us what we can do better.", ShadowToast.getTextOfLatestToast());
        AppHost.advance(3500);
        assertEquals("feedback@example.com", SettingsSteps.nextMail().get("to"));
    }

    @Test
    public void feedbackAndInviteWriteTheirMails() {
        SettingsSteps.tap(mMain, Setting.FEEDBACK);
        Map<String, String> feedback = SettingsSteps.nextMail();
        assertEquals("feedback@example.com", feedback.get("to"));
        assertEquals("Feedback on Meet 1.3.9 for Android", feedback.get("subject"));
        // The body ends with the device's client id, followed by the prompt the user writes under.
        assertTrue(feedback.get("body").endsWith(" | " + DeviceInfo.getClientId(mApp) + "\n\nYour feedback:"));
        // Opening the feedback mail also records a screen view named "Feedback Dialog".
        assertEquals("Feedback Dialog", SettingsSteps.lastScreenTracked());

        SettingsSteps.tap(mMain, Setting.INVITE);
        // Only the invite's subject and the end of its body are checked. The recipient is left to
        // the user.
        Map<String, String> invite = SettingsSteps.nextMail();
        assertEquals("Join me on Meet", invite.get("subject"));
        assertTrue(invite.get("body").endsWith("Get it here: https://www.example.com/app"));
    }

    @Test
    public void offlineTheRowsThatNeedTheNetworkOnlySaySo() {
        AppHost.setNetworkConnected(false);
        // Offline, each of these four rows only shows the toast.
        for (Setting setting : new Setting[] {Setting.FEEDBACK, Setting.RATE, Setting.INVITE, Setting.SHARE}) {
            SettingsSteps.tap(mMain, setting);
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        }
        // None of the four taps started an activity or left a dialog showing.
        assertNull(AppHost.nextStartedActivity());
        assertNull(SettingsSteps.dialog());
    }

    @Test
    public void freeUpSpaceShowsNoImagesOnceTheSystemHasClearedTheAppsCache() {
        final ImageManager images = ImageManager.getInstance(mApp);
        // Waiting for the requests to finish stops a download still in flight from writing into
        // the folder after it is deleted.
        AppHost.runUntil(() -> images.getCount() > 0 && AppHost.requestsDone());
        // The system's "Clear cache" takes the image folder with it.
        File folder = images.getImageFileFromDisk(mApp.getString(R.string.tour_image_prefix) + "201.jpg").getParentFile();
        // The files go first because File.delete removes only an empty directory. Asserting the
        // folder delete confirms the folder is really gone.
        for (File image : folder.listFiles()) {
            image.delete();
        }
        assertTrue(folder.delete());
        // The cache screen must cope with the missing folder and show zero images and 0.00 MB.
        SettingsSteps.tap(mMain, Setting.CACHE);
        assertEquals("Images in cache | 0 | Space used | 0.00 MB | Clear cache",
                AppHost.texts(SettingsSteps.fragment(mMain, CacheSettingsFragment.class).getView()));
    }
}
