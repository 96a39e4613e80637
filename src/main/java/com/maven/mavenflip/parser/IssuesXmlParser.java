/*
 * Collects an issue list from a publication's XML. parseXml walks the root's children and hands
 * each issue element to readIssue, which fills one Issue from its child elements and returns after
 * the issue's end tag. The list keeps document order and is empty when the root has no issue
 * children.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Issue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the issue elements of a publication's document (publish service with ?cd=).
 */
public class IssuesXmlParser {

	public IssuesXmlParser() {
	}

	public ArrayList<Issue> parseXml(InputStream in) throws XmlPullParserException, IOException {
		ArrayList<Issue> issues = new ArrayList<Issue>();
		XmlPullParser p = PullXml.open(in);
		while (PullXml.child(p)) {
			if (p.getName().equals("issue")) {
				issues.add(readIssue(p));
			} else {
				PullXml.skip(p);
			}
		}
		return issues;
	}

	/**
	 * Entered on an issue start tag. Every value is stored as trimmed text, including number and
	 * price, so no conversion can fail here. A repeated element overwrites the earlier value, and
	 * unknown ones are skipped whole so the loop stays at issue level.
	 */
	private Issue readIssue(XmlPullParser p) throws XmlPullParserException, IOException {
		Issue issue = new Issue();
		while (PullXml.child(p)) {
			String name = p.getName();
			if (name.equals("ed")) {
				issue.setEd(PullXml.text(p));
			} else if (name.equals("number")) {
				issue.setNumero(PullXml.text(p));
			} else if (name.equals("title")) {
				issue.setTitulo(PullXml.text(p));
			} else if (name.equals("preview")) {
				issue.setPreview(PullXml.text(p));
			} else if (name.equals("cover")) {
				issue.setCapaedicao(PullXml.text(p));
			} else if (name.equals("acesso")) {
				issue.setAcesso(PullXml.text(p));
			} else if (name.equals("date")) {
				issue.setDate(PullXml.text(p));
			} else if (name.equals("datatxt")) {
				issue.setDataText(PullXml.text(p));
			} else if (name.equals("datadesc")) {
				issue.setDataDesc(PullXml.text(p));
			} else if (name.equals("linkshare")) {
				issue.setLinkshare(PullXml.text(p));
			} else if (name.equals("description")) {
				issue.setDescription(PullXml.text(p));
			} else if (name.equals("price")) {
				issue.setPrice(PullXml.text(p));
			} else if (name.equals("sku")) {
				issue.setSku(PullXml.text(p));
			} else if (name.equals("searchtxt")) {
				issue.setSearchtxt(PullXml.text(p));
			} else if (name.equals("metatags")) {
				issue.setMetatags(PullXml.text(p));
			} else if (name.equals("periodicity")) {
				issue.setPeriodicity(PullXml.text(p));
			} else {
				PullXml.skip(p);
			}
		}
		return issue;
	}
}
