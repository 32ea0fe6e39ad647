/*
 * Parses a user-refresh response holding a status, a referral balance, a referral code and an
 * array of the user's meet ids. Keys are matched in a switch on the string, so each case label has
 * to be a compile-time constant. Unknown keys are skipped. Nothing is stored here; the result is
 * applied elsewhere, for example by the matching listener.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.fenvobex.meet.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RefreshUserResponse extends AbstractAPIResponse {

    private int mReferralBalance;
    private String mReferralCode;

    /**
     * Created before parsing, so it is empty rather than null when the meets key is missing.
     */
    private List<Long> mUserMeets;

    public RefreshUserResponse(Context context, InputStream responseStream, String sourceHost) {
        super(context, responseStream, sourceHost);

        mUserMeets = new ArrayList<>();

        try {
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String key = mJsonReader.nextName();

                switch(key){
                    case Constants.RESPONSE_FIELD_STATUS :
                        mStatus = mJsonReader.nextString();
                        break;
                    case Constants.RESPONSE_FIELD_REFERRAL_BALANCE :
                        mReferralBalance = mJsonReader.nextInt();
                        break;
                    case Constants.RESPONSE_FIELD_REFERRAL_CODE:
                        mReferralCode = mJsonReader.nextString();
                        break;
                    case Constants.RESPONSE_FIELD_MEETS:
                        readMeetIds();
                        break;
                    default:
                        mJsonReader.skipValue();
                }
            }

        } catch (IOException e) {
            setException(e);

        } finally {
            // close the reader in any case
            closeReader();
        }
    }

    /**
     * Appends each id in array order, so duplicates are kept.
     */
    private void readMeetIds() throws IOException {
        mJsonReader.beginArray();
        while (mJsonReader.hasNext()) {
            mUserMeets.add(mJsonReader.nextLong());
        }
        mJsonReader.endArray();
    }

    public int getReferralBalance() {
        return mReferralBalance;
    }

    public String getReferralCode() {
        return mReferralCode;
    }

    /**
     * Returns the list once and then drops it, so a second call returns null.
     */
    public List<Long> getUserMeets() {
        List<Long> returnList = mUserMeets;
        mUserMeets = null; // clear the resources
        return returnList;
    }

}
