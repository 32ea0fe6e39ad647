/*
 * Robolectric test of choosing a departure date for the Iceland Ring Road tour. The date list must
 * hold exactly the dates 12, 26, 54 and 82 days ahead, and picking the first finds its one meet.
 * Dates chosen in the date picker under the list header, five and nine days back, find one row
 * each. Five days back gives a placeholder, since that day has no meet, and nine days back gives
 * the departed meet.
 */
package com.fenvobex.meet.find;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FindMeetDateTest {

    @Test
    public void aChosenDateFindsItsMeetOrOffersAPlaceholderAlsoForADepartedDate() {
        final MainActivity main = FindMeetSteps.startApp();
        FindMeetSteps.openFindMeet(main);
        FindMeetSteps.chooseOperator(main, "Northwind Adventures");
        FindMeetSteps.chooseTour(main, "Iceland Ring Road");

        // A listed date with a meet: the meet alone, no placeholder beside it.
        FindMeetSteps.tap(main.findViewById(R.id.FindMeetHeader_TourInfo_Date));
        // List equality checks both the four dates and their order.
        assertEquals(Arrays.asList(FindMeetSteps.date(12), FindMeetSteps.date(26), FindMeetSteps.date(54),
                FindMeetSteps.date(82)), AppHost.rows(FindMeetSteps.shownList(main)));
        FindMeetSteps.tapRow(main, FindMeetSteps.date(12));
        List<String> rows = FindMeetSteps.findMeets(main);
        assertEquals(1, rows.size());
        FindMeetTest.assertRow(rows.get(0), 12, "Anna Berg Great, I'll write when I know my flight.");

        // A day before the tour's first listed date, picked in the date picker: its placeholder.
        pickDepartedDate(main, -5);
        // The placeholder shows the picked day in "MMM dd, yyyy" with the default locale.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(day(-5)),
                FindMeetSteps.text(main, R.id.FindMeetHeader_TourInfo_Date_ChoicePlaceholder));
        rows = FindMeetSteps.findMeets(main);
        assertEquals(1, rows.size());
        FindMeetTest.assertRow(rows.get(0), -5, FindMeetTest.PLACEHOLDER);

        // A departed day with a meet: that meet.
        pickDepartedDate(main, -9);
        rows = FindMeetSteps.findMeets(main);
        assertEquals(1, rows.size());
        FindMeetTest.assertRow(rows.get(0), -9, "Lena Fischer Back home. What a trip, thank you everyone!");
    }

    /** Date -> "Already departed? Tap here to pick your date." -> the picker's day -> Select. */
    private static void pickDepartedDate(MainActivity main, int days) {
        FindMeetSteps.tap(main.findViewById(R.id.FindMeetHeader_TourInfo_Date));
        // The header is looked up inside the shown list, so the tap reaches that list's header row
        // and not another view with the same id.
        FindMeetSteps.tap(FindMeetSteps.shownList(main).findViewById(R.id.ListHeader_Transparent));
        AlertDialog dialog = AppHost.dialog(main);
        Calendar day = Calendar.getInstance();
        day.setTime(day(days));
        // Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so it is passed
        // unchanged.
        AppHost.views(dialog.getWindow().getDecorView(), DatePicker.class).get(0)
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        FindMeetSteps.press(main, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Today moved by the given days, negative for the past; e.g. -5 is five days ago.
     */
    private static Date day(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day.getTime();
    }
}
