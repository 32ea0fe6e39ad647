/*
 * Persistent, serializable chat comment mapped by ORMLite, linked to its Meet by the meet field
 * that Meet's savedComments collection reads. It stores a base image path and derives the full,
 * 1280, 800 and 480 variant paths from it. It maps the stored type id to CommentType and lazily
 * caches display strings for its date, which are not persisted.
 */
package com.fenvobex.meet.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import java.util.Date;

@DatabaseTable
public class MeetComment extends Model {
	private static final long serialVersionUID = 7514314853355652838L;

	/**
	 * The field name which corresponds to the date when the comment was created
	 */
	public static final String COMMENT_DATE = "commentDate";

	/**
	 * Maximum image dimensions; each equals the number in one of the file names below.
	 */
	public static final int THUMB_IMAGE_MAX_DIMENSION = 480;
	public static final int MEDIUM_IMAGE_MAX_DIMENSION = 800;
	public static final int HIGH_IMAGE_MAX_DIMENSION = 1280;

	/**
	 * Appended directly to imagePath, so the base must end with its own separator: a base of img/
	 * yields img/1280.jpg.
	 */
	private static final String COMMENT_HIGH_IMAGE_NAME = "1280.jpg";
	private static final String COMMENT_MEDIUM_IMAGE_NAME = "800.jpg";
	private static final String COMMENT_THUMB_IMAGE_NAME = "480.jpg";
	private static final String COMMENT_FULL_IMAGE_NAME = "full.jpg";

	public enum CommentType {
		USER_MESSAGE_COMMENT(0),
		USER_IMAGE_COMMENT(1);

		private int mTypeId;

		CommentType(final int typeId) {
			this.mTypeId = typeId;
		}

		public int getTypeId() {
			return mTypeId;
		}

		/**
		 * Linear scan over the constants; an id with no constant, such as 5, returns null.
		 */
		public static CommentType getTypeById(final int id) {
			CommentType result = null;
			CommentType[] types = values();
			for (CommentType type : types) {
				if (id == type.getTypeId()) {
					result = type;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * String primary key that the caller sets, since it is not generated.
	 */
	@DatabaseField(id = true)
	private String commentId;

	@DatabaseField
	private String authorName;

	@DatabaseField
	private String comment;

	@DatabaseField
	private String imagePath;

	@DatabaseField
	private String facebookUser;

	@DatabaseField
	private String googlePlusUser;

	@DatabaseField
	private String travellerId;

	@DatabaseField
	private String userIconPath;

	/**
	 * Not annotated, so never stored; the getters below fill these lazily from commentDate.
	 */
	private String commentDayString, commentTimeString;

	@DatabaseField(dataType = DataType.DATE)
	private Date commentDate;

	/**
	 * Without auto refresh, ORMLite fills only the id of the loaded Meet; its other fields need a
	 * separate refresh.
	 */
	@DatabaseField(foreign = true)
	private Meet meet;

	@DatabaseField
	private int commentTypeId;

	/**
	 * Stored as a boolean column; false until set.
	 */
	@DatabaseField(dataType = DataType.BOOLEAN)
	private boolean isSynchronized;

	public String getAuthorName() {
		return this.authorName;
	}

	public void setAuthorName(final String userName) {
		this.authorName = userName;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(final String message) {
		this.comment = message;
	}

	public void setImagePathBase(final String imagePathBase) {
		this.imagePath = imagePathBase;
	}

	/**
	 * Each image getter returns null when no base was set, otherwise the base followed by its
	 * variant file name.
	 */
	public String getFullImagePath() {
		return (imagePath != null) ? imagePath + COMMENT_FULL_IMAGE_NAME : null;
	}

	public String getHighImagePath() {
		return (imagePath != null) ? imagePath + COMMENT_HIGH_IMAGE_NAME : null;
	}

	public String getMediumImagePath() {
		return (imagePath != null) ? imagePath + COMMENT_MEDIUM_IMAGE_NAME : null;
	}

	public String getThumbImagePath() {
		return (imagePath != null) ? imagePath + COMMENT_THUMB_IMAGE_NAME : null;
	}

	public Date getCommentDate() {
		return commentDate;
	}

	public void setCommentDate(Date commentDate) {
		this.commentDate = commentDate;
	}

	public String getUserIconPath() {
		return userIconPath;
	}

	public void setUserIconPath(final String userIconPath) {
		this.userIconPath = userIconPath;
	}

	public String getTravellerId() {
		return travellerId;
	}

	public void setTravellerId(final String travellerId) {
		this.travellerId = travellerId;
	}

	public String getFacebookUser() {
		return facebookUser;
	}

	public void setFacebookUser(final String facebookUser) {
		this.facebookUser = facebookUser;
	}

	public String getGooglePlusUser() {
		return googlePlusUser;
	}

	public void setGooglePlusUser(final String googlePlusUser) {
		this.googlePlusUser = googlePlusUser;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(final String commentId) {
		this.commentId = commentId;
	}

	/**
	 * Formats commentDate once and caches the result; changing the date afterwards refreshes
	 * neither this nor the time string, because neither cache is cleared.
	 */
	public String getCommentDayString() {
		if (commentDayString == null) {
			commentDayString = StringUtils.getStringFromDate(commentDate, Constants.DATE_FORMAT_DISPLAY_MEDIUM);
		}
		return commentDayString;
	}

	public String getCommentTimeString() {
		if (commentTimeString == null) {
			commentTimeString = StringUtils.getStringFromDate(commentDate, Constants.COMMENT_TIME_FORMAT);
		}
		return commentTimeString;
	}

	/**
	 * Overrides the cached time string, so getCommentTimeString returns this value instead of
	 * formatting the date.
	 */
	public void setCommentTimeString(final String commentTimeString) {
		this.commentTimeString = commentTimeString;
	}

	/**
	 * Null when commentTypeId matches no CommentType.
	 */
	public CommentType getCommentType() {
		return CommentType.getTypeById(commentTypeId);
	}

	public int getCommentTypeId() {
		return commentTypeId;
	}

	public void setCommentTypeId(final int commentTypeId) {
		this.commentTypeId = commentTypeId;
	}

	public boolean isSynchronized() {
		return isSynchronized;
	}

	public void setIsSynchronized(final boolean isSynchronized) {
		this.isSynchronized = isSynchronized;
	}

	public void setMeet(final Meet meet) {
		this.meet = meet;
	}

	public Meet getMeet() {
		return this.meet;
	}
}
