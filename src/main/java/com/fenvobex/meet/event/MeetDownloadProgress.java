/*
 * Mutable, serializable progress report for a meet download, filled in through setters. It pairs a
 * progress value with its total and an ordinal with a meet total, and also carries the tour name,
 * meet id and departure date. Unset numbers stay 0 and unset references stay null.
 */
package com.fenvobex.meet.event;

import java.io.Serializable;
import java.util.Date;

public class MeetDownloadProgress implements Serializable {

	private int mProgress;
	private int mTotalProgress;
	private String mTourName;
	private int mOrdinal;
	private int mTotalMeets;
	private long mMeetId;
	/**
	 * The setter keeps the caller's Date instance, so later changes to that object show through
	 * this event.
	 */
	private Date mMeetDepartureDate;

	public int getProgress() {
		return mProgress;
	}

	public long getMeetId() {
		return mMeetId;
	}

	public int getOrdinal() {
		return mOrdinal;
	}

	public int getTotalProgress() {
		return mTotalProgress;
	}

	public int getTotalMeets() {
		return mTotalMeets;
	}

	public void setMeetId(final long meetId) {
		mMeetId = meetId;
	}

	public String getTourName() {
		return mTourName;
	}

	public void setTourName(final String name) {
		this.mTourName = name;
	}

	public void setOrdinal(final int ordinal) {
		this.mOrdinal = ordinal;
	}

	public void setTotalMeets(final int totalMeets) {
		this.mTotalMeets = totalMeets;
	}

	public void setProgress(final int progress) {
		this.mProgress = progress;
	}

	public void setTotalProgress(final int totalProgress) {
		this.mTotalProgress = totalProgress;
	}

	public Date getMeetDepartureDate() {
		return mMeetDepartureDate;
	}

	public void setMeetDepartureDate(Date meetDepartureDate) {
		this.mMeetDepartureDate = meetDepartureDate;
	}
}
