package com.fenvobex.meet.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.ServerConfigRequest;
import com.fenvobex.meet.network.request.ToggleNotificationsRequest;
import com.fenvobex.meet.notification.CommentReceiverService;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.persistance.database.DatabaseHelper;
import com.fenvobex.meet.ui.common.image.ImageManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Static helpers for app start and stop, device checks, and launching SMS, mail, share and store
 * screens.
 */
public final class ApplicationUtils {

	/**
	 * Initializes utility libraries on app launch
	 *
	 * @param context
	 */
	public static void startUtilities(Context context) {
		final Context appContext = context.getApplicationContext();
		// we use the App Context when constructing the Utility modules, to prevent
		// using a context that gets destroyed, such as an Activity

		final Preferences prefs = Preferences.getInstance(appContext);

        // This runs asynchronously, so the database, service and other singletons below are set up
        // without waiting for the server config.
        RequestHandler.executeRequestAsync(new ServerConfigRequest(appContext), null);

		DatabaseHelper.getInstance(appContext); // we simply need to initialize it
		prefs.setLastStartVersion(34);

        // start service if not running
        if (!isServiceRunning(context, CommentReceiverService.class)) {
            context.startService(new Intent(context, CommentReceiverService.class));
        }

		ImageManager.getInstance(appContext);

		AnalyticsManager.getInstance(appContext);

		// This is also fired asynchronously and runs after the analytics and image singletons
		// exist.
		RequestHandler.executeRequestAsync(new ToggleNotificationsRequest(appContext), null);

        // disable hardware menu button
        disableHardwareMenuButton(context);
	}

    // Clears the framework's permanent menu key flag via reflection
    private static void disableHardwareMenuButton(Context context) {
        // Any failure, such as the field not existing on this platform version or access being
        // refused, is swallowed so that app start carries on.
        try {
            final ViewConfiguration config = ViewConfiguration.get(context);

            final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                // The flag is cleared on the instance that ViewConfiguration.get returned for this
                // context, so the framework treats the device as having no menu key and shows the
                // overflow menu in the action bar.
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {}
    }

	/**
	 * Cleans up utility libraries when the application is closed.
	 *
	 * @param context
	 */
	public static void stopUtilities(Context context) {
		// The application context is used here, as in startUtilities, when fetching the singletons
		// to clean up.
		ImageManager.getInstance(context.getApplicationContext()).cleanUp();
		Preferences.getInstance(context.getApplicationContext()).cleanUp();
		AnalyticsManager.getInstance(context.getApplicationContext()).cleanUp();
	}

	/**
	 * Checks whether a certain service is running
	 * @param context
	 * @param serviceClass
	 * @return
	 */
	private static <T extends Service> boolean isServiceRunning(Context context, Class<T> serviceClass) {
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every entry. From Android 8.0 the list holds only this app's
		// own services, which is enough for this check.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * check if there is already an application with the given packagename installed
	 * @param packagename The packagename of the application to check
	 * @param context
	 * @return <code>true</code> if the app is installed
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
		    // A NameNotFoundException is the only outcome treated as "not installed". Any other
		    // exception reaches the caller.
		    pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		    installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		    installed = false;
		}
		return installed;
	}

	/**
	 * Returns whether the application is running on a tablet or not
	 *
	 * @param context
	 * @return	<code>true</code> if the app is running on a tablet else returns <code>false</code>
	 */
	public static boolean isTablet(Context context){
		// Both LARGE and XLARGE size classes count as tablets. This reads the context's resources,
		// while DeviceInfo.getFormFactor applies the same rule to the system resources.
		return (context.getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Opens the activity for sending an SMS with given value set as text.
	 * @param message - the String to set to SMS body
	 */
	public static void sendSMS(Activity callingActivity, String message) {
		Intent intent;
		// From KitKat a default SMS app exists. The text is sent to it directly, and if none is
		// set, any app that accepts plain text may be offered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			final String smsApp = Telephony.Sms.getDefaultSmsPackage(callingActivity);
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);

			if (smsApp != null) {
				intent.setPackage(smsApp);
			}
		} else {
			// Before KitKat, the sms: URI with the sms_body extra opens the messaging app with the
			// text prefilled.
			intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sms:"));
			intent.putExtra("sms_body", message);
		}
        callingActivity.startActivity(intent);
	}

	/**
	 * Opens the activity for sending an email through a dialog-chooser. Will auto complete the recipient, headline and body
	 * from the given arguments.
	 *
	 * @param recipient The recipient of the email. Leave NULL to use the default recipient.
	 * @param title The email headline. Leave NULL if you wish it to be blank.
	 * @param message The email body. Leave NULL if you wish it to be blank.
	 * @param chooserTitle The title of the dialog-chooser box that opens. Leave NULL to use a default.
	 */
	public static void sendEmail(Activity callingActivity, String recipient, String title, String message, String chooserTitle) {
		// SENDTO with a mailto: URI limits the chooser to mail apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO);

		// @formatter:off
		final String uri = "mailto:"
				+ Uri.encode(recipient == null ? callingActivity.getString(R.string.email_recipient_default) : recipient) // the mail address
				+ "?subject=" + Uri.encode(title == null ? "" : title)
				+ "&body=" + Uri.encode(message == null ? "" : message);
		// @formatter:on

		final Uri uriParsed = Uri.parse(uri);
		intent.setData(uriParsed);
		callingActivity.startActivity(Intent.createChooser(intent,
                chooserTitle == null ? callingActivity.getString(R.string.dialog_provider_prompt_default) : chooserTitle));
	}

	/**
	 * Starts the provided activity with a share email
	 * @param callingActivity The sending activity
	 * @param shareMap A map of the following keys to be filled in the email message:
     *                 <ul>
     *                 <li>title (email headline)</li>
     *                 <li>message (email body)</li>
     *                 <li>link (appended to email body)</li>
     *                 </ul>
	 */
	public static void sendShareEmail(Activity callingActivity, final Map<String, String> shareMap) {
	    // A missing title gives a blank subject. A missing message or link is concatenated as the
	    // text "null".
	    sendEmail(callingActivity, null, shareMap.get(Constants.SHARING_FIELD_TITLE), shareMap.get(Constants.SHARING_FIELD_MESSAGE)
	            + "\n\n" + shareMap.get(Constants.SHARING_FIELD_LINK), null);
	}

	/**
	 * Starts the provided activity with a share SMS
	 * @param callingActivity The sending activity
	 * @param shareMap A map of the following keys to be filled in the SMS message:
     *                 <ul>
	 *                 <li>message</li>
     *                 <li>link (appended to SMS body)</li>
     *                 </ul>
	 */
	public static void sendShareSMS(Activity callingActivity, final Map<String, String> shareMap) {
	    // A missing message or link key is concatenated as the text "null".
	    sendSMS(callingActivity, shareMap.get(Constants.SHARING_FIELD_MESSAGE) + "\n\n" + shareMap.get(Constants.SHARING_FIELD_LINK));
	}

	/**
	 * Starts the PlayStore activity for the current app
	 * @param callingActivity
	 * @throws ActivityNotFoundException
	 */
	public static void startPlayStoreActivity(final Activity callingActivity) {
		// The URI is the playstore_prefix string resource followed by this app's package name.
		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(callingActivity.getString(R.string.playstore_prefix) + callingActivity.getPackageName()));
		callingActivity.startActivity(intent);
	}

    /**
     * Opens an email dialog with auto-filled content for user and device data
     *
     * @param activity
     */
    public static void sendFeedbackEmail(final Activity activity) {

        // The user ID is added only for a logged-in user whose traveller ID is not null. Otherwise
        // the device line ends with just the blank line.
        String userId = null;
        final ActiveUser activeUser = ActiveUser.getInstance(activity.getApplicationContext());
        if (activeUser.isLoggedIn()) {
            userId = activeUser.getTravellerId();
        }
        if (userId != null) {
            userId = " | " + userId + "\n\n";
        } else {
            userId = "\n\n";
        }

        // Example result: "Maker | Model | 9 | <clientId> | 123", a blank line, then the feedback
        // text.
        final StringBuilder message = new StringBuilder()
                .append(DeviceInfo.getManufacturer())
                .append(" | ")
                .append(DeviceInfo.getDeviceModel())
                .append(" | ")
                .append(DeviceInfo.getOSVersion())
                .append(" | ")
                .append(DeviceInfo.getClientId(activity))
                .append(userId)
                .append(activity.getString(R.string.setting_feedback_message));

        ApplicationUtils.sendEmail(activity, activity.getString(R.string.feedback_recipient),
                activity.getString(R.string.feedback_title, "1.3.9"),
                message.toString(),
                activity.getString(R.string.setting_feedback_provider_prompt));
    }

    /**
     * Checks for network connectivity
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context, boolean showToast) {
        // A null context returns false without showing a toast.
        boolean isConnected = false;
        if (context != null) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A connection that is still being set up already counts as connected.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()){
                isConnected = true;
            }

            // The analytics event and the toast happen only when offline and when the caller asks
            // for feedback.
            if (!isConnected && showToast) {
                AnalyticsManager.getInstance(context.getApplicationContext()).trackEvent(EventCategory.NETWORK, EventAction.UNAVAILABLE_OFFLINE, null, null);
                Toast.makeText(context.getApplicationContext(), R.string.toast_no_connection, Toast.LENGTH_LONG).show();
            }
        }
        return isConnected;
    }
}
