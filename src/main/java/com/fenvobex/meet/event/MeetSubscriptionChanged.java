/*
 * Event carrying a meet id and its new subscribed flag; the id field is also publicly writable.
 */
package com.fenvobex.meet.event;

public class MeetSubscriptionChanged {
	public long mMeetId;
	boolean mSubscribed;

	public MeetSubscriptionChanged(final long meetId, final boolean subscribed) {
		mMeetId = meetId;
		mSubscribed = subscribed;
	}

	public long getMeetId() {
		return mMeetId;
	}

	public boolean isSubscribed() {
		return mSubscribed;
	}
}
