/*
 * Mutable holder for one page of an issue: its image and text locations, size, download flags, ids
 * and type, plus lists of the links, videos, galleries, sounds, banners and post-its placed on it.
 * A View slot lets a screen attach the view it built for the page, so the model and its rendering
 * travel together. The lists are created empty with the page, and links, videos, galleries and
 * sounds have no setters, so they are filled only through the lists their getters return.
 */
package com.maven.mavenflip.model;

import android.view.View;
import java.util.ArrayList;
import java.util.List;

/** A page of an issue (table pages) with its overlays and post-its. */
public class Page {

	/**
	 * dbId, pageId and pageNumber are three separate ints: a local row id, an id from the data
	 * source and the page's number, all stored as set.
	 */
	private int dbId;
	private String ed = "";
	private String image = "";
	private String thumb = "";
	private int width;
	private int height;
	private int pageId;
	/**
	 * download, downloadThumb and downloadText are plain ints starting at 0; their meaning is not
	 * checked or enforced here.
	 */
	private int download;
	private int downloadThumb;
	private int idIssue;
	private int pageNumber;
	private String textURL = "";
	private String xmlURL = "";
	private String html = "";
	/**
	 * type defaults to "Image" rather than "", so a page whose type was never set reads as an
	 * image page.
	 */
	private String type = "Image";
	private int favority;
	private String textContent = "";
	private int downloadText;
	private String cd = "";
	/**
	 * lazyload starts false and is only changed by its setter.
	 */
	private boolean lazyload;
	/**
	 * Each overlay list starts empty, so a page with no overlays can be iterated without null
	 * checks.
	 */
	private List<Link> links = new ArrayList<Link>();
	private List<Video> videos = new ArrayList<Video>();
	private List<Gallery> galleries = new ArrayList<Gallery>();
	private List<Sound> sounds = new ArrayList<Sound>();
	private List<Banner> banners = new ArrayList<Banner>();
	private List<PostIt> postIt = new ArrayList<PostIt>();
	/**
	 * The attached view is held directly by the model, so it lives as long as this page object
	 * unless cleared with setView(null).
	 */
	private View view;

	public Page() {
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getEd() {
		return ed;
	}

	public void setEd(String ed) {
		this.ed = ed;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getPageId() {
		return pageId;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	public int getDownload() {
		return download;
	}

	public void setDownload(int download) {
		this.download = download;
	}

	public int getDownloadThumb() {
		return downloadThumb;
	}

	public void setDownloadThumb(int downloadThumb) {
		this.downloadThumb = downloadThumb;
	}

	public int getIdIssue() {
		return idIssue;
	}

	public void setIdIssue(int idIssue) {
		this.idIssue = idIssue;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getTextURL() {
		return textURL;
	}

	public void setTextURL(String textURL) {
		this.textURL = textURL;
	}

	public String getXmlURL() {
		return xmlURL;
	}

	public void setXmlURL(String xmlURL) {
		this.xmlURL = xmlURL;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getFavority() {
		return favority;
	}

	public void setFavority(int favority) {
		this.favority = favority;
	}

	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	public int getDownloadText() {
		return downloadText;
	}

	public void setDownloadText(int downloadText) {
		this.downloadText = downloadText;
	}

	public String getCd() {
		return cd;
	}

	public void setCd(String cd) {
		this.cd = cd;
	}

	public boolean isLazyload() {
		return lazyload;
	}

	public void setLazyload(boolean lazyload) {
		this.lazyload = lazyload;
	}

	/**
	 * Returns the live list; there is no setter, so links are added by calling add on this list.
	 */
	public List<Link> getLinks() {
		return links;
	}

	public List<Video> getVideos() {
		return videos;
	}

	public List<Gallery> getGalleries() {
		return galleries;
	}

	public List<Sound> getSounds() {
		return sounds;
	}

	public List<Banner> getBanners() {
		return banners;
	}

	/**
	 * Replaces the banner list reference; the given list is kept, not copied.
	 */
	public void setBanners(List<Banner> banners) {
		this.banners = banners;
	}

	public List<PostIt> getPostIt() {
		return postIt;
	}

	/**
	 * After this call, addPostIt appends to the newly given list, not the one the page held
	 * before.
	 */
	public void setPostIt(List<PostIt> postIt) {
		this.postIt = postIt;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	/**
	 * Appends to whatever list postIt currently refers to, which is the same list getPostIt
	 * returns.
	 */
	public void addPostIt(PostIt p) {
		postIt.add(p);
	}
}
