/*
 * Follows a comment message from the broadcast to the notification it posts. Tapping that
 * notification opens the meet's chat in the running MainActivity, which clears the notification.
 * While that chat is open, a new comment reloads it and posts nothing. Two comments arriving
 * together for two other meets are each posted. addComment stores a comment on the server so that
 * the chat's reload finds it.
 */
package com.fenvobex.meet.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CommentNotificationTest {

    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        AppHost.playSounds();
        AppHost.startServer();
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aCommentMessagePostsTheNotificationWhoseTapOpensTheChatWhichThenReloadsInstead() throws Exception {
        final MainActivity main = NotificationSteps.startApp();
        NotificationSteps.logIn(main, "anna@example.com");

        mApp.sendBroadcast(NotificationSteps.commentMessage("Landing at nine, anyone sharing a taxi?"));
        AppHost.idle();
        List<Notification> posted = shadowOf(mNotifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The title is the tour name and the departure date 12 days ahead, the same date that
        // commentMessage sends as departure_date.
        assertEquals("Iceland Ring Road (" + NotificationSteps.date(12, "MMMM dd, yyyy") + ")",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Marco Rossi Landing at nine, anyone sharing a taxi?",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notification.contentIntent.send();
        // The tap is delivered to the MainActivity already running, not to a new activity.
        assertEquals(main, AppHost.deliverNextActivityStart());
        final String title = "Title: Iceland Ring Road / " + NotificationSteps.date(12, "MMMM dd, yyyy");
        // The chat is open once its first screen text is the meet's title and an existing comment
        // from the server is showing.
        AppHost.runUntil(() -> AppHost.screen(main).get(0).equals(title)
                && AppHost.screen(main).toString().contains("write when I know my flight"));
        // Opening the chat removes the notification that led to it.
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());

        // Marco comments again while Anna has that chat open: it reloads, and nothing is posted.
        addComment("5002", "Booked the taxi for both of us.");
        mApp.sendBroadcast(NotificationSteps.commentMessage("Booked the taxi for both of us."));
        AppHost.runUntil(() -> AppHost.screen(main).toString().contains("Booked the taxi for both of us."));
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());

        // Comments in two other meets come at once, while Marco's picture, now on the device, loads
        // for the first: each is posted.
        mApp.sendBroadcast(NotificationSteps.commentMessage("On my way.").putExtra("meet_id", "3003"));
        mApp.sendBroadcast(NotificationSteps.commentMessage("Me too.").putExtra("meet_id", "3004"));
        // Two notifications are expected in all, because the one for meet 3001 was cleared when
        // its chat opened.
        AppHost.runUntil(() -> shadowOf(mNotifications).getAllNotifications().size() == 2);
    }

    /**
     * Another traveller's app posts a comment in meet 3001.
     */
    private void addComment(String travellerId, String comment) throws Exception {
        // The address joins the live_server string with the add-comment request path from the
        // app's resources.
        URL url = new URL(mApp.getString(R.string.live_server) + mApp.getString(R.string.request_add_comment));
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body is form-encoded for meet 3001. The comment is URL-encoded in UTF-8 so its
            // spaces and punctuation survive.
            out.write(("id=3001&traveller=" + travellerId + "&comment="
                    + URLEncoder.encode(comment, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // The response code is checked before disconnecting, so a comment the server turned down
        // fails the test here, not in the wait later on.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
