/*
 * Orders meets by last comment date, newest first; meets without a last comment date sort before
 * all dated ones.
 */
package com.fenvobex.meet.comparator;

import com.fenvobex.meet.model.Meet;

import java.util.Comparator;

public class MeetLastCommentDateComparator implements Comparator<Meet> {
	@Override
	public int compare(final Meet lhs, final Meet rhs) {
		// A null rhs returns 1, which places lhs after it; with both dates set, lhs March against
		// rhs May gives -1 * -1 = 1.
		return (rhs.getLastCommentDate() == null && lhs.getLastCommentDate() == null)
		        ? 0
		        : (rhs.getLastCommentDate() == null)
		                ? 1
		                : (lhs.getLastCommentDate() == null)
		                        ? -1
		                        : lhs.getLastCommentDate().compareTo(rhs.getLastCommentDate()) * -1;
	}
}
