package com.fenvobex.meet.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.MeetSubscription;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.model.Traveller;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.persistance.database.DatabaseHelper;
import com.fenvobex.meet.ui.common.fragment.DialogManagerFragment;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;
import com.fenvobex.meet.util.TrLog;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Schedules, cancels and shows the local notifications tied to meet subscriptions. Alarms are
 * keyed by category, type name and id.
 */
public class LocalNotificationManager {

	/**
	 * Scheduling and cancelling both pass this category together with the type name and id, so
	 * these must stay the same between the two calls for a cancel to find its alarm.
	 */
	public static String INTENT_CATEGORY_LOCAL_NOTIFICATION =
			"com.fenvobex.meet.intent.category.LOCAL_NOTIFICATION";

	public static String KEY_NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static String KEY_NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	public static String KEY_NOTIFICATION_USER_DATA = "USER_DATA";
	public static String KEY_NOTIFICATION_BUTTON_POSITIVE = "BUTTON_POSITIVE";
	public static String KEY_NOTIFICATION_BUTTON_NEGATIVE = "BUTTON_NEGATIVE";
	public static String KEY_NOTIFICATION_BUTTON_NEUTRAL = "BUTTON_NEUTRAL";
	public static String KEY_NOTIFICATION_SHARE_ACTION = "SHARE_ACTION";

	/**
	 * Shows the local notification described by the intent of a triggered alarm
	 */
	@SuppressWarnings("deprecation")
    public static void handleAlarm(Context context, Intent alarmIntent) {

		// Do not show notification if it has been disabled by the user
		if (!Preferences.getInstance(context.getApplicationContext()).areNotificationsEnabled()) {
			TrLog.w(LocalNotificationManager.class,
					new IllegalStateException("Notifications are disabled by the user!"));
			return;
		}

		// Check if the local notification type has been set.
		LocalNotificationType notificationType = getNotificationType(alarmIntent);
		// Null means the alarm action named no known LocalNotificationType.
		if (notificationType == null) {
			TrLog.w(LocalNotificationManager.class,
					new NullPointerException("Unknown local notification type!"));
			return;
		}

		// Gather notification data from the intent extras.
		// 1. Make sure the extras bundle was passed
		if ((alarmIntent.getExtras() == null)
				|| !alarmIntent.getExtras().containsKey(KEY_NOTIFICATION_TITLE)) {
			TrLog.w(LocalNotificationManager.class,
					new IllegalArgumentException("Notification texts were not set!"));
			return;
		}

		// 2. Make sure the target user Id has been set
		if ((alarmIntent.getExtras() == null)
				|| !alarmIntent.getExtras().containsKey(KEY_NOTIFICATION_USER_DATA)) {
			TrLog.w(LocalNotificationManager.class,
					new IllegalArgumentException("Notification user data not set!"));
			return;
		}

		// 3. For pending notifications only show if the target account is still logged in
		String targetUserId = alarmIntent.getStringExtra(KEY_NOTIFICATION_USER_DATA);
		ActiveUser activeUser = ActiveUser.getInstance(context.getApplicationContext());
		// An alarm scheduled for one traveller is dropped if another account, or none, is logged
		// in when it fires. The id compared here is the one stored under
		// KEY_NOTIFICATION_USER_DATA when the alarm was scheduled.
		if (!activeUser.isLoggedIn() || !activeUser.getTravellerId().equals(targetUserId)) {
			TrLog.w(LocalNotificationManager.class,
					new IllegalStateException("Target user does not match current user!"));
			return;
		}

		// 4. Get other data from the passed intent extras bundle
		String title = alarmIntent.getStringExtra(KEY_NOTIFICATION_TITLE);
		String message = alarmIntent.getStringExtra(KEY_NOTIFICATION_MESSAGE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context.getApplicationContext());

		// Remove the notification text once it was selected
		builder.setAutoCancel(true);

		// What happens when the notification item is clicked
		PendingIntent contentIntent;
		if (notificationType.hasDialog()) {
			// The action and category let MainActivity recognise a local notification tap and its
			// type. The copied extras carry the title, button labels and share or review data for
			// the dialog.
			Intent tapIntent = new Intent(context.getApplicationContext(), MainActivity.class);
			tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			tapIntent.setAction(notificationType.name());
			tapIntent.addCategory(INTENT_CATEGORY_LOCAL_NOTIFICATION);
			tapIntent.putExtras(alarmIntent.getExtras());
			// The request code is the current time so that each tap intent is a separate
			// PendingIntent. Android treats intents that differ only in extras as equal, so a
			// shared request code would make notifications share one set of extras.
			contentIntent = PendingIntent.getActivity(
					context.getApplicationContext(),
					(int) System.currentTimeMillis(),
					tapIntent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			// Both current types have a dialog request code, so this branch only serves a type
			// added without one.
			contentIntent = PendingIntent.getActivity(
					context.getApplicationContext(),
					0,
					new Intent(),
					0); // no flag required
		}
		builder.setContentIntent(contentIntent);

		// Texts
		builder.setContentTitle(title);
		builder.setContentText(message);

		// Notification bar icon
		builder.setSmallIcon(R.drawable.ic_notification_small);

		// Large icon
		Bitmap icon = ((BitmapDrawable)context.getResources().getDrawable(
				R.drawable.ic_fenvobex_square)).getBitmap();
		// The resource must decode to a BitmapDrawable, or the cast above throws.
		builder.setLargeIcon(icon);

		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Build the notification and issues it with notification manager.
		notificationManager.notify((int) System.currentTimeMillis(), builder.build());

		// Play notification sound
		playNotificationSound(context);
	}

	/**
	 * Uses the {@link MediaPlayer} class to play the notification sound
	 */
	private static void playNotificationSound(Context context) {

		MediaPlayer player = new MediaPlayer();
		player.setLooping(false);
		player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

		Exception mediaPlayerException = null;
		try {
			AssetFileDescriptor descriptor = context.getResources()
					.openRawResourceFd(R.raw.sd_comment_received_resumed);

			player.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(),
					descriptor.getLength());
			// setDataSource has taken its own reference to the descriptor, so closing it here does
			// not affect prepare().
			descriptor.close();

			player.prepare();
		} catch (IllegalArgumentException e) {
			mediaPlayerException = e;
		} catch (IllegalStateException e) {
			mediaPlayerException = e;
		} catch (IOException e) {
			mediaPlayerException = e;
		} finally {
			// Only the three caught exception types are handled; on any of them the player is
			// released and nothing plays.
			if (mediaPlayerException != null) {
				// If an error occured don't play the sound
				player.stop();
				player.release();
			} else {
				// The player is released once the sound has played.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		}
	}

	/**
	 * Adds the alarm to the pending alarms so that it will be triggered
	 * as soon as the desired trigger time was reached
	 *
	 * @param context Calling context
	 * @param notificationId Unique ID of the notification
	 * @param triggerTime The time at which the alarm will be triggered
	 *        (in milliseconds)
	 * @param notificationContent The extras of the notification
	 */
	public static void scheduleNotification(Context context,
			LocalNotificationType notificationType,
			int notificationId,
			Bundle notificationContent,
			long triggerTime) {

		// Assign the request notification type to the category of the intent
		// that is attached to the PendingIntent of the alarm
		AlarmSetter.setAlarm(
				context,
				notificationId,
				INTENT_CATEGORY_LOCAL_NOTIFICATION,
				notificationType.name(),
				triggerTime,
				notificationContent);
	}

	/**
	 * Cancels the alarm with the given notificationId and type as defined by
	 * {@link LocalNotificationManager#scheduleNotification(Context, LocalNotificationType, int, android.os.Bundle, long)}.
	 *
	 * @param context Calling context
	 * @param notificationId Identifies the notification alarm to be canceled
	 */
	public static void cancelScheduledNotification(Context context,
			LocalNotificationType notificationType,
			int notificationId) {

		AlarmSetter.cancelAlarm(
				context,
				notificationId,
				INTENT_CATEGORY_LOCAL_NOTIFICATION,
				notificationType.name());
	}

	/**
	 * Retrieves the {@link LocalNotificationType} from the action of the intent an alarm's
	 * pending intent was created from
	 *
	 * @param alarmIntent The intent
	 * @return The notification type
	 */
	public static LocalNotificationType getNotificationType(Intent alarmIntent) {
		if (alarmIntent == null) {
			TrLog.w(LocalNotificationManager.class,
					new NullPointerException("The passed intent was null!"));
		}

		LocalNotificationType resultNotificationType = null;

		// Matching uses name(), not the lower-case toString(), because scheduling and the tap
		// intent both store name() as the action. No match returns null.
		for (LocalNotificationType notificationType : LocalNotificationType.values()) {
			if ((alarmIntent.getAction() != null)
					&& (alarmIntent.getAction().equals(notificationType.name()))) {
				resultNotificationType = notificationType;
			}
		}

		return resultNotificationType;
	}

	/**
	 * @see LocalNotificationManager#scheduleMeetSubscriptionNotifications(Context, Meet, String, String)
	 *
	 * Uses the current {@link ActiveUser} to retrieve the notification details
	 *
	 * @param context Calling context
	 * @param meet The meet that the subscription notifications belong to
	 */
	public static void scheduleMeetSubscriptionNotifications(Context context, Meet meet) {
		// With no user logged in, nothing is scheduled; the call is only logged.
		ActiveUser activeUser = ActiveUser.getInstance(context.getApplicationContext());
		if (!activeUser.isLoggedIn()) {
			TrLog.w(LocalNotificationManager.class,
					new IllegalStateException("No user logged in!"));
		} else {
			scheduleMeetSubscriptionNotifications(context,
					meet,
					activeUser.getTravellerId(),
					activeUser.getUserName());
		}
	}

	/**
	 * @see LocalNotificationManager#scheduleMeetSubscriptionNotifications(Context, Meet, String, String)
	 *
	 * This function performs a database query for each subscription.
	 */
	public static void rescheduleMeetSubscriptionNotificationsOnBoot(Context context) {
		// Without a database helper nothing is rescheduled.
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());
		if (databaseHelper == null) {
			TrLog.w(LocalNotificationManager.class,
					new NullPointerException("Database helper is null!"));
		} else {
			RuntimeExceptionDao<Traveller, String> travellerDao =
					databaseHelper.getRuntimeExceptionDao(Traveller.class);
			RuntimeExceptionDao<Meet, Long> meetDao =
					databaseHelper.getRuntimeExceptionDao(Meet.class);

			// Get all travellers to retrieve their subscriptions
			List<Traveller> allTravellers = travellerDao.queryForAll();

			// For each traveller find its available subscriptions
			for (Traveller traveller : allTravellers) {
				// Every stored traveller is rescheduled, not only the logged-in one. handleAlarm
				// later drops alarms for users who are not logged in.
				Collection<MeetSubscription> subscriptions = traveller.getSubscriptions();

				// For each subscription refresh the information from the database
				// in order to have the complete Meet information (eg. Tour details and date)
				for (MeetSubscription subscription : subscriptions) {
					Meet meet = subscription.getMeet();
					// Refreshing loads the full Meet, including the tour and departure date that
					// scheduling reads.
					meetDao.refresh(meet);

					scheduleMeetSubscriptionNotifications(context,
							meet,
							traveller.getTravellerId(),
							traveller.getUserName());
				}
			}
		}
	}

	/**
	 * Creates the desired {@link Bundle} from the given values and schedules two local notifications
	 * for the given meet - one before the departure date and one on the return day.
	 *
	 * @param context Calling context
	 * @param meet The meet that the subscription notifications belong to
	 * @param userId The id of the user that the notifications belong to
	 */
	public static void scheduleMeetSubscriptionNotifications(Context context, Meet meet, String userId, String userName) {
		// Computed before the meet checks, so a null userId throws here even when meet is null.
		int userIdHashCode = userId.hashCode();
		Tour tour = meet != null ? meet.getTour() : null;

		// Sanity check
		if (meet == null) {
			TrLog.w(LocalNotificationManager.class,
					new NullPointerException("Meet is null!"));

		} else if (meet.getDepartureDate() == null) {
			TrLog.w(LocalNotificationManager.class,
					new NullPointerException("Meet departure date is null!"));

		} else {
			// For each meet and user combination there should be a unique id
			int notificationId = (int) meet.getId() + userIdHashCode;

			// Pre-departure notification
			LocalNotificationType notificationType = LocalNotificationType.PRE_DEPARTURE_SHARE_APP;
			Calendar alarmTimeCal = Calendar.getInstance();
			// Offset first, then snap to 19:00 local time on that day. For example, a departure on
			// 10 June at 08:00 with the -1 day offset becomes 9 June 08:00, then 9 June 19:00.
			alarmTimeCal.setTimeInMillis(
					meet.getDepartureDate().getTime()
					+ notificationType.getOffset());

			// Set the time to 7 p.m.
			alarmTimeCal.set(Calendar.HOUR_OF_DAY, 19);
			alarmTimeCal.set(Calendar.MINUTE, 0);
			alarmTimeCal.set(Calendar.SECOND, 0);
			alarmTimeCal.set(Calendar.MILLISECOND, 0);

			// Only alarms still in the future are scheduled. A trip that starts tomorrow morning,
			// scheduled after 19:00 today, gets no pre-departure alarm.
			if (alarmTimeCal.getTimeInMillis() > System.currentTimeMillis()) {
				Bundle notificationContent = new Bundle();
				String title = context.getString(notificationType.getTitleResId());
				String message = context.getString(
						notificationType.getMessageResId(), userName, meet.getTour().getTourName());
				notificationContent.putString(KEY_NOTIFICATION_TITLE, title);
				notificationContent.putString(KEY_NOTIFICATION_MESSAGE, message);
				notificationContent.putString(KEY_NOTIFICATION_BUTTON_POSITIVE,
						context.getString(R.string.dialog_button_tell_friends));
				notificationContent.putString(KEY_NOTIFICATION_BUTTON_NEGATIVE,
						context.getString(R.string.dialog_button_close));
				notificationContent.putString(KEY_NOTIFICATION_USER_DATA, userId);
				notificationContent.putSerializable(KEY_NOTIFICATION_SHARE_ACTION,
						EventAction.PRE_DEPARTURE_INVITE_SHARED);

				// First build the parameters for the social dialog
				String socialLinkTitle = context.getString(
						R.string.share_title_pre_departure, tour.getTourName());

				String socialLink = context.getString(R.string.deep_linking_url_base_open_meet);
				socialLink = StringUtils.addURLParameter(
						socialLink, "meet_id", String.valueOf(meet.getId()));

				String date = StringUtils.getStringFromDate(meet.getDepartureDate(), Constants.DATE_FORMAT_DISPLAY_LONG);
				String socialMessage = context.getString(
						R.string.share_message_pre_departure, tour.getTourName(), date);

				String socialImageUrl = context.getString(R.string.tour_image_prefix)
						+ tour.getTourId() + ".jpg";

				String ctaText = context.getString(R.string.social_gplus_cta_label_join);

				// These are literal keys rather than the KEY_ constants, so whoever reads them
				// must use the same strings.
				notificationContent.putString("title", socialLinkTitle);
				notificationContent.putString("link", socialLink);
				notificationContent.putString("message", socialMessage);
				notificationContent.putString("image_url", socialImageUrl);
				notificationContent.putString("call_to_action", ctaText);

				scheduleNotification(
						context,
						notificationType,
						notificationId,
						notificationContent,
						alarmTimeCal.getTimeInMillis());
			} else {
				TrLog.w(LocalNotificationManager.class,
						new IllegalStateException(
								"Too late to schedule pre-departure notification!"));
			}

			// A duration of 0 means the return day is unknown, so only the pre-departure alarm is
			// set.
			if (tour.getDuration() == 0) {
				TrLog.w(LocalNotificationManager.class,
						new IllegalStateException("Tour duration is unknown!"));
			} else {
				// Post-return notification
				notificationType = LocalNotificationType.POST_RETURN_WRITE_REVIEW;
				// The return day is the departure plus the duration in days plus the type offset
				// (0). For example, a departure on 1 June at 00:00 with a duration of 10 days
				// gives 11 June, and the alarm fires at 19:00 that day.
				long returnTime = meet.getDepartureDate().getTime()
						+ TimeUnit.MILLISECONDS.convert(tour.getDuration(), TimeUnit.DAYS)
						+ notificationType.getOffset();

				alarmTimeCal = Calendar.getInstance();
				alarmTimeCal.setTimeInMillis(returnTime);

				// Set the time to 7 p.m.
				alarmTimeCal.set(Calendar.HOUR_OF_DAY, 19);
				alarmTimeCal.set(Calendar.MINUTE, 0);
				alarmTimeCal.set(Calendar.SECOND, 0);
				alarmTimeCal.set(Calendar.MILLISECOND, 0);

				if (alarmTimeCal.getTimeInMillis() > System.currentTimeMillis()) {
					Bundle notificationContent = new Bundle();
					String title = context.getString(notificationType.getTitleResId());
					String message = context.getString(
							notificationType.getMessageResId(), tour.getTourName());
					notificationContent.putString(KEY_NOTIFICATION_TITLE, title);
					notificationContent.putString(KEY_NOTIFICATION_MESSAGE, message);
					notificationContent.putString(KEY_NOTIFICATION_BUTTON_POSITIVE,
							context.getString(R.string.dialog_button_amazing));
					notificationContent.putString(KEY_NOTIFICATION_BUTTON_NEGATIVE,
							context.getString(R.string.dialog_button_close));
					// The operator and tour ids and the departure date are passed along with the
					// review prompt.
					notificationContent.putLong("operator_id", tour.getOperator().getOperatorId());
					notificationContent.putLong("tour_id", tour.getTourId());
					notificationContent.putSerializable("departure_date", meet.getDepartureDate());
					notificationContent.putString(KEY_NOTIFICATION_USER_DATA, userId);

					scheduleNotification(
							context,
							notificationType,
							notificationId,
							notificationContent,
							alarmTimeCal.getTimeInMillis());
				} else {
					TrLog.w(LocalNotificationManager.class,
							new IllegalStateException(
									"Too late to schedule post-return notification!"));
				}
			}
		}
	}

	/**
	 * Calls {@link LocalNotificationManager#cancelScheduledNotification(Context, LocalNotificationType, int)}
	 * for all available {@link LocalNotificationType}s of the provied {@link Meet}
	 *
	 * @param context Calling context
	 * @param meet The meet that should be used to cancel the notifications
	 */
	public static void cancelMeetSubscriptionNotifications(Context context, Meet meet) {
		ActiveUser activeUser = ActiveUser.getInstance(context.getApplicationContext());
		if (!activeUser.isLoggedIn()) {
			TrLog.w(LocalNotificationManager.class,
					new IllegalStateException("No user logged in!"));
		} else {
			// For each meet and user combination there should be a unique id
			int notificationId = (int) meet.getId() + activeUser.getUserIdHash();

			// Cancel all local notifications associated with the tour
			cancelScheduledNotification(context,
					LocalNotificationType.PRE_DEPARTURE_SHARE_APP,
					notificationId);
			cancelScheduledNotification(context,
					LocalNotificationType.POST_RETURN_WRITE_REVIEW,
					notificationId);
		}
	}

	/**
	 * Each type holds its text resources, its offset in milliseconds from the anchor date, and the
	 * dialog shown on tap. A null dialog code means no dialog.
	 */
	public enum LocalNotificationType {
		PRE_DEPARTURE_SHARE_APP(
				R.string.local_notification_pre_departure_share_title,
				R.string.local_notification_pre_departure_share_message,
				-TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS),
				DialogManagerFragment.DialogRequestCode.SHARE_PROMPT),
		POST_RETURN_WRITE_REVIEW(
				R.string.local_notification_post_return_write_review_title,
				R.string.local_notification_post_return_write_review_message,
				0,
				DialogManagerFragment.DialogRequestCode.LEAVE_REVIEW);

		int mTitleResId;
		int mMessageResId;
		long mOffset;
		DialogManagerFragment.DialogRequestCode mDialogRequestCode;

		LocalNotificationType(int titleResId,
				int messageResId,
				long offset,
				DialogManagerFragment.DialogRequestCode dialogRequestCode) {
			mTitleResId = titleResId;
			mMessageResId = messageResId;
			mOffset = offset;
			mDialogRequestCode = dialogRequestCode;
		}

		/**
		 * Creates a string from the enums name transformed to lower case for use in intents etc.
		 */
		@Override
		public String toString() {
			// Intents carry name(), not this value, so getNotificationType would not recognise it
			// as an action.
			return name().toLowerCase(Locale.ENGLISH);
		}

		public int getTitleResId() {
			return mTitleResId;
		}

		public int getMessageResId() {
			return mMessageResId;
		}

		public long getOffset() {
			return mOffset;
		}

		public DialogManagerFragment.DialogRequestCode getDialogRequestCode() {
			return mDialogRequestCode;
		}

		/**
		 * Decides in handleAlarm whether a tap opens MainActivity with the notification data.
		 */
		public boolean hasDialog() {
			return mDialogRequestCode != null;
		}
	}
}
