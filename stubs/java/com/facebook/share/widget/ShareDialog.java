/*
 * Stand-in for the Facebook SDK's ShareDialog, which can't be had here: no dialog is shown and
 * nothing is posted; show() reports a successful share to the registered callback, later on the
 * main looper as the real dialog's result arrives. The system property facebook.share set to
 * "cancel" (the user backs out) or "error" (the post fails) reports that instead.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        mCallback = callback;
    }

    public void show(ShareLinkContent content) {
        final FacebookCallback<Sharer.Result> callback = mCallback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                String outcome = System.getProperty("facebook.share", "success");
                if ("cancel".equals(outcome)) {
                    callback.onCancel();
                } else if ("error".equals(outcome)) {
                    callback.onError(new FacebookException());
                } else {
                    callback.onSuccess(new Sharer.Result());
                }
            }
        });
    }
}
