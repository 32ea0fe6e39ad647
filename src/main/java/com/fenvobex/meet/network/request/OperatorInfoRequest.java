/*
 * Fetches operator info with a GET; the caller must add the operator id parameter before the
 * response is built.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.OperatorInfoResponse;
import com.fenvobex.meet.util.Constants;

import java.io.InputStream;

public class OperatorInfoRequest extends AbstractAPIRequest<OperatorInfoResponse> {

    public OperatorInfoRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_get_operator_info);
        setHTTPMethod(RequestHandler.HTTPMethod.GET);
    }

    @Override
    public OperatorInfoResponse buildResponse(final InputStream inputStream) {
        // Reads the operator id back from the parameters; a missing or non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        return new OperatorInfoResponse(getContext(), inputStream, getHost(),
                Long.valueOf(getParameters().get(Constants.REQUEST_PARAMETER_OPERATOR_ID)));
    }
}
