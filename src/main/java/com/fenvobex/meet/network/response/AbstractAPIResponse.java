/*
 * Base for JSON API responses: the constructor wraps the response stream in a streaming JSON
 * reader, and each subclass reads the body in its own constructor, stores the status in mStatus
 * and calls closeReader once parsing ends. Callers then check isStatusOk and the parent's failure
 * state.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.fenvobex.meet.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Provides abstraction level for all custom API responses
 */

public class AbstractAPIResponse extends AbstractNetworkResponse {

    protected JsonReader mJsonReader;
    protected String mStatus;

    public AbstractAPIResponse(Context context, InputStream responseStream, String host) {
        super(context, responseStream, host);
        mJsonReader = new JsonReader(new InputStreamReader(responseStream));
    }

    /**
     * Closes the {@link #mJsonReader} stream.
     */
    protected void closeReader() {
        try {
            mJsonReader.close();
            mJsonReader = null;
        } catch (IOException e) {
            // A failed close is recorded as the response's exception, so hasFailed turns true and
            // the reader field stays non-null.
            setException(e);
        }
    }

    public String getStatus() {
        return mStatus;
    }

    public boolean isStatusOk() {
        // With no status field mStatus stays null, which compares unequal, so the result is false.
        return Constants.RESPONSE_STATUS_OK.equals(mStatus);
    }

    @Override
    public String toString() {
        return "AbstractAPIResponse{" +
                "mStatus='" + mStatus + '\'' +
                "} " + super.toString();
    }

}
