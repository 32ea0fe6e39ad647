/*
 * Checks that following a result while logged out leads through the log-in prompt and the Profile
 * form back to the results. Once back, that meet is followed and also listed under My meets.
 */
package com.fenvobex.meet.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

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
public class FollowResultLogInTest {

    @Test
    public void loggingInFromTheFollowPromptOfAResultFollowsThatMeetBackOnTheResults() {
        final MainActivity main = FindMeetSteps.startApp();
        FindMeetSteps.openFindMeet(main);
        FindMeetSteps.chooseOperator(main, "Northwind Adventures");
        FindMeetSteps.chooseTour(main, "Iceland Ring Road");
        FindMeetSteps.findMeets(main);

        // Logged out, following the departed Ring Road meet asks for a log-in first.
        ListView list = FindMeetSteps.shownList(main);
        // getChildAt counts only views on screen, so the first visible position is taken off
        // adapter position 1, the row the next line checks is the departed meet.
        View row = list.getChildAt(1 - list.getFirstVisiblePosition());
        assertTrue(AppHost.texts(row).startsWith("Departs | " + FindMeetSteps.date(-9) + " | "));
        final CheckBox follow = (CheckBox) row.findViewById(R.id.MeetsListItem_FavoriteCheckBox);
        FindMeetSteps.tap(follow);
        // Logged out, the tick is taken back at once, before any prompt is answered.
        assertFalse(follow.isChecked());
        // The dialog's texts in view order: title, message, then both buttons.
        assertEquals("Please log in | You need to log in to follow meets. | Cancel | Log in",
                AppHost.texts(AppHost.dialog(main).getWindow().getDecorView()));
        FindMeetSteps.press(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Title: Log in", AppHost.screen(main).get(0));

        FindMeetSteps.fillInLogIn(main);
        // Logging in is answered later, so the test waits for the app to come back to Find meet on
        // its own.
        AppHost.runUntil(() -> FindMeetSteps.screen(main, FragmentId.FIND_MEET).isVisible());
        assertEquals("Title: Find a meet", AppHost.screen(main).get(0));
        // The search survived the detour: the same five results show.
        assertEquals(5, AppHost.rows(FindMeetSteps.shownList(main)).size());
        // The box was taken before logging in and is the same view, so its tick shows that the
        // follow asked for at the prompt was carried out after the log-in.
        AppHost.runUntil(() -> follow.isChecked());

        // My meets lists it.
        main.onBackPressed();
        // Tab 1 is My meets; its rows arrive later, hence the wait.
        main.getSupportActionBar().getTabAt(1).select();
        AppHost.runUntil(() -> AppHost.rows(AppHost.tabList(main, MyMeetsListFragment.class)).toString()
                .contains("Departs | " + FindMeetSteps.date(-9)));
    }
}
