package com.fenvobex.meet.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.fenvobex.meet.ui.common.view.ChatListView;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class OpenMeetLinkTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void aLinkOpensItsMeetWhileAnotherMeetsChatWaitsBeneath() {
        final MainActivity main = ChatSteps.startApp();
        ChatSteps.openMeet(main, "Lofoten Islands Hike");
        // Its photo opens in the gallery, over the chat.
        AppHost.shownList(main, ChatListView.class).performItemClick(null, 1, 0);
        AppHost.idle();
        assertEquals("Title: Lofoten Islands Hike photos / Photo 1 of 1", AppHost.screen(main).get(0));

        // A link to the Andalusian meet is opened, as the system hands it to the running app.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fenvobexmeet://open_meet?meet_id=3002"));
        // The component comes from the app's own intent filters, as it would for a link opened
        // from outside.
        link.setComponent(link.resolveActivity(ChatSteps.app().getPackageManager()));
        ChatSteps.app().startActivity(link.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The checks that follow read main, so the linked meet has to show in that same running
        // activity.
        AppHost.deliverNextActivityStart();
        AppHost.runUntil(() -> !ChatSteps.chatRows(main).isEmpty());
        // The title line carries the meet's date, ten days from today.
        assertEquals("Title: Andalusian Highlights / " + ChatSteps.date(10, "MMMM dd, yyyy"), AppHost.screen(main).get(0));
        assertTrue(ChatSteps.chatRows(main).get(0).contains("Who wants to see a flamenco show"));

        // Back leads through the gallery to the first chat again.
        main.onBackPressed();
        AppHost.idle();
        assertEquals("Title: Lofoten Islands Hike photos / Photo 1 of 1", AppHost.screen(main).get(0));
        main.onBackPressed();
        AppHost.idle();
        assertTrue(AppHost.screen(main).get(0).startsWith("Title: Lofoten Islands Hike / "));
        assertTrue(ChatSteps.chatRows(main).get(0).contains("Practising on the local hills"));
    }
}
