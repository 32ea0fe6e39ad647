package com.fenvobex.meet.util;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.event.MeetSubscriptionChanged;
import com.fenvobex.meet.event.UserStatusChanged;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.MeetSubscription;
import com.fenvobex.meet.model.Traveller;
import com.fenvobex.meet.network.response.LogInResponse;
import com.fenvobex.meet.network.response.RefreshUserResponse;
import com.fenvobex.meet.persistance.database.DatabaseHelper;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Singleton class that retrieves and stores currently logged in user information. Also,
 * keeps the user's meet subscriptions and their persisted data in sync.
 * Handle this class with care!
 */
public class ActiveUser {

    // the currently logged in traveller, null if nobody is logged in
    private volatile Traveller mTraveller;

    /**
     * Only the application context is kept, so the singleton never holds on to an activity.
     */
    private Context mApplicationContext;

    private ActiveUser() {}

    /**
     * The first call fixes the context, and later calls may pass null. While nobody is logged in,
     * every call queries the database again. Throws IllegalArgumentException only if the first
     * call passes a null context.
     */
    public static ActiveUser getInstance(Context context) {
        if (LazyHolder.INSTANCE.mApplicationContext == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null!");
            }
            LazyHolder.INSTANCE.mApplicationContext = context.getApplicationContext();
        }

        if (LazyHolder.INSTANCE.mTraveller == null) {
            LazyHolder.INSTANCE.loadActiveUser();
        }
        return LazyHolder.INSTANCE;
    }

    private RuntimeExceptionDao<Traveller, String> getTravellerDao() {
        return DatabaseHelper.getInstance(mApplicationContext).getRuntimeExceptionDao(Traveller.class);
    }

    private RuntimeExceptionDao<Meet, Long> getMeetDao() {
        return DatabaseHelper.getInstance(mApplicationContext).getRuntimeExceptionDao(Meet.class);
    }

    private RuntimeExceptionDao<MeetSubscription, Long> getMeetSubscriptionDao() {
        return DatabaseHelper.getInstance(mApplicationContext).getRuntimeExceptionDao(MeetSubscription.class);
    }

    private synchronized void loadActiveUser() {
        try {
            // the logged in traveller is the one with a login method set
            mTraveller = getTravellerDao().queryBuilder().where().ne(Traveller.LOGIN_METHOD_ID, 0).queryForFirst();
        } catch (SQLException e) {
            // On a query failure, mTraveller keeps its old value, null here, so the user counts as
            // logged out.
            e.printStackTrace();
        }
    }

    //========================ACCESS TO ACTIVE USER DATA=========================

    private static class LazyHolder {
        /**
         * The holder class is initialised on first access, and the JVM's class initialisation
         * makes that creation thread-safe.
         */
        public static final ActiveUser INSTANCE = new ActiveUser();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Always throws, so no second instance can be made by cloning.
        super.clone();
        throw new CloneNotSupportedException("Singleton instance clone not supported!");
    }

    /**
     * Stores user information to database and makes it the active user.
     *
     * @param response the login response object from the server
     */
    public void setActiveUser(LogInResponse response) {

        // An existing row is reused, so fields the response does not carry, such as subscriptions,
        // are kept.
        Traveller activeTraveller = getTravellerDao().queryForId(response.getTravellerId());

        // create in-memory Traveller instance.
        if (activeTraveller == null) {
            activeTraveller = new Traveller();
        }
        activeTraveller.setTravellerId(response.getTravellerId());
        activeTraveller.setJoinDate(response.getJoinDate());
        activeTraveller.setFacebookUser(response.getFacebookUser());
        activeTraveller.setGooglePlusUser(response.getGooglePlusUser());
        activeTraveller.setUserName(response.getUserName());
        activeTraveller.setUserLocation(response.getUserLocation());
        activeTraveller.setReferralCode(response.getReferralCode());
        activeTraveller.setReferralBalance(response.getCredit());
        activeTraveller.setUserIconPath(response.getUserIconPath());
        activeTraveller.setLoginMethodId(response.getLoginMethod().getId());

        // The row is written first: a getInstance on another thread that loads the user meanwhile
        // then finds it, instead of setting the user back to null after setTraveller.
        getTravellerDao().createOrUpdate(activeTraveller);

        // Must be set before updateUserMeets, which throws unless a user is logged in.
        setTraveller(activeTraveller);

        // inform listeners that logged in user changed state to LOGGED_IN.
        EventBus.getDefault().post(new UserStatusChanged(true));

        // lastly, update user meets with freshly downloaded data.
        updateUserMeets(response.getUserMeets());
    }

    private synchronized void setTraveller(Traveller updatedTraveller) {
        mTraveller = updatedTraveller;
    }

    /**
     * Updates the active user information in database.
     *
     * @param response the refresh response object
     */
    public void updateActiveUser(RefreshUserResponse response) {
        checkIfLoggedInAndThrow();

        // Only the referral fields are refreshed from this response.
        mTraveller.setReferralBalance(response.getReferralBalance());
        mTraveller.setReferralCode(response.getReferralCode());
        getTravellerDao().update(mTraveller);

        // lastly, update user meets with freshly downloaded data.
        updateUserMeets(response.getUserMeets());
    }

    /**
     * Removes the data of meets that are no longer subscribed and downloads the data of newly subscribed meets.
     */
    private void updateUserMeets(List<Long> newLoadedMeetIds) {
        checkIfLoggedInAndThrow();

        List<Long> subscribedMeetIdsToDelete = new ArrayList<Long>();
        List<Long> subscribedMeetIdsToDownload = new ArrayList<Long>();

        Collection<MeetSubscription> subscribedMeets = mTraveller.getSubscriptions();

        List<Long> locallyStoredMeetIds = new ArrayList<Long>();

        for (MeetSubscription subscription : subscribedMeets) {
            long subscriptionMeetId = subscription.getMeet().getId();
            locallyStoredMeetIds.add(subscriptionMeetId);
            if (!newLoadedMeetIds.contains(subscriptionMeetId)) {
                subscribedMeetIdsToDelete.add(subscriptionMeetId);
            }
        }

        for (Long meetId : newLoadedMeetIds) {
            if (!locallyStoredMeetIds.contains(meetId)) {
                subscribedMeetIdsToDownload.add(meetId);
            }
        }

        MeetDataManager.removeMeetData(mApplicationContext, subscribedMeetIdsToDelete);
        refreshActiveUser();
        MeetDataManager.downloadMeetData(mApplicationContext, subscribedMeetIdsToDownload);
    }

    public List<Meet> getSubscribedMeets() {
        checkIfLoggedInAndThrow();

        List<Meet> locallyStoredSubscribedMeets = new ArrayList<Meet>();

        Collection<MeetSubscription> subscribedMeets = mTraveller.getSubscriptions();

        RuntimeExceptionDao<Meet, Long> meetDao = getMeetDao();

        // A null subscription collection yields an empty list. Each meet is refreshed so its full
        // row is loaded, not just its id.
        if (subscribedMeets != null) {
            for (MeetSubscription subscription : subscribedMeets) {
                meetDao.refresh(subscription.getMeet());
                locallyStoredSubscribedMeets.add(subscription.getMeet());
            }
        }
        return locallyStoredSubscribedMeets;
    }

    public void clearActiveUser() {
        checkIfLoggedInAndThrow();

        // Writing 0 means loadActiveUser no longer finds this traveller. After mTraveller is
        // cleared, every guarded getter throws.
        mTraveller.setLoginMethodId(0);
        getTravellerDao().update(mTraveller);
        mTraveller = null;

        // inform listeners that logged in user changed state to NOT_LOGGED_IN.
        EventBus.getDefault().post(new UserStatusChanged(false));
    }

    public boolean isLoggedIn() {
        return mTraveller != null;
    }


    public boolean isLoginMethod(Traveller.LoginMethod loginMethod) {
        checkIfLoggedInAndThrow();
        return mTraveller.getLoginMethod().equals(loginMethod);
    }

    public Traveller.LoginMethod getLoginMethod() {
        checkIfLoggedInAndThrow();
        return mTraveller.getLoginMethod();
    }

    public String getUserIconPath() {
        checkIfLoggedInAndThrow();
        return mTraveller.getUserIconPath();
    }

    public String getTravellerId() {
        checkIfLoggedInAndThrow();
        return mTraveller.getTravellerId();
    }

    public String getFacebookUser() {
        checkIfLoggedInAndThrow();
        return mTraveller.getFacebookUser();
    }

    public String getGooglePlusUser() {
        checkIfLoggedInAndThrow();
        return mTraveller.getGooglePlusUser();
    }

    public boolean isSubscribedMeet(Long meetId) {
        checkIfLoggedInAndThrow();

        Collection<MeetSubscription> locallyStoredSubscribedMeet = mTraveller.getSubscriptions();

        boolean result = false;

        DatabaseHelper.getInstance(mApplicationContext);

        for (MeetSubscription subscription : locallyStoredSubscribedMeet) {
            if (subscription.getMeet().getId() == meetId) {
                result = true;
                break;
            }
        }
        return result;
    }

    public String getUserName() {
        checkIfLoggedInAndThrow();
        return mTraveller.getUserName();
    }

    public String getUserLocation() {
        checkIfLoggedInAndThrow();
        return mTraveller.getUserLocation();
    }

    public double getReferralBalance() {
        checkIfLoggedInAndThrow();
        return mTraveller.getReferralBalance();
    }

    public String getReferralCode() {
        checkIfLoggedInAndThrow();
        return mTraveller.getReferralCode();
    }

    public Date getJoinDate() {
        checkIfLoggedInAndThrow();
        return mTraveller.getJoinDate();
    }

    /**
     * This is the hash of the traveller id string, so different users can share a value.
     */
    public int getUserIdHash() {
        checkIfLoggedInAndThrow();
        return mTraveller.getTravellerId().hashCode();
    }

    //===========================COMMUNICATION WITH THE BACKEND===============================

    /**
     * Subscribes the active user to the given meet and downloads its data, unless already subscribed.
     */
    public void addSubscribedMeet(long meetId) {
        checkIfLoggedInAndThrow();

        // Does nothing if already subscribed: no analytics, no download, no event.
        if (!isSubscribedMeet(meetId)) {

            AnalyticsManager.getInstance(mApplicationContext).trackEvent(
                    EventCategory.MEET_SUBSCRIPTION,
                    EventAction.SUBSCRIBED,
                    null,
                    null);

            MeetDataManager.downloadMeetData(mApplicationContext, meetId);
            // inform listeners that a meet has been subscribed
            EventBus.getDefault().post(new MeetSubscriptionChanged(meetId, true));
        }
    }

    public void removeSubscribedMeet(long meetId) {
        checkIfLoggedInAndThrow();

        if (isSubscribedMeet(meetId)) {
            AnalyticsManager.getInstance(mApplicationContext).trackEvent(
                    EventCategory.MEET_SUBSCRIPTION,
                    EventAction.UNSUBSCRIBED,
                    null,
                    null);

            MeetDataManager.removeMeetData(mApplicationContext, meetId);
            // Reloads the traveller so its subscription collection reflects the removal before
            // listeners are told.
            refreshActiveUser();
            // inform listeners that a meet has been unsubscribed
            EventBus.getDefault().post(new MeetSubscriptionChanged(meetId, false));
        }
    }

    private void checkIfLoggedInAndThrow() {
        if (!isLoggedIn()) {
            throw new IllegalStateException("No user currently logged in!");
        }
    }

    public void refreshActiveUser() {
        checkIfLoggedInAndThrow();
        getTravellerDao().refresh(mTraveller);
    }
}
