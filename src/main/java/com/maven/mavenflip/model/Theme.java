/*
 * Holds the look of the app: a theme URL, a flag for a white system bar, and two optional colours.
 * Setters parse colour strings into Android colour ints, and saveTheme then loadTheme carry the
 * whole state through one private preferences file. A colour that was never set is stored as
 * absent, and after loading it is still unset.
 */
package com.maven.mavenflip.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/** App look from publish.xml, kept in the SharedPreferences "theme". */
public class Theme {

	private static final String PREFS = "theme";

	private String urlTheme = "";
	private boolean systemBarWhite;
	/**
	 * The colours are Integer rather than int, so null can mean "no colour" apart from any real
	 * colour, including black.
	 */
	private Integer fontColor;
	private Integer lineColor;

	public Theme() {
	}

	public String getUrlTheme() {
		return urlTheme;
	}

	public void setUrlTheme(String urlTheme) {
		this.urlTheme = urlTheme == null ? "" : urlTheme.trim();
	}

	public boolean getSystemBarWhite() {
		return systemBarWhite;
	}

	public void setSystemBarWhite(boolean systemBarWhite) {
		this.systemBarWhite = systemBarWhite;
	}

	public boolean hasColorFontColor() {
		return fontColor != null;
	}

	public int getColorFontColor() {
		// When no colour is set the getter falls back to black; hasColorFontColor tells that case
		// apart from a real black.
		return fontColor == null ? Color.BLACK : fontColor;
	}

	/** "#RRGGBB"; empty or invalid = no colour. */
	public void setFontColor(String color) {
		fontColor = parse(color);
	}

	public boolean hasColorLineColor() {
		return lineColor != null;
	}

	public int getColorLineColor() {
		return lineColor == null ? Color.BLACK : lineColor;
	}

	/** "#RRGGBB"; empty or invalid = no colour. */
	public void setLineColor(String color) {
		lineColor = parse(color);
	}

	private static Integer parse(String color) {
		// Blank or null input gives null without calling the parser.
		if (color == null || color.trim().isEmpty()) {
			return null;
		}
		try {
			// The trimmed string is parsed, so " #FF0000 " yields red; a string the parser rejects
			// throws IllegalArgumentException and gives null.
			return Color.parseColor(color.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public void saveTheme(Context ctx) {
		SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		e.putString("urlTheme", urlTheme);
		e.putBoolean("systemBarWhite", systemBarWhite);
		// An unset colour removes its key instead of writing a number, so loadTheme's contains
		// check restores it as null.
		if (fontColor != null) {
			e.putInt("fontColor", fontColor);
		} else {
			e.remove("fontColor");
		}
		if (lineColor != null) {
			e.putInt("lineColor", lineColor);
		} else {
			e.remove("lineColor");
		}
		// commit writes synchronously, so the values are stored before saveTheme returns.
		e.commit();
	}

	public void loadTheme(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		urlTheme = p.getString("urlTheme", "");
		systemBarWhite = p.getBoolean("systemBarWhite", false);
		// The 0 default is never used, since getInt runs only when the key exists; a missing key
		// gives null.
		fontColor = p.contains("fontColor") ? Integer.valueOf(p.getInt("fontColor", 0)) : null;
		lineColor = p.contains("lineColor") ? Integer.valueOf(p.getInt("lineColor", 0)) : null;
	}
}
