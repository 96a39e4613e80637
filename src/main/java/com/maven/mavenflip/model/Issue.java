/*
 * Mutable holder for one issue: its identifying strings, prices, download counters, reading state,
 * and the lists of its pages and contents entries. Callers fill it field by field through setters
 * and read it back through getters, and none of these accessors validates or converts anything.
 * The two lists are created empty with the object, so a parser can append pages and entries
 * straight into the lists the getters return without calling a setter first.
 */
package com.maven.mavenflip.model;

import java.util.ArrayList;

/** An issue (table issues); also the result of the issues and pages XML parsers. */
public class Issue {

	/**
	 * dbId is the local row id and is separate from idMaven and idPublish, which are further ids
	 * stored as given.
	 */
	private int dbId;
	/**
	 * Every string field starts as "", so an issue built without some value returns an empty
	 * string for it instead of null.
	 */
	private String ed = "";
	private String numero = "";
	private String titulo = "";
	private String periodicity = "";
	private String date = "";
	private String preview = "";
	private String capaedicao = "";
	private String idMaven = "";
	private String acesso = "";
	private int idPublish;
	/**
	 * The three download counters are plain ints that start at 0; nothing here keeps
	 * downloadActual within downloadMax.
	 */
	private int downloadStatus;
	private int downloadMax;
	private int downloadActual;
	private String dataDesc = "";
	private String dataText = "";
	private String searchtxt = "";
	private String linkshare = "";
	private String metatags = "";
	private String description = "";
	private String price = "";
	private String pricePlay = "";
	/**
	 * buy, favority and lastreadpage are ints starting at 0 and are stored exactly as set.
	 */
	private int buy;
	private int favority;
	private int lastreadpage;
	private String sku = "";
	private String cd = "";
	/**
	 * The lists start empty rather than null, so a loop over getPages() or getIndexs() on a fresh
	 * issue simply runs zero times.
	 */
	private ArrayList<Page> pages = new ArrayList<Page>();
	private ArrayList<Index> indexs = new ArrayList<Index>();

	public Issue() {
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

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getPeriodicity() {
		return periodicity;
	}

	public void setPeriodicity(String periodicity) {
		this.periodicity = periodicity;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public String getCapaedicao() {
		return capaedicao;
	}

	public void setCapaedicao(String capaedicao) {
		this.capaedicao = capaedicao;
	}

	public String getIdMaven() {
		return idMaven;
	}

	public void setIdMaven(String idMaven) {
		this.idMaven = idMaven;
	}

	public String getAcesso() {
		return acesso;
	}

	public void setAcesso(String acesso) {
		this.acesso = acesso;
	}

	public int getIdPublish() {
		return idPublish;
	}

	public void setIdPublish(int idPublish) {
		this.idPublish = idPublish;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public int getDownloadMax() {
		return downloadMax;
	}

	public void setDownloadMax(int downloadMax) {
		this.downloadMax = downloadMax;
	}

	public int getDownloadActual() {
		return downloadActual;
	}

	public void setDownloadActual(int downloadActual) {
		this.downloadActual = downloadActual;
	}

	public String getDataDesc() {
		return dataDesc;
	}

	public void setDataDesc(String dataDesc) {
		this.dataDesc = dataDesc;
	}

	public String getDataText() {
		return dataText;
	}

	public void setDataText(String dataText) {
		this.dataText = dataText;
	}

	public String getSearchtxt() {
		return searchtxt;
	}

	public void setSearchtxt(String searchtxt) {
		this.searchtxt = searchtxt;
	}

	public String getLinkshare() {
		return linkshare;
	}

	public void setLinkshare(String linkshare) {
		this.linkshare = linkshare;
	}

	public String getMetatags() {
		return metatags;
	}

	public void setMetatags(String metatags) {
		this.metatags = metatags;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPricePlay() {
		return pricePlay;
	}

	public void setPricePlay(String pricePlay) {
		this.pricePlay = pricePlay;
	}

	public int getBuy() {
		return buy;
	}

	public void setBuy(int buy) {
		this.buy = buy;
	}

	public int getFavority() {
		return favority;
	}

	public void setFavority(int favority) {
		this.favority = favority;
	}

	public int getLastreadpage() {
		return lastreadpage;
	}

	public void setLastreadpage(int lastreadpage) {
		this.lastreadpage = lastreadpage;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getCd() {
		return cd;
	}

	public void setCd(String cd) {
		this.cd = cd;
	}

	/**
	 * Returns the issue's own list, not a copy, so adding or removing pages through it changes
	 * this issue directly.
	 */
	public ArrayList<Page> getPages() {
		return pages;
	}

	/**
	 * Replaces the list reference; the caller's list is then shared with this issue, and later
	 * changes to either show in both.
	 */
	public void setPages(ArrayList<Page> pages) {
		this.pages = pages;
	}

	public ArrayList<Index> getIndexs() {
		return indexs;
	}

	/**
	 * Same as setPages: the given list is kept as is, so it stays shared with the caller.
	 */
	public void setIndexs(ArrayList<Index> indexs) {
		this.indexs = indexs;
	}
}
