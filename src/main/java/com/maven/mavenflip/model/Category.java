/*
 * Mutable holder for a category's local row id, server id, title variants and image strings, whose
 * setters store values unchanged.
 */
package com.maven.mavenflip.model;

/** A category (table categories); categoryId is the server id (id_cat). */
public class Category {

	/**
	 * dbId is kept apart from categoryId, so the local row id and the server id are two
	 * independent values.
	 */
	private int dbId;
	private int categoryId;
	private String title = "";
	private String image = "";
	private String thumb = "";
	private String titleEn = "";
	private String titleEs = "";

	public Category() {
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getTitleEn() {
		return titleEn;
	}

	public void setTitleEn(String titleEn) {
		this.titleEn = titleEn;
	}

	public String getTitleEs() {
		return titleEs;
	}

	public void setTitleEs(String titleEs) {
		this.titleEs = titleEs;
	}

	/**
	 * Only the plain title is returned, so a list that shows objects by their string form shows
	 * title rather than titleEn or titleEs, and an empty title shows as "".
	 */
	@Override
	public String toString() {
		return title;
	}
}
