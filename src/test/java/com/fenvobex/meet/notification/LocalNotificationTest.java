/*
 * Follows a meet from the follow check box to its two reminders. The test checks when they fire,
 * what their notifications say and which dialog each notification opens. The share reminder's
 * "Tell friends" button leads to the share chooser. The review reminder's positive button opens a
 * browser at the review page for the tour's operator, tour and date. followedCheckBox finds a row
 * in whichever list is shown and scrolls to it, so the test taps the same box a user would.
 */
package com.fenvobex.meet.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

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
    public void followingAMeetSetsTheShareAndReviewRemindersWhichOpenTheirDialogs() throws Exception {
        final MainActivity main = NotificationSteps.startApp();
        NotificationSteps.logIn(main, "anna@example.com");

        // Anna follows meet 3002, Andalusian Highlights (operator 12, tour 203, 7 days), leaving
        // in 10 days.
        main.getSupportActionBar().getTabAt(0).select();
        AppHost.idle();
        followedCheckBox(main, "Andalusian Highlights").performClick();
        // The test waits on the review alarm and then reads both alarms; the share alarm is
        // expected to be there by then as well.
        AppHost.runUntil(() -> NotificationSteps.alarm(mAlarms, "POST_RETURN_WRITE_REVIEW", "Andalusian Highlights") != null);
        ScheduledAlarm share = NotificationSteps.alarm(mAlarms, "PRE_DEPARTURE_SHARE_APP", "Andalusian Highlights");
        ScheduledAlarm review = NotificationSteps.alarm(mAlarms, "POST_RETURN_WRITE_REVIEW", "Andalusian Highlights");
        // Leaving in 10 days, the share reminder is at 7 p.m. on day 9, the evening before. The
        // 7-day tour ends on day 10 + 7 = 17, when the review reminder goes off.
        assertEquals(NotificationSteps.at7pm(9), share.triggerAtTime);
        assertEquals(NotificationSteps.at7pm(17), review.triggerAtTime);

        // The evening before departure.
        Notification notification = NotificationSteps.fire(mAlarms, mNotifications, share);
        assertEquals("Your tour starts tomorrow", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Anna Berg, Andalusian Highlights starts tomorrow! Tell your friends about it.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification.contentIntent.send();
        // Tapping the notification goes to the MainActivity already running, and the prompt is
        // then the latest dialog.
        assertEquals(main, AppHost.deliverNextActivityStart());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's texts in order: the title, the message, then the Close and Tell friends
        // buttons.
        assertEquals("Your tour starts tomorrow | Anna Berg, Andalusian Highlights starts tomorrow! Tell your"
                + " friends about it. | Close | Tell friends", AppHost.texts(prompt.getWindow().getDecorView()));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(AppHost.texts(choices.getWindow().getDecorView()).startsWith(mApp.getString(R.string.share_dialog_title)));
        // The share chooser is dismissed so that the next latest dialog read is the review prompt.
        choices.dismiss();
        AppHost.idle();

        // The evening of the return day.
        notification = NotificationSteps.fire(mAlarms, mNotifications, review);
        assertEquals("Welcome back!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        notification.contentIntent.send();
        assertEquals(main, AppHost.deliverNextActivityStart());
        prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Welcome back! | How was Andalusian Highlights? Write a review and help other travellers."
                + " | Close | It was amazing!", AppHost.texts(prompt.getWindow().getDecorView()));
        // The positive button, "It was amazing!", starts a view intent for the review page.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The URL fragment names operator 12, tour 203 and the departure date 10 days ahead as
        // yyyyMMdd. replaceFirst removes everything from "?" up to the "#" so that only that part
        // is compared.
        Intent browser = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The page of operator 12, tour 203 and that date (the analytics query left out).
        assertEquals("https://www.example.com/reviews#12-203-" + NotificationSteps.date(10, "yyyyMMdd"),
                browser.getDataString().replaceFirst("\\?[^#]*", ""));
    }

    /**
     * The follow check box of the row showing the text, in the list on screen, scrolled to.
     */
    private static CheckBox followedCheckBox(MainActivity main, String text) {
        for (ListView list : AppHost.views(main.getWindow().getDecorView(), ListView.class)) {
            // A list is only searched while it is shown. Each row is built from the adapter
            // without a convertView just to read its texts, so rows off screen can be found too.
            for (int i = 0; list.isShown() && i < list.getAdapter().getCount(); i++) {
                if (AppHost.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                    // Selecting the position scrolls the row on screen, and the idle lays it out
                    // before its child view is read.
                    list.setSelection(i);
                    AppHost.idle();
                    // getChildAt counts visible children only, so the position is offset by the
                    // first visible one: row 7 with row 5 first visible is child 2.
                    View row = list.getChildAt(i - list.getFirstVisiblePosition());
                    return (CheckBox) row.findViewById(R.id.MeetsListItem_FavoriteCheckBox);
                }
            }
        }
        // Failing here prints the screen's texts, which shows what the lists held when no row
        // matched.
        throw new AssertionError("No row shows " + text + ": " + AppHost.screen(main));
    }
}
