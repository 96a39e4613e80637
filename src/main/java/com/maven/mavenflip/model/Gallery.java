package com.maven.mavenflip.model;

import android.graphics.RectF;
import java.util.ArrayList;
import java.util.List;

/** A picture gallery hot-spot of a page (table galleries) with its pics. */
public class Gallery {

	private int dbId;
	private String title = "";
	private int x;
	private int y;
	private int width;
	private int height;
	private int idPage;
	private String icon = "";
	private List<Pic> pics = new ArrayList<Pic>();

	public Gallery() {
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

	public List<Pic> getPics() {
		return pics;
	}

	public void setPics(List<Pic> pics) {
		this.pics = pics;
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
