package com.fenvobex.meet.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.fenvobex.meet.persistance.binary.Preferences;

public final class DeviceInfo {
    /**
     * Set once when the class loads and never changes afterwards.
     */
    public static final boolean IS_MEMORY_CONSTRAINED;

    /**
     * The ID is generated once and then stored in Preferences. Later calls return the stored value
     * even if its inputs change.
     */
    public static String getClientId(Context context) {

            final Preferences prefs = Preferences.getInstance(context);
            String clientId = prefs.getClientId();
            if (clientId == null) {
                clientId = generateClientId(context);
                prefs.setClientId(clientId);
            }
            return clientId;
    }

    static {
        int minimumMemoryConstraintMb = 64; // a phone is constrained below 64 MB
        if (getFormFactor() == FormFactor.TABLET) {
            minimumMemoryConstraintMb = 96; // a tablet is constrained below 96 MB
        }

        // 64 MB gives 67,108,864 bytes, and 96 MB gives 100,663,296 bytes. The int product stays
        // in range for any limit below 2048 MB.
        final long minimumMemoryConstraintBytes = minimumMemoryConstraintMb * 1024 * 1024;
        // maxMemory is this process's heap limit, not the device's RAM.
        long maxHeapSizeBytes = Runtime.getRuntime().maxMemory();
        IS_MEMORY_CONSTRAINED = maxHeapSizeBytes < minimumMemoryConstraintBytes;
    }

    private static String generateClientId(Context context) {

            // ANDROID_ID followed by the serial is hashed with SHA-1 into 40 hex characters. A
            // null part is appended as "null".
            final StringBuilder sb = new StringBuilder()
                    .append(Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID))
                    .append(Build.SERIAL);

            // compute SHA 1 and return as String
        return Hashing.sha1()
                .hashString(sb.toString(), Charsets.UTF_8).toString();
	}

	/**
     * Use this method rather than {@link Build#MANUFACTURER}
     * @return
     */
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
     * Use this method rather than {@link Build#MODEL}
	 * 
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * 
	 * @return Returns the current user-facing version of the Android OS.
	 */
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
     * Returns the device's current form factor, based on display
	 * @return	The current FormFactor object
	 */
	public static FormFactor getFormFactor() {
		// System resources are used because the static initializer calls this method before any
		// context exists. It also means app-level configuration overrides do not affect the
		// result.
		final Configuration configuration = Resources.getSystem().getConfiguration();
		final int screenType = configuration.uiMode & Configuration.UI_MODE_TYPE_MASK;

		final FormFactor value;

		switch (screenType) {
		case Configuration.UI_MODE_TYPE_CAR:
			value = FormFactor.CAR;
			break;
		case Configuration.UI_MODE_TYPE_TELEVISION:
			value = FormFactor.TV;
			break;
		case Configuration.UI_MODE_TYPE_WATCH:
			value = FormFactor.WATCH;
			break;
		default:
            // all other UI mode types are treated as phone or tablet, depending on screen size
			final int screenLayout = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		    if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
		        value = FormFactor.TABLET;
		    } else {
		        value = FormFactor.PHONE;
		    }
		}
		return value;
	}
}
