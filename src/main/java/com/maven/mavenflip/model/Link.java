package com.maven.mavenflip.model;

/** A link hot-spot of a page (table links). */
public class Link extends Hotspot {

	private String href = "";
	private String type = "";

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
