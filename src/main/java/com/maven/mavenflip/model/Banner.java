/*
 * Mutable holder for one banner's size, link, content strings and the ids of the page, publication
 * and issue it is tied to. Each field has a plain getter and setter that store and return the
 * value unchanged, with no checks.
 */
package com.maven.mavenflip.model;

/** A banner (table banners): app-wide (place App), of a publication or of a page. */
public class Banner {

	private int dbId;
	private int width;
	private int height;
	/**
	 * The string fields start as empty strings, so a new banner returns "" rather than null until
	 * a setter stores null.
	 */
	private String link = "";
	private String type = "";
	private String src = "";
	private String media = "";
	private String place = "";
	private String html = "";
	/**
	 * The three owner ids default to 0 until set, and nothing here checks which of them are
	 * filled.
	 */
	private int idPage;
	private int idPublish;
	private int idIssue;

	public Banner() {
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public int getIdPage() {
		return idPage;
	}

	public void setIdPage(int idPage) {
		this.idPage = idPage;
	}

	public int getIdPublish() {
		return idPublish;
	}

	public void setIdPublish(int idPublish) {
		this.idPublish = idPublish;
	}

	public int getIdIssue() {
		return idIssue;
	}

	public void setIdIssue(int idIssue) {
		this.idIssue = idIssue;
	}
}
