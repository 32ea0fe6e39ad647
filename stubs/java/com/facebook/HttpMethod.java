/*
 * Stand-in for the Facebook SDK's HttpMethod, which can't be had here: the method of a
 * GraphRequest.
 */
package com.facebook;

public enum HttpMethod {
    GET
}
