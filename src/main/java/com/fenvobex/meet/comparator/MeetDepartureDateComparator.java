/*
 * Orders meets by departure date, earliest first; meets without a date sort after all dated ones.
 */
package com.fenvobex.meet.comparator;

import com.fenvobex.meet.model.Meet;

import java.util.Comparator;

public class MeetDepartureDateComparator implements Comparator<Meet> {
	@Override
	public int compare(final Meet lhs, final Meet rhs) {
		// rhs.compareTo(lhs) * -1 gives ascending order: lhs January against rhs February yields 1
		// * -1 = -1, so January sorts first.
		return (lhs.getDepartureDate() == null && rhs.getDepartureDate() == null)
		        ? 0
		        : (lhs.getDepartureDate() == null)
		                ? 1
		                : (rhs.getDepartureDate() == null)
		                        ? -1
		                        : rhs.getDepartureDate().compareTo(lhs.getDepartureDate()) * -1;
	}
}
