/*
 * Sends the device's notification setting by POST along with its client id; the reply is a plain
 * API response.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.SimpleAPIResponse;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.DeviceInfo;

import java.io.InputStream;

public class ToggleNotificationsRequest extends AbstractAPIRequest<SimpleAPIResponse> {

    public ToggleNotificationsRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_toggle_notifications);
        addParameter(Constants.REQUEST_PARAMETER_UDI, DeviceInfo.getClientId(context));
        // The preference is read when the request is built and sent as 1 or 0, so a later change
        // to it needs a new request.
        addParameter(Constants.REQUEST_PARAMETER_NOTIFICATIONS,
                Preferences.getInstance(context).areNotificationsEnabled() ? 1 : 0);
        setHTTPMethod(RequestHandler.HTTPMethod.POST);
    }

    @Override
    public SimpleAPIResponse buildResponse(final InputStream inputStream) {
        return new SimpleAPIResponse(getContext(), inputStream, getHost());
    }
}
