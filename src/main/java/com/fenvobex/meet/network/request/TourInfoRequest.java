package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.TourInfoResponse;
import com.fenvobex.meet.util.Constants;

import java.io.InputStream;

public class TourInfoRequest extends AbstractAPIRequest<TourInfoResponse> {

    public TourInfoRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_get_tour_info);
        setHTTPMethod(RequestHandler.HTTPMethod.GET);
    }

    @Override
    public TourInfoResponse buildResponse(final InputStream inputStream) {
        final TourInfoResponse response = new TourInfoResponse(getContext(), inputStream, getHost());
        // A numeric "tour_id" parameter must be set before this runs, or Long.valueOf throws. The
        // id is copied onto the response, which then updates the stored tour.
        response.setTourId(Long.valueOf(getParameters().get(Constants.REQUEST_PARAMETER_TOUR_ID)));

        return response;
    }
}
