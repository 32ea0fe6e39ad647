/*
 * Stand-in for the Facebook SDK's FacebookException, which can't be had here: the unchecked
 * exception FacebookCallback.onError carries. Only the ShareDialog stand-in reports one, when
 * told to fail; none is thrown.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
