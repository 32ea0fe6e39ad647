/*
 * Stand-in for Google Play services' GoogleApiClient, which can't be had here. connect() signs in
 * as the local account (see LocalAccount) and calls the registered ConnectionCallbacks'
 * onConnected, later on the main looper as the real client does. Once the default account has
 * been cleared (Plus.AccountApi.clearDefaultAccount), connect() instead reports SIGN_IN_REQUIRED
 * to the OnConnectionFailedListeners until its resolution chooses the account again. As with the
 * real client, connect() does nothing while connected or connecting.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import stubs.account.LocalAccount;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mConnectionFailedListeners;
    private boolean mConnected;
    private Runnable mPendingConnect;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient(Builder builder) {
        mConnectionCallbacks = new ArrayList<>(builder.mConnectionCallbacks);
        mConnectionFailedListeners = new ArrayList<>(builder.mConnectionFailedListeners);
    }

    public void connect() {
        if (mConnected || mPendingConnect != null) {
            return;
        }
        mPendingConnect = new Runnable() {
            @Override
            public void run() {
                mPendingConnect = null;
                if (LocalAccount.isDefaultAccountChosen()) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
                    for (OnConnectionFailedListener listener : mConnectionFailedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        };
        mMainHandler.post(mPendingConnect);
    }

    public void disconnect() {
        if (mPendingConnect != null) {
            mMainHandler.removeCallbacks(mPendingConnect);
            mPendingConnect = null;
        }
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mConnectionFailedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * The stand-in serves every API it has, so the APIs and their options are not kept.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /**
         * Every scope is granted, so the scopes are not kept.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            mConnectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mConnectionFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
