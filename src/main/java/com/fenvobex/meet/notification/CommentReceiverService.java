/*
 * Turns incoming push messages into per-meet Android notifications. GcmBroadcastReceiver starts
 * the service with a wakeful intent. onStartCommand keeps that intent and hands it to
 * handleMessage, which checks login and message type, parses the extras into a Meet with
 * readNotification and passes it to buildNotification. The builder, intent and meet wait in fields
 * until showNotification runs, either at once or after the user icon loads; it then asks the
 * listener, posts or skips the notification, plays a sound and releases the wake lock. A per-meet
 * count, raised on each message and dropped on dismissal, drives the badge number.
 */
package com.fenvobex.meet.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat.Builder;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.network.request.AbstractAPIRequest;
import com.fenvobex.meet.ui.common.image.ImageManager;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.CrashLogger;
import com.fenvobex.meet.util.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * A service which listens to incoming GCM comment notifications and builds Android notifications
 */
public class CommentReceiverService extends Service {

    /**
     * Passed to the image loader as both the width and the height of the large icon.
     */
    private static final int NOTIFICATION_ICON_DIMENSION_DP = 64;

    /**
     * Set on the intent that opens MainActivity when the notification is tapped; the meet ID
     * travels as the long extra "meet_id".
     */
    public static final String ACTION_NOTIFICATION_OPEN_MEET = "com.fenvobex.meet.intent.action.NOTIFICATION_CLICKED";
    /**
     * Sent by each notification's delete intent and caught by NotificationDismissedReceiver, which
     * onCreate registers for this action.
     */
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.fenvobex.meet.intent.action.NOTIFICATION_DISMISSED";

    private NotificationManager mNotificationManager;
    /**
     * Large icon used whenever no user picture is set on the builder.
     */
    private Bitmap mPlaceHolderUserIcon;
    /**
     * Set by a bound client; when non-null, showNotification lets it veto the notification and
     * plays the resumed sound instead of the paused one.
     */
    private CommentListener mListener;
    /**
     * These three fields carry one message's state to showNotification, which clears the meet and
     * intent afterwards. Across the asynchronous icon load, that message's NotificationIconListener
     * keeps them and puts them back, since another message may arrive in between.
     */
    private Builder mCurrentNotificationBuilder;
    private Intent mCurrentIntent;
    private Meet mCurrentMeet;

    /**
     * Both become null when preparing either sound fails, and each use checks for null.
     */
    private MediaPlayer mResumedSoundPlayer;
    private MediaPlayer mPausedSoundPlayer;

    private NotificationDismissedReceiver mNotificationDismissedReceiver;

    // meet ID->comment count
    private HashMap<Long, Integer> mNotificationCount;

    /**
     * Lets a bound client take over comment messages; it is held in mListener.
     */
    public interface CommentListener {

        /**
         * Called when the comment was received and the notification is about to be generated.
         *
         * @param meet meet representing a notification
         * @return true if built-in notification should NOT be generated
         */
        boolean onCommentReceived(Meet meet);

        /**
         * Called when the notification is clicked on by the user.
         *
         * @param bundle a notification extras
         */
        void onCommentNotificationClicked(Bundle bundle);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CommentReceiverBinder(this);
    }

    /**
     * Runs before any onStartCommand, so the count map, placeholder icon and manager exist for
     * every message.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        createMediaPlayers();

        mNotificationCount = new HashMap<Long, Integer>();
        mPlaceHolderUserIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_user_placeholder)).getBitmap();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationDismissedReceiver = new NotificationDismissedReceiver();
        getApplicationContext().registerReceiver(mNotificationDismissedReceiver, new IntentFilter(ACTION_NOTIFICATION_DISMISSED));
    }

    /**
     * Prepares two short notification-stream sounds from raw resources. Any setup exception stops,
     * releases and nulls both players, so a failure on the paused sound also drops the resumed
     * one.
     */
    private void createMediaPlayers() {

        mResumedSoundPlayer = new MediaPlayer();
        mPausedSoundPlayer = new MediaPlayer();
        mResumedSoundPlayer.setLooping(false);
        mPausedSoundPlayer.setLooping(false);
        mResumedSoundPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        mPausedSoundPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

        boolean needsReleasing = false;

        try {

            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.sd_comment_received_resumed);
            mResumedSoundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mResumedSoundPlayer.prepare();

            afd = getResources().openRawResourceFd(R.raw.sd_comment_received_paused);
            mPausedSoundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mPausedSoundPlayer.prepare();
        } catch (IllegalArgumentException e) {
            needsReleasing = true;
        } catch (IllegalStateException e) {
            needsReleasing = true;
        } catch (IOException e) {
            needsReleasing = true;
        } finally {
            if (needsReleasing) {
                mResumedSoundPlayer.stop();
                mPausedSoundPlayer.stop();
                mResumedSoundPlayer.release();
                mPausedSoundPlayer.release();
                mResumedSoundPlayer = null;
                mPausedSoundPlayer = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags | Service.START_FLAG_REDELIVERY, startId);
        if (intent != null) {
            // The intent is kept so showNotification can release its wake lock later, possibly
            // from the icon callback.
            mCurrentIntent = intent;
            handleMessage(intent);
        }
        return result;
    }

    public void setListener(CommentListener listener) {
        mListener = listener;
    }

    /**
     * Only a logged-in user's plain messages with non-empty extras and a meet that
     * readNotification accepts go on to buildNotification, which then takes over releasing the
     * wake lock; every other path releases it at the end.
     */
    private void handleMessage(Intent intent) {

        if (ActiveUser.getInstance(getApplicationContext()).isLoggedIn()) {

            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle

                if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
                        && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                        mCurrentMeet = readNotification(extras);
                        if (mCurrentMeet != null) {
                            buildNotification(mCurrentMeet);
                            return;
                        }
                    }
                }
            }
        }
        // No notification is shown for this message, so its wake lock is released here.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Returns null for the test tour when test tours are disabled. tour_id and meet_id must hold
     * numeric strings, since Long.valueOf throws on anything else, null included.
     */
    private Meet readNotification(Bundle extras) {

        Meet meet = new Meet();
        Tour tour = new Tour();
        String tourName = extras.getString("tour");

        // the test tour is ignored unless test tours are enabled
        if (getResources().getBoolean(R.bool.test_tours_enabled) || !Constants.TEST_TOUR_NAME.equals(tourName)) {

            tour.setTourName(tourName);
            tour.setTourId(Long.valueOf(extras.getString("tour_id")));
            meet.setTour(tour);

            Date date = StringUtils.getDateFromString(extras.getString("departure_date"), Constants.DEPARTURE_DATE_FORMAT_PUSH);
            meet.setId(Long.valueOf(extras.getString("meet_id")));
            meet.setLastComment(extras.getString("last_comment"));
            meet.setDepartureDate(date);
            String userIconPath = extras.getString("userpic");

            // relative icon paths are resolved against the API host
            if (!StringUtils.isEmptyOrNull(userIconPath)) {

                userIconPath = userIconPath.replace("\\", "");
                if (!userIconPath.contains("://")) {
                    userIconPath = AbstractAPIRequest.getApiRequestHost(getApplicationContext()).concat(userIconPath);
                }
            } else {
                // An empty path is stored as null.
                userIconPath = null;
            }

            meet.setUserIconPath(userIconPath);
            meet.setLastCommentAuthor(extras.getString("last_comment_author"));
        } else {
            meet = null;
        }

        return meet;
    }

    private boolean notifyListener(Meet meet) {
        return mListener != null ? mListener.onCommentReceived(meet) : false;
    }

    private void buildNotification(Meet meet) {

        // The count for this meet goes up by one per message: the first message for meet 7 stores
        // 1, the next stores 2, and only then is setNumber(2) applied.
        long meetId = meet.getId();
        Integer commentCount = mNotificationCount.get(meetId);
        mNotificationCount.put(meetId, commentCount != null ? commentCount + 1 : 1);
        commentCount = mNotificationCount.get(meetId);

        // set up user icon
        String userIconPath = meet.getUserIconPath();

        CharSequence lastComment = getMessage(meet.getLastCommentAuthor(), meet.getLastComment());
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("meet_id", meetId);
        intent.setAction(ACTION_NOTIFICATION_OPEN_MEET);

        // Both pending intents use the meet ID as request code with FLAG_CANCEL_CURRENT, so a new
        // message for the same meet replaces the earlier ones; the notification ID is that meet ID
        // too, so the notification is replaced rather than stacked.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), (int) meet.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent deletedIntent = new Intent(ACTION_NOTIFICATION_DISMISSED);
        deletedIntent.putExtra("meet_id", meetId);

        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) meetId, deletedIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The builder must be stored before NotificationIconListener is created below, because the
        // listener copies it at construction.
        mCurrentNotificationBuilder = new Builder(this)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deletePendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentText(lastComment)
                .setContentTitle(Meet.getMeetTitle(meet));

        if (commentCount > 1) {
            mCurrentNotificationBuilder.setNumber(commentCount);
        }

        // A false result sets the placeholder and shows the notification right away; otherwise
        // showing is left to NotificationIconListener.
        boolean cached = getImageManager().loadImageAsync(userIconPath, NOTIFICATION_ICON_DIMENSION_DP, NOTIFICATION_ICON_DIMENSION_DP,
                new NotificationIconListener(), true, true);

        if (!cached) {
            mCurrentNotificationBuilder.setLargeIcon(mPlaceHolderUserIcon);
            showNotification();
        }
    }

    private void showNotification() {

        // Reached when state was already cleared, e.g. a second call for one message. This case is
        // logged rather than thrown.
        if (mCurrentMeet == null) {
            CrashLogger.getInstance().logException(new IllegalStateException("Could not show notification for null meet!"));
        } else {

            // The listener is asked before the branch so it sees each meet that reaches this
            // point; a null listener yields notify true.
            boolean notify = !notifyListener(mCurrentMeet);
            if (mListener != null) {
                if (notify) {
                    mNotificationManager.notify((int) mCurrentMeet.getId(), mCurrentNotificationBuilder.build());
                } else {
                    // When the listener handles the comment itself, the count for that meet starts
                    // again at one next time.
                    mNotificationCount.remove(mCurrentMeet.getId());
                }
                // app is visible: resumed sound should be played, if it could be prepared
                if (mResumedSoundPlayer != null) {
                    mResumedSoundPlayer.start();
                }
            } else {
                mNotificationManager.notify((int) mCurrentMeet.getId(), mCurrentNotificationBuilder.build());
                // app is not visible: paused sound should be played, if it could be prepared
                if (mPausedSoundPlayer != null) {
                    mPausedSoundPlayer.start();
                }
            }
            // The wake lock taken by GcmBroadcastReceiver is released only after the notification
            // step; the state is then cleared, so a repeated call lands in the null branch above.
            GcmBroadcastReceiver.completeWakefulIntent(mCurrentIntent);
            mCurrentMeet = null;
            mCurrentIntent = null;
        }
    }

    /**
     * An empty or null comment gives the generic push_new_message text whatever the author; a
     * comment without an author is shown as it is; with both, the author is put in bold at the
     * start of the comment.
     */
    private CharSequence getMessage(String commentAuthor, String comment) {

        CharSequence message = null;
        if (StringUtils.isEmptyOrNull(commentAuthor) && StringUtils.isEmptyOrNull(comment) || StringUtils.isEmptyOrNull(comment)) {
            message = getApplicationContext().getString(R.string.push_new_message);
        } else if (StringUtils.isEmptyOrNull(commentAuthor)) {
            message = comment;
        } else {
            message = StringUtils.getStringWithBoldedSub(comment, commentAuthor, StringUtils.StringInsertPosition.START);
        }
        return message;
    }

    /**
     * Drops the count of a dismissed meet so its next notification starts without a number.
     */
    private class NotificationDismissedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the meet ID that buildNotification put into the delete intent.
            long id = intent.getExtras().getLong("meet_id");
            mNotificationCount.remove(id);
        }
    }

    /**
     * Made for one message: keeps its builder, intent and meet, and puts them back before showing
     * its notification.
     */
    private class NotificationIconListener implements ImageLoadingListener {
        /**
         * These copies are taken when buildNotification creates the listener, while the fields
         * still belong to this message.
         */
        private final Builder mBuilder = mCurrentNotificationBuilder;
        private final Intent mIntent = mCurrentIntent;
        private final Meet mMeet = mCurrentMeet;

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // do nothing
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            restoreMessage();
            // The placeholder stands in for any failure, and showNotification still runs for this
            // message.
            mCurrentNotificationBuilder.setLargeIcon(mPlaceHolderUserIcon);
            showNotification();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            restoreMessage();
            // A null bitmap leaves the builder without a large icon.
            if (loadedImage != null) {
                mCurrentNotificationBuilder.setLargeIcon(loadedImage);
            }

            showNotification();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // The loader cancels one of two loads of the same picture at once, so this message's
            // notification still appears, with the placeholder.
            onLoadingFailed(imageUri, view, null);
        }

        private void restoreMessage() {
            mCurrentNotificationBuilder = mBuilder;
            mCurrentIntent = mIntent;
            mCurrentMeet = mMeet;
        }
    }

    private ImageManager getImageManager() {
        return ImageManager.getInstance(getApplicationContext());
    }

    /**
     * Unregisters the receiver from the same application context used in onCreate and releases
     * whichever players were prepared.
     */
    @Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(mNotificationDismissedReceiver);
        mNotificationDismissedReceiver = null;
        mListener = null;
        mNotificationManager = null;
        mPlaceHolderUserIcon = null;
        mCurrentNotificationBuilder = null;
        mCurrentIntent = null;
        mCurrentMeet = null;
        if (mPausedSoundPlayer != null) {
            mPausedSoundPlayer.stop();
            mPausedSoundPlayer.release();
            mPausedSoundPlayer = null;
        }
        if (mResumedSoundPlayer != null) {
            mResumedSoundPlayer.stop();
            mResumedSoundPlayer.release();
            mResumedSoundPlayer = null;
        }
        mNotificationCount = null;
        super.onDestroy();
    }
}
