/*
 * Builds one Issue holding an issue's pages and index entries from the pages XML. parseXml reads
 * the root's page and index children, and readPage fills a Page, handing each nested hot-spot
 * element to a reader for its kind. Every reader is entered on its element's start tag and returns
 * after its end tag, which lets the enclosing PullXml.child loop go on with the next sibling.
 * Issue fields other than the page and index lists are left as a new Issue has them.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an issue's pages document (publish service with ?cd=&ed=): the pages with their
 * links, galleries, videos, sounds and banners, and the index.
 */
public class PagesXmlParser {

	public PagesXmlParser() {
	}

	/**
	 * Pages and index entries are appended in document order and may be interleaved in the XML; an
	 * empty root gives an Issue with no pages.
	 */
	public Issue parseXml(InputStream in) throws XmlPullParserException, IOException {
		Issue issue = new Issue();
		XmlPullParser p = PullXml.open(in);
		while (PullXml.child(p)) {
			String name = p.getName();
			if (name.equals("page")) {
				issue.getPages().add(readPage(p));
			} else if (name.equals("index")) {
				issue.getIndexs().add(readIndex(p));
			} else {
				PullXml.skip(p);
			}
		}
		return issue;
	}

	private Page readPage(XmlPullParser p) throws XmlPullParserException, IOException {
		Page page = new Page();
		while (PullXml.child(p)) {
			String name = p.getName();
			if (name.equals("pageid")) {
				// Numeric elements go through PullXml.integer: "12" gives 12, "12.9" gives 12, and
				// blank or non-numeric text gives 0 rather than an error.
				page.setPageId(PullXml.integer(p));
			} else if (name.equals("number")) {
				page.setPageNumber(PullXml.integer(p));
			} else if (name.equals("type")) {
				page.setType(PullXml.text(p));
			} else if (name.equals("image")) {
				page.setImage(PullXml.text(p));
			} else if (name.equals("thumb")) {
				page.setThumb(PullXml.text(p));
			} else if (name.equals("width")) {
				page.setWidth(PullXml.integer(p));
			} else if (name.equals("height")) {
				page.setHeight(PullXml.integer(p));
			} else if (name.equals("texturl")) {
				page.setTextURL(PullXml.text(p));
			} else if (name.equals("xmlurl")) {
				page.setXmlURL(PullXml.text(p));
			} else if (name.equals("html")) {
				page.setHtml(PullXml.text(p));
			} else if (name.equals("link")) {
				// Hot-spots are added to the page's lists in the order they occur; a page can hold
				// any number of each kind.
				page.getLinks().add(readLink(p));
			} else if (name.equals("gallery")) {
				page.getGalleries().add(readGallery(p));
			} else if (name.equals("video")) {
				page.getVideos().add(readVideo(p));
			} else if (name.equals("sound")) {
				page.getSounds().add(readSound(p));
			} else if (name.equals("banner")) {
				// Page banners use the same reader as publish.xml, so they are filled from the
				// same child names as app banners.
				page.getBanners().add(PublishsXmlParser.readBanner(p));
			} else {
				PullXml.skip(p);
			}
		}
		return page;
	}

	private Link readLink(XmlPullParser p) throws XmlPullParserException, IOException {
		Link link = new Link();
		while (PullXml.child(p)) {
			String name = p.getName();
			if (name.equals("x")) {
				link.setX(PullXml.integer(p));
			} else if (name.equals("y")) {
				link.setY(PullXml.integer(p));
			} else if (name.equals("width")) {
				link.setWidth(PullXml.integer(p));
			} else if (name.equals("height")) {
				link.setHeight(PullXml.integer(p));
			} else if (name.equals("href")) {
				link.setHref(PullXml.text(p));
			} else if (name.equals("type")) {
				link.setType(PullXml.text(p));
			} else if (name.equals("icon")) {
				link.setIcon(PullXml.text(p));
			} else {
				PullXml.skip(p);
			}
		}
		return link;
	}

	private Gallery readGallery(XmlPullParser p) throws XmlPullParserException, IOException {
		Gallery gallery = new Gallery();
		while (PullXml.child(p)) {
			String name = p.getName();
			if (name.equals("title")) {
				gallery.setTitle(PullXml.text(p));
			} else if (name.equals("x")) {
				gallery.setX(PullXml.integer(p));
			} else if (name.equals("y")) {
				gallery.setY(PullXml.integer(p));
			} else if (name.equals("width")) {
				gallery.setWidth(PullXml.integer(p));
			} else if (name.equals("height")) {
				gallery.setHeight(PullXml.integer(p));
			} else if (name.equals("icon")) {
				gallery.setIcon(PullXml.text(p));
			} else if (name.equals("pic")) {
				// A pic is read inline: this inner loop ends on the pic's end tag, so a title
				// inside pic sets the picture's title, while a title directly under gallery sets
				// the gallery's.
				Pic pic = new Pic();
				while (PullXml.child(p)) {
					if (p.getName().equals("title")) {
						pic.setTitle(PullXml.text(p));
					} else if (p.getName().equals("href")) {
						pic.setHref(PullXml.text(p));
					} else {
						PullXml.skip(p);
					}
				}
				gallery.getPics().add(pic);
			} else {
				PullXml.skip(p);
			}
		}
		return gallery;
	}

	/**
	 * A video's href and label stay empty strings when their elements are missing, and online
	 * stays 0. Online is read as a number, so "1" gives 1 and "true" gives 0.
	 */
	private Video readVideo(XmlPullParser p) throws XmlPullParserException, IOException {
		Video video = new Video();
		while (PullXml.child(p)) {
			String name = p.getName();
			if (name.equals("x")) {
				video.setX(PullXml.integer(p));
			} else if (name.equals("y")) {
				video.setY(PullXml.integer(p));
			} else if (name.equals("width")) {
				video.setWidth(PullXml.integer(p));
			} else if (name.equals("height")) {
				video.setHeight(PullXml.integer(p));
			} else if (name.equals("href")) {
				video.setHref(PullXml.text(p));
			} else if (name.equals("online")) {
				video.setOnline(PullXml.integer(p));
			} else if (name.equals("icon")) {
				video.setIcon(PullXml.text(p));
			} else if (name.equals("label")) {
				video.setLabel(PullXml.text(p));
			} else {
				PullXml.skip(p);
			}
		}
		return video;
	}

	/**
	 * Sounds take the same position fields as links and videos, plus href and icon; unlike videos
	 * they have no label or online value.
	 */
	private Sound readSound(XmlPullParser p) throws XmlPullParserException, IOException {
		Sound sound = new Sound();
		while (PullXml.child(p)) {
			String name = p.getName();
			if (name.equals("x")) {
				sound.setX(PullXml.integer(p));
			} else if (name.equals("y")) {
				sound.setY(PullXml.integer(p));
			} else if (name.equals("width")) {
				sound.setWidth(PullXml.integer(p));
			} else if (name.equals("height")) {
				sound.setHeight(PullXml.integer(p));
			} else if (name.equals("href")) {
				sound.setHref(PullXml.text(p));
			} else if (name.equals("icon")) {
				sound.setIcon(PullXml.text(p));
			} else {
				PullXml.skip(p);
			}
		}
		return sound;
	}

	/**
	 * An index entry names the page it points to both by pageid and by number_page, not number as
	 * under page; unknown children are skipped.
	 */
	private Index readIndex(XmlPullParser p) throws XmlPullParserException, IOException {
		Index index = new Index();
		while (PullXml.child(p)) {
			String name = p.getName();
			if (name.equals("title")) {
				index.setTitle(PullXml.text(p));
			} else if (name.equals("pageid")) {
				index.setPageId(PullXml.integer(p));
			} else if (name.equals("number_page")) {
				index.setNumberPage(PullXml.integer(p));
			} else {
				PullXml.skip(p);
			}
		}
		return index;
	}
}
