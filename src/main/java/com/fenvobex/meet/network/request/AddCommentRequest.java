/*
 * Posts a comment by POST to the add-comment endpoint. It always asks to subscribe and sends the
 * stored push registration id as the device id. The caller adds the comment's own parameters, and
 * the reply is read as a plain API response.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.SimpleAPIResponse;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.Constants;

import java.io.InputStream;

public class AddCommentRequest extends AbstractAPIRequest<SimpleAPIResponse> {

    public AddCommentRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_add_comment);
        // The boolean is stored as the string "true".
        addParameter(Constants.REQUEST_PARAMETER_SUBSCRIBE, true);
        addParameter(Constants.REQUEST_PARAMETER_DEVICE_ID,
                Preferences.getInstance(context.getApplicationContext()).getPushRegistrationId());
        setHTTPMethod(RequestHandler.HTTPMethod.POST);
    }

    @Override
    public SimpleAPIResponse buildResponse(final InputStream inputStream) {
        return new SimpleAPIResponse(getContext(), inputStream, getHost());
    }
}
