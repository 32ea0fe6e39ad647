/*
 * Checks the rules that decide whether a comment message posts a notification and what count it
 * carries. Nothing is posted while logged out. Repeated comments in one meet keep a single
 * notification and raise its number, and swiping it away starts the count again. With the setting
 * switched off, no service is started. setUp runs without AppHost.playSounds.
 */
package com.fenvobex.meet.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CommentNotificationRulesTest {

    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        // No AppHost.playSounds: this device can't play the comment sounds, and still notifies.
        AppHost.startServer();
        // The application and its notification manager are shared by the test and its helpers push
        // and latest.
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void noneLoggedOutThenCountsUpRestartsWhenDismissedAndNoneWhileSwitchedOff() throws Exception {
        MainActivity main = NotificationSteps.startApp();
        push("Anyone here?");
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
        // Nothing was posted while logged out, and the wake lock from that message is no longer
        // held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        NotificationSteps.logIn(main, "anna@example.com");
        push("First");
        // A single message leaves number at 0. The second makes it 2 while there is still one
        // notification, as the size check below shows.
        assertEquals(0, latest().number);
        push("Second");
        Notification notification = latest();
        assertEquals(1, shadowOf(mNotifications).getAllNotifications().size());
        assertEquals(2, notification.number);
        assertEquals("Marco Rossi Second", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Swiping it away starts the count again.
        notification.deleteIntent.send();
        AppHost.idle();
        push("Third");
        assertEquals(0, latest().number);

        // Switched off in Settings, a message starts nothing.
        NotificationSteps.flipNotificationsSwitch(main);
        // The broadcast is sent directly and only the main looper is idled, so that
        // peekNextStartedService can show that no service was started for it.
        mApp.sendBroadcast(NotificationSteps.commentMessage("Fourth"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).peekNextStartedService());
        // The notification still shows the third comment, so the fourth did not update it.
        assertEquals("Marco Rossi Third", latest().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Sending then idling lets the app post or update its notification before the test reads it.
     */
    private void push(String comment) {
        mApp.sendBroadcast(NotificationSteps.commentMessage(comment));
        AppHost.idle();
    }

    private Notification latest() {
        // The notification id is 3001, the meet_id that NotificationSteps.commentMessage puts in
        // every message.
        return shadowOf(mNotifications).getNotification(3001);
    }
}
