/*
 * Mutable holder for one contents entry that ties a title to a page id, a page number and the
 * owning issue id.
 */
package com.maven.mavenflip.model;

/** An entry of an issue's table of contents (table indexs). */
public class Index {

	private int dbId;
	private String title = "";
	/**
	 * pageId and numberPage are separate ints, so an entry keeps both a page's id and its number;
	 * both default to 0.
	 */
	private int pageId;
	private int numberPage;
	private int idIssue;

	public Index() {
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

	public int getPageId() {
		return pageId;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	public int getNumberPage() {
		return numberPage;
	}

	public void setNumberPage(int numberPage) {
		this.numberPage = numberPage;
	}

	public int getIdIssue() {
		return idIssue;
	}

	public void setIdIssue(int idIssue) {
		this.idIssue = idIssue;
	}
}
