/*
 * Fetches server configuration from its endpoint. No method is set, so the default GET applies and
 * all common parameters go into the query string.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.response.ServerConfigResponse;

import java.io.InputStream;

public class ServerConfigRequest extends AbstractAPIRequest<ServerConfigResponse> {

    public ServerConfigRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_get_server_config);
    }

    @Override
    public ServerConfigResponse buildResponse(final InputStream inputStream) {
        return new ServerConfigResponse(getContext(), inputStream, getHost());
    }
}
