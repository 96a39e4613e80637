/*
 * Value object for one selectable option: an int id plus a name in three variants, all set through
 * setters.
 */
package com.maven.mavenflip.model;

/** An option of the registration combos (countries, states, ...). */
public class Field {

	private int id;
	private String name = "";
	private String nameEs = "";
	private String nameEn = "";

	public Field() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameEs() {
		return nameEs;
	}

	public void setNameEs(String nameEs) {
		this.nameEs = nameEs;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	/**
	 * Only name is returned, so nameEs and nameEn never appear where the object is shown by its
	 * string form.
	 */
	@Override
	public String toString() {
		return name;
	}
}
