/*
 * Logs in by POST to the log-in endpoint with the device's client id; the caller adds the
 * credentials.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Traveller;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.LogInResponse;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.DeviceInfo;

import java.io.InputStream;

public class LogInRequest extends AbstractAPIRequest<LogInResponse> {

    public LogInRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_log_in);
        setHTTPMethod(RequestHandler.HTTPMethod.POST);
        addParameter(Constants.REQUEST_PARAMETER_UDI, DeviceInfo.getClientId(context));
    }

    @Override
    public LogInResponse buildResponse(final InputStream inputStream) {
        final LogInResponse response = new LogInResponse(getContext(), inputStream, getHost());
        // Always marks the response as an email login; SocialConnectRequest sets its own method
        // instead.
        response.setLoginMethod(Traveller.LoginMethod.EMAIL);

        return response;
    }
}
