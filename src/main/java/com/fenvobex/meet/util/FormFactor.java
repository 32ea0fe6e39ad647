/*
 * Device form factors, with a US-locale lowercase name for each.
 */
package com.fenvobex.meet.util;

import java.util.Locale;

public enum FormFactor {
	PHONE,
	TABLET,
	WATCH,
	CAR,
	TV;
	
	public String toLowerCase() {
		return name().toLowerCase(Locale.US);
	}
}
