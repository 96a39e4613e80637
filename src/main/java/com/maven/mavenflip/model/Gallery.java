package com.maven.mavenflip.model;

import java.util.ArrayList;
import java.util.List;

/** A picture gallery hot-spot of a page (table galleries) with its pics. */
public class Gallery extends Hotspot {

	private String title = "";
	private List<Pic> pics = new ArrayList<Pic>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Pic> getPics() {
		return pics;
	}

	public void setPics(List<Pic> pics) {
		this.pics = pics;
	}
}
