/*
 * Drives one launch of the app through an offline start, a reconnection, a refresh that fails and
 * a page load that fails, in that order. Each stage builds on the state the previous one leaves
 * behind. The retry after reconnecting fills the list with six rows, and the page 2 check counts
 * from those. The recorded request log, the toast count and the list's empty view are what the
 * assertions read.
 */
package com.fenvobex.meet.meets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.fragment.AllMeetsListFragment;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.host.AppHost;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Test
    public void offlineStartShowsNoConnectionThenReconnectResendsAndRetries() {
        AppHost.startServer();
        // The request log is taken before launch so that later checks can find requests sent at
        // any point of the run.
        List<String> requests = MeetsScreen.recordRequests();
        // The device starts without a network, and the server can't be reached.
        ApiServer.stop();
        AppHost.setNetworkConnected(false);
        MainActivity main = AppHost.launchLaterRun();
        ListView list = AppHost.tabList(main, AllMeetsListFragment.class);

        // The network warning must be the latest dialog, and it is dismissed before the test waits
        // on the list's empty view.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(warning.getWindow().getDecorView()).contains(main.getString(R.string.dialog_warning_network_unavailable_title)));
        warning.dismiss();
        AppHost.runUntil(() -> list.getEmptyView().getVisibility() == View.VISIBLE);
        // The expected string is the empty view's texts in order, joined by " | ", the same form
        // AppHost.texts gives everywhere in these tests.
        assertEquals("No meets to show | Check your internet connection and tap to try again.", AppHost.texts(list.getEmptyView()));

        // Trying again while offline only says so.
        list.getEmptyView().findViewById(R.id.EmptyList_Action).performClick();
        // Idling lets the click's handling post its toast before the latest toast is read.
        AppHost.idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        // The network and the server are back: the app says so and sends the notifications
        // setting again.
        ApiServer.start(ApiServer.portOf(main.getString(R.string.live_server)));
        AppHost.setNetworkConnected(true);
        // The toast is read straight after the network is switched back on, with no idling in
        // between.
        assertEquals("You are online again", ShadowToast.getTextOfLatestToast());
        AppHost.runUntil(() -> MeetsScreen.contains(requests, "answered POST /api/device/notifications"));

        list.getEmptyView().findViewById(R.id.EmptyList_Action).performClick();
        // With the server back, tapping the empty view's action loads the first page of six rows.
        AppHost.runUntil(() -> AppHost.rows(list).size() == 6);

        // The server goes away again: a refresh that fails says so once.
        ApiServer.stop();
        // The toast count is taken before the pull-down so the check below can require exactly one
        // new toast.
        int toasts = ShadowToast.shownToastCount();
        MeetsScreen.pullDown(list);
        AppHost.runUntil(() -> ShadowToast.shownToastCount() > toasts && AppHost.requestsDone());
        // Time moves on another 100 ms after the first toast and the requests finishing; a second
        // error toast in that window would make the count toasts + 2 and fail.
        AppHost.advance(100);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.toast_server_error), ShadowToast.getTextOfLatestToast());
        // The failed refresh keeps the six rows already shown.
        assertEquals(6, AppHost.rows(list).size());

        // Page 2, asked for while the server is away, is asked for again once it is back.
        int failed = ShadowToast.shownToastCount();
        // Scrolling is repeated inside the condition because a single scroll may not reach the end
        // or set off the page request before the error toast.
        AppHost.runUntil(() -> {
            MeetsScreen.scrollToEnd(list);
            return ShadowToast.shownToastCount() > failed && AppHost.requestsDone();
        });
        AppHost.idle();
        ApiServer.start(ApiServer.portOf(main.getString(R.string.live_server)));
        // The log is cleared once the server is back, so the checks below see only requests sent
        // after the restart.
        requests.clear();
        AppHost.runUntil(() -> {
            MeetsScreen.scrollToEnd(list);
            return MeetsScreen.contains(requests, "answered GET /api/meets") && AppHost.requestsDone();
        });
        AppHost.idle();
        // The log itself is the failure message, so a missing page=2 request shows what was sent
        // instead.
        assertTrue(requests.toString(), MeetsScreen.contains(requests, "page=2"));
        // Page 2 adds two rows to the first page's six: 6 + 2 = 8.
        assertEquals(8, AppHost.rows(list).size());
    }
}
