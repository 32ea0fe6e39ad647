/*
 * Robolectric test of the tour information drawer for the Andalusian Highlights meet. The info
 * action opens the drawer, which must show the tour's details and a 16:9 cover. The drawer's
 * availability button then starts an ACTION_VIEW intent whose host and path are checked. Back
 * closes the drawer, and the review action starts a second view intent, checked the same way and
 * by its fragment.
 */
package com.fenvobex.meet.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class TourInfoTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void infoShowsTheTourInTheDrawerAndTheAvailabilityAndReviewPagesOpenInTheBrowser() {
        final MainActivity main = ChatSteps.startApp();
        ChatSteps.openMeet(main, "Andalusian Highlights");

        AppHost.tapActionBarItem(main, R.id.action_info);
        // Lets the drawer's slide run before it is checked as open.
        AppHost.drawFrames(main, 1000);
        final View drawer = main.findViewById(R.id.MeetChatFragment_TourInfoContainer);
        AppHost.runUntil(() -> AppHost.texts(drawer).contains("Andalusian Highlights"));
        assertTrue(((DrawerLayout) drawer.getParent()).isDrawerOpen(drawer));
        String info = AppHost.texts(drawer);
        // Each expected text part is checked on its own, and the failure message includes the
        // whole drawer text, so a miss shows what the drawer held.
        for (String part : new String[] {"7 days by Sunpath Travel", "from €1,150",
                "Seville, Cordoba and Granada: palaces, flamenco and tapas", "Itinerary | Day 1-2: Seville | Day 3-4: Cordoba",
                "Included | Accommodation | Transport", "Not included | Flights | Meals",
                "Optional extras | Cooking class in Seville (€60) | Hammam in Granada (€45)"}) {
            assertTrue(part + " in " + info, info.contains(part));
        }

        // The cover is the server's 640 x 360 picture of the tour.
        final ImageView cover = (ImageView) main.findViewById(R.id.TourInfoFragment_TourCover);
        // Width times 9 equals height times 16 only for a 16:9 bitmap, e.g. 640 * 9 = 5760 = 360 *
        // 16. Any scaled size with that ratio also passes.
        AppHost.runUntil(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() * 9
                == ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() * 16);

        main.findViewById(R.id.TourInfoFragment_CheckTop).performClick();
        Intent availability = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, availability.getAction());
        // Host and path are joined without the scheme, so the check does not depend on which
        // scheme the link uses.
        assertEquals("www.example.com/tours/203/availability", availability.getData().getHost() + availability.getData().getPath());
        main.onBackPressed();
        AppHost.drawFrames(main, 1000);
        assertFalse(((DrawerLayout) drawer.getParent()).isDrawerOpen(drawer));

        // The review page of this operator (12), tour (203) and departure date.
        AppHost.tapActionBarItem(main, R.id.action_leave_review);
        Intent review = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("www.example.com/reviews", review.getData().getHost() + review.getData().getPath());
        // The fragment reads operator-tour-date: 12, 203, and the departure ten days from today as
        // yyyyMMdd.
        assertEquals("12-203-" + ChatSteps.date(10, "yyyyMMdd"), review.getData().getFragment());
    }
}
