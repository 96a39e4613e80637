/*
 * Write-only payload for one note: it has setters but no getters, and fields left unset stay null.
 */
package com.maven.mavenflip.model;

/** Post-it payload sent to the post-it service (Gson serializes the fields). */
public class PostItJson {

	private String chave;
	private String device;
	private String pg;
	private String descricao;
	/**
	 * Position and size are Strings here, so numeric values have to be turned into text by the
	 * caller before they are set.
	 */
	private String top;
	private String left;
	private String height;
	private String width;
	private String tipo;

	public PostItJson() {
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setPg(String pg) {
		this.pg = pg;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setTop(String top) {
		this.top = top;
	}

	public void setLeft(String left) {
		this.left = left;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
}
