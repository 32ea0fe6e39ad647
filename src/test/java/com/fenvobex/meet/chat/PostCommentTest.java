/*
 * Posts comments to meet 3002. The send control is clickable only when the text is not blank. When
 * logged out, send prompts to log in; after logging in on the Profile form, the held comment
 * reaches the server, shows as Anna's row, and the meet becomes followed. Once logged in, a
 * comment shows at once and clears the field.
 */
package com.fenvobex.meet.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PostCommentTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void aCommentIsPostedOnceLoggedInAndTheMeetIsFollowed() {
        final MainActivity main = ChatSteps.startApp();
        ChatSteps.openMeet(main, "Andalusian Highlights");
        EditText input = (EditText) main.findViewById(R.id.MeetChatFragment_InputMessage);
        View send = main.findViewById(R.id.MeetChatFragment_SendMessage);
        // Empty and whitespace-only input both leave send unclickable; only real text enables it.
        assertFalse(send.isClickable());
        input.setText("   ");
        assertFalse(send.isClickable());
        input.setText("Count me in for the flamenco show!");
        assertTrue(send.isClickable());

        // Logged out: the prompt, then the Profile form; the comment goes out after logging in.
        send.performClick();
        AppHost.idle();
        assertEquals("Please log in | You need to log in to post messages. | Cancel | Log in",
                AppHost.texts(AppHost.dialog(main).getWindow().getDecorView()));
        // The positive button, Log in, leads to the Profile form that is filled in next.
        AppHost.dialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        ChatSteps.fillInLogIn(main);
        // Polling the server's JSON shows the held comment went out after logging in, with no
        // second tap on send.
        AppHost.runUntil(() -> ChatSteps.serverComments(3002).contains("Count me in for the flamenco show!"));
        AppHost.runUntil(() -> ChatSteps.chatRows(main).size() == 2);
        assertTrue(ChatSteps.chatRows(main).get(1).contains("Anna Berg Count me in for the flamenco show!"));
        // An unsubscribe item in the action bar menu shows the meet is now followed.
        AppHost.runUntil(() -> AppHost.actionBarMenu(main).findItem(R.id.action_unsubscribe) != null);

        // Logged in: the row shows at once, before the server has answered.
        input = (EditText) main.findViewById(R.id.MeetChatFragment_InputMessage);
        input.setText("Who else arrives on Friday?");
        main.findViewById(R.id.MeetChatFragment_SendMessage).performClick();
        // The field is empty and the row is there without any waiting, so both happen on the tap
        // itself.
        assertEquals("", input.getText().toString());
        assertTrue(ChatSteps.chatRows(main).get(2).contains("Anna Berg Who else arrives on Friday?"));
        AppHost.runUntil(() -> ChatSteps.serverComments(3002).contains("Who else arrives on Friday?"));
    }
}
