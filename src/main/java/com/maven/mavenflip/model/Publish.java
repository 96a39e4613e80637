/*
 * Mutable holder for one publication: its code, titles, cover and client strings, category, layout
 * backgrounds, banners, and several service URLs with two feature switches. Every field has a
 * plain getter and setter, and none of them validates, trims or converts values. The banner list
 * is created empty with the object, so banners can be appended through getBanners() without first
 * calling setBanners.
 */
package com.maven.mavenflip.model;

import java.util.ArrayList;
import java.util.List;

/** A publication (table publishs) plus the app-wide settings of publish.xml and its banners. */
public class Publish {

	/**
	 * dbId is the local row id; cd is a separate string code, and the two are stored
	 * independently.
	 */
	private int dbId;
	/**
	 * String fields start as "", so an unset title, URL or background reads as an empty string
	 * rather than null.
	 */
	private String cd = "";
	private String titulo = "";
	private String capa = "";
	private String cliente = "";
	private String searchtxt = "";
	private String type = "";
	/**
	 * categoria is an int starting at 0, stored as given with no lookup of a matching category.
	 */
	private int categoria;
	private String periodicity = "";
	private String prefix = "";
	private String sobre = "";
	/**
	 * Portrait and landscape backgrounds are kept as two separate strings, so each orientation has
	 * its own value.
	 */
	private String backgroundportrait = "";
	private String backgroundlandscape = "";
	/**
	 * Starts as an empty list, so iterating banners on a fresh publication runs zero times.
	 */
	private List<Banner> banners = new ArrayList<Banner>();
	/**
	 * The service URLs are plain strings kept as set; this class does not check them or build
	 * requests from them.
	 */
	private String installUrl = "";
	private String postItUrl = "";
	private String pushUrl = "";
	private String registerUrl = "";
	private String permissionUrl = "";
	private String forgetUrl = "";
	/**
	 * Both switches start false, so registration and the forgotten-password option stay off unless
	 * a setter turns them on.
	 */
	private boolean allowRegister;
	private boolean allowForget;

	public Publish() {
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getCd() {
		return cd;
	}

	public void setCd(String cd) {
		this.cd = cd;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getCapa() {
		return capa;
	}

	public void setCapa(String capa) {
		this.capa = capa;
	}

	public String getCliente() {
		return cliente;
	}

	public void setCliente(String cliente) {
		this.cliente = cliente;
	}

	public String getSearchtxt() {
		return searchtxt;
	}

	public void setSearchtxt(String searchtxt) {
		this.searchtxt = searchtxt;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCategoria() {
		return categoria;
	}

	public void setCategoria(int categoria) {
		this.categoria = categoria;
	}

	public String getPeriodicity() {
		return periodicity;
	}

	public void setPeriodicity(String periodicity) {
		this.periodicity = periodicity;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSobre() {
		return sobre;
	}

	public void setSobre(String sobre) {
		this.sobre = sobre;
	}

	public String getBackgroundportrait() {
		return backgroundportrait;
	}

	public void setBackgroundportrait(String backgroundportrait) {
		this.backgroundportrait = backgroundportrait;
	}

	public String getBackgroundlandscape() {
		return backgroundlandscape;
	}

	public void setBackgroundlandscape(String backgroundlandscape) {
		this.backgroundlandscape = backgroundlandscape;
	}

	/**
	 * Returns the live list, so changes made through it change this publication directly.
	 */
	public List<Banner> getBanners() {
		return banners;
	}

	/**
	 * Keeps the given list reference rather than copying it, so the caller and this object share
	 * the same list.
	 */
	public void setBanners(List<Banner> banners) {
		this.banners = banners;
	}

	public String getInstallUrl() {
		return installUrl;
	}

	public void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
	}

	public String getPostItUrl() {
		return postItUrl;
	}

	public void setPostItUrl(String postItUrl) {
		this.postItUrl = postItUrl;
	}

	public String getPushUrl() {
		return pushUrl;
	}

	public void setPushUrl(String pushUrl) {
		this.pushUrl = pushUrl;
	}

	public String getRegisterUrl() {
		return registerUrl;
	}

	public void setRegisterUrl(String registerUrl) {
		this.registerUrl = registerUrl;
	}

	public String getPermissionUrl() {
		return permissionUrl;
	}

	public void setPermissionUrl(String permissionUrl) {
		this.permissionUrl = permissionUrl;
	}

	public String getForgetUrl() {
		return forgetUrl;
	}

	public void setForgetUrl(String forgetUrl) {
		this.forgetUrl = forgetUrl;
	}

	/**
	 * The getter is named get rather than is, so code looking for the bean-style isAllowRegister
	 * will not find it.
	 */
	public boolean getAllowRegister() {
		return allowRegister;
	}

	public void setAllowRegister(boolean allowRegister) {
		this.allowRegister = allowRegister;
	}

	public boolean getAllowForget() {
		return allowForget;
	}

	public void setAllowForget(boolean allowForget) {
		this.allowForget = allowForget;
	}
}
