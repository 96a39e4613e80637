/*
 * Record of one help page's title, icon and background ids and text, filled through the
 * constructor; only the background can be changed later.
 */
package com.maven.mavenflip.model;

/** One page of the help pager. */
public class Help {

	private String title;
	private int icon;
	private int background;
	private String text;

	/**
	 * The order argument is accepted but not stored, so the pages keep whatever order the caller
	 * puts them in.
	 */
	public Help(int order, String title, int icon, int background, String text) {
		this.title = title;
		this.icon = icon;
		this.background = background;
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public int getBackground() {
		return background;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	public String getText() {
		return text;
	}
}
