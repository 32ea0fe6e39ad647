/*
 * Parses a sign-up response for its status and the traveller id the server assigned, and skips
 * every other key.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.fenvobex.meet.util.Constants;

import java.io.IOException;
import java.io.InputStream;

public class SignUpResponse extends AbstractAPIResponse {

    private String mTravellerId;

    public SignUpResponse(Context context, InputStream responseStream, String sourceHost) {
        super(context, responseStream, sourceHost);

        try {
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String key = mJsonReader.nextName();

                if (key.equals(Constants.RESPONSE_FIELD_STATUS))
                    mStatus = mJsonReader.nextString();
                else if (key.equals(Constants.RESPONSE_FIELD_TRAVELLER_ID))
                    mTravellerId = mJsonReader.nextString();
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

    /**
     * Null if the response had no traveller id key or parsing failed before reaching it.
     */
    public String getTravellerId() {
        return mTravellerId;
    }

}
