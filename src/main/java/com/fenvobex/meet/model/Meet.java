/*
 * Persistent, serializable meet record mapped by ORMLite. It holds a primary key id, an
 * auto-loaded Tour, last-comment summary fields, a departure date, and two foreign collections of
 * comments and subscriptions that point back through their meet field. It also supplies the Bundle
 * and fragment id used when a meet is opened, builds a display title from the tour name and date,
 * and defines identity by id alone.
 */
package com.fenvobex.meet.model;

import android.os.Bundle;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.fenvobex.meet.ui.common.fragment.FragmentId;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import java.util.Collection;
import java.util.Date;

public class Meet extends Model {

	private static final long serialVersionUID = -8043228648320507599L;

	/**
	 * The field name corresponding to the meet ID in the {@link Meet} class
	 */
	public static final String MEET_ID_FIELD = "meetId";

	/**
	 * The column name corresponding to the meet ID
	 */
	public static final String MEET_ID_COLUMN = "meet_id";

	/**
	 * Name of the meet field in MeetComment and MeetSubscription; both foreign collections below
	 * use it as foreignFieldName, so renaming that field means changing this value.
	 */
	public static final String MEET = "meet";

	@DatabaseField(id = true)
	private long meetId;

	/**
	 * foreignAutoRefresh makes ORMLite load the whole Tour when a Meet is loaded, and getMeetTitle
	 * relies on that for the tour name.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Tour tour;

	@DatabaseField
	private String facebookUser;

	@DatabaseField
	private String travellerId;

	@DatabaseField
	private String userIconPath;

	@DatabaseField
	private String meetCoverPath;

	@DatabaseField
	private int tourDuration;

	@DatabaseField
	private String lastComment;

	@DatabaseField
	private String lastCommentAuthor;

	@DatabaseField(dataType = DataType.DATE)
	private Date lastCommentDate;

	@DatabaseField
	private int commentCount;

	@DatabaseField(dataType = DataType.DATE)
	private Date departureDate;

	/**
	 * Stored as a raw int and mapped to a CommentType on demand; the default 0 corresponds to
	 * USER_MESSAGE_COMMENT.
	 */
	@DatabaseField
	private int lastCommentTypeId;

	/**
	 * ORMLite fills this with the MeetComment rows whose meet points here, ordered by their
	 * commentDate column.
	 */
	@ForeignCollectionField(orderColumnName = MeetComment.COMMENT_DATE, foreignFieldName = MEET)
	private Collection<MeetComment> savedComments;

	@ForeignCollectionField(foreignFieldName = MEET)
	private Collection<MeetSubscription> subscriptions;

	public String getLastCommentAuthor() {
		return this.lastCommentAuthor;
	}

	public void setLastCommentAuthor(final String userName) {
		this.lastCommentAuthor = userName;
	}

	public String getLastComment() {
		return this.lastComment;
	}

	public void setLastComment(final String message) {
		this.lastComment = message;
	}

	public Date getLastCommentDate() {
		return lastCommentDate;
	}

	public void setLastCommentDate(Date lastCommentDate) {
		this.lastCommentDate = lastCommentDate;
	}

	public int getCommentCount() {
		return this.commentCount;
	}

	public void setCommentCount(final int numberOfReplies) {
		this.commentCount = numberOfReplies;
	}

	public long getId() {
		return meetId;
	}

	public void setId(final long id) {
		this.meetId = id;
	}

	public String getFacebookUser() {
		return facebookUser;
	}

	public void setFacebookUser(final String facebookUser) {
		this.facebookUser = facebookUser;
	}

	public String getTravellerId() {
		return travellerId;
	}

	public void setTravellerId(String travelerId) {
		this.travellerId = travelerId;
	}

	public String getUserIconPath() {
		return userIconPath;
	}

	public void setUserIconPath(String userIconPath) {
		this.userIconPath = userIconPath;
	}

	public String getMeetCoverPath() {
		return meetCoverPath;
	}

	public void setMeetCoverPath(String meetCoverPath) {
		this.meetCoverPath = meetCoverPath;
	}

	public Date getDepartureDate() {
		return departureDate;
	}

	public void setDepartureDate(Date departureDate) {
		this.departureDate = departureDate;
	}

	/**
	 * Returns null when the stored id matches no CommentType.
	 */
	public MeetComment.CommentType getLastCommentType() {
		return MeetComment.CommentType.getTypeById(lastCommentTypeId);
	}

	public int getLastCommentTypeId() {
		return lastCommentTypeId;
	}

	public void setLastCommentTypeId(final int commentTypeId) {
		this.lastCommentTypeId = commentTypeId;
	}

	public Tour getTour() {
		return tour;
	}

	public void setTour(final Tour tour) {
		this.tour = tour;
	}

	/**
	 * This implementation returns TOUR_MEET regardless of the meet's fields.
	 */
	public MeetType getMeetType() {
		return MeetType.TOUR_MEET;
	}

	/**
	 * Stores this meet as a Serializable under the key Meet, the class's simple name.
	 */
	public Bundle getOnClickBundle() {
		Bundle extras = new Bundle();
		extras.putSerializable(Meet.class.getSimpleName(), this);
		return extras;
	}

	public FragmentId getOnClickFragmentId() {
		return FragmentId.MEET_CHAT;
	}

	public Collection<MeetComment> getSavedComments() {
		return savedComments;
	}

	/**
	 * Creates a string representing the meet title from a meet
	 * 
	 * @param meet
	 *            The meet from which the title should be generated
	 * @return The string which will be used as the title of the meet
	 */
	public static String getMeetTitle(final Meet meet) {
		// With a departure date, the title is the tour name, a space, and the date formatted with
		// DATE_FORMAT_DISPLAY_LONG and inserted into BASE_PARENTHESES; without a date it is just
		// the tour name. A meet without a tour throws NullPointerException.
		return (meet.getDepartureDate() != null) ? meet.getTour().getTourName()
		        + " " + StringUtils.insertStringParam(StringUtils.BASE_PARENTHESES,
		        StringUtils.getStringFromDate(meet.getDepartureDate(), Constants.DATE_FORMAT_DISPLAY_LONG))
				: meet.getTour().getTourName();
	}

	@Override
	public boolean equals(final Object o) {
		// Identity is meetId alone: any Meet, subclasses included, with the same id is equal
		// whatever its other fields hold, while null and other types are unequal.
		boolean result = true;
		if (o != this) {
			if (!(o instanceof Meet)) {
				result = false;
			} else {
				Meet other = (Meet) o;
				if (this.meetId != other.meetId) {
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Truncates the long id to int, which stays consistent with equals; ids 1 and 4294967297
		// share hash 1.
		return (int) meetId;
	}

	public enum MeetType {
		TOUR_MEET(0),
		PROMO_MEET(1);

		private int mTypeId;

		MeetType(final int typeId) {
			this.mTypeId = typeId;
		}

		public int getTypeId() {
			return mTypeId;
		}

		/**
		 * Linear scan over the constants; an unknown id such as 2 returns null.
		 */
		public static MeetType getTypeById(final int id) {
			MeetType result = null;
			MeetType[] types = values();
			for (MeetType type : types) {
				if (id == type.getTypeId()) {
					result = type;
					break;
				}
			}
			return result;
		}
	}
}
