/*
 * Fetches tour departure dates with a GET. Setting the method before the endpoint is harmless
 * because they touch separate fields, and caller parameters go into the query string.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.TourDepartureDatesResponse;

import java.io.InputStream;

public class TourDepartureDatesRequest extends AbstractAPIRequest<TourDepartureDatesResponse> {

    public TourDepartureDatesRequest(final Context context) {
        super(context);
        setHTTPMethod(RequestHandler.HTTPMethod.GET);
        setAPIMethod(R.string.request_get_tour_departure_dates);
    }

    @Override
    public TourDepartureDatesResponse buildResponse(final InputStream inputStream) {
        return new TourDepartureDatesResponse(getContext(), inputStream, getHost());
    }
}
