package com.fenvobex.meet.util;

import android.content.Context;

import java.io.IOException;
import java.util.Locale;

/**
 * Looks up resources by names built at run time, and reads the app's local HTML pages.
 */
public final class ResourceUtils {

    /**
     * Resource names are all lower case, so a name such as "ic_tab_MEETS" finds ic_tab_meets.
     *
     * @return The resource id, or 0 if there is no resource of that name and type.
     */
    public static int getResourceIdByName(Context context, String name, Constants.ResourceType type) {
        return context.getResources().getIdentifier(name.toLowerCase(Locale.ENGLISH),
                type.name().toLowerCase(Locale.ENGLISH), context.getPackageName());
    }

    /**
     * The base URL that the local pages' relative links resolve against:
     * "file:///android_asset/html/".
     */
    public static String getLocalHTMLBase() {
        return Constants.FILESYSTEM_PREFIX + Constants.ASSETS_PREFIX + Constants.LOCAL_HTML_ROOT;
    }

    /**
     * Reads a local HTML page from the assets' html folder.
     *
     * @param fileNameResId A string resource holding the page's file name within that folder.
     * @return The page's content, or null if it cannot be read.
     */
    public static String getLocalWebResource(Context context, int fileNameResId) {
        String path = Constants.LOCAL_HTML_ROOT + context.getString(fileNameResId);
        try {
            return StringUtils.convertStreamToString(context.getAssets().open(path));
        } catch (IOException e) {
            TrLog.w(ResourceUtils.class, "Could not read " + path, e);
            return null;
        }
    }
}
