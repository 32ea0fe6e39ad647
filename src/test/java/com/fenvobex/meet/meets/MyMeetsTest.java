package com.fenvobex.meet.meets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.event.MeetDownloadEnded;
import com.fenvobex.meet.network.LoginResponseListener;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.LogInRequest;
import com.fenvobex.meet.network.request.SubscribeMeetRequest;
import com.fenvobex.meet.service.MeetDataDownloadService;
import com.fenvobex.meet.ui.common.fragment.AllMeetsListFragment;
import com.fenvobex.meet.ui.common.fragment.MyMeetsListFragment;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MyMeetsTest {

    @Test
    public void loggingInDownloadsMyMeetsWithProgressThenTapAndSynchronize() throws Exception {
        AppHost.startServer();
        MainActivity main = AppHost.launchLaterRun();
        ListView all = AppHost.tabList(main, AllMeetsListFragment.class);
        ListView mine = AppHost.tabList(main, MyMeetsListFragment.class);
        main.getSupportActionBar().getTabAt(1).select();
        AppHost.idle();
        assertEquals("Tabs: All meets [My meets] Profile Settings", AppHost.screen(main).get(1));
        assertEquals("You don't follow any meets yet | Find the meet for your tour and follow it to see it here.",
                AppHost.texts(mine.getEmptyView()));

        // Marco logs in: his three meets are downloaded one after the other. The system is slow to
        // hand the later downloads to the download service.
        LogInRequest logIn = new LogInRequest(MeetsScreen.app());
        logIn.addParameter("email", "marco@example.com");
        logIn.addParameter("password", "meet1234");
        RequestHandler.executeRequestAsync(logIn, new LoginResponseListener());
        List<Intent> downloads = new ArrayList<>();
        runHoldingDownloads(downloads, () -> downloads.size() >= 3);
        deliver(downloads.remove(0));
        runHoldingDownloads(downloads, () -> AppHost.rows(mine).size() == 1);
        assertEquals(1, mine.getHeaderViewsCount());
        String header = AppHost.texts(mine.getAdapter().getView(0, null, mine));
        String departs = LocalDate.now().plusDays(12).format(DateTimeFormatter.ofPattern("dd. MM. yyyy", Locale.US));
        assertTrue(header, header.matches("Downloaded \\d of 3 meets \\| Downloading Iceland Ring Road " + departs + "…"));

        // A tap on the meet below the header opens that meet's chat.
        int position = mine.getHeaderViewsCount();
        mine.performItemClick(mine.getChildAt(position - mine.getFirstVisiblePosition()), position, 0);
        runHoldingDownloads(downloads, () -> true);
        String chatDate = LocalDate.now().plusDays(12).format(DateTimeFormatter.ofPattern("MMMM dd, yyyy", Locale.US));
        assertEquals("Title: Iceland Ring Road / " + chatDate, AppHost.screen(main).get(0));
        main.onBackPressed();
        runHoldingDownloads(downloads, () -> true);

        for (Intent download : downloads) {
            deliver(download);
        }
        AppHost.runUntil(() -> AppHost.rows(mine).size() == 3 && mine.getHeaderViewsCount() == 0);
        assertTrue(MeetsScreen.contains(AppHost.rows(mine), "Andalusian Highlights"));

        // Two downloads that end in one pass of the main loop both reload the list, which stays whole.
        EventBus.getDefault().post(new MeetDownloadEnded(3001, true));
        EventBus.getDefault().post(new MeetDownloadEnded(3002, true));
        AppHost.idle();
        assertEquals(3, AppHost.rows(mine).size());

        // The covers setting is kept per tab: off here, still on under All meets.
        AppHost.tapMenuItem(main, R.id.action_show_meet_covers);
        assertTrue(AppHost.rows(mine).get(0), AppHost.rows(mine).get(0).contains("| Northwind Adventures |"));
        assertTrue(AppHost.rows(all).get(0), AppHost.rows(all).get(0).contains("8 days by Northwind Adventures"));

        // On another device Marco leaves the Andalusia meet and follows the Patagonia one;
        // Synchronize drops the one and downloads the other.
        subscribe(3002, 0);
        subscribe(3006, 1);
        AppHost.tapMenuItem(main, R.id.action_synchronize);
        AppHost.runUntil(() -> MeetsScreen.contains(AppHost.rows(mine), "Patagonia Trek")
                && mine.getHeaderViewsCount() == 0);
        assertEquals(3, AppHost.rows(mine).size());
        assertFalse(MeetsScreen.contains(AppHost.rows(mine), "Andalusian Highlights"));
    }

    /**
     * Runs the main looper until the condition holds (at least once), keeping the starts of the
     * download service back.
     */
    private static void runHoldingDownloads(List<Intent> held, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent start; (start = shadowOf(MeetsScreen.app()).getNextStartedService()) != null; ) {
                if (start.getComponent().getClassName().equals(MeetDataDownloadService.class.getName())) {
                    held.add(start);
                } else {
                    deliver(start);
                }
            }
        } while (!condition.call());
    }

    private static int sStartId;

    /** Hands a start on to its service, as the system does. */
    private static void deliver(Intent start) {
        AppHost.service(start).onStartCommand(start, 0, ++sStartId);
    }

    private static void subscribe(long meetId, int subscribe) {
        SubscribeMeetRequest request = new SubscribeMeetRequest(MeetsScreen.app());
        request.addParameter("traveller_id", "5002");
        request.addParameter("meet_id", meetId);
        request.addParameter("subscribe", subscribe);
        RequestHandler.executeRequest(request);
    }
}
