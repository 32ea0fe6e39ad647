/*
 * Stand-in for the Tapstream SDK's Config, which can't be had here: the options Tapstream.create
 * takes. The stand-in has none.
 */
package com.tapstream.sdk;

public class Config {
}
