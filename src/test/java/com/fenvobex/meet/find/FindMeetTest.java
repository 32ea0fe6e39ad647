/*
 * Drives the app through Find meet on a phone-sized screen: it starts a later run, chooses
 * Northwind Adventures and Iceland Ring Road, searches, and checks the five result rows by
 * departure day and latest comment. Next it checks where the list scrolled to. It then goes back
 * to All meets and checks that a second search opens with the same operator and tour.
 */
package com.fenvobex.meet.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FindMeetTest {

    /**
     * A result row for a meet without comments shows this in the comment's place, right after the
     * tour and operator.
     */
    static final String PLACEHOLDER = "Meet No one has posted yet. Be the first to say hello!";

    @Test
    public void theToursMeetsShowWithARowForEachOtherDateAndTheChoiceIsKeptForNextTime() {
        final MainActivity main = FindMeetSteps.startApp();
        FindMeetSteps.openFindMeet(main);
        FindMeetSteps.chooseOperator(main, "Northwind Adventures");
        FindMeetSteps.chooseTour(main, "Iceland Ring Road");
        // No date has been chosen, so the search covers every departure of the tour.
        assertEquals("All dates", FindMeetSteps.text(main, R.id.FindMeetHeader_TourInfo_Date_ChoicePlaceholder));

        List<String> rows = FindMeetSteps.findMeets(main);
        // The rows come in date order: the meet that departed nine days ago first, then the
        // upcoming ones.
        assertEquals(5, rows.size());
        assertRow(rows.get(0), -9, "Lena Fischer Back home. What a trip, thank you everyone!");
        assertRow(rows.get(1), 12, "Anna Berg Great, I'll write when I know my flight.");
        assertRow(rows.get(2), 26, PLACEHOLDER);
        assertRow(rows.get(3), 54, PLACEHOLDER);
        assertRow(rows.get(4), 82, PLACEHOLDER);
        // The list has scrolled past the search form to the results, the first upcoming one in view.
        List<String> onScreen = onScreen(FindMeetSteps.shownList(main));
        assertFalse(onScreen.get(0).contains("Find meets"));
        assertTrue(onScreen.toString().contains(FindMeetSteps.date(12)));

        // Back on All meets, a new search starts from the last operator and tour.
        main.onBackPressed();
        AppHost.idle();
        // The search bar over the action bar, faded out as the screen changed, is hidden.
        AppHost.drawFrames(main, 300);
        assertFalse(main.findViewById(R.id.ActionBarBackgroundContainer_Upper).isShown());
        FindMeetSteps.openFindMeet(main);
        // The choice placeholders now show the kept operator and tour, so Find meet works at once
        // without choosing again.
        assertEquals("Northwind Adventures", FindMeetSteps.text(main, R.id.FindMeetHeader_TourInfo_Operator_ChoicePlaceholder));
        assertEquals("Iceland Ring Road", FindMeetSteps.text(main, R.id.FindMeetHeader_TourInfo_Tour_ChoicePlaceholder));
        assertEquals(5, FindMeetSteps.findMeets(main).size());
    }

    /**
     * Row texts join their views with " | "; the row is the failure message, so a mismatch shows
     * the whole row.
     */
    static void assertRow(String row, int days, String comment) {
        assertTrue(row, row.startsWith("Departs | " + FindMeetSteps.date(days) + " | "));
        assertTrue(row, row.contains("Iceland Ring Road | Northwind Adventures | " + comment));
    }

    /** The rows the list shows on screen, its header included. */
    private static List<String> onScreen(ListView list) {
        // A row counts when at least one pixel is inside the list: with a height of 600, a row
        // from -40 to 20 counts, one from -60 to 0 does not.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getBottom() > 0 && row.getTop() < list.getHeight()) {
                rows.add(AppHost.texts(row));
            }
        }
        return rows;
    }
}
