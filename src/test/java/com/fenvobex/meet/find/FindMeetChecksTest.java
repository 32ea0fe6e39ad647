/*
 * Robolectric test of the checks on the Find meet screen. Logged out, the empty My meets view
 * offers an action that opens the search. Choosing a tour or a date before its parent choice only
 * shows a toast and opens no screen, and offline the tour choice gives a no-connection toast. A
 * tour with a single coming date gets that date filled in, and its search returns one row. With
 * the server stopped, loading a tour's dates, searching, loading tours and loading operators must
 * each end through fails: the server-error toast, with all loading hidden.
 */
package com.fenvobex.meet.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.fragment.FragmentId;
import com.fenvobex.meet.ui.common.fragment.MyMeetsListFragment;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import stubs.host.AppHost;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FindMeetChecksTest {

    @Test
    public void theChecksShowTheirToastsAndATourWithOneDateToComeHasItChosen() {
        final MainActivity main = FindMeetSteps.startApp();
        // Logged out, My meets is empty and offers the search.
        main.getSupportActionBar().getTabAt(1).select();
        AppHost.idle();
        View myMeets = (View) AppHost.tabList(main, MyMeetsListFragment.class).getParent();
        assertEquals("You don't follow any meets yet | Find the meet for your tour and follow it to see it here.",
                AppHost.texts(myMeets.findViewById(R.id.EmptyList)));
        FindMeetSteps.tap(myMeets.findViewById(R.id.EmptyList_Action));
        // The search is ready once its loading indicator is no longer shown.
        AppHost.runUntil(() -> !main.findViewById(R.id.GeneralLoadingIndicator).isShown());
        assertEquals("Title: Find a meet", AppHost.screen(main).get(0));

        FindMeetSteps.tap(main.findViewById(R.id.FindMeetHeader_TourInfo_Tour));
        assertEquals("Please select a tour operator first.", ShadowToast.getTextOfLatestToast());
        FindMeetSteps.tap(main.findViewById(R.id.FindMeetHeader_TourInfo_Date));
        assertEquals("Please select a tour first.", ShadowToast.getTextOfLatestToast());
        // Null means neither the tours screen nor the dates screen was created by the taps above.
        assertNull(FindMeetSteps.screen(main, FragmentId.TOURS));
        assertNull(FindMeetSteps.screen(main, FragmentId.DEPARTURE_DATES));

        FindMeetSteps.chooseOperator(main, "Blue Ridge Expeditions");
        AppHost.setNetworkConnected(false);
        FindMeetSteps.tap(main.findViewById(R.id.FindMeetHeader_TourInfo_Tour));
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(FindMeetSteps.screen(main, FragmentId.TOURS));

        // Online again, a tour with one date to come has that date chosen by itself.
        AppHost.setNetworkConnected(true);
        FindMeetSteps.chooseTour(main, "Atacama Stargazing");
        // Today plus 47 days, formatted as "MMM dd, yyyy" in the default locale to match the
        // placeholder text.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 47);
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(day.getTime()),
                FindMeetSteps.text(main, R.id.FindMeetHeader_TourInfo_Date_ChoicePlaceholder));
        List<String> rows = FindMeetSteps.findMeets(main);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Departs | " + FindMeetSteps.date(47) + " | Atacama Stargazing"));

        // With the server away, a tour's dates, the search, the tours and the operators each say
        // so and stop loading.
        FindMeetSteps.chooseTour(main, "Patagonia Trek");
        FindMeetSteps.tap(main.findViewById(R.id.FindMeetHeader_TourInfo_Tour));
        // The tours list is open and loaded before the server stops, so the tap that follows fails
        // on choosing Atacama alone.
        AppHost.runUntil(() -> AppHost.rows(FindMeetSteps.shownList(main)).toString().contains("Atacama"));
        ApiServer.stop();
        fails(main, FragmentId.TOURS, () -> FindMeetSteps.tapRow(main, "Atacama"));
        // Back closes the tours screen to reach the search button.
        main.onBackPressed();
        fails(main, FragmentId.FIND_MEET, () -> FindMeetSteps.tap(main.findViewById(R.id.FindMeetHeader_Button_FindMeet)));
        fails(main, FragmentId.TOURS, () -> FindMeetSteps.tap(main.findViewById(R.id.FindMeetHeader_TourInfo_Tour)));
        main.onBackPressed();
        // Two backs return to the tabs, where myMeets still holds the empty view's action.
        main.onBackPressed();
        fails(main, FragmentId.FIND_MEET, () -> FindMeetSteps.tap(myMeets.findViewById(R.id.EmptyList_Action)));
    }

    /**
     * Counts toasts before the step, then waits for a new toast and for requests to finish, so a
     * toast from an earlier step cannot satisfy the wait. It then checks that the latest toast is
     * the server error and that neither the activity's loading nor the given screen's indicator
     * shows.
     */
    private static void fails(MainActivity main, FragmentId screen, Runnable step) {
        int toasts = ShadowToast.shownToastCount();
        step.run();
        AppHost.runUntil(() -> ShadowToast.shownToastCount() > toasts && AppHost.requestsDone());
        AppHost.idle();
        assertEquals(main.getString(R.string.toast_server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isProgressLoadingShown());
        assertFalse(FindMeetSteps.screen(main, screen).getView().findViewById(R.id.GeneralLoadingIndicator).isShown());
    }
}
