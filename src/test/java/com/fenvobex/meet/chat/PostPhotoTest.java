/*
 * Posts a photo to meet 3004 from the gallery while logged in. A picked file that does not decode
 * is refused with a toast, and nothing reaches the server. A real JPEG is confirmed and posted,
 * and once the chat's reload has brought its comment, it opens in the gallery as photo 2 of 2,
 * with the meet's earlier photo one swipe back. The pick helper chooses the gallery in the photo
 * dialog and returns the file as the picker's result.
 */
package com.fenvobex.meet.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.MeetComment;
import com.fenvobex.meet.ui.common.view.ChatListView;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PostPhotoTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void aPickedPhotoIsConfirmedPostedAndOpensInTheGalleryBesideTheMeetsOtherPhoto() throws Exception {
        final MainActivity main = ChatSteps.startApp();
        ChatSteps.logIn(main);
        ChatSteps.openMeet(main, "Lofoten Islands Hike");

        // A file of the gallery that is no picture (it decodes to nothing, as on a device) is not
        // posted, and the chat says so.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "notes.jpg");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "Packing list: boots".getBytes("UTF-8"));
        pick(main, notes);
        AppHost.tapActionBarItem(main, R.id.action_accept);
        AppHost.idle();
        assertEquals("The photo could not be loaded.", ShadowToast.getTextOfLatestToast());
        // Splitting the JSON on the photo marker gives one more piece than there are photo
        // comments: 2 pieces means only the earlier photo, so the bad file was not posted.
        assertEquals(2, ChatSteps.serverComments(3004).split("\"comment_type\":1").length);

        pick(main, ChatSteps.jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "reine.jpg"), 640, 480));

        AppHost.tapActionBarItem(main, R.id.action_accept);
        // 3 pieces means two photo comments, the earlier one and the new one.
        AppHost.runUntil(() -> ChatSteps.serverComments(3004).split("\"comment_type\":1").length == 3);
        // Tapped once the chat's reload has brought the photo's comment from the server.
        AppHost.runUntil(() -> ChatSteps.chatRows(main).size() == 3 && ((MeetComment) AppHost.shownList(main,
                ChatListView.class).getItemAtPosition(2)).getCommentId() != null);

        // The new photo opens in the gallery, and the meet's earlier photo is a swipe away.
        AppHost.shownList(main, ChatListView.class).performItemClick(null, 2, 0);
        AppHost.idle();
        // The new photo is second of the meet's two photos.
        assertEquals("Title: Lofoten Islands Hike photos / Photo 2 of 2", AppHost.screen(main).get(0));
        // The overlay names who added the photo and the day, which is today for this one.
        assertEquals("Anna Berg added this on " + ChatSteps.date(0, "MMMM dd, yyyy"), overlay(main));
        ((ViewPager) main.findViewById(R.id.ImageGalleryPager)).setCurrentItem(0);
        AppHost.idle();
        assertEquals("Title: Lofoten Islands Hike photos / Photo 1 of 2", AppHost.screen(main).get(0));
        // The earlier photo is dated 4290 minutes before now, turned into milliseconds at 60000
        // per minute.
        assertEquals("Anna Berg added this on " + new SimpleDateFormat("MMMM dd, yyyy")
                .format(new Date(System.currentTimeMillis() - 4290 * 60000L)), overlay(main));
    }

    /** This device has no camera: the file is picked from the gallery, up to the screen that confirms it. */
    private static void pick(MainActivity main, File file) {
        // The dialog's neutral button is Pick photo, and it has to start an ACTION_PICK activity
        // for a result.
        main.findViewById(R.id.MeetChatFragment_SendImage).performClick();
        AppHost.idle();
        assertEquals("Post a photo | Take a new photo or pick one from your gallery. | Pick photo | Cancel",
                AppHost.texts(AppHost.dialog(main).getWindow().getDecorView()));
        AppHost.dialog(main).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppHost.idle();
        // The confirm screen stays until action_accept is tapped.
        assertEquals("Title: Post this photo?", AppHost.screen(main).get(0));
    }

    /**
     * The text of the gallery's info overlay for the photo shown.
     */
    private static String overlay(MainActivity main) {
        return AppHost.texts(main.findViewById(R.id.ImageGallery_EntryInfoContainer));
    }
}
