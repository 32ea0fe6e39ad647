/*
 * Stand-in for the Tapstream SDK's ConversionListener, which can't be had here: it gets the
 * conversion data (a JSON string) Tapstream.getConversionData finds.
 */
package com.tapstream.sdk;

public interface ConversionListener {

    void conversionData(String jsonData);
}
