package com.fenvobex.meet.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.fragment.SettingsFragment;
import com.fenvobex.meet.ui.common.view.SwitchCompat;
import com.fenvobex.meet.ui.phone.activity.IntroActivity;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.host.AppHost;

/**
 * Steps of the notification tests: logging in on the Profile tab, the comment message GCM
 * broadcasts, and the reminders' alarms going off.
 */
final class NotificationSteps {

    private NotificationSteps() {
    }

    /**
     * Starts the app from the launcher, as on its first run, and skips the introduction.
     */
    static MainActivity startApp() {
        IntroActivity intro = AppHost.start(AppHost.launcherIntent());
        AppHost.advance(3600);
        intro.onBackPressed();
        return AppHost.start(AppHost.nextStartedActivity());
    }

    /**
     * Logs in as a seeded traveller (password meet1234) on the Profile tab, as the user does, and
     * waits until the profile and the subscribed meets' data are in.
     */
    static void logIn(final MainActivity main, String email) {
        main.getSupportActionBar().getTabAt(2).select();
        AppHost.idle();
        ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Email)).setText(email);
        ((EditText) main.findViewById(R.id.UserProfileFragment_Input_Password)).setText("meet1234");
        main.findViewById(R.id.UserProfileFragment_Button_LogIn).performClick();
        AppHost.runUntil(() -> main.findViewById(R.id.UserProfileFragment_LoggedInView).isShown());
    }

    /**
     * Flips the notifications switch on the Settings tab, as the user does.
     */
    static void flipNotificationsSwitch(MainActivity main) {
        main.getSupportActionBar().getTabAt(3).select();
        AppHost.idle();
        for (SwitchCompat setting : AppHost.views(main.getWindow().getDecorView(), SwitchCompat.class)) {
            if (setting.isShown() && setting.getTag() == SettingsFragment.Setting.NOTIFICATIONS) {
                setting.performClick();
            }
        }
        AppHost.advance(1000);
    }

    /**
     * The date the given number of days from today, as the push message and the chat show it.
     */
    static String date(int days, String pattern) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date.getTime());
    }

    /**
     * The broadcast GCM delivers when someone comments in a meet: meet 3001 (Iceland Ring Road,
     * leaving in 12 days), the comment by Marco Rossi.
     */
    static Intent commentMessage(String comment) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.fenvobex.meet")
                .putExtra("tour", "Iceland Ring Road")
                .putExtra("tour_id", "201")
                .putExtra("meet_id", "3001")
                .putExtra("departure_date", date(12, "yyyy-MM-dd"))
                .putExtra("last_comment", comment)
                .putExtra("last_comment_author", "Marco Rossi")
                .putExtra("userpic", "\\/images\\/users\\/5002.jpg");
    }

    /**
     * 7 p.m. on the day the given number of days from today, when the reminders go off.
     */
    static long at7pm(int days) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, days);
        time.set(Calendar.HOUR_OF_DAY, 19);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    /**
     * The scheduled reminder of the given kind whose message names the tour, or null.
     */
    static ScheduledAlarm alarm(AlarmManager alarms, String kind, String tourName) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (kind.equals(intent.getAction()) && intent.getStringExtra(
                    LocalNotificationManager.KEY_NOTIFICATION_MESSAGE).contains(tourName)) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Lets the alarm go off (the system sends its intent, as at its time), and returns the
     * notification posted then, or null.
     */
    static Notification fire(AlarmManager alarms, NotificationManager notifications, ScheduledAlarm alarm) {
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        shadowOf(alarms).fireAlarm(alarm);
        AppHost.idle();
        List<Notification> after = new ArrayList<>(shadowOf(notifications).getAllNotifications());
        after.removeAll(before);
        return after.isEmpty() ? null : after.get(after.size() - 1);
    }
}
