/*
 * Robolectric test that a photo can be the first post of a meet not yet created. A logged-in
 * search finds the Iceland Ring Road date 82 days out, and the photo button's neutral choice
 * starts an ACTION_PICK. The pick is answered with a 640 x 480 JPEG written to the DCIM folder.
 * Once the "Post this photo?" screen is accepted, the chat must show two rows: the default "Posted
 * a photo" text first, then a row whose image view is visible.
 */
package com.fenvobex.meet.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CreateMeetPhotoTest {

    @Test
    public void aPhotoAsTheFirstPostCreatesTheMeetWithItsDefaultMessageThenPostsThePhoto() throws Exception {
        final MainActivity main = FindMeetSteps.startApp();
        FindMeetSteps.logInOnProfileTab(main);
        FindMeetSteps.openFindMeet(main);
        FindMeetSteps.chooseOperator(main, "Northwind Adventures");
        FindMeetSteps.chooseTour(main, "Iceland Ring Road");
        FindMeetSteps.findMeets(main);
        FindMeetSteps.tapRow(main, FindMeetSteps.date(82));

        // Photo -> Pick photo -> the gallery's picture -> Post this photo? -> accept.
        FindMeetSteps.tap(main.findViewById(R.id.MeetChatFragment_SendImage));
        // Here the neutral button leads to the gallery pick. In TakePhotoTest the positive button
        // leads to the permission request and then the camera.
        FindMeetSteps.press(main, DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ring.jpg");
        // The DCIM folder must exist before ImageIO writes the file into it.
        photo.getParentFile().mkdirs();
        // A new BufferedImage has no drawn pixels, so this writes an all-black 640 x 480 RGB JPEG.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppHost.idle();
        assertEquals("Title: Post this photo?", AppHost.screen(main).get(0));
        AppHost.tapMenuItem(main, R.id.action_accept);

        // The meet's first comment is the default message, then comes the photo.
        AppHost.runUntil(() -> AppHost.rows(FindMeetSteps.shownList(main)).size() == 2);
        assertEquals("Title: Iceland Ring Road / " + FindMeetSteps.date(82), AppHost.screen(main).get(0));
        ListView chat = FindMeetSteps.shownList(main);
        List<String> rows = AppHost.rows(chat);
        assertTrue(rows.get(0), rows.get(0).startsWith("Today | Anna Berg Posted a photo | "));
        // The second row's view is built straight from the adapter, so its image view is checked
        // without scrolling it onto the screen.
        assertEquals(View.VISIBLE, chat.getAdapter().getView(1, null, chat)
                .findViewById(R.id.MeetChatListItem_ImageDummy).getVisibility());
    }
}
