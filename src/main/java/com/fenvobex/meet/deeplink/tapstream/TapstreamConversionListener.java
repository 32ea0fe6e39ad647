/*
 * Parses deferred deep link conversion JSON from the Tapstream SDK and routes the result to the
 * DeferredDeepLinkListener callbacks. conversionData keeps the hit objects and picks the one with
 * the largest created value. It resolves that hit's __deeplink custom parameter through
 * DeepLinkType.getTypeFromUri and hands the type's argument Bundle to onConversionDataReceived,
 * which concrete subclasses must supply. The unavailable and failure callbacks only log by
 * default.
 */
package com.fenvobex.meet.deeplink.tapstream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tapstream.sdk.ConversionListener;
import com.fenvobex.meet.deeplink.DeepLinkType;
import com.fenvobex.meet.deeplink.DeferredDeepLinkListener;
import com.fenvobex.meet.util.TrLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class TapstreamConversionListener implements ConversionListener, DeferredDeepLinkListener {
	private static final String ELEMENT_DEEP_LINK_URI = "__deeplink";
	private static final String ELEMENT_CREATED = "created";
	private static final String ELEMENT_HITS = "hits";
	private static final String ELEMENT_CUSTOM_PARAMETERS = "custom_parameters";

	@Override
	public void conversionData(final String jsonData) {
		if (jsonData == null) {
			onFail(new NullPointerException("The deep link data was null!"));
		} else {
			try {
				// Every parsing step sits inside this try, so malformed JSON, a missing hits
				// array, missing custom parameters or an unrecognized deep link (a null type) all
				// end in onFail instead of propagating.
				JsonObject rootObject = new JsonParser().parse(jsonData).getAsJsonObject();

				JsonArray hitsArray = rootObject.getAsJsonArray(ELEMENT_HITS);

				List<JsonObject> hitList = new ArrayList<>();

				// Obtain the list of hit objects
				for (JsonElement element : hitsArray) {
					// Elements of hits that are not JSON objects are skipped.
					if (element.isJsonObject()) {
						hitList.add(element.getAsJsonObject());
					}
				}

				if (hitList.isEmpty()) {
					onConversionDataUnavailable();
				} else {
					// Sort the hit list by their creation date (descending
					// order)
					Collections.sort(hitList, HIT_CREATED_DATE_COMPARATOR);

					// After the descending sort, index 0 holds the most recent hit.
					JsonObject customParameters = hitList.get(0).get(ELEMENT_CUSTOM_PARAMETERS).getAsJsonObject();
					String deepLinkUri = customParameters.get(ELEMENT_DEEP_LINK_URI).getAsString();

					DeepLinkType type = DeepLinkType.getTypeFromUri(deepLinkUri);
					onConversionDataReceived(type, type.getData(customParameters));
				}
			} catch (Exception exception) {
				onFail(exception);
			}
		}
	}

	@Override
	public void onConversionDataUnavailable() {
		TrLog.d(getClass(), "No pending deferred deep links detected.");
	}

	@Override
	public void onFail(final Throwable cause) {
		TrLog.w(getClass(), cause);
	}

	private static final Comparator<JsonObject> HIT_CREATED_DATE_COMPARATOR = new Comparator<JsonObject>() {
		@Override
		public int compare(final JsonObject lhs, final JsonObject rhs) {
			// A created value of 200 against 100 returns -1, putting the later hit first; a hit
			// without created throws inside the sort and reaches onFail.
			long lhsDate = lhs.get(ELEMENT_CREATED).getAsLong();
			long rhsDate = rhs.get(ELEMENT_CREATED).getAsLong();
			return (lhsDate == rhsDate) ? 0 : ((lhsDate < rhsDate) ? 1 : -1);
		}
	};
}
