package com.fenvobex.meet.network.response;

import android.content.Context;

import com.fenvobex.meet.util.Constants;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handles response from server for add meet request
 */
public class AddMeetResponse extends AbstractAPIResponse {

    /**
     * Stays 0 when the response has no "id" field or parsing failed before reaching it.
     */
    private long mMeetId;

    /**
     * Creates a new {@link com.fenvobex.meet.network.response.AddMeetResponse} instance
     *
     * @param context        the application context
     * @param responseStream the input stream from network response
     */
    public AddMeetResponse(Context context, InputStream responseStream, String host) {
        super(context, responseStream, host);
        try {
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String name = mJsonReader.nextName();
                if (name.equals(Constants.RESPONSE_FIELD_STATUS)) {
                    mStatus = mJsonReader.nextString();
                } else if (name.equals(Constants.RESPONSE_FIELD_ID)) {
                    mMeetId = mJsonReader.nextLong();
                } else {
                    // Unknown fields are skipped, so extra server fields do not stop parsing.
                    mJsonReader.skipValue();
                }
            }
        } catch (IOException e) {
            setException(e);
        } finally {
            // Runs on success and failure alike, so the stream is released even when the JSON is
            // malformed.
            closeReader();
        }
    }

    /**
     * @return the created meet ID
     */
    public long getMeetId() {
        return mMeetId;
    }
}
