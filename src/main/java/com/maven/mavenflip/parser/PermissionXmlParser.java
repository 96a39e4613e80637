/*
 * Turns permission.xml into one Permission per permission child of the root, each holding the cd
 * and ed texts. Other elements at either level are skipped whole, and the list keeps document
 * order.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Permission;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads permission.xml: the publications (empty ed) and issues the user may read.
 */
public class PermissionXmlParser {

	public PermissionXmlParser() {
	}

	public ArrayList<Permission> parseXml(InputStream in) throws XmlPullParserException, IOException {
		ArrayList<Permission> permissions = new ArrayList<Permission>();
		XmlPullParser p = PullXml.open(in);
		while (PullXml.child(p)) {
			if (!p.getName().equals("permission")) {
				PullXml.skip(p);
				continue;
			}
			Permission permission = new Permission();
			while (PullXml.child(p)) {
				if (p.getName().equals("cd")) {
					// Both values are kept as trimmed text, so a blank ed element yields an empty
					// string.
					permission.setCd(PullXml.text(p));
				} else if (p.getName().equals("ed")) {
					permission.setEd(PullXml.text(p));
				} else {
					PullXml.skip(p);
				}
			}
			permissions.add(permission);
		}
		return permissions;
	}
}
