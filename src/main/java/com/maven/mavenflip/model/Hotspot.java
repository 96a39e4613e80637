package com.maven.mavenflip.model;

import android.graphics.RectF;

/** A hot-spot of a page (links, galleries, videos, sounds): its area in page-image pixels and its icon. */
public abstract class Hotspot {

	private int dbId;
	private int x;
	private int y;
	private int width;
	private int height;
	private int idPage;
	private String icon = "";

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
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

	public int getIdPage() {
		return idPage;
	}

	public void setIdPage(int idPage) {
		this.idPage = idPage;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/** Hot-spot in source-image pixels, shifted right by offsetX (right page of a spread). */
	public RectF getRectF(int scale, int offsetX) {
		return new RectF(x * scale + offsetX, y * scale, (x + width) * scale + offsetX, (y + height) * scale);
	}

	/** Hot-spot as fractions (0..1) of a page of pageW x pageH pixels. */
	public RectF getRectPer(int pageW, int pageH) {
		float w = pageW > 0 ? pageW : 1;
		float h = pageH > 0 ? pageH : 1;
		return new RectF(x / w, y / h, (x + width) / w, (y + height) / h);
	}
}
