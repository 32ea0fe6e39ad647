/*
 * Sends a comment while logged in after the stub API server has been stopped. The comment first
 * gets its own row, then the row is taken away, the text goes back into the input and a
 * server-error toast shows.
 */
package com.fenvobex.meet.chat;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CommentFailureTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void aCommentTheServerDoesNotGetGoesBackIntoTheField() {
        final MainActivity main = ChatSteps.startApp();
        ChatSteps.logIn(main);
        ChatSteps.openMeet(main, "Andalusian Highlights");
        ApiServer.stop();

        final EditText input = (EditText) main.findViewById(R.id.MeetChatFragment_InputMessage);
        input.setText("Is anyone there?");
        main.findViewById(R.id.MeetChatFragment_SendMessage).performClick();
        // Right after the tap the comment has a row beside the meet's one existing comment, before
        // any reply.
        assertEquals(2, ChatSteps.chatRows(main).size());
        // Waiting on the field's text rather than on the rows means the checks below run only once
        // the failure has been handled.
        AppHost.runUntil(() -> "Is anyone there?".equals(input.getText().toString()));
        assertEquals(1, ChatSteps.chatRows(main).size());
        assertEquals(main.getString(R.string.toast_server_error), ShadowToast.getTextOfLatestToast());
    }
}
