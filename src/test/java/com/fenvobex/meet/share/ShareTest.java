/*
 * Drives the app under Robolectric against the stub API server to check two share paths. A meet's
 * share dialog sends an SMS intent carrying the meet's invitation text and link. The app's own
 * share goes out by e-mail with a fixed subject and body. Each tap or tab change is followed by
 * AppHost.idle, so the main looper runs the resulting work before the next check reads it.
 */
package com.fenvobex.meet.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenvobex.meet.R;
import com.fenvobex.meet.settings.SettingsSteps;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Set in setUp before each test, once the stub server is up.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        AppHost.startServer();
        mMain = SettingsSteps.openSettings();
    }

    @Test
    public void theChatsShareItemAndShareTheAppGoOutBySmsAndEMail() {
        SettingsSteps.openMeet(mMain, "Andalusian Highlights");
        shadowOf(mMain).clickMenuItem(R.id.action_share_overflow);
        AppHost.idle();
        SettingsSteps.dialog().findViewById(R.id.ShareDialog_ButtonSMS).performClick();
        AppHost.idle();
        // The SMS button asks the system to start an activity; Robolectric records that request
        // instead of running it, so the test reads the intent from the queue.
        Intent sms = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("text/plain", sms.getType());
        assertEquals("I'm leaving on Andalusian Highlights on " + date(10)
                        + ". Are you coming too? Join the meet!\n\nhttps://www.example.com/meet/open?meet_id=3002",
                sms.getStringExtra(Intent.EXTRA_TEXT));

        mMain.onBackPressed();
        mMain.getSupportActionBar().getTabAt(3).select();
        AppHost.idle();
        ShareSteps.shareTheApp(mMain, R.id.ShareDialog_ButtonEmail);
        Map<String, String> mail = SettingsSteps.nextMail();
        assertEquals("Meet: get to know your fellow travellers", mail.get("subject"));
        assertEquals("I use Meet to chat with the people on my tours before we leave. Try it!\n\n"
                + "https://www.example.com/app", mail.get("body"));
    }

    /**
     * Today plus the given number of days, in English long form: the full month name, a two-digit
     * day (3 prints as 03) and a four-digit year, to match the date in the SMS text.
     */
    private static String date(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(date.getTime());
    }
}
