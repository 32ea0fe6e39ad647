/*
 * Creates a meet by POST to the add-meet endpoint, subscribing and sending the stored push
 * registration id as the device id. The caller adds the meet's details.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.AddMeetResponse;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.Constants;

import java.io.InputStream;

public class AddMeetRequest extends AbstractAPIRequest<AddMeetResponse> {

    public AddMeetRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_add_meet);
        // Stored as the string "1", whereas the comment requests send "true" for the same key.
        addParameter(Constants.REQUEST_PARAMETER_SUBSCRIBE, 1);
        addParameter(Constants.REQUEST_PARAMETER_DEVICE_ID,
                Preferences.getInstance(context.getApplicationContext()).getPushRegistrationId());
        setHTTPMethod(RequestHandler.HTTPMethod.POST);
    }

    @Override
    public AddMeetResponse buildResponse(final InputStream inputStream) {
        return new AddMeetResponse(getContext(), inputStream, getHost());
    }
}
