/*
 * Robolectric test of posting a camera photo in a meet chat. Tapping the photo button and
 * confirming the dialog makes the app ask for external storage write permission, and the camera
 * must start only after that permission is granted. The test then writes a small JPEG at the
 * output path the app put in the camera intent and returns RESULT_OK. It waits for the server to
 * hold a comment of type 1 and for the chat to grow to four rows.
 */
package com.fenvobex.meet.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {

    /**
     * The single permission expected in the request. It is used both to check the request and to
     * answer it.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        AppHost.startServer();
        AppHost.addCamera();
    }

    @Test
    public void theCameraOpensOnceThePhotoMayBeStoredAndItsPhotoIsPosted() {
        final MainActivity main = ChatSteps.startApp();
        ChatSteps.logIn(main);
        ChatSteps.openMeet(main, "Iceland Ring Road");

        // Storage refused: no camera.
        ShadowActivity.PermissionsRequest request = tapTakePhoto(main);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        AppHost.idle();
        // When the permission is denied, no image-capture start may be queued.
        assertNull(startedCamera(main));

        // Storage granted: the camera takes the photo into the file the app names, and it is posted.
        request = tapTakePhoto(main);
        // The grant is recorded in the shadow application before the callback, so a permission
        // check made inside onRequestPermissionsResult sees it.
        shadowOf(ChatSteps.app()).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        ShadowActivity.IntentForResult camera = startedCamera(main);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 64 x 48 JPEG at the Uri's path, where the camera would have saved the photo.
        ChatSteps.jpeg(new File(output.getPath()), 64, 48);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppHost.runUntil(() -> ChatSteps.serverComments(3001).contains("\"comment_type\":1"));
        AppHost.runUntil(() -> ChatSteps.chatRows(main).size() == 4);
    }

    /** The camera start the app asked for since last looked, or null. */
    private static ShadowActivity.IntentForResult startedCamera(MainActivity main) {
        ShadowActivity.IntentForResult started;
        // Drains the queue of activities started for result and skips any intent that is not image
        // capture. Each call consumes what it reads, so a later call sees only later starts.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
                return started;
            }
        }
        return null;
    }

    private static ShadowActivity.PermissionsRequest tapTakePhoto(MainActivity main) {
        main.findViewById(R.id.MeetChatFragment_SendImage).performClick();
        AppHost.idle();
        AppHost.dialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The permission request made in answer to the dialog's positive button.
        return shadowOf(main).getLastRequestedPermission();
    }
}
