package com.maven.mavenflip.util;

/**
 * Names of the size variants of a served image: "_" + size goes before the extension
 * ("http://h/files/a/b/3.jpg", "BIG" gives "http://h/files/a/b/3_BIG.jpg").
 */
public class ImageFileName {

	public static String getFileNameMavenFlip(String url) {
		return getFileNameMavenFlip(url, "THUMB");
	}

	public static String getFileNameMavenFlip(String url, String size) {
		if (url == null) {
			return null;
		}
		int end = url.indexOf('?');
		if (end < 0) {
			end = url.length();
		}
		String path = url.substring(0, end);
		int dot = path.lastIndexOf('.');
		if (dot <= path.lastIndexOf('/')) {
			dot = path.length();
		}
		return path.substring(0, dot) + "_" + size + path.substring(dot) + url.substring(end);
	}
}
