/*
 * Stand-in for the Facebook SDK's Sharer, which can't be had here: it holds the Result a
 * successful share (ShareDialog) hands to its callback.
 */
package com.facebook.share;

public interface Sharer {

    final class Result {
    }
}
