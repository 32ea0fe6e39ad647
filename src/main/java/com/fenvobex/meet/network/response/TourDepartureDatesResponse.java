/*
 * Parses a response holding a status and an array of departure date strings, turning each string
 * into a Date with the fixed departure format. Other keys are skipped.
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

public class TourDepartureDatesResponse extends AbstractAPIResponse {

    private List<Date> mDepartureDates;

    public TourDepartureDatesResponse(Context context, InputStream responseStream, String sourceHost) {
        super(context, responseStream, sourceHost);

        mDepartureDates = new ArrayList<>();

        try {
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String key = mJsonReader.nextName();

                if (key.equals(Constants.RESPONSE_FIELD_STATUS))
                    mStatus = mJsonReader.nextString();
                else if (key.equals(Constants.RESPONSE_FIELD_DEPARTURE_DATES)) {
                    mJsonReader.beginArray();
                    while (mJsonReader.hasNext()) {
                        // Each string is parsed with DEPARTURE_DATE_FORMAT_INTRINSIC, the same
                        // format MeetsResponse uses for meet departure dates. Whatever
                        // getDateFromString returns is added, one entry per array element.
                        Date departureDate = StringUtils.getDateFromString(mJsonReader.nextString(), Constants.DEPARTURE_DATE_FORMAT_INTRINSIC);
                        mDepartureDates.add(departureDate);
                    }
                    mJsonReader.endArray();
                } else
                    mJsonReader.skipValue(); // skip the values of all other keys
            }
            // Consumes the closing brace of the top-level object once every key has been read.
            mJsonReader.endObject();

        } catch (IOException e) {
            setException(e);

        } finally {
            // close the reader in any case
            closeReader();
        }
    }

    /**
     * Returns the same list on every call; unlike the other list getters, it does not clear the
     * field.
     */
    public List<Date> getDepartureDates() {
        return mDepartureDates;
    }

}
