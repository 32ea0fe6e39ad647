/*
 * Serializable value object, through Model, describing one gallery image: its author's name and
 * icon path, the image and preview paths, and the time it was added. Its fields carry no ORMLite
 * annotations, unlike those of Meet.
 */
package com.fenvobex.meet.model;

import java.util.Date;

public class ImageGalleryEntry extends Model {
	private static final long serialVersionUID = -337207997132013378L;

	private String authorName;
	private String authorIconPath;
	private String imagePath;
	private String previewPath;
	/**
	 * The setter stores the given Date reference without copying it.
	 */
	private Date dateAdded;

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(final String authorName) {
		this.authorName = authorName;
	}

	public String getAuthorIconPath() {
		return authorIconPath;
	}

	public void setAuthorIconPath(final String authorIconPath) {
		this.authorIconPath = authorIconPath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(final String imagePath) {
		this.imagePath = imagePath;
	}

	public String getPreviewPath() {
		return previewPath;
	}

	public void setPreviewPath(final String previewPath) {
		this.previewPath = previewPath;
	}

	public Date getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(final Date dateAdded) {
		this.dateAdded = dateAdded;
	}

}
