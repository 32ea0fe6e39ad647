/*
 * Sets up every API request. The host starts as a server address read once from resources and
 * shared across the process. Client, platform, package, version and form-factor parameters are
 * added, and subclasses then append their endpoint path with setAPIMethod.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.response.AbstractAPIResponse;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.DeviceInfo;

/**
 * Base API request.
 *
 * @param <T> The type of the response.
 */
public abstract class AbstractAPIRequest<T extends AbstractAPIResponse> extends AbstractNetworkRequest<T> {

    /**
     * Filled on first use by getApiRequestHost and reused by every later request.
     */
    private static volatile String sApiRequestHost;

    public AbstractAPIRequest(final Context context) {
        super(context);
        setHost(getApiRequestHost(context));
        addParameter(Constants.REQUEST_PARAMETER_CLIENT_NAME, context.getString(R.string.client_name));
        addParameter(Constants.REQUEST_PARAMETER_PLATFORM, Constants.PLATFORM_NAME);
        addParameter(Constants.REQUEST_PARAMETER_PACKAGE, context.getPackageName());
        addParameter(Constants.REQUEST_PARAMETER_APP_VERSION, "1.3.9");
        addParameter(Constants.REQUEST_PARAMETER_DEVICE_TYPE, DeviceInfo.getFormFactor().toLowerCase());
    }

    public final void setAPIMethod(final int methodResId) {
        // Appends to the current host, so each request should call this once; a second call would
        // append another path segment.
        setHost(getHost().concat(getContext().getString(methodResId)));
    }

    public static synchronized String getApiRequestHost(final Context context) {
        if (sApiRequestHost == null) {
            sApiRequestHost = context.getString(R.string.live_server);
        }
        return sApiRequestHost;
    }
}
