/*
 * Stand-in for Google Analytics' ExceptionParser, which can't be had here: it turns an uncaught
 * exception into the description an ExceptionReporter sends.
 */
package com.google.android.gms.analytics;

public interface ExceptionParser {

    String getDescription(String threadName, Throwable throwable);
}
