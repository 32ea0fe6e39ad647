/*
 * Fetches all operators with a GET to the all-operators endpoint. Caller parameters form the query
 * string, and the reply is parsed as an OperatorsResponse.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.OperatorsResponse;

import java.io.InputStream;

public class OperatorsRequest extends AbstractAPIRequest<OperatorsResponse> {

    public OperatorsRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_all_operators);
        setHTTPMethod(RequestHandler.HTTPMethod.GET);
    }

    @Override
    public OperatorsResponse buildResponse(final InputStream inputStream) {
        return new OperatorsResponse(getContext(), inputStream, getHost());
    }
}
