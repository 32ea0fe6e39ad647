/*
 * Robolectric test of creating a meet from the chat of a date with no meet, logged in, on a 360 x
 * 640 dp screen. With the server stopped, the first send must put the message back in the input
 * with no loading shown. After the server restarts on the port of the live server string, the send
 * produces a one-row chat. The new meet must then be listed in My meets, and in All meets after a
 * pull to refresh. MESSAGE and hasMeet are also used by CreateMeetLogInTest.
 */
package com.fenvobex.meet.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.fragment.AllMeetsListFragment;
import com.fenvobex.meet.ui.common.fragment.MyMeetsListFragment;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.host.AppHost;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CreateMeetTest {

    /**
     * Shared with CreateMeetLogInTest, and hasMeet looks for it in the rows.
     */
    static final String MESSAGE = "Who else is going in winter?";

    @Test
    public void aPlaceholdersChatCreatesTheMeetWithItsFirstMessageAndTheMeetIsFollowed() {
        final MainActivity main = FindMeetSteps.startApp();
        FindMeetSteps.logInOnProfileTab(main);
        FindMeetSteps.openFindMeet(main);
        FindMeetSteps.chooseOperator(main, "Northwind Adventures");
        FindMeetSteps.chooseTour(main, "Iceland Ring Road");
        FindMeetSteps.findMeets(main);

        FindMeetSteps.tapRow(main, FindMeetSteps.date(26));
        assertEquals("Title: Iceland Ring Road / " + FindMeetSteps.date(26), AppHost.screen(main).get(0));
        // The date 26 days out has no meet yet, so its chat opens on the empty-chat text.
        AppHost.runUntil(() -> main.findViewById(R.id.MeetChatFragment_NewMeetEmptyMessage).isShown());
        assertEquals("No messages yet. Say hello to your fellow travellers!",
                FindMeetSteps.text(main, R.id.MeetChatFragment_NewMeetEmptyMessage));

        // The server can't be reached: the message goes back into the field.
        final EditText input = (EditText) main.findViewById(R.id.MeetChatFragment_InputMessage);
        input.setText(MESSAGE);
        ApiServer.stop();
        FindMeetSteps.tap(main.findViewById(R.id.MeetChatFragment_SendMessage));
        AppHost.runUntil(() -> MESSAGE.equals(input.getText().toString()));
        assertFalse(main.isProgressLoadingShown());

        // Restarts the server on the port taken from the app's live server string, so the app's
        // configured address reaches it again.
        ApiServer.start(ApiServer.portOf(main.getString(R.string.live_server)));
        FindMeetSteps.tap(main.findViewById(R.id.MeetChatFragment_SendMessage));
        AppHost.runUntil(() -> !AppHost.rows(FindMeetSteps.shownList(main)).isEmpty());
        List<String> chat = AppHost.rows(FindMeetSteps.shownList(main));
        // Exactly one row, so the failed attempt left no row of its own in the chat.
        assertEquals(1, chat.size());
        assertTrue(chat.get(0), chat.get(0).startsWith("Today | Anna Berg " + MESSAGE));

        // Followed, it is among My meets; and All meets shows it once refreshed.
        main.onBackPressed();
        main.onBackPressed();
        AppHost.idle();
        main.getSupportActionBar().getTabAt(1).select();
        AppHost.runUntil(() -> hasMeet(AppHost.rows(AppHost.tabList(main, MyMeetsListFragment.class)), 26));
        main.getSupportActionBar().getTabAt(0).select();
        AppHost.idle();
        // After tab 0 is selected, the pull makes the list load again before its rows are checked.
        FindMeetSteps.pullDown(AppHost.tabList(main, AllMeetsListFragment.class));
        AppHost.runUntil(() -> hasMeet(AppHost.rows(AppHost.tabList(main, AllMeetsListFragment.class)), 26));
    }

    /** Whether a row shows the new Ring Road meet leaving in the given days, with its message. */
    static boolean hasMeet(List<String> rows, int days) {
        for (String row : rows) {
            // For days 26, a row must start with "Departs | " followed by the date 26 days out and
            // " | ". The tour name and "Anna Berg" with MESSAGE may appear anywhere after that.
            if (row.startsWith("Departs | " + FindMeetSteps.date(days) + " | ")
                    && row.contains("Iceland Ring Road") && row.contains("Anna Berg " + MESSAGE)) {
                return true;
            }
        }
        return false;
    }
}
