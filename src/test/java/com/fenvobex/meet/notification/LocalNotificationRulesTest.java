/*
 * Checks the rules around scheduled reminders. After logging in, every reminder for Anna's coming
 * meets is scheduled. A boot broadcast restores exactly the same alarms once they are all
 * cancelled. An alarm going off posts nothing while notifications are switched off or after
 * logging out. The second test schedules the same reminder kind and id twice and expects the
 * second message to be found.
 */
package com.fenvobex.meet.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationRulesTest {

    private Application mApp;
    private AlarmManager mAlarms;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        AppHost.playSounds();
        AppHost.startServer();
        mApp = RuntimeEnvironment.getApplication();
        mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void bootSetsTheRemindersAgainWhichPostNothingWhenSwitchedOffOrLoggedOut() throws Exception {
        MainActivity main = NotificationSteps.startApp();
        NotificationSteps.logIn(main, "anna@example.com");
        // Anna's meets still to come: 3001, 3003 and 3004, a share and a review reminder each.
        AppHost.runUntil(() -> shadowOf(mAlarms).getScheduledAlarms().size() == 6);
        // The alarms are snapshotted as strings, because the objects themselves are gone once
        // cancelled.
        List<String> scheduled = describe(shadowOf(mAlarms).getScheduledAlarms());

        // A restart clears every alarm; BOOT_COMPLETED sets them again from the stored meets.
        for (ScheduledAlarm alarm : shadowOf(mAlarms).getScheduledAlarms()) {
            // Each alarm is cancelled through the PendingIntent it was scheduled with.
            mAlarms.cancel(alarm.operation);
        }
        assertTrue(shadowOf(mAlarms).getScheduledAlarms().isEmpty());
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        // The lists must be equal in order, time, action and message, so the boot handling has to
        // schedule the same reminders at the same times.
        assertEquals(scheduled, describe(shadowOf(mAlarms).getScheduledAlarms()));
        // fire returns the notification that appears after the alarm goes off, or null, which is
        // why the checks below can test for null.
        assertNotNull(NotificationSteps.fire(mAlarms, mNotifications,
                NotificationSteps.alarm(mAlarms, "PRE_DEPARTURE_SHARE_APP", "Amalfi Coast Walks")));

        // The switch is turned off for one alarm and then back on, so the logout check after it
        // fails only because of the logout.
        NotificationSteps.flipNotificationsSwitch(main);
        assertNull(NotificationSteps.fire(mAlarms, mNotifications,
                NotificationSteps.alarm(mAlarms, "PRE_DEPARTURE_SHARE_APP", "Iceland Ring Road")));
        NotificationSteps.flipNotificationsSwitch(main);

        // Tab 2 is the Profile tab, where NotificationSteps.logIn also works.
        main.getSupportActionBar().getTabAt(2).select();
        AppHost.idle();
        main.findViewById(R.id.UserProfileFragment_Button_LogOut).performClick();
        AppHost.idle();
        assertNull(NotificationSteps.fire(mAlarms, mNotifications,
                NotificationSteps.alarm(mAlarms, "PRE_DEPARTURE_SHARE_APP", "Lofoten Islands Hike")));
    }

    /**
     * Each alarm's time, kind and message, in the order of their times.
     */
    private static List<String> describe(List<ScheduledAlarm> alarms) {
        // Each entry is the trigger time, then the intent's action, then its stored message,
        // separated by spaces.
        List<String> described = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            described.add(alarm.triggerAtTime + " " + intent.getAction() + " "
                    + intent.getStringExtra(LocalNotificationManager.KEY_NOTIFICATION_MESSAGE));
        }
        return described;
    }

    @Test
    public void aReminderSetAgainBringsItsNewMessage() {
        // Both reminders use the same kind and id 42 and fire at 7 p.m. tomorrow; only their
        // messages differ.
        for (String tour : new String[] {"Iceland Ring Road", "Lofoten Islands Hike"}) {
            Bundle content = new Bundle();
            content.putString(LocalNotificationManager.KEY_NOTIFICATION_MESSAGE, tour + " starts tomorrow!");
            LocalNotificationManager.scheduleNotification(mApp,
                    LocalNotificationManager.LocalNotificationType.PRE_DEPARTURE_SHARE_APP, 42, content,
                    NotificationSteps.at7pm(1));
        }
        // The alarm is found by the second tour's name, so the later scheduling's message is the
        // one stored.
        assertNotNull(NotificationSteps.alarm(mAlarms, "PRE_DEPARTURE_SHARE_APP", "Lofoten Islands Hike"));
    }
}
