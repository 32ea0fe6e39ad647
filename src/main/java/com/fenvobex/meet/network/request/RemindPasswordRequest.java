/*
 * Asks for a password reminder by POST to the remind-password endpoint. The caller's parameters
 * stay out of the URL, and the reply is a plain API response.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.SimpleAPIResponse;

import java.io.InputStream;

public class RemindPasswordRequest extends AbstractAPIRequest<SimpleAPIResponse> {

    public RemindPasswordRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_remind_password);
        setHTTPMethod(RequestHandler.HTTPMethod.POST);
    }

    @Override
    public SimpleAPIResponse buildResponse(final InputStream inputStream) {
        return new SimpleAPIResponse(getContext(), inputStream, getHost());
    }
}
