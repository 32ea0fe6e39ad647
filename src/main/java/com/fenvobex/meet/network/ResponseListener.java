/*
 * Base callback for RequestHandler results. Subclasses must handle a successful response in
 * onReturn. By default onFail logs the request class and prints the stack trace, and
 * onProgressUpdate does nothing.
 */
package com.fenvobex.meet.network;

import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.response.AbstractNetworkResponse;
import com.fenvobex.meet.util.TrLog;

public abstract class ResponseListener<T extends AbstractNetworkResponse> {

    public abstract void onReturn(T response, AbstractNetworkRequest<T> request);

    /**
     * Subclasses that override this can call super to keep the logging, as
     * InitialMeetsLoadingListener does.
     */
    public void onFail(Exception exception, AbstractNetworkRequest<T> request) {
        TrLog.v(getClass(), request.getClass().getSimpleName() + " has failed!");
        exception.printStackTrace();
    }

    /**
     * Only file uploads call this, and only with 0 and 100.
     */
    public void onProgressUpdate(int currentProgress) {
    }
}
