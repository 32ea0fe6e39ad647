/*
 * Parses a social-login response into the traveller id, the Facebook and Google+ user ids, the
 * join date, the location and an array of meet ids. Keys are matched in any order, and unknown
 * keys are skipped. The join date arrives as seconds and is multiplied by 1000, so 1500 becomes
 * 1,500,000 ms. getUserMeets hands its list over once.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SocialConnectResponse extends AbstractAPIResponse {

    private String mTravellerId;
    private String mFacebookUser;
    private String mGooglePlusUser;
    private Date mJoinDate;
    private String mUserLocation;

    private List<Long> mUserMeets;

    public SocialConnectResponse(Context context, InputStream responseStream, String sourceHost) {
        super(context, responseStream, sourceHost);

        mUserMeets = new ArrayList<>();

        try {
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String key = mJsonReader.nextName();

                if (key.equals(Constants.RESPONSE_FIELD_STATUS))
                    mStatus = mJsonReader.nextString();
                else if (key.equals(Constants.RESPONSE_FIELD_ID))
                    mTravellerId = mJsonReader.nextString();
                else if (key.equals(Constants.RESPONSE_FIELD_PROFILE_FACEBOOK_ID)) {
                    mFacebookUser = mJsonReader.nextString();
                } else if (key.equals(Constants.RESPONSE_FIELD_PROFILE_GOOGLE_PLUS_ID)) {
                    mGooglePlusUser = mJsonReader.nextString();
                } else if (key.equals(Constants.RESPONSE_FIELD_LOCATION)) {
                    // An empty location is stored as null, so callers only need to check for null.
                    String userLocation = mJsonReader.nextString();
                    if (StringUtils.isEmptyOrNull(userLocation))
                        userLocation = null;
                    mUserLocation = userLocation;
                } else if (key.equals(Constants.RESPONSE_FIELD_MEETS))
                    readMeetIds();
                else if (key.equals(Constants.RESPONSE_FIELD_JOINED))
                    mJoinDate = new Date(mJsonReader.nextLong() * 1000);
                else
                    mJsonReader.skipValue(); // skip the values of all other keys
            }

        } catch (IOException e) {
            setException(e);

        } finally {
            // close the reader in any case
            closeReader();
        }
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

    /**
     * Reads each id as a long and keeps duplicates in the order they appear.
     */
    private void readMeetIds() throws IOException {
        mJsonReader.beginArray();
        while (mJsonReader.hasNext()) {
            mUserMeets.add(mJsonReader.nextLong());
        }
        mJsonReader.endArray();
    }

    public Date getJoinDate() {
        return mJoinDate;
    }

    public String getLocation() {
        return mUserLocation;
    }

    /**
     * Returns the list and nulls the field, so a second call returns null.
     */
    public List<Long> getUserMeets() {
        List<Long> returnList = mUserMeets;
        mUserMeets = null; // clear the resources
        return returnList;
    }
}
