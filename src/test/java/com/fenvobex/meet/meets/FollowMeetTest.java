/*
 * Follows and unfollows meet 3001 from the first row of All meets. Logged out, the tick is undone,
 * a log-in prompt shows, and no subscribe request is sent. Logged in as Lena, a tick sends the
 * subscribe request, My meets grows from three to four, the server lists the meet, and three of
 * its comments are stored. Unticking undoes each of these. Requests are recorded from before
 * launch, so the start-up ones are caught too.
 */
package com.fenvobex.meet.meets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.MeetComment;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.RefreshUserRequest;
import com.fenvobex.meet.persistance.database.DatabaseHelper;
import com.fenvobex.meet.ui.common.fragment.AllMeetsListFragment;
import com.fenvobex.meet.ui.common.fragment.MyMeetsListFragment;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FollowMeetTest {

    /**
     * Meet 3001's latest comment, used to find its row in either list.
     */
    private static final String RING_ROAD_3001 = "Great, I'll write when I know my flight.";

    @Test
    public void followAsksToLogInThenFollowsAndUnfollowsFromTheRow() {
        AppHost.startServer();
        List<String> requests = MeetsScreen.recordRequests();
        MainActivity main = AppHost.launchLaterRun();
        ListView all = AppHost.tabList(main, AllMeetsListFragment.class);
        ListView mine = AppHost.tabList(main, MyMeetsListFragment.class);
        // Waits for the first page, so that child 0 of All meets is the Ring Road row before any
        // tap.
        AppHost.runUntil(() -> AppHost.rows(all).size() == 6);
        assertTrue(AppHost.rows(all).get(0).contains(RING_ROAD_3001));

        // Logged out: the tick is taken back and the log-in prompt shows.
        followBox(all).performClick();
        AppHost.idle();
        assertFalse(followBox(all).isChecked());
        assertTrue(dialogText(), dialogText().contains("You need to log in to follow meets."));
        // Dismissing it lets dialogText read only the next dialog, since it gives "" for one no
        // longer showing.
        ShadowDialog.getLatestDialog().dismiss();
        // The record proves the taken-back tick reached no server.
        assertFalse(MeetsScreen.contains(requests, "/api/meet/subscribe"));

        // Logged in (Lena follows three other meets), the tick follows meet 3001.
        MeetsScreen.logIn("lena@example.com");
        // Log-in has finished once My meets shows Lena's three meets; tapping earlier could still
        // meet the log-in prompt.
        AppHost.runUntil(() -> AppHost.rows(mine).size() == 3);
        followBox(all).performClick();
        AppHost.idle();
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.all_meets_list_subscribe_title)));
        ShadowDialog.getLatestDialog().dismiss();
        // Waiting for requestsDone as well makes sure the server's answer has been recorded before
        // it is checked.
        AppHost.runUntil(() -> AppHost.rows(mine).size() == 4 && AppHost.requestsDone());
        // An "answered" line is recorded only when the server's reply comes back, not when the
        // request goes out.
        assertTrue(MeetsScreen.contains(requests, "answered POST /api/meet/subscribe"));
        assertTrue(MeetsScreen.contains(AppHost.rows(mine), RING_ROAD_3001));
        // Asks the server directly, apart from what the app shows.
        assertTrue(serverListsMeet3001());
        // Following stores the meet's comments locally; unfollowing later brings this count back
        // to zero.
        assertEquals(3, storedComments3001());
        assertTrue(followBox(all).isChecked());

        // Unticking unfollows: a warning, the server, and My meets let it go.
        followBox(all).performClick();
        AppHost.idle();
        // Unticking first shows an unfollow warning; it is dismissed without a button, and the
        // unfollow still goes ahead.
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.my_meets_list_unsubscribe_title)));
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.runUntil(() -> AppHost.rows(mine).size() == 3 && AppHost.requestsDone());
        assertFalse(MeetsScreen.contains(AppHost.rows(mine), RING_ROAD_3001));
        assertFalse(serverListsMeet3001());
        assertEquals(0, storedComments3001());
    }

    /** The follow box of the first row on screen (meet 3001). */
    private static CheckBox followBox(ListView list) {
        // Child 0 is meet 3001 only while the list sits at its top with no other row above it.
        return (CheckBox) list.getChildAt(0).findViewById(R.id.MeetsListItem_FavoriteCheckBox);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty string when no dialog is showing makes the callers' contains checks fail with
        // that message instead of throwing.
        return dialog != null && dialog.isShowing() ? AppHost.texts(dialog.getWindow().getDecorView()) : "";
    }

    private static boolean serverListsMeet3001() {
        // Sent synchronously, so the answer reflects the subscribe state at this moment.
        return RequestHandler.executeRequest(new RefreshUserRequest(MeetsScreen.app())).getUserMeets().contains(3001L);
    }

    private static int storedComments3001() {
        // Counts the stored comment rows whose meet_id column equals 3001.
        return DatabaseHelper.getInstance(MeetsScreen.app()).getRuntimeExceptionDao(MeetComment.class)
                .queryForEq("meet_id", 3001L).size();
    }
}
