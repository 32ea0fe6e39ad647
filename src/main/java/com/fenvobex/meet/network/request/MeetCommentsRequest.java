/*
 * Fetches comments with a GET to the all-comments endpoint. Parameters the caller adds go into the
 * query string, and the reply is parsed as a MeetCommentsResponse.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.MeetCommentsResponse;

import java.io.InputStream;

public class MeetCommentsRequest extends AbstractAPIRequest<MeetCommentsResponse> {

    public MeetCommentsRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_all_comments);
        setHTTPMethod(RequestHandler.HTTPMethod.GET);
    }

    @Override
    public MeetCommentsResponse buildResponse(final InputStream inputStream) {
        return new MeetCommentsResponse(getContext(), inputStream, getHost());
    }
}
