package com.maven.mavenflip.model;

/** A video hot-spot of a page (table videos). */
public class Video extends Hotspot {

	private String href = "";
	private String label = "";
	private int online;

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	/** No column holds a video id: the row id stands for it. */
	public String getVideo_id() {
		return String.valueOf(getDbId());
	}
}
