/*
 * Robolectric test of creating a meet while logged out, on a 360 x 640 dp screen. Sending a first
 * message in the chat of a date with no meet opens a log-in prompt. After a log-in answered
 * offline, the chat returns with no loading shown and the message still in its field. Sent again
 * online, the message creates the meet and appears as today's first row, and the meet then turns
 * up in My meets.
 */
package com.fenvobex.meet.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.fragment.FragmentId;
import com.fenvobex.meet.ui.common.fragment.MyMeetsListFragment;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CreateMeetLogInTest {

    @Test
    public void loggedOutTheFirstMessageAsksForALogInAndCreatesTheMeetAfterIt() {
        final MainActivity main = FindMeetSteps.startApp();
        FindMeetSteps.openFindMeet(main);
        FindMeetSteps.chooseOperator(main, "Northwind Adventures");
        FindMeetSteps.chooseTour(main, "Iceland Ring Road");
        FindMeetSteps.findMeets(main);
        FindMeetSteps.tapRow(main, FindMeetSteps.date(54));

        ((EditText) main.findViewById(R.id.MeetChatFragment_InputMessage)).setText(CreateMeetTest.MESSAGE);
        FindMeetSteps.tap(main.findViewById(R.id.MeetChatFragment_SendMessage));
        // The dialog's title, body and both buttons are read from its decor view as one text.
        assertEquals("Please log in | You need to log in to post messages. | Cancel | Log in",
                AppHost.texts(AppHost.dialog(main).getWindow().getDecorView()));
        FindMeetSteps.press(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Title: Log in", AppHost.screen(main).get(0));

        // The device goes offline while the log-in is answered: the message waits in the field.
        FindMeetSteps.fillInLogIn(main);
        // The network is turned off right after the form is filled, so the send cannot go out once
        // the chat returns.
        AppHost.setNetworkConnected(false);
        AppHost.runUntil(() -> FindMeetSteps.screen(main, FragmentId.MEET_CHAT).isVisible());
        assertFalse(main.isProgressLoadingShown());
        assertEquals(CreateMeetTest.MESSAGE, FindMeetSteps.text(main, R.id.MeetChatFragment_InputMessage));

        AppHost.setNetworkConnected(true);
        FindMeetSteps.tap(main.findViewById(R.id.MeetChatFragment_SendMessage));
        AppHost.runUntil(() -> !AppHost.rows(FindMeetSteps.shownList(main)).isEmpty());
        assertEquals("Title: Iceland Ring Road / " + FindMeetSteps.date(54), AppHost.screen(main).get(0));
        String row = AppHost.rows(FindMeetSteps.shownList(main)).get(0);
        assertTrue(row, row.startsWith("Today | Anna Berg " + CreateMeetTest.MESSAGE + " | "));

        // Backs out of the chat and the search, then checks tab 1 for the meet leaving in 54 days.
        main.onBackPressed();
        main.onBackPressed();
        AppHost.idle();
        main.getSupportActionBar().getTabAt(1).select();
        AppHost.runUntil(() -> CreateMeetTest.hasMeet(
                AppHost.rows(AppHost.tabList(main, MyMeetsListFragment.class)), 54));
    }
}
