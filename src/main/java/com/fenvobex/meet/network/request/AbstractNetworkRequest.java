/*
 * Holds the parts of an HTTP request (host, parameter map, method and a retry counter) and turns
 * them into a URL. For GET the parameters go into the query string; for other methods only the
 * host is used. Subclasses set these parts in their constructors and supply buildResponse to wrap
 * the reply stream.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;
import android.net.Uri;

import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.AbstractNetworkResponse;
import com.fenvobex.meet.util.Constants;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Base network request.
 *
 * @param <T> The type of the response.
 */
public abstract class AbstractNetworkRequest<T extends AbstractNetworkResponse> {

    private Context mApplicationContext;
    private HashMap<String, String> mParameters;
    private String mHost;
    private RequestHandler.HTTPMethod mHTTPMethod;
    protected int mNumberOfRetries;

    protected AbstractNetworkRequest(final Context context) {
        mParameters = new HashMap<String, String>();
        mHTTPMethod = RequestHandler.HTTPMethod.GET;
        // Keeps the application context, so the request does not hold on to the caller's own
        // context.
        mApplicationContext = context.getApplicationContext();
        mNumberOfRetries = 0;
    }

    public final void addParameter(final String parameter, final Object parameterValue) {
        // Values are stored as strings. A repeated key overwrites the earlier value, and a null
        // value becomes the text "null".
        mParameters.put(parameter, String.valueOf(parameterValue));
    }

    public final void setHost(final String host) {
        mHost = host;
    }

    public final String getHost() {
        return mHost;
    }

    public final HashMap<String, String> getParameters() {
        return mParameters;
    }

    public final URL buildRequest() throws MalformedURLException {
        // Non-GET requests keep parameters out of the URL; they stay readable through
        // getParameters.
        if ((mHTTPMethod == RequestHandler.HTTPMethod.GET) && !mParameters.isEmpty()) {
            return new URL(mHost.concat(Constants.REQUEST_PARAMETERS_START).concat(getQuery()));
        } else {
            return new URL(mHost);
        }
    }

    public String getQuery() {
        boolean first = true;
        final StringBuilder result = new StringBuilder();

        // HashMap iteration order is unspecified, so the order of parameters in the query can
        // vary. Each key and value is percent-encoded, so a value "a b" becomes "a%20b".
        for (final String key : mParameters.keySet()) {
            if (first)
                first = false;
            else
                result.append(Constants.REQUEST_PARAMETERS_JOIN);

            result.append(Uri.encode(key)).append(Constants.REQUEST_PARAMETERS_ASSIGN).append(Uri.encode(mParameters.get(key)));
        }

        return result.toString();
    }

    protected void setHTTPMethod(RequestHandler.HTTPMethod httpMethod) {
        mHTTPMethod = httpMethod;
    }

    public RequestHandler.HTTPMethod getHTTPMethod() {
        return mHTTPMethod;
    }

    public abstract T buildResponse(InputStream inputStream);

    public Context getContext() {
        return mApplicationContext;
    }

    public int getNumberOfRetries() {
        // Increments before returning, so the first call returns 1, the second 2, and so on.
        return ++mNumberOfRetries;
    }

    @Override
    public String toString() {
        // Unlike buildRequest, this appends the query whenever parameters exist, whatever the HTTP
        // method.
        return !mParameters.isEmpty() ? mHost.concat(Constants.REQUEST_PARAMETERS_START).concat(getQuery()) : mHost;
    }
}
