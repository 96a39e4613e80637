/*
 * Turns the option list XML into Field objects, one per field child of the root, in document
 * order. Any other element, at either level, is skipped with all it holds, and a field is still
 * added when some of its elements are missing.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Field;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the options of a registration list (campos.jsp); the list returned can be changed.
 */
public class FieldXmlParser {

	public FieldXmlParser() {
	}

	public ArrayList<Field> parseXml(InputStream in) throws XmlPullParserException, IOException {
		ArrayList<Field> fields = new ArrayList<Field>();
		XmlPullParser p = PullXml.open(in);
		while (PullXml.child(p)) {
			if (!p.getName().equals("field")) {
				PullXml.skip(p);
				continue;
			}
			Field field = new Field();
			while (PullXml.child(p)) {
				String name = p.getName();
				if (name.equals("id")) {
					// A non-numeric id becomes 0, and "3.0" becomes 3.
					field.setId(PullXml.integer(p));
				} else if (name.equals("name")) {
					field.setName(PullXml.text(p));
				} else if (name.equals("name_es")) {
					field.setNameEs(PullXml.text(p));
				} else if (name.equals("name_en")) {
					field.setNameEn(PullXml.text(p));
				} else {
					PullXml.skip(p);
				}
			}
			fields.add(field);
		}
		return fields;
	}
}
