/*
 * Forwards GCM broadcasts to CommentReceiverService while holding a wake lock, but only when
 * notifications are enabled in Preferences; the service releases that lock with
 * completeWakefulIntent.
 */
package com.fenvobex.meet.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.fenvobex.meet.persistance.binary.Preferences;

/**
 * A broadcast receiver which handles GCM comment notifications
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Preferences.getInstance(context.getApplicationContext()).areNotificationsEnabled()) {
            // start the CommentReceiverService
            ComponentName comp = new ComponentName(context.getPackageName(),
                    CommentReceiverService.class.getName());
            // The explicit component makes this same intent, extras included, start the service.
            startWakefulService(context, intent.setComponent(comp));
            setResultCode(Activity.RESULT_OK);
        }
    }
}
