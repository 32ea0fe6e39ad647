/*
 * Reads the login reply as one JSON object whose fields can come in any order, filling the
 * traveller ID, linked social accounts, name, location, join date, icon URL, meet IDs, referral
 * code and credit; unknown fields are skipped. All parsing happens in the constructor, which
 * closes the reader whether or not parsing succeeded, so the getters only return stored values.
 * The login method is not in the JSON and is set by the caller afterwards.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.google.gson.stream.JsonToken;
import com.fenvobex.meet.model.Traveller;
import com.fenvobex.meet.network.request.AbstractAPIRequest;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles login information.
 */
public class LogInResponse extends AbstractAPIResponse {

    private String mTravellerId;
    private String mFacebookUser;
    private String mGooglePlusUser;
    private String mUserName;
    private String mUserLocation;
    private Date mJoinDate;
    private String mUserIconPath;
    /**
     * Created up front so readMeetIds can append to it; getUserMeets hands it over and clears it.
     */
    private List<Long> mUserMeets = new ArrayList<Long>();
    private Traveller.LoginMethod mLoginMethod;
    private String mReferralCode;
    /**
     * Stays 0 when the reply has no balance field.
     */
    private int mCredit;

    /**
     * Creates a new {@link LogInResponse} instance
     *
     * @param context        the application context
     * @param responseStream the input stream from network response
     */
    public LogInResponse(Context context, InputStream responseStream, String host) {
        super(context, responseStream, host);
        try {
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String name = mJsonReader.nextName();
                if (name.equals(Constants.RESPONSE_FIELD_STATUS)) {
                    mStatus = mJsonReader.nextString();
                } else if (name.equals(Constants.RESPONSE_FIELD_ID)) {
                    String travellerId = mJsonReader.nextString();
                    // An empty ID string is stored as null, so callers only need to test for null.
                    mTravellerId = travellerId.isEmpty() ? null : travellerId;
                } else if (name.equals(Constants.RESPONSE_FIELD_PROFILE_FACEBOOK_ID)) {
                    mFacebookUser = mJsonReader.nextString();
                } else if (name.equals(Constants.RESPONSE_FIELD_PROFILE_GOOGLE_PLUS_ID)) {
                    mGooglePlusUser = mJsonReader.nextString();
                } else if (name.equals(Constants.RESPONSE_FIELD_NAME)) {
                    String userName = mJsonReader.nextString();
                    mUserName = StringUtils.isEmptyOrNull(userName) ? null : userName;
                } else if (name.equals(Constants.RESPONSE_FIELD_LOCATION)) {
                    String userLocation = mJsonReader.nextString();
                    // Keeps only the second comma-separated part, so "Vienna, Austria" becomes
                    // "Austria" and "a, b, c" becomes "b". Without a comma the value is kept
                    // whole; "Vienna," has an empty second part, so no location.
                    if (userLocation != null && userLocation.contains(",")) {
                        userLocation = userLocation.split(",", -1)[1].trim();
                    }
                    mUserLocation = StringUtils.isEmptyOrNull(userLocation) ? null : userLocation;
                } else if (name.equals(Constants.RESPONSE_FIELD_MEETS)) {
                    readMeetIds();
                } else if (name.equals(Constants.RESPONSE_FIELD_JOINED)) {
                    // The server sends seconds and Date wants milliseconds: 90 becomes 90000 ms.
                    mJoinDate = new Date(mJsonReader.nextLong() * 1000L);
                } else if (name.equals(Constants.RESPONSE_FIELD_REFERRAL_CODE)) {
                    mReferralCode = mJsonReader.nextString();
                } else if (name.equals(Constants.RESPONSE_FIELD_REFERRAL_BALANCE)) {
                    mCredit = mJsonReader.nextInt();
                } else if (name.equals(Constants.RESPONSE_FIELD_USER_ICON_PATH)) {
                    // The peek matters because nextString on a JSON null throws
                    // IllegalStateException, which the IOException handler does not catch; a null
                    // icon is skipped and the path stays null.
                    if (!mJsonReader.peek().equals(JsonToken.NULL)) {
                        // The value is appended to the API host, so "/a.png" becomes the host
                        // followed by "/a.png".
                        mUserIconPath = AbstractAPIRequest.getApiRequestHost(context) + mJsonReader.nextString();
                    } else {
                        mJsonReader.skipValue();
                    }
                } else {
                    mJsonReader.skipValue();
                }
            }
        } catch (IOException e) {
            // Fields read before the error keep their values, so check hasFailed before trusting
            // them.
            setException(e);
        } finally {
            closeReader();
        }
    }

    /**
     * Must be called with the reader on the meets value; it expects an array of numbers and leaves
     * the reader after the closing bracket.
     */
    private void readMeetIds() throws IOException {
        mJsonReader.beginArray();
        while (mJsonReader.hasNext()) {
            mUserMeets.add(mJsonReader.nextLong());
        }
        mJsonReader.endArray();
    }

    public String getTravellerId() {
        return mTravellerId;
    }

    public String getFacebookUser() {
        return mFacebookUser;
    }

    public String getGooglePlusUser() {
        return mGooglePlusUser;
    }

    public Date getJoinDate() {
        return mJoinDate;
    }

    public String getUserIconPath() {
        return mUserIconPath;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserLocation() {
        return mUserLocation;
    }

    /**
     * Hands the list over and drops the response's reference, so a second call returns null.
     */
    public List<Long> getUserMeets() {
        List<Long> meetIds = mUserMeets;
        mUserMeets = null;
        return meetIds;
    }

    /**
     * The constructor never sets this; the caller fills it in after parsing.
     */
    public void setLoginMethod(Traveller.LoginMethod loginMethod) {
        mLoginMethod = loginMethod;
    }

    public Traveller.LoginMethod getLoginMethod() {
        return mLoginMethod;
    }

    public String getReferralCode() {
        return mReferralCode;
    }

    public int getCredit() {
        return mCredit;
    }

}
