/*
 * Turns a category XML stream into a list of Category objects, one per category child of the root
 * element, in document order. PullXml drives the walk: child steps to the next child element, and
 * each field read consumes its element through its end tag, so the next child call lands on a
 * sibling or on the parent's end.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Category;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads category.xml (the category service).
 */
public class CategoriesXmlParser {

	public CategoriesXmlParser() {
	}

	public ArrayList<Category> parseXml(InputStream in) throws XmlPullParserException, IOException {
		ArrayList<Category> categories = new ArrayList<Category>();
		XmlPullParser p = PullXml.open(in);
		while (PullXml.child(p)) {
			// Root children other than category are skipped whole, nested content included.
			if (!p.getName().equals("category")) {
				PullXml.skip(p);
				continue;
			}
			Category category = new Category();
			while (PullXml.child(p)) {
				String name = p.getName();
				if (name.equals("id_cat")) {
					category.setCategoryId(PullXml.integer(p));
				} else if (name.equals("title")) {
					category.setTitle(PullXml.text(p));
				} else if (name.equals("image")) {
					category.setImage(PullXml.text(p));
				} else if (name.equals("thumb")) {
					category.setThumb(PullXml.text(p));
				} else if (name.equals("title_en")) {
					category.setTitleEn(PullXml.text(p));
				} else if (name.equals("title_es")) {
					category.setTitleEs(PullXml.text(p));
				} else {
					PullXml.skip(p);
				}
			}
			categories.add(category);
		}
		return categories;
	}
}
