package com.maven.mavenflip.model;

/** A text item found by the in-issue word search, with the page it lies on. */
public class TextItemSearch extends TextItem {

	private int pageId;
	private int pageNumber;
	private int pageWidth;
	private int pageHeight;
	private int idIssue;
	private String cd = "";
	private String ed = "";

	public TextItemSearch() {
	}

	public int getPageId() {
		return pageId;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
	}

	public int getIdIssue() {
		return idIssue;
	}

	public void setIdIssue(int idIssue) {
		this.idIssue = idIssue;
	}

	public String getCd() {
		return cd;
	}

	public void setCd(String cd) {
		this.cd = cd;
	}

	public String getEd() {
		return ed;
	}

	public void setEd(String ed) {
		this.ed = ed;
	}

	/** Page image file name inside filesDir/<cd>/<ed>/: "BIG" or "THUMB". */
	public String getPageFile(String size) {
		return pageId + size;
	}
}
