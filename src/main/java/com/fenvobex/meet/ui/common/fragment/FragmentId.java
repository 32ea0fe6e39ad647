/*
 * Lists the app's screens, pairing each with a title string resource, an analytics view, the
 * Fragment class that implements it and whether it is a top-level screen. The values are fixed at
 * declaration and read only through the four getters, so a caller picks a screen by id and then
 * looks up how to title, track and instantiate it.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.support.v4.app.Fragment;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AppView;

public enum FragmentId {
    ALL_MEETS(R.string.fragment_title_all_meets, AppView.ALL_MEETS, AllMeetsListFragment.class, true),
    MY_MEETS(R.string.fragment_title_my_meets, AppView.MY_MEETS, MyMeetsListFragment.class, true),
    USER_PROFILE(R.string.fragment_title_user_profile, null, UserProfileFragment.class, true),
    SIGN_UP(R.string.fragment_title_sign_up, AppView.SIGNUP, SignUpFragment.class, false),
    SETTINGS(R.string.fragment_title_settings, AppView.SETTINGS, SettingsFragment.class, true),
    /**
     * A title of 0 means the entry carries no title resource, as for MEET_CHAT, TOUR_INFO,
     * SOFTWARE_LICENSES and MEET_PHOTO_GALLERY; USER_PROFILE instead has a null AppView, so
     * getAppView can return null.
     */
    MEET_CHAT(0, AppView.MEET_CHAT, MeetChatFragment.class, false),
    OPERATORS(R.string.fragment_title_operators, AppView.OPERATORS, OperatorsListFragment.class, false),
    TOURS(R.string.fragment_title_tours, AppView.TOURS, ToursListFragment.class, false),
    DEPARTURE_DATES(R.string.fragment_title_departure_dates, AppView.DATE_PICKER, DatesListFragment.class, false),
    CACHE_SETTINGS(R.string.fragment_title_cache, AppView.FREE_UP_SPACE, CacheSettingsFragment.class, false),
    ABOUT_THE_APP(R.string.fragment_title_about_the_app, AppView.ABOUT_THE_APP, AboutTheAppFragment.class, false),
    TOUR_INFO(0, AppView.TOUR_INFO, TourInfoFragment.class, false),
    SOFTWARE_LICENSES(0, AppView.SOFTWARE_LICENSES, WebFragment.class, false),
    MEET_PHOTO_GALLERY(0, AppView.MEET_PHOTO_GALLERY, ImageGalleryFragment.class, false),
    TOUR_THE_WORLD(R.string.fragment_title_travel_for_free, AppView.TOUR_THE_WORLD, TourTheWorldFragment.class, false),
    IMAGE_CONFIRMATION(R.string.fragment_title_image_confirmation, AppView.IMAGE_CONFIRMATION, ImageConfirmationFragment.class, false),
    FIND_MEET(R.string.fragment_title_find_meet, AppView.FIND_MEET, FindMeetFragment.class, false);

    private int mTitleResource;
    private AppView mAppView;
    private Class<? extends Fragment> mFragmentClass;
    /**
     * True only for ALL_MEETS, MY_MEETS, USER_PROFILE and SETTINGS.
     */
    private boolean mIsTopLevel;

    private FragmentId(int titleResource, AppView appView, Class<? extends Fragment> fragmentClass, boolean isTopLevel) {
        mTitleResource = titleResource;
        mAppView = appView;
        mFragmentClass = fragmentClass;
        mIsTopLevel = isTopLevel;
    }

    public int getTitleResId() {
        return mTitleResource;
    }

    public AppView getAppView() {
        return mAppView;
    }

    public Class<? extends Fragment> getFragmentClass() {
        return mFragmentClass;
    }

    public boolean isTopLevel() {
        return mIsTopLevel;
    }
}
