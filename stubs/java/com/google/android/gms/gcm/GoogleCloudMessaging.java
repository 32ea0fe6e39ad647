/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which can't be had here. register
 * answers a registration id made from the app's package and the sender ids, the same for the same
 * app and senders. getMessageType reads the "message_type" extra of a received intent, as GCM
 * delivers it, and answers MESSAGE_TYPE_MESSAGE when there is none.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging sInstance;

    private final String mPackageName;

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        return "local-registration:" + mPackageName + ":" + TextUtils.join(",", senderIds);
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return (messageType == null) ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
