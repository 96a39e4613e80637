package com.maven.mavenflip.util;

/**
 * Placeholder loader: the adapters only keep an instance of it; images are loaded with Picasso.
 */
public class ImageLoader {

	public ImageLoader() {
	}
}
