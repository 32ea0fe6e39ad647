/*
 * Stand-in for the Facebook SDK's FacebookCallback, which can't be had here: the callback that
 * log-in (LoginManager) and sharing (ShareDialog) report to.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
