/*
 * Turns a page's text XML into TextItem objects, one per textitem child of the root, in document
 * order. Each item's position, size and page dimensions are read as integers through
 * PullXml.integer, so "10.6" becomes 10 and blank values 0, while the word itself stays text.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.TextItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a page's text items (positioned words); never returns null.
 */
public class TextItemXmlParser {

	public TextItemXmlParser() {
	}

	public ArrayList<TextItem> parseXml(InputStream in) throws XmlPullParserException, IOException {
		ArrayList<TextItem> items = new ArrayList<TextItem>();
		XmlPullParser p = PullXml.open(in);
		while (PullXml.child(p)) {
			if (!p.getName().equals("textitem")) {
				PullXml.skip(p);
				continue;
			}
			TextItem item = new TextItem();
			while (PullXml.child(p)) {
				String name = p.getName();
				if (name.equals("x")) {
					item.setX(PullXml.integer(p));
				} else if (name.equals("y")) {
					item.setY(PullXml.integer(p));
				} else if (name.equals("width")) {
					item.setWidth(PullXml.integer(p));
				} else if (name.equals("height")) {
					item.setHeight(PullXml.integer(p));
				} else if (name.equals("px")) {
					item.setPx(PullXml.integer(p));
				} else if (name.equals("py")) {
					item.setPy(PullXml.integer(p));
				} else if (name.equals("pagew")) {
					item.setPagew(PullXml.integer(p));
				} else if (name.equals("pageh")) {
					item.setPageh(PullXml.integer(p));
				} else if (name.equals("text")) {
					// Only text directly in the text element is kept; markup nested in it is
					// skipped, and leading and trailing whitespace is trimmed.
					item.setText(PullXml.text(p));
				} else {
					PullXml.skip(p);
				}
			}
			items.add(item);
		}
		return items;
	}
}
