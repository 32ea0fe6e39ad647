/*
 * Stand-in for the Tapstream SDK's Tapstream, which can't be had here: no install is reported and
 * no server asked. Conversion data (a JSON string) is handed to the listener, later on the main
 * looper, only where a local setting gives some: the system property "tapstream.conversion", or
 * else the key "tapstream.conversion" of stubs/account.properties, as LocalAccount reads it. With
 * neither (the default) or an empty value, the listener gets nothing.
 */
package com.tapstream.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import stubs.account.LocalAccount;

public class Tapstream {
    private static final String KEY_CONVERSION = "tapstream.conversion";

    private static Tapstream sInstance;

    private Tapstream() {
    }

    /**
     * As with the real SDK, only the first call makes the instance; later ones are ignored.
     */
    public static synchronized void create(Application app, String accountName, String developerSecret, Config config) {
        if (sInstance == null) {
            sInstance = new Tapstream();
        }
    }

    public static synchronized Tapstream getInstance() {
        return sInstance;
    }

    public void getConversionData(final ConversionListener listener) {
        final String conversionData = readConversionData();
        if (conversionData != null && !conversionData.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.conversionData(conversionData);
                }
            });
        }
    }

    private static String readConversionData() {
        String conversionData = System.getProperty(KEY_CONVERSION);
        if (conversionData == null) {
            conversionData = LocalAccount.get().getProperty(KEY_CONVERSION);
        }
        return conversionData;
    }
}
