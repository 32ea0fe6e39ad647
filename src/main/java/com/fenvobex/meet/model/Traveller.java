/*
 * Maps an app user to an ORMLite table: string id, linked social accounts, profile text, join
 * date, referral code and balance, and the login method stored as a numeric id. That id is turned
 * into a LoginMethod on each read through LoginMethod.getById. Subscriptions come from a child
 * collection whose traveller column points at this row. Subscriptions have no setter here; only
 * plain columns can be set.
 */
package com.fenvobex.meet.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class Traveller {

    public static final String TRAVELLER = "traveller";
    public static final String LOGIN_METHOD_ID = "loginMethodId";
    public static final String TRAVELLER_ID_COLUMN = "traveller_id";

    /**
     * The primary key is a string the caller supplies; ORMLite does not generate it.
     */
    @DatabaseField(id = true)
    private String travellerId;

    @DatabaseField
    private String facebookUser;

    @DatabaseField
    private String googlePlusUser;

    @DatabaseField
    private String userName;

    @DatabaseField
    private String userLocation;

    @DatabaseField
    private String userIconPath;

    /**
     * Filled by ORMLite from MeetSubscription rows whose traveller field refers to this traveller.
     */
    @ForeignCollectionField(foreignFieldName = TRAVELLER)
    private Collection<MeetSubscription> subscriptions;

    @DatabaseField(dataType = DataType.DATE)
    private Date joinDate;

    @DatabaseField
    private String referralCode;

    @DatabaseField
    private double referralBalance;

    /**
     * Holds the numeric id rather than the enum; the int default of 0 maps to NONE.
     */
    @DatabaseField
    private int loginMethodId;

    public enum LoginMethod {
        NONE(0), EMAIL(1), FACEBOOK(2), GOOGLE_PLUS(3);

        private int mId;

        LoginMethod(final int methodId) {
            mId = methodId;
        }

        /**
         * Linear search by id; an id with no constant, e.g. 4, throws IllegalArgumentException
         * rather than returning null.
         */
        public static LoginMethod getById(final int id) {
            for (LoginMethod method : LoginMethod.values()) {
                if (method.mId == id) {
                    return method;
                }
            }
            throw new IllegalArgumentException("Unknown login method ID!");
        }

        public int getId() {
            return mId;
        }

        @Override
        public String toString() {
            return this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Has no DatabaseField annotation, so this collection is never persisted.
     */
    private Collection<Meet> meets;

    public String getUserIconPath() {
        return userIconPath;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserLocation() {
        return userLocation;
    }

    public String getTravellerId() {
        return travellerId;
    }

    public String getFacebookUser() {
        return facebookUser;
    }

    public String getGooglePlusUser() {
        return googlePlusUser;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public double getReferralBalance() {
        return referralBalance;
    }

    public Date getJoinDate() {
        return joinDate;
    }

    public LoginMethod getLoginMethod() {
        // Converts on every call, so an unknown id passed to setLoginMethodId fails here, not when
        // it is set.
        return LoginMethod.getById(loginMethodId);
    }

    public Collection<MeetSubscription> getSubscriptions() {
        // Returns an immutable empty list when the collection is null, sparing callers a null
        // check.
        return subscriptions == null ? Collections.<MeetSubscription>emptyList() : subscriptions;
    }

    public void setTravellerId(String travellerId) {
        this.travellerId = travellerId;
    }

    public void setFacebookUser(String facebookUser) {
        this.facebookUser = facebookUser;
    }

    public void setGooglePlusUser(String googlePlusUser) {
        this.googlePlusUser = googlePlusUser;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserIconPath(String iconPath) {
        this.userIconPath = iconPath;
    }

    public void setUserLocation(String userLocation) {
        this.userLocation = userLocation;
    }

    public void setJoinDate(Date joinDate) {
        this.joinDate = joinDate;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setReferralBalance(double referralBalance) {
        this.referralBalance = referralBalance;
    }

    public void setLoginMethodId(int loginMethodId) {
        this.loginMethodId = loginMethodId;
    }
}
