/*
 * Fetches meets with a GET to the all-meets endpoint and parses the reply as a MeetsResponse, the
 * same type FindMeetsRequest uses for its search.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.MeetsResponse;

import java.io.InputStream;

public class MeetsRequest extends AbstractAPIRequest<MeetsResponse> {

    public MeetsRequest(final Context context) {
        super(context);
        setAPIMethod(R.string.request_all_meets);
        setHTTPMethod(RequestHandler.HTTPMethod.GET);
    }

    @Override
    public MeetsResponse buildResponse(final InputStream inputStream) {
        return new MeetsResponse(getContext(), inputStream, getHost());
    }
}
