/*
 * Follows the pre-departure share reminder. After login, the app schedules an alarm whose intent
 * has action PRE_DEPARTURE_SHARE_APP and a message naming the tour. The test fires that alarm,
 * takes the posted notification and taps it twice. Each tap shows a dialog whose positive button
 * opens the share dialog. The first pass shares through Facebook and the second by e-mail, whose
 * subject and body name the tour, its departure date and a link to the meet.
 */
package com.fenvobex.meet.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenvobex.meet.R;
import com.fenvobex.meet.notification.LocalNotificationManager;
import com.fenvobex.meet.settings.SettingsSteps;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SharePromptTest {

    private Application mApp;

    @Before
    public void setUp() {
        AppHost.startServer();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theReminderBeforeDepartureSharesTheMeetByFacebookOrEMail() throws Exception {
        final MainActivity main = SettingsSteps.openSettings();
        // Logging in is what loads the user's meets, from which the reminder is scheduled.
        ShareSteps.logIn(main);

        // Anna goes on Amalfi Coast Walks (meet 3003) in 5 days; her meets in, the reminder is set.
        // The evening before, it goes off.
        final AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Polls until the alarm appears, since the meets arrive asynchronously after login.
        AppHost.runUntil(() -> shareReminder(alarms, "Amalfi Coast Walks") != null);
        // Firing sends the alarm's PendingIntent, and idle lets the app post its notification.
        shadowOf(alarms).fireAlarm(shareReminder(alarms, "Amalfi Coast Walks"));
        AppHost.idle();
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken as the reminder.
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);

        // Tell friends, by Facebook: it logs in to Facebook first.
        tap(reminder);
        assertTrue(SettingsSteps.dialogTexts().startsWith("Your tour starts tomorrow"));
        SettingsSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        SettingsSteps.dialog().findViewById(R.id.ShareDialog_ButtonFacebook).performClick();
        AppHost.idle();
        assertEquals("Shared!", ShadowToast.getTextOfLatestToast());

        // Again, by e-mail.
        tap(reminder);
        SettingsSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        SettingsSteps.dialog().findViewById(R.id.ShareDialog_ButtonEmail).performClick();
        AppHost.idle();
        Map<String, String> mail = SettingsSteps.nextMail();
        assertEquals("I'm going on Amalfi Coast Walks!", mail.get("subject"));
        // date(5) formats the day five days from now with an English month name, a two-digit day
        // and the year.
        assertEquals("I'm leaving on Amalfi Coast Walks on " + date(5) + ". Are you coming too? Join the meet!"
                + "\n\nhttps://www.example.com/meet/open?meet_id=3003", mail.get("body"));
    }

    /**
     * Taps the notification: the app is brought up with what it starts.
     */
    private static void tap(Notification notification) throws Exception {
        // Sending the content intent starts the activity it names, and AppHost then delivers that
        // start to the app.
        notification.contentIntent.send();
        AppHost.deliverNextActivityStart();
    }

    /**
     * The reminder to share the meet of the tour, once scheduled, or null.
     */
    private static ScheduledAlarm shareReminder(AlarmManager alarms, String tourName) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Robolectric keeps the intent wrapped in each alarm's PendingIntent, so the action
            // and extras can be read.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Matches on both the action and the tour name, so reminders for other meets are
            // skipped.
            if ("PRE_DEPARTURE_SHARE_APP".equals(intent.getAction()) && intent.getStringExtra(
                    LocalNotificationManager.KEY_NOTIFICATION_MESSAGE).contains(tourName)) {
                return alarm;
            }
        }
        // Null until the reminder is scheduled, which is what runUntil polls for.
        return null;
    }

    private static String date(int days) {
        Calendar date = Calendar.getInstance();
        // Calendar.add rolls the month and year over as needed, keeping the current time of day.
        date.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(date.getTime());
    }
}
