/*
 * Reloads the active user's data with a GET whose path ends in the traveller id.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.RefreshUserResponse;
import com.fenvobex.meet.util.ActiveUser;

import java.io.InputStream;

public class RefreshUserRequest extends AbstractAPIRequest<RefreshUserResponse> {

    public RefreshUserRequest(final Context context) {
        super(context);
        // Builds the host directly instead of through setAPIMethod so that the id follows the
        // endpoint path, for example base + endpoint + "42". The common parameters still go in the
        // query.
        setHost(getApiRequestHost(context) + context.getString(R.string.request_refresh_user)
                + ActiveUser.getInstance(context.getApplicationContext()).getTravellerId());
        setHTTPMethod(RequestHandler.HTTPMethod.GET);
    }

    @Override
    public RefreshUserResponse buildResponse(final InputStream inputStream) {
        return new RefreshUserResponse(getContext(), inputStream, getHost());
    }
}
