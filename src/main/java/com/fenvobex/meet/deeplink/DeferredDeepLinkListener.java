/*
 * Callbacks reporting a resolved deferred deep link with its arguments, no pending link, or a
 * failure.
 */
package com.fenvobex.meet.deeplink;

import android.os.Bundle;

public interface DeferredDeepLinkListener {
	void onConversionDataReceived(DeepLinkType deepLinkType, Bundle argumentBundle);

	void onConversionDataUnavailable();

	void onFail(Throwable exception);
}
