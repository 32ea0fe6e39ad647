package com.fenvobex.meet.find;

import static org.junit.Assert.assertEquals;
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
        AppHost.runUntil(() -> !main.findViewById(R.id.GeneralLoadingIndicator).isShown());
        assertEquals("Title: Find a meet", AppHost.screen(main).get(0));

        FindMeetSteps.tap(main.findViewById(R.id.FindMeetHeader_TourInfo_Tour));
        assertEquals("Please select a tour operator first.", ShadowToast.getTextOfLatestToast());
        FindMeetSteps.tap(main.findViewById(R.id.FindMeetHeader_TourInfo_Date));
        assertEquals("Please select a tour first.", ShadowToast.getTextOfLatestToast());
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
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 47);
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(day.getTime()),
                FindMeetSteps.text(main, R.id.FindMeetHeader_TourInfo_Date_ChoicePlaceholder));
        List<String> rows = FindMeetSteps.findMeets(main);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Departs | " + FindMeetSteps.date(47) + " | Atacama Stargazing"));
    }
}
