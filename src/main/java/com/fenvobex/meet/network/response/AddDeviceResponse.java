/*
 * Parses the body through the parent simple response and, if its status is OK, records in the
 * preferences that the device info was updated.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.fenvobex.meet.persistance.binary.Preferences;

import java.io.InputStream;

/**
 * Handles response from server for add device request.
 */
public class AddDeviceResponse extends SimpleAPIResponse {

    public AddDeviceResponse(Context context, InputStream responseStream, String host) {
        super(context, responseStream, host);
        if (isStatusOk()) {
            Preferences.getInstance(context).setDeviceInfoUpdated();
        }
    }
}
