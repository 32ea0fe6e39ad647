/*
 * Lists the tours of one operator with a GET, putting the operator's id into the query.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.ToursResponse;
import com.fenvobex.meet.util.Constants;

import java.io.InputStream;

public class ToursRequest extends AbstractAPIRequest<ToursResponse> {

    public ToursRequest(final Context context, final Operator operator) {
        super(context);
        setAPIMethod(R.string.request_all_tours_for_operator);
        setHTTPMethod(RequestHandler.HTTPMethod.GET);
        // The operator must be non-null, otherwise this throws NullPointerException; the id is
        // stored in its string form.
        addParameter(Constants.REQUEST_PARAMETER_OPERATOR, operator.getOperatorId());
    }

    @Override
    public ToursResponse buildResponse(final InputStream inputStream) {
        return new ToursResponse(getContext(), inputStream, getHost());
    }
}
