/*
 * Robolectric tests of reading a meet's chat. The first test logs in, opens the My meets tab and
 * the Iceland Ring Road meet, and checks three things: offline, only the three comments kept on
 * the device show; reopened online, the server's fourth comment is added; and a GCM broadcast
 * brings a fifth. The second test feeds a comments JSON straight to the request's response
 * builder, with no network, to check how a null userpic is read.
 */
package com.fenvobex.meet.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.fenvobex.meet.model.MeetComment;
import com.fenvobex.meet.network.request.MeetCommentsRequest;
import com.fenvobex.meet.network.response.MeetCommentsResponse;
import com.fenvobex.meet.persistance.database.DatabaseHelper;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ReadMeetTest {

    @Before
    public void setUp() {
        // The comment sound plays when GCM brings a comment.
        AppHost.playSounds();
        AppHost.startServer();
    }

    @Test
    public void aMeetShowsItsCommentsKeptOnTheDeviceAtOnceThenTheServersAndReloadsOnNewOnes() {
        final MainActivity main = ChatSteps.startApp();
        // Anna follows the Iceland meet: logging in keeps its comments on the device.
        ChatSteps.logIn(main);
        main.getSupportActionBar().getTabAt(1).select();
        // The rows arrive after the tab is selected, so the test waits until the shown list's text
        // names the Iceland meet.
        AppHost.runUntil(() -> AppHost.rows(AppHost.shownList(main, ListView.class)).toString().contains("Iceland Ring Road"));
        // The row shows before the meet's download has kept its comments.
        AppHost.runUntil(() -> DatabaseHelper.getInstance(ChatSteps.app()).getRuntimeExceptionDao(MeetComment.class)
                .queryForEq("meet_id", 3001L).size() == 3);
        // Marco's comment goes to the server only after the device holds three, so it is the one
        // comment missing locally. That makes the offline count 3 and the later online count 4.
        ChatSteps.commentAsMarco(3001, "Booked my flight, landing at six.");

        // Offline, the chat asks the server for nothing, so only the kept comments can show.
        AppHost.setNetworkConnected(false);
        ChatSteps.tapMeetRow(main, "Iceland Ring Road");
        // The title joins the meet name with the departure date twelve days from today, in the
        // long month format.
        assertEquals("Title: Iceland Ring Road / " + ChatSteps.date(12, "MMMM dd, yyyy"), AppHost.screen(main).get(0));
        List<String> kept = ChatSteps.chatRows(main);
        assertEquals(3, kept.size());
        // Row 2 is the third and last kept row, and it must be Anna's comment.
        assertTrue(kept.get(2).contains("Anna Berg Great, I'll write when I know my flight."));
        // Online again, the meet opened anew gets the server's comments too.
        AppHost.setNetworkConnected(true);
        // Going back and tapping the row again opens the chat anew, which is what gives it the
        // chance to ask the server now that the network is on.
        main.onBackPressed();
        ChatSteps.tapMeetRow(main, "Iceland Ring Road");
        // 4 is the 3 kept comments plus Marco's first one, which only the server had.
        AppHost.runUntil(() -> ChatSteps.chatRows(main).size() == 4);
        assertTrue(ChatSteps.chatRows(main).get(3).contains("Marco Rossi Booked my flight, landing at six."));

        // Marco writes again, and GCM brings the news of it.
        ChatSteps.commentAsMarco(3001, "See you at the airport!");
        // The broadcast carries meet 3001's news as string extras, ids included. The open chat is
        // expected to reload from it, growing from 4 to 5 rows.
        ChatSteps.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.fenvobex.meet")
                .putExtra("tour", "Iceland Ring Road")
                .putExtra("tour_id", "201")
                .putExtra("meet_id", "3001")
                .putExtra("departure_date", ChatSteps.date(12, "yyyy-MM-dd"))
                .putExtra("last_comment", "See you at the airport!")
                .putExtra("last_comment_author", "Marco Rossi"));
        AppHost.runUntil(() -> ChatSteps.chatRows(main).size() == 5);
        assertTrue(ChatSteps.chatRows(main).get(4).contains("Marco Rossi See you at the airport!"));
    }

    @Test
    public void aCommentWithANullPictureIsReadWithoutOne() {
        // The JSON is read from a byte stream, so only the parsing is tested. The userpic key is
        // present with an explicit JSON null rather than left out.
        MeetCommentsResponse response = new MeetCommentsRequest(ChatSteps.app()).buildResponse(new ByteArrayInputStream(
                ("{\"status\":\"OK\",\"meet_id\":3001,\"count\":1,\"comments\":[{\"id\":\"9001\","
                        + "\"traveller_id\":\"5003\",\"comment\":\"Hello!\",\"comment_author\":\"Lena Fischer\","
                        + "\"userpic\":null}]}").getBytes(StandardCharsets.UTF_8)));
        assertNull(response.getException());
        List<MeetComment> comments = response.getComments();
        assertEquals("Hello!", comments.get(0).getComment());
        // The null picture must come through as a null icon path, with no exception recorded in
        // the response.
        assertNull(comments.get(0).getUserIconPath());
    }
}
