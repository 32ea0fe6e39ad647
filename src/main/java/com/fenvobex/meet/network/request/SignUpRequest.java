/*
 * Signs up by POST to the sign-up endpoint. The caller's parameters stay out of the URL, and the
 * reply is parsed as a SignUpResponse.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.SignUpResponse;

import java.io.InputStream;

public class SignUpRequest extends AbstractAPIRequest<SignUpResponse> {

    public SignUpRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_sign_up);
        setHTTPMethod(RequestHandler.HTTPMethod.POST);
    }

    @Override
    public SignUpResponse buildResponse(final InputStream inputStream) {
        return new SignUpResponse(getContext(), inputStream, getHost());
    }
}
