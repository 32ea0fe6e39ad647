/*
 * Logs in through a social account by POST, sending the mobile app marker and the device client
 * id. The caller sets which login method was used, and buildResponse copies it onto the response.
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

public class SocialConnectRequest extends AbstractAPIRequest<LogInResponse> {

    /**
     * Null until setLoginMethod is called; if it is never set, the response gets null.
     */
    private Traveller.LoginMethod mLoginMethod;

    public SocialConnectRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_social);
        setHTTPMethod(RequestHandler.HTTPMethod.POST);
        addParameter(Constants.REQUEST_PARAMETER_APP, Constants.REQUEST_MOBILE);
        addParameter(Constants.REQUEST_PARAMETER_UDI, DeviceInfo.getClientId(context));
    }

    @Override
    public LogInResponse buildResponse(final InputStream inputStream) {
        final LogInResponse response = new LogInResponse(getContext(), inputStream, getHost());
        response.setLoginMethod(mLoginMethod);

        return response;
    }

    public void setLoginMethod(final Traveller.LoginMethod loginMethod) {
        mLoginMethod = loginMethod;
    }

    public Traveller.LoginMethod getLoginMethod() {
        return mLoginMethod;
    }
}
