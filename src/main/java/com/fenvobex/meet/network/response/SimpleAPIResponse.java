/*
 * Parses a response that reports only a status, skipping every other key.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.fenvobex.meet.util.Constants;

import java.io.IOException;
import java.io.InputStream;

public class SimpleAPIResponse extends AbstractAPIResponse {

    public SimpleAPIResponse(Context context, InputStream responseStream, String sourceHost) {
        super(context, responseStream, sourceHost);

        try {
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String key = mJsonReader.nextName();

                if (key.equals(Constants.RESPONSE_FIELD_STATUS))
                    mStatus = mJsonReader.nextString();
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

}
