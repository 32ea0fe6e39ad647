/*
 * Stand-in for the Facebook SDK's FacebookException, which can't be had here: the unchecked
 * exception FacebookCallback.onError carries. The stand-ins never fail, so none is thrown.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
