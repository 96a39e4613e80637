/*
 * Reads publish.xml in one pass and keeps two results on the parser: parseXml returns the
 * publication list, and the root-level banners and theme it met stay in fields for getBanners and
 * getTheme. Root-level service URLs and the register and forget flags go into a scratch Publish
 * and are copied onto every publication after the pass, so their position relative to the publish
 * elements does not matter. readBanner is also called by PagesXmlParser for banners on pages.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads publish.xml: the publications, the app banners, the theme and the service URLs
 * (copied onto every publication).
 */
public class PublishsXmlParser {
	/**
	 * Replaced at the start of each parseXml, so the getters give the results of the latest parse
	 * only; before any parse they hold an empty list and a new Theme.
	 */
	private ArrayList<Banner> banners = new ArrayList<Banner>();
	private Theme theme = new Theme();

	public PublishsXmlParser() {
	}

	public ArrayList<Publish> parseXml(InputStream in) throws XmlPullParserException, IOException {
		ArrayList<Publish> publishs = new ArrayList<Publish>();
		banners = new ArrayList<Banner>();
		theme = new Theme();
		// Collects the root-level settings. readPublish never reads these elements, so a
		// publication's values come only from here.
		Publish global = new Publish();
		XmlPullParser p = PullXml.open(in);
		while (PullXml.child(p)) {
			String name = p.getName();
			if (name.equals("publish")) {
				publishs.add(readPublish(p));
			} else if (name.equals("banner")) {
				banners.add(readBanner(p));
			} else if (name.equals("theme")) {
				// readTheme writes into the theme field reset above; a second theme element
				// overwrites the same fields rather than making a new Theme.
				readTheme(p);
			} else if (name.equals("installUrl")) {
				global.setInstallUrl(PullXml.text(p));
			} else if (name.equals("postItUrl")) {
				global.setPostItUrl(PullXml.text(p));
			} else if (name.equals("pushUrl")) {
				global.setPushUrl(PullXml.text(p));
			} else if (name.equals("registerUrl")) {
				global.setRegisterUrl(PullXml.text(p));
			} else if (name.equals("permissionUrl")) {
				global.setPermissionUrl(PullXml.text(p));
			} else if (name.equals("forgetUrl")) {
				global.setForgetUrl(PullXml.text(p));
			} else if (name.equals("allowRegister")) {
				// bool accepts "true" in any case, or "1"; anything else, "yes" included, gives
				// false.
				global.setAllowRegister(PullXml.bool(p));
			} else if (name.equals("allowForget")) {
				global.setAllowForget(PullXml.bool(p));
			} else {
				PullXml.skip(p);
			}
		}
		// Runs after the whole document, so a URL element placed after the publications still
		// reaches them. With no publish elements nothing is copied and the settings are not kept
		// anywhere.
		for (Publish publish : publishs) {
			publish.setInstallUrl(global.getInstallUrl());
			publish.setPostItUrl(global.getPostItUrl());
			publish.setPushUrl(global.getPushUrl());
			publish.setRegisterUrl(global.getRegisterUrl());
			publish.setPermissionUrl(global.getPermissionUrl());
			publish.setForgetUrl(global.getForgetUrl());
			publish.setAllowRegister(global.getAllowRegister());
			publish.setAllowForget(global.getAllowForget());
		}
		return publishs;
	}

	public ArrayList<Banner> getBanners() {
		return banners;
	}

	public Theme getTheme() {
		return theme;
	}

	private Publish readPublish(XmlPullParser p) throws XmlPullParserException, IOException {
		Publish publish = new Publish();
		while (PullXml.child(p)) {
			String name = p.getName();
			if (name.equals("banner")) {
				// Banners nested in a publish go to that publication's own list, not to the
				// parser's banner list.
				publish.getBanners().add(readBanner(p));
			} else if (name.equals("cd")) {
				publish.setCd(PullXml.text(p));
			} else if (name.equals("title")) {
				publish.setTitulo(PullXml.text(p));
			} else if (name.equals("cover")) {
				publish.setCapa(PullXml.text(p));
			} else if (name.equals("customer")) {
				publish.setCliente(PullXml.text(p));
			} else if (name.equals("category")) {
				// The category is numeric, unlike the other publication fields; a non-numeric
				// value gives 0.
				publish.setCategoria(PullXml.integer(p));
			} else if (name.equals("about")) {
				publish.setSobre(PullXml.text(p));
			} else if (name.equals("type")) {
				publish.setType(PullXml.text(p));
			} else if (name.equals("periodicity")) {
				publish.setPeriodicity(PullXml.text(p));
			} else if (name.equals("prefix")) {
				publish.setPrefix(PullXml.text(p));
			} else if (name.equals("searchtxt")) {
				publish.setSearchtxt(PullXml.text(p));
			} else if (name.equals("backgroundportrait")) {
				publish.setBackgroundportrait(PullXml.text(p));
			} else if (name.equals("backgroundlandscape")) {
				publish.setBackgroundlandscape(PullXml.text(p));
			} else {
				PullXml.skip(p);
			}
		}
		return publish;
	}

	private void readTheme(XmlPullParser p) throws XmlPullParserException, IOException {
		while (PullXml.child(p)) {
			String name = p.getName();
			if (name.equals("urlTheme")) {
				theme.setUrlTheme(PullXml.text(p));
			} else if (name.equals("systemBarWhite")) {
				theme.setSystemBarWhite(PullXml.bool(p));
			} else if (name.equals("fontColor")) {
				theme.setFontColor(PullXml.text(p));
			} else if (name.equals("lineColor")) {
				theme.setLineColor(PullXml.text(p));
			} else {
				PullXml.skip(p);
			}
		}
	}

	/** A banner element, in publish.xml or in a page of the pages XML. */
	static Banner readBanner(XmlPullParser p) throws XmlPullParserException, IOException {
		Banner banner = new Banner();
		while (PullXml.child(p)) {
			String name = p.getName();
			if (name.equals("type")) {
				banner.setType(PullXml.text(p));
			} else if (name.equals("media")) {
				banner.setMedia(PullXml.text(p));
			} else if (name.equals("src")) {
				banner.setSrc(PullXml.text(p));
			} else if (name.equals("link")) {
				banner.setLink(PullXml.text(p));
			} else if (name.equals("html")) {
				banner.setHtml(PullXml.text(p));
			} else if (name.equals("width")) {
				banner.setWidth(PullXml.integer(p));
			} else if (name.equals("height")) {
				banner.setHeight(PullXml.integer(p));
			} else {
				PullXml.skip(p);
			}
		}
		return banner;
	}
}
