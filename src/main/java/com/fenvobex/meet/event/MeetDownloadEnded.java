/*
 * Immutable event reporting that the download of the meet with the given id finished, successfully
 * or not.
 */
package com.fenvobex.meet.event;

public class MeetDownloadEnded {
	private long mMeetId;
	private boolean mSuccessful;

	public MeetDownloadEnded(long meetId, boolean successful) {
		mMeetId = meetId;
		mSuccessful = successful;
	}

	public boolean isSuccessful() {
		return mSuccessful;
	}

	public long getMeetId() {
		return mMeetId;
	}
}
