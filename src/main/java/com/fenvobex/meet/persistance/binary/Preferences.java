/*
 * Keeps the app's user settings, one-time flags and usage counters in the default
 * SharedPreferences, all reached through one shared instance from getInstance. Each getter reads a
 * key and falls back to a fixed default, each setter writes through an editor with apply, and the
 * increment methods combine the two as read, add one, write. Most keys come from string resources,
 * while a few are built from a constant prefix plus a fixed suffix or an id, so a different suffix
 * reads a fresh value. cleanUp drops the instance, so the next getInstance builds a new one.
 */
package com.fenvobex.meet.persistance.binary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.fragment.FragmentId;
import com.fenvobex.meet.util.TutorialUtils;

public class Preferences {
    /**
     * Shared instance, created lazily by getInstance and set back to null by cleanUp.
     */
    private static Preferences mInstance;
    /**
     * Prefixes that the methods below complete with a fixed suffix. Changing a suffix makes the
     * code read a different key, so the value starts over at its default while the old entry stays
     * in the file.
     */
    private static final String MEET_VIEW_COUNT_PREFIX = "meet_view_count_";
    private static final String COMMENT_COUNT_PREFIX = "comment_count_";
    private static final String IMAGE_COUNT_PREFIX = "image_count_";
    /**
     * Despite its name, the key built from this prefix holds the boolean flag written by
     * setRateMeShown, not a time.
     */
    private static final String LAST_SHOWN_RATE_TIME_PREFIX = "last_show_rate_time_";
    private static final String WHATS_NEW_SHOWN_VERSION = "whats_new_shown_version_";
    private static final String UPDATED_DEVICE_INFO_PREFIX = "updated_device_info_";
    /**
     * Literal key, not taken from resources, under which the client id is kept.
     */
    private static final String CLIENT_ID = "client_id";

    private Context mApplicationContext;
    private Resources mResources;
    private SharedPreferences mSharedPreferences;

    /**
     * Private, so instances only come from getInstance. Holding the application context instead of
     * the caller's context keeps no activity alive.
     */
    private Preferences(Context context) {
        mApplicationContext = context.getApplicationContext();
        mResources = mApplicationContext.getResources();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
    }

    /**
     * Creates the object on the first call only. Later calls ignore the context passed in and
     * return the same object until cleanUp clears it.
     */
    public static Preferences getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Preferences(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Refuses copies, so the instance handed out by getInstance stays the only one.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Returns 0 until setMeetsUpdateTime has stored a value.
     */
    public long getMeetsUpdateTime() {
        return mSharedPreferences.getLong(mResources.getString(R.string.preference_meets_update_time), 0);
    }

    /**
     * apply updates the in-memory map at once and writes to disk in the background, so a get that
     * follows already sees the new value. Every setter here relies on this.
     */
    public void setMeetsUpdateTime(long updateTime) {
        mSharedPreferences.edit().putLong(mResources.getString(R.string.preference_meets_update_time),
                updateTime).apply();
    }

    public int getLastStartVersion() {
        return mSharedPreferences.getInt(mResources.getString(R.string.preference_last_start_version), 0);
    }

    public void setLastStartVersion(int version) {
        mSharedPreferences.edit().putInt(mResources.getString(R.string.preference_last_start_version), version).apply();
    }

    /**
     * Defaults to true, so notifications count as enabled until something stores false.
     */
    public boolean areNotificationsEnabled() {
        return mSharedPreferences.getBoolean(mResources.getString(R.string.preference_enable_notifications), true);
    }

    /**
     * Flips the stored value. On a fresh install the read gives the default true, so the first
     * toggle stores false.
     */
    public void toggleNotificationsEnabled() {
        boolean notificationsEnabled = !areNotificationsEnabled();
        mSharedPreferences.edit().putBoolean(mResources.getString(R.string.preference_enable_notifications),
                notificationsEnabled).apply();
    }

    /**
     * Returns null until a registration id has been stored.
     */
    public String getPushRegistrationId() {
        return mSharedPreferences.getString(mResources.getString(R.string.preference_push_registration_id), null);
    }

    public void setPushRegistrationId(String pushId) {
        mSharedPreferences.edit().putString(mResources.getString(R.string.preference_push_registration_id), pushId)
                .apply();
    }

    /**
     * Like the other show flags, this defaults to true, so the warning appears until a setter
     * stores false.
     */
    public boolean showUnsubscribeMeetWarning() {
        return mSharedPreferences.getBoolean(mResources.getString(R.string.preference_show_unsubscribe_meet_warning),
                true);
    }

    public void setShowUnsubscribeMeetWarning(boolean show) {
        mSharedPreferences.edit().putBoolean(mResources.getString(R.string.preference_show_unsubscribe_meet_warning),
                show).apply();
    }

    public boolean showDisableNotificationsWarning() {
        return mSharedPreferences.getBoolean(mResources
                .getString(R.string.preference_show_disable_notifications_warning), true);
    }

    public void setShowDisableNotificationsWarning(boolean show) {
        mSharedPreferences.edit().putBoolean(mResources
                .getString(R.string.preference_show_disable_notifications_warning), show).apply();
    }

    public boolean showSubscribeMeetHint() {
        return mSharedPreferences.getBoolean(mResources.getString(R.string.preference_show_subscribe_hint), true);
    }

    public void setShowSubscribeMeetHint(boolean show) {
        mSharedPreferences.edit().putBoolean(mResources.getString(R.string.preference_show_subscribe_hint), show)
                .apply();
    }

    public boolean showSwipeDownTutorial() {
        return mSharedPreferences.getBoolean(mResources.getString(R.string.preference_show_swipe_down_tutorial), true);
    }

    public void setShowSwipeDownTutorial(boolean show) {
        mSharedPreferences.edit().putBoolean(mResources.getString(R.string.preference_show_swipe_down_tutorial),
                show).apply();
    }

    /**
     * Defaults to true, so images are downloaded unless the user has turned it off.
     */
    public boolean shouldDownloadImages() {
        return mSharedPreferences.getBoolean(mResources.getString(R.string.preference_download_images), true);
    }

    public void setShouldDownloadImages(boolean download) {
        mSharedPreferences.edit().putBoolean(mResources.getString(R.string.preference_download_images),
                download).apply();
    }

    public boolean showDownloadImagesMessage() {
        return mSharedPreferences.getBoolean(mResources.getString(R.string.preference_show_download_images_message),
                true);
    }

    public void setShowDownloadImagesMessage(boolean show) {
        mSharedPreferences.edit().putBoolean(mResources.getString(R.string.preference_show_download_images_message),
                show).apply();
    }

    public boolean showExternalServiceMatch() {
        return mSharedPreferences.getBoolean(mResources.getString(R.string.preference_show_external_service_match),
                true);
    }

    public void setShowExternalServiceMatch(boolean show) {
        mSharedPreferences.edit().putBoolean(mResources.getString(R.string.preference_show_external_service_match),
                show).apply();
    }

    /**
     * Counter kept under the prefix plus the fixed suffix "1.3.9". It reads 0 when the key is
     * absent.
     */
    public int getMeetViewCount() {
        return mSharedPreferences.getInt(Preferences.MEET_VIEW_COUNT_PREFIX + "1.3.9", 0);
    }

    /**
     * Read, add one, write back under the same key: a stored 4 becomes 5, and an absent key
     * becomes 1.
     */
    public void incrementMeetViewCount() {
        int viewCount = getMeetViewCount();
        viewCount++;
        mSharedPreferences.edit().putInt(Preferences.MEET_VIEW_COUNT_PREFIX + "1.3.9", viewCount)
                .apply();
    }

    public int getCommentCount() {
        return mSharedPreferences.getInt(Preferences.COMMENT_COUNT_PREFIX + "1.3.9", 0);
    }

    public void incrementCommentCount() {
        int commentCount = getCommentCount();
        commentCount++;
        mSharedPreferences.edit().putInt(Preferences.COMMENT_COUNT_PREFIX + "1.3.9", commentCount)
                .apply();
    }

    public int getImageCount() {
        return mSharedPreferences.getInt(Preferences.IMAGE_COUNT_PREFIX + "1.3.9", 0);
    }

    /**
     * Follows the same read, add one, write pattern as the other counters, under the image prefix.
     */
    public void incrementImageCount() {
        int imageCount = getImageCount();
        imageCount++;
        mSharedPreferences.edit().putInt(Preferences.IMAGE_COUNT_PREFIX + "1.3.9", imageCount)
                .apply();
    }

    /**
     * Only ever stores true. Nothing in this class resets it, so it stays set for as long as the
     * suffix is unchanged.
     */
    public void setRateMeShown() {
        mSharedPreferences.edit().putBoolean(Preferences.LAST_SHOWN_RATE_TIME_PREFIX + "1.3.9",
                true).apply();
    }

    public boolean rateMeShown() {
        return mSharedPreferences.getBoolean(Preferences.LAST_SHOWN_RATE_TIME_PREFIX + "1.3.9",
                false);
    }

    /**
     * Only ALL_MEETS and MY_MEETS choose a resource key, so each of those screens keeps its own
     * flag. The flag defaults to true, so covers show until they are switched off.
     */
    public boolean showMeetCover(FragmentId fragmentId) {
        int id = 0;
        switch (fragmentId) {
            case ALL_MEETS:
                id = R.string.preference_show_meet_covers_all_meets;
                break;
            case MY_MEETS:
                id = R.string.preference_show_meet_covers_my_meets;
                break;
            default:
                break;
        }
        return mSharedPreferences.getBoolean(mResources.getString(id), true);
    }

    /**
     * Uses the same fragment-to-key mapping as showMeetCover. Both must change together, or a
     * write would land on a key the reader never checks.
     */
    public void setShowMeetCover(FragmentId fragmentId, boolean show) {
        int id = 0;
        switch (fragmentId) {
            case ALL_MEETS:
                id = R.string.preference_show_meet_covers_all_meets;
                break;
            case MY_MEETS:
                id = R.string.preference_show_meet_covers_my_meets;
                break;
            default:
                break;
        }
        mSharedPreferences.edit().putBoolean(mResources.getString(id), show).apply();
    }

    /**
     * The key is the resource string, an underscore and the traveller id, so each traveller gets a
     * separate flag. A null id becomes the text "null" in the key.
     */
    public void setReferralIntroductionAfterLoginShown(String travellerId) {
        mSharedPreferences.edit().putBoolean(mResources.getString(R.string.preference_referral_introduction_after_login_shown) + "_" + travellerId, true).apply();
    }

    public boolean referralIntroductionAfterLoginShown(String travellerId) {
        return mSharedPreferences.getBoolean(mResources.getString(R.string.preference_referral_introduction_after_login_shown) + "_" + travellerId, false);
    }

    /**
     * The key is the spec's toString result, so specs that print the same text share one flag. The
     * flag is false until setTutorialShown stores true.
     */
    public boolean tutorialShown(TutorialUtils.TutorialSpec tutorialSpec) {
        return mSharedPreferences.getBoolean(tutorialSpec.toString(), false);
    }

    public void setTutorialShown(TutorialUtils.TutorialSpec tutorialSpec) {
        mSharedPreferences.edit().putBoolean(tutorialSpec.toString(), true).apply();
    }

    /**
     * General switch for tutorials. It defaults to true until setShowTutorials stores false.
     */
    public boolean showTutorials() {
        return mSharedPreferences.getBoolean(mResources.getString(R.string.preference_show_tutorials), true);
    }

    public void setShowTutorials(boolean show) {
        mSharedPreferences.edit().putBoolean(mResources.getString(R.string.preference_show_tutorials), show)
                .apply();
    }

    public int getReferralBannerCloseCount() {
        return mSharedPreferences.getInt(mResources.getString(R.string.preference_referral_banner_close_count), 0);
    }

    /**
     * Reads the current count, which is 0 when absent, and stores one more: 2 becomes 3.
     */
    public void incrementReferralBannerCloseCount() {
        mSharedPreferences.edit().putInt(mResources.getString(R.string.preference_referral_banner_close_count),
                getReferralBannerCloseCount() + 1).apply();
    }

    public void invalidateFirstRun() {
        mSharedPreferences.edit().putBoolean(mResources.getString(R.string.preference_is_first_run), false).apply();
    }

    /**
     * Stays true until invalidateFirstRun stores false. Nothing in this class sets it back to
     * true.
     */
    public boolean isFirstAppRun() {
        return mSharedPreferences.getBoolean(mResources.getString(R.string.preference_is_first_run), true);
    }

    public void setWhatsNewShown() {
        mSharedPreferences.edit().putBoolean(Preferences.WHATS_NEW_SHOWN_VERSION + "1.3.9", true).apply();
    }

    /**
     * Uses the same fixed suffix as the counters, so it moves in step with them.
     */
    public boolean whatsNewShown() {
        return mSharedPreferences.getBoolean(WHATS_NEW_SHOWN_VERSION + "1.3.9", false);
    }

    /**
     * Looks the key up through the context rather than mResources, but both resolve the same
     * string resource. Returns 0 when no search has been saved.
     */
    public long getLastSearchOperatorId() {
        return mSharedPreferences.getLong(mApplicationContext.getString(R.string.preference_last_search_operator_id),
                0);
    }

    public void setLastSearchOperatorId(long lastSearchOperatorId) {
        mSharedPreferences.edit().putLong(mApplicationContext.getString(R.string.preference_last_search_operator_id),
                lastSearchOperatorId).apply();
    }

    public long getLastSearchTourId() {
        return mSharedPreferences.getLong(mApplicationContext.getString(R.string.preference_last_search_tour_id),
                0);
    }

    public void setLastSearchTourId(long lastSearchTourId) {
        mSharedPreferences.edit().putLong(mApplicationContext.getString(R.string.preference_last_search_tour_id),
                lastSearchTourId).apply();
    }

    /**
     * Returns null until setClientId has stored a value.
     */
    public String getClientId() {
        return mSharedPreferences.getString(Preferences.CLIENT_ID, null);
    }

    public void setClientId(String clientId) {
        mSharedPreferences.edit().putString(Preferences.CLIENT_ID, clientId).apply();
    }

    /**
     * This key uses the fixed suffix "34" instead of "1.3.9", so it changes independently of the
     * counters.
     */
    public boolean isDeviceInfoUpdated() {
        return mSharedPreferences.getBoolean(Preferences.UPDATED_DEVICE_INFO_PREFIX + "34", false);
    }

    public void setDeviceInfoUpdated() {
        mSharedPreferences.edit().putBoolean(Preferences.UPDATED_DEVICE_INFO_PREFIX + "34",
                true).apply();
    }

    /**
     * Clears the shared instance and this object's preference and resource references. Any later
     * call on an old reference then throws a NullPointerException, so callers must fetch a new
     * object through getInstance. Stored values are left untouched.
     */
    public void cleanUp() {
        mSharedPreferences = null;
        mResources = null;
        mInstance = null;
    }
}
