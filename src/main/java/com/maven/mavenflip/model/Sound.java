package com.maven.mavenflip.model;

/** A sound hot-spot of a page (table sounds). */
public class Sound extends Hotspot {

	private String href = "";

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
