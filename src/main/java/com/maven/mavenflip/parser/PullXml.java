package com.maven.mavenflip.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers shared by the parsers (framework XmlPullParser).
 */
final class PullXml {

	private PullXml() {
	}

	/** A parser set on the stream and moved to the root element. */
	static XmlPullParser open(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser p = Xml.newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		p.setInput(in, null);
		p.nextTag();
		return p;
	}

	/** Moves to the next child element of the current element; false at the element's end. */
	static boolean child(XmlPullParser p) throws XmlPullParserException, IOException {
		int event;
		while ((event = p.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
			if (event == XmlPullParser.START_TAG) {
				return true;
			}
		}
		return false;
	}

	/** The text of the current element (nested elements skipped), trimmed; ends on its end tag. */
	static String text(XmlPullParser p) throws XmlPullParserException, IOException {
		StringBuilder sb = new StringBuilder();
		int depth = 1;
		while (depth > 0) {
			int event = p.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.TEXT && depth == 1) {
				sb.append(p.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
		return sb.toString().trim();
	}

	static int integer(XmlPullParser p) throws XmlPullParserException, IOException {
		String s = text(p);
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	static boolean bool(XmlPullParser p) throws XmlPullParserException, IOException {
		String s = text(p);
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	/** Skips the current element with all it holds. */
	static void skip(XmlPullParser p) throws XmlPullParserException, IOException {
		text(p);
	}
}
