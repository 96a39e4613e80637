/*
 * Media cells for gallery pictures: the downloaded file p/<dbId>, the same file
 * GalleryThumbAdapter shows, with bt_galeria as default and the picture's title as caption.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Pic;

import java.util.ArrayList;

/**
 * Pictures of an issue's galleries: the picture file p/<id>, or bt_galeria.
 */
public class MediaPicAdapter extends MediaBaseAdapter<Pic> {

	public MediaPicAdapter(Context c, ArrayList<Pic> pics, String cd, String ed) {
		super(c, pics, cd, ed);
	}

	@Override
	protected String getImagePath(Pic pic) {
		// For example, dbId 31 gives "p/31".
		return "p/" + pic.getDbId();
	}

	@Override
	protected int getDefaultImage() {
		return R.drawable.bt_galeria;
	}

	@Override
	protected String getCaption(Pic pic) {
		return pic.getTitle();
	}
}
