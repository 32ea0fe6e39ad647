/*
 * Changes a meet subscription by POST to the subscribe-meet endpoint. The caller adds the
 * subscribe flag and meet id, and the reply is a plain API response.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.SimpleAPIResponse;
import com.fenvobex.meet.util.Constants;

import java.io.InputStream;

public class SubscribeMeetRequest extends AbstractAPIRequest<SimpleAPIResponse> {

    public SubscribeMeetRequest(final Context context) {
        super(context);
        // The order relative to setAPIMethod does not matter, since one sets the method and the
        // other the host.
        setHTTPMethod(RequestHandler.HTTPMethod.POST);
        setAPIMethod(R.string.request_subscribe_meet);
    }

    @Override
    public SimpleAPIResponse buildResponse(final InputStream inputStream) {
        final boolean subscribed =
                Integer.valueOf(getParameters().get(Constants.REQUEST_PARAMETER_SUBSCRIBE)) == 1;
        final long meetId = Long.valueOf(getParameters().get(Constants.REQUEST_PARAMETER_MEET_ID));

        return new SimpleAPIResponse(getContext(), inputStream, getHost());
    }
}
