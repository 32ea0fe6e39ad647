/*
 * Robolectric tests of the app's deep links and of first-run conversion data. An open_meet link
 * for meet 3002 must show that meet's chat, also after the activity is recreated. An add_meet link
 * carrying operator, tour and date must open Find meet with all three set. The two conversion
 * tests put a JSON in a system property, start the launcher intent, let time pass on the intro
 * screen and back out of it. They then start the activity the app queued and check the same two
 * outcomes.
 */
package com.fenvobex.meet.deeplink;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.IntroActivity;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import stubs.host.AppHost;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private Application mApp;
    private String mScheme;

    @Before
    public void setUp() {
        AppHost.startServer();
        mApp = RuntimeEnvironment.getApplication();
        // Read once per test, so every link below uses the scheme from the app's own string
        // resource.
        mScheme = mApp.getString(R.string.deep_linking_scheme);
    }

    @Test
    public void openMeetLinkOpensThatMeetsChat() {
        MainActivity main = AppHost.openLink(mScheme + "://open_meet?meet_id=3002");
        waitForChatOfMeet3002(main);

        // Turning the device makes the screen anew: the link's chat again, All meets beneath it.
        MainActivity turned = AppHost.recreate(main);
        // The recreated activity is a new object, so the wait runs against it rather than the old
        // one.
        waitForChatOfMeet3002(turned);
        turned.onBackPressed();
        AppHost.idle();
        // Back from the linked chat lands on All meets, so that list sits beneath the chat.
        assertEquals("Title: All meets", AppHost.screen(turned).get(0));
    }

    @Test
    public void beforeTheLinkedMeetIsInInfoDoesNothingAndBackLeavesItsChat() {
        // The server can't be reached, so the meet of the link doesn't come.
        ApiServer.stop();
        MainActivity main = AppHost.openLink(mScheme + "://open_meet?meet_id=3002");
        // With no meet loaded, the info action must do nothing, and back must then leave the chat
        // for All meets.
        AppHost.tapActionBarItem(main, R.id.action_info);
        main.onBackPressed();
        AppHost.idle();
        assertEquals("Title: All meets", AppHost.screen(main).get(0));
    }

    @Test
    public void addMeetLinkOpensFindMeetWithTheOperatorTourAndDateSet() {
        MainActivity main = AppHost.openLink(mScheme + "://add_meet?operator_id=12&tour_id=203&departure_date="
                + date(10, "yyyyMMdd"));
        assertFindMeetSetToTour203In10Days(main);
    }

    @Test
    public void onTheFirstRunTheConversionDataOpensTheLinkedMeet() {
        System.setProperty("tapstream.conversion", "{\"hits\":[{\"created\":1500000000000,\"custom_parameters\":"
                + "{\"__deeplink\":\"" + mScheme + "://open_meet?meet_id=3002\",\"meet_id\":\"3002\"}}]}");
        // The finally clears the property, so a failing test does not leave conversion data set
        // for the next test in the same JVM.
        try {
            IntroActivity intro = AppHost.start(AppHost.launcherIntent());
            // Time is advanced on the intro screen before leaving it, so its delayed work has had
            // its turn.
            AppHost.advance(3600);
            intro.onBackPressed();
            // The activity the intro queued is started by hand and then checked for meet 3002's
            // chat.
            waitForChatOfMeet3002(AppHost.start(AppHost.nextStartedActivity()));
        } finally {
            System.clearProperty("tapstream.conversion");
        }
    }

    @Test
    public void onTheFirstRunTheConversionDataOpensFindMeetSetAsLinked() {
        System.setProperty("tapstream.conversion", "{\"hits\":[{\"created\":1500000000000,\"custom_parameters\":"
                + "{\"__deeplink\":\"" + mScheme + "://add_meet\",\"operator_id\":\"12\",\"tour_id\":\"203\","
                + "\"departure_date\":\"" + date(10, "yyyyMMdd") + "\"}}]}");
        try {
            IntroActivity intro = AppHost.start(AppHost.launcherIntent());
            AppHost.advance(3600);
            intro.onBackPressed();
            assertFindMeetSetToTour203In10Days(AppHost.start(AppHost.nextStartedActivity()));
        } finally {
            System.clearProperty("tapstream.conversion");
        }
    }

    /**
     * Waits until Find meet shows operator 12's tour 203 (Andalusian Highlights) leaving in 10
     * days.
     */
    private void assertFindMeetSetToTour203In10Days(final MainActivity main) {
        // The wait is on the date field only. Once it matches, the title, operator and tour are
        // asserted without waiting further.
        AppHost.runUntil(() -> texts(main, R.id.FindMeetHeader_TourInfo_Date_ChoicePlaceholder).equals(date(10, "MMM dd, yyyy")));
        assertEquals("Title: " + mApp.getString(R.string.fragment_title_find_meet), AppHost.screen(main).get(0));
        assertEquals("Sunpath Travel", texts(main, R.id.FindMeetHeader_TourInfo_Operator_ChoicePlaceholder));
        assertEquals("Andalusian Highlights", texts(main, R.id.FindMeetHeader_TourInfo_Tour_ChoicePlaceholder));
    }

    /**
     * Waits until the screen shows the chat of meet 3002 (Andalusian Highlights, leaving in 10
     * days) with its comment.
     */
    private static void waitForChatOfMeet3002(final MainActivity main) {
        final String title = "Title: Andalusian Highlights / " + date(10, "MMMM dd, yyyy");
        // The title and the comment text are tested in the same condition, so a title shown before
        // the comments load does not end the wait.
        AppHost.runUntil(() -> AppHost.screen(main).get(0).equals(title)
                && AppHost.screen(main).toString().contains("Who wants to see a flamenco show"));
    }

    private static String texts(MainActivity main, int id) {
        return AppHost.texts(main.findViewById(id));
    }

    /**
     * Moves today by the given days and formats the result in English, so month names do not
     * depend on the default locale. For example, 10 with "MMM dd, yyyy" gives the short-month date
     * ten days ahead.
     */
    private static String date(int days, String pattern) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date.getTime());
    }
}
