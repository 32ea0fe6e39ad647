package com.fenvobex.meet.meets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.model.TourIncludable;
import com.fenvobex.meet.model.TourMetaData;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.TourInfoRequest;
import com.fenvobex.meet.persistance.database.DatabaseHelper;
import com.fenvobex.meet.settings.SettingsSteps;
import com.fenvobex.meet.ui.common.fragment.FragmentId;
import com.fenvobex.meet.ui.common.fragment.TourInfoFragment;
import com.fenvobex.meet.ui.common.view.ChatListView;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.ActiveUser;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.SQLException;
import java.util.Arrays;

import stubs.host.AppHost;

/**
 * A followed meet's tour is stored with its lists (included, not included, itinerary, optional
 * extras); the tour info drawer reads it back from there before its own request answers.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredTourTest {

    private static final long RING_ROAD = 201;

    @Test
    public void aTourOfTwoMeetsKeepsItsListsTheDrawerRefreshesItAndUnfollowingRemovesIt() throws SQLException {
        AppHost.startServer();
        // Marco follows 3001, 3002 and 3005; 3001 and 3005 both go on the Ring Road tour, so the
        // second download finds that tour already stored.
        MeetsScreen.logIn("marco@example.com");
        ActiveUser user = ActiveUser.getInstance(MeetsScreen.app());
        AppHost.runUntil(() -> user.getSubscribedMeets().size() == 3);
        assertRingRoadStored();

        // Its chat's drawer shows the stored tour at once, then the server's: each extra once.
        final MainActivity main = AppHost.launchLaterRun();
        SettingsSteps.openMeet(main, "Iceland Ring Road");
        AppHost.runUntil(() -> !AppHost.rows(AppHost.shownList(main, ChatListView.class)).isEmpty());
        AppHost.tapActionBarItem(main, R.id.action_info);
        AppHost.drawFrames(main, 1000);
        final TourInfoFragment drawer = (TourInfoFragment) main.getSupportFragmentManager().findFragmentByTag(
                FragmentId.MEET_CHAT.toString()).getChildFragmentManager().findFragmentById(R.id.MeetChatFragment_TourInfoContainer);
        AppHost.runUntil(drawer::isDataLoaded);
        AppHost.idle();
        String info = AppHost.texts(drawer.getView());
        assertTrue(info, info.contains("Optional extras | Glacier hike (€95) | Whale watching from Husavik (€80)"));
        assertEquals(info.indexOf("Glacier hike"), info.lastIndexOf("Glacier hike"));

        // A tour stored without its optional extras (as the app stored them before keeping them)
        // gets them from the drawer's request.
        RuntimeExceptionDao<TourMetaData, Long> metaDataDao = helper().getRuntimeExceptionDao(TourMetaData.class);
        DeleteBuilder<TourMetaData, Long> metaData = metaDataDao.deleteBuilder();
        metaData.where().eq("tour_id", RING_ROAD);
        metaData.delete();
        TourInfoRequest request = new TourInfoRequest(MeetsScreen.app());
        request.addParameter("tour_id", RING_ROAD);
        RequestHandler.executeRequest(request);
        assertRingRoadStored();

        // Unfollowing both meets of the tour removes it with all its rows.
        user.removeSubscribedMeet(3001);
        user.removeSubscribedMeet(3005);
        RuntimeExceptionDao<TourIncludable, Long> includableDao = helper().getRuntimeExceptionDao(TourIncludable.class);
        assertNull(storedRingRoad());
        assertEquals(0, metaDataDao.queryForEq("tour_id", RING_ROAD).size());
        assertEquals(0, includableDao.queryForEq("tour_id", RING_ROAD).size());
    }

    private static void assertRingRoadStored() {
        Tour tour = storedRingRoad();
        assertEquals(4, tour.getIncluded().size());
        assertEquals(3, tour.getNotIncluded().size());
        assertEquals(6, tour.getItinerary().size());
        assertEquals(Arrays.asList("Glacier hike (€95)", "Whale watching from Husavik (€80)"), tour.getOptionalExtras());
    }

    /** The tour as the drawer reads it from the database. */
    private static Tour storedRingRoad() {
        RuntimeExceptionDao<Tour, Long> tourDao = helper().getRuntimeExceptionDao(Tour.class);
        return tourDao.queryForId(RING_ROAD);
    }

    private static DatabaseHelper helper() {
        return DatabaseHelper.getInstance(MeetsScreen.app());
    }
}
