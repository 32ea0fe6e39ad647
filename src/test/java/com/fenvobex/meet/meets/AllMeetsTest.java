package com.fenvobex.meet.meets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.AddCommentRequest;
import com.fenvobex.meet.ui.common.fragment.AllMeetsListFragment;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AllMeetsTest {

    @Test
    public void firstPageThenPullToRefreshNextPagesAndCovers() {
        AppHost.startServer();
        List<String> requests = MeetsScreen.recordRequests();
        MainActivity main = AppHost.launchLaterRun();
        ListView list = AppHost.tabList(main, AllMeetsListFragment.class);

        // The first page came with the start-up (InitialMeetsLoaded): five meets, newest comment
        // first, and the referral promo in second place.
        AppHost.runUntil(() -> AppHost.rows(list).size() == 6);
        List<String> rows = AppHost.rows(list);
        String departs = LocalDate.now().plusDays(12).format(DateTimeFormatter.ofPattern("MMMM dd, yyyy", Locale.US));
        assertTrue(rows.get(0), rows.get(0).startsWith("Departs | " + departs + " | 1 h | Iceland Ring Road | 8 days by Northwind Adventures"));
        assertTrue(rows.get(0), rows.get(0).contains("Anna Berg Great, I'll write when I know my flight."));
        assertTrue(rows.get(1), rows.get(1).contains("Invite your friends"));
        assertTrue(rows.get(5), rows.get(5).contains("Lofoten Islands Hike") && rows.get(5).contains("posted a photo"));
        assertEquals(1, count(requests, "/api/meets?"));

        // Someone comments in an older meet; pulling the list down shows it on top.
        AddCommentRequest comment = new AddCommentRequest(MeetsScreen.app());
        comment.addParameter("id", 3006);
        comment.addParameter("traveller", "5002");
        comment.addParameter("comment", "Mine is rated to -10, fine so far.");
        RequestHandler.executeRequest(comment);
        MeetsScreen.pullDown(list);
        AppHost.runUntil(() -> AppHost.rows(list).get(0).contains("Patagonia Trek"));
        assertTrue(AppHost.rows(list).get(0).contains("Marco Rossi Mine is rated to -10, fine so far."));
        assertEquals(6, AppHost.rows(list).size());

        // Scrolling to the end appends page 2.
        AppHost.runUntil(() -> {
            MeetsScreen.scrollToEnd(list);
            return AppHost.rows(list).size() == 8;
        });
        assertTrue(AppHost.rows(list).get(7).contains("The lemon terraces were the best part."));
        // Page 3 is empty: it changes nothing, and paging ends there. A few seconds untouched ask
        // for no further page, the footer is gone, and the list stays at its end.
        AppHost.runUntil(() -> {
            MeetsScreen.scrollToEnd(list);
            return MeetsScreen.contains(requests, "page=3");
        });
        long untouched = System.currentTimeMillis() + 3000;
        AppHost.runUntil(() -> System.currentTimeMillis() > untouched && AppHost.requestsDone());
        AppHost.idle();
        assertEquals(8, AppHost.rows(list).size());
        assertFalse(MeetsScreen.contains(requests, "page=4"));
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());

        // A pull-down refresh asks for page 1 again, and paging starts again.
        list.setSelection(0);
        AppHost.idle();
        int firstPages = count(requests, "page=1&");
        MeetsScreen.pullDown(list);
        AppHost.runUntil(() -> count(requests, "page=1&") > firstPages && AppHost.requestsDone());
        AppHost.idle();
        assertEquals(1, list.getFooterViewsCount());

        // Covers off: rows show the operator alone instead of duration and operator.
        assertTrue(AppHost.menuItem(main, R.id.action_show_meet_covers).isChecked());
        AppHost.tapMenuItem(main, R.id.action_show_meet_covers);
        assertFalse(AppHost.menuItem(main, R.id.action_show_meet_covers).isChecked());
        assertTrue(AppHost.rows(list).get(0), AppHost.rows(list).get(0).contains("| Patagonia Trek | Blue Ridge Expeditions |"));

        // Halfway through a swipe towards My meets, the pages move sideways only, none up or down.
        ViewPager tabs = (ViewPager) main.findViewById(R.id.MainActivity_FragmentContainer);
        tabs.beginFakeDrag();
        tabs.fakeDragBy(-tabs.getWidth() / 2f);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            assertEquals(0f, tabs.getChildAt(i).getTranslationY(), 0f);
        }
        tabs.endFakeDrag();
    }

    private static int count(List<String> lines, String part) {
        int count = 0;
        synchronized (lines) {
            for (String line : lines) {
                count += line.contains(part) ? 1 : 0;
            }
        }
        return count;
    }
}
