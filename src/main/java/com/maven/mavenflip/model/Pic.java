/*
 * Mutable holder for one gallery picture: its row id, title, href and the id of the gallery it
 * belongs to.
 */
package com.maven.mavenflip.model;

/** A picture of a gallery (table pics). */
public class Pic {

	private int dbId;
	private String title = "";
	private String href = "";
	/**
	 * idGallery defaults to 0 until set, and the picture is tied to its gallery only through this
	 * id.
	 */
	private int idGallery;

	public Pic() {
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public int getIdGallery() {
		return idGallery;
	}

	public void setIdGallery(int idGallery) {
		this.idGallery = idGallery;
	}
}
