/*
 * Maps each deep link kind to the screen it opens and the analytics action it records.
 * getTypeFromUri picks the constant from a URI string. getData on that constant then builds the
 * argument Bundle for its screen, from either JSON custom parameters or URI query parameters.
 */
package com.fenvobex.meet.deeplink;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.ui.common.fragment.FragmentId;
import com.fenvobex.meet.util.TrLog;

import java.util.Locale;

public enum DeepLinkType {
	OPEN_MEET(FragmentId.MEET_CHAT, EventAction.MEET_CHAT_OPENED),
	ADD_MEET(FragmentId.FIND_MEET, EventAction.ADD_MEET_OPENED);

	private FragmentId mTarget;
	private EventAction mAction;

	DeepLinkType(final FragmentId target, final EventAction action) {
		mTarget = target;
		mAction = action;
	}

	public FragmentId getTarget() {
		return mTarget;
	}

	public EventAction getAction() {
		return mAction;
	}

	/**
	 * Returns the first constant in declaration order whose lowercased name occurs anywhere in the
	 * uri, so a uri containing open_meet gives OPEN_MEET; no match logs a warning and returns
	 * null, and a null uri throws NullPointerException.
	 */
	public static DeepLinkType getTypeFromUri(final String uri) {
		DeepLinkType result = null;
		if (uri == null) {
			throw new NullPointerException("The uri must not be null!");
		}

		// Let's try to obtain the deep link type by checking whether the uri
		// contains some of the deep link types in its name, then we use the
		// first match
		DeepLinkType[] types = values();
		for (DeepLinkType type : types) {
			// Locale.ENGLISH keeps the lowercasing independent of the device language.
			if (uri.contains(type.name().toLowerCase(Locale.ENGLISH))) {
				result = type;
				break;
			}
		}

		if (result == null) {
			TrLog.w(DeepLinkType.class, "The uri does not match any known deep link types!");
		}

		return result;
	}

	/**
	 * Every key the chosen constant reads must be present, since JsonObject.get returns null for a
	 * missing key and the following getAs call then throws.
	 */
	public Bundle getData(final JsonObject inputObject) {
		Bundle data = new Bundle();
		switch (this) {
		case ADD_MEET:
			data.putLong("tour_id", inputObject.get("tour_id").getAsLong());
			data.putLong("operator_id", inputObject.get("operator_id").getAsLong());
			data.putString("departure_date", inputObject.get("departure_date").getAsString());
			break;
		case OPEN_MEET:
			data.putLong("meet_id", inputObject.get("meet_id").getAsLong());
			break;
		}

		return data;
	}

	/**
	 * For ADD_MEET a missing operator_id or tour_id becomes 0 and a missing departure_date is
	 * stored as null; for OPEN_MEET a missing or non-numeric meet_id makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public Bundle getData(final Uri inputUri) {
		Bundle data = new Bundle();
		String operatorIdString, tourIdString;
		switch (this) {
		case ADD_MEET:
			operatorIdString = inputUri.getQueryParameter("operator_id");
			tourIdString = inputUri.getQueryParameter("tour_id");
			data.putLong("operator_id",
					((operatorIdString != null) ? Long.valueOf(operatorIdString) : 0));
			data.putLong("tour_id",
					((tourIdString != null) ? Long.valueOf(tourIdString) : 0));
			data.putString("departure_date", inputUri.getQueryParameter("departure_date"));
			break;
		case OPEN_MEET:
			data.putLong("meet_id", Long.valueOf(inputUri.getQueryParameter("meet_id")));
			break;
		}

		return data;
	}
}
