/*
 * Mutable holder for one note on a page: its text, position and size, the page id, a string post
 * id, and the view a screen builds for it.
 */
package com.maven.mavenflip.model;

import android.view.View;

/** A note stuck on a page (table postits). */
public class PostIt {

	private int dbId;
	private String text = "";
	/**
	 * Position and size are floats, unlike the int pixels of the page overlays, so fractional
	 * values are kept exactly as set.
	 */
	private float x;
	private float y;
	private float width;
	private float height;
	private int idPage;
	/**
	 * postId is a string separate from the int dbId, so a note keeps both ids.
	 */
	private String postId = "";
	/**
	 * The note's view is held here, so it lives as long as this object unless set back to null.
	 */
	private View viewPostIt;

	public PostIt() {
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public int getIdPage() {
		return idPage;
	}

	public void setIdPage(int idPage) {
		this.idPage = idPage;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public View getViewPostIt() {
		return viewPostIt;
	}

	public void setViewPostIt(View viewPostIt) {
		this.viewPostIt = viewPostIt;
	}
}
