/*
 * Registers the device by POST and always sends the push registration id and client id. Traveller
 * id, manufacturer, model and OS version are added only when non-empty, so missing values are left
 * out rather than sent blank. The reply is parsed as an AddDeviceResponse.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.AddDeviceResponse;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.DeviceInfo;
import com.fenvobex.meet.util.StringUtils;

import java.io.InputStream;

public class AddDeviceRequest extends AbstractAPIRequest<AddDeviceResponse> {

    public AddDeviceRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_add_device);
        // Added unconditionally, unlike the fields below; addParameter would send a null id as
        // "null".
        addParameter(Constants.REQUEST_PARAMETER_PUSH_ID,
                Preferences.getInstance(context.getApplicationContext()).getPushRegistrationId());
        addParameter(Constants.REQUEST_PARAMETER_UDI, DeviceInfo.getClientId(context));

        // Each optional value is checked with isEmptyOrNull, so a missing value leaves its key out
        // of the map.
        final String travellerId = ActiveUser.getInstance(context.getApplicationContext()).getTravellerId();
        if (!StringUtils.isEmptyOrNull(travellerId)) {
            addParameter(Constants.REQUEST_PARAMETER_TRAVELLER, travellerId);
        }

        final String manufacturer = DeviceInfo.getManufacturer();
        if (!StringUtils.isEmptyOrNull(manufacturer)) {
            addParameter(Constants.REQUEST_PARAMETER_MANUFACTURER, manufacturer);
        }

        final String model = DeviceInfo.getDeviceModel();
        if (!StringUtils.isEmptyOrNull(model)) {
            addParameter(Constants.REQUEST_PARAMETER_MODEL, model);
        }

        final String osVersion = DeviceInfo.getOSVersion();
        if (!StringUtils.isEmptyOrNull(osVersion)) {
            addParameter(Constants.REQUEST_PARAMETER_OS_VERSION, osVersion);
        }

        setHTTPMethod(RequestHandler.HTTPMethod.POST);
    }

    @Override
    public AddDeviceResponse buildResponse(final InputStream inputStream) {
        return new AddDeviceResponse(getContext(), inputStream, getHost());
    }
}
