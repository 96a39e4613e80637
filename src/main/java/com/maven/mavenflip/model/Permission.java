package com.maven.mavenflip.model;

/** A download permission: publication cd and issue ed (empty ed = whole publication). */
public class Permission {

	private String cd = "";
	private String ed = "";

	public Permission() {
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
}
