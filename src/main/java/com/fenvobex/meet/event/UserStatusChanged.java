/*
 * Event carrying the new logged-in state, fixed at construction.
 */
package com.fenvobex.meet.event;

public class UserStatusChanged {
	private boolean mIsLoggedIn;

	public UserStatusChanged(final boolean isLoggedIn) {
		mIsLoggedIn = isLoggedIn;
	}

	public boolean isLoggedIn() {
		return mIsLoggedIn;
	}
}
