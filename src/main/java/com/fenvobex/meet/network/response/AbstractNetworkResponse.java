package com.fenvobex.meet.network.response;

import android.content.Context;

import java.io.InputStream;

/**
 * Provides abstraction level for all network responses
 */

public abstract class AbstractNetworkResponse {

    /**
     * Once set to true, this flag is never reset.
     */
    private boolean mHasFailed;
    private Exception mException;
    private Context mApplicationContext;
    private String mHost;

    /**
     * Creates new {@link AbstractNetworkResponse} instance from network response.
     *
     * @param responseStream the stream of the received API response.
     */
    public AbstractNetworkResponse(Context context, InputStream responseStream, String host) {
        mHost = host;
        // Only the application context is kept, so a response never holds on to an Activity.
        // Reading the stream is left to subclasses.
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Sets the {@link #mException} that defines the reason of the failed response parsing.
     *
     * @param e the exception that occurred during parsing the response or during network execution.
     */
    public final void setException(Exception e) {
        // A null argument is ignored, so it never marks the response as failed. A later exception
        // replaces the earlier one.
        if (e != null) {
            mHasFailed = true;
            mException = e;
        }
    }

    /**
     * @return true if the response has failed.
     */
    public boolean hasFailed() {
        return mHasFailed;
    }

    /**
     * @return the exception that defines the failed response.
     */
    public Exception getException() {
        return mException;
    }

    /**
     * @return the API server host, from which the response was received.
     */
    public String getHost() {
        return mHost;
    }

    /**
     * @return the application context for this response
     */
    public Context getContext() {
        return mApplicationContext;
    }

    @Override
    public String toString() {
        return "AbstractNetworkResponse{" +
                "mException=" + mException +
                ", mHasFailed=" + mHasFailed +
                '}';
    }
}
