/*
 * Event carrying the id of the meet whose download began.
 */
package com.fenvobex.meet.event;

public class MeetDownloadStarted {
	long mMeetId;

	public MeetDownloadStarted(final long meetId) {
		mMeetId = meetId;
	}

	public long getMeetId() {
		return mMeetId;
	}
}
