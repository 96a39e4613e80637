/*
 * Mutable holder for one piece of page text with its position and size, two further ints px and
 * py, a page width and height, and the id of the owning page. Every field has a plain getter and
 * setter, values are stored as given, and numbers default to 0 while the text defaults to "".
 */
package com.maven.mavenflip.model;

/** A positioned piece of page text (table textitens). */
public class TextItem {

	private int dbId;
	/**
	 * x, y, width and height are ints set independently; nothing here checks that they fit inside
	 * pagew by pageh.
	 */
	private int x;
	private int y;
	private int width;
	private int height;
	private int px;
	private int py;
	/**
	 * pagew and pageh are stored with each item, so the item carries a page size alongside its own
	 * coordinates.
	 */
	private int pagew;
	private int pageh;
	private String text = "";
	/**
	 * idPage ties the item to its page by id only and defaults to 0 until set.
	 */
	private int idPage;

	public TextItem() {
	}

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

	public int getPx() {
		return px;
	}

	public void setPx(int px) {
		this.px = px;
	}

	public int getPy() {
		return py;
	}

	public void setPy(int py) {
		this.py = py;
	}

	public int getPagew() {
		return pagew;
	}

	public void setPagew(int pagew) {
		this.pagew = pagew;
	}

	public int getPageh() {
		return pageh;
	}

	public void setPageh(int pageh) {
		this.pageh = pageh;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getIdPage() {
		return idPage;
	}

	public void setIdPage(int idPage) {
		this.idPage = idPage;
	}
}
