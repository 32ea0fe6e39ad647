/*
 * Fetches a meet with a GET to the meet endpoint. Added parameters go into the query string, and
 * the reply is read as a MeetResponse.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.MeetResponse;

import java.io.InputStream;

public class MeetRequest extends AbstractAPIRequest<MeetResponse> {

    public MeetRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_meet);
        setHTTPMethod(RequestHandler.HTTPMethod.GET);
    }

    @Override
    public MeetResponse buildResponse(final InputStream inputStream) {
        return new MeetResponse(getContext(), inputStream, getHost());
    }
}
