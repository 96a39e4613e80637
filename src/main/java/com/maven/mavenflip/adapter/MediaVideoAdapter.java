/*
 * Media cells for videos: the icon file iconv/<dbId>, bt_play when that file is missing, and the
 * video's label as caption.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Video;

import java.util.ArrayList;

/**
 * Videos of an issue: the downloaded icon iconv/<id>, or bt_play.
 */
public class MediaVideoAdapter extends MediaBaseAdapter<Video> {

	public MediaVideoAdapter(Context c, ArrayList<Video> videos, String cd, String ed) {
		super(c, videos, cd, ed);
	}

	@Override
	protected String getImagePath(Video video) {
		return "iconv/" + video.getDbId();
	}

	@Override
	protected int getDefaultImage() {
		return R.drawable.bt_play;
	}

	@Override
	protected String getCaption(Video video) {
		// Repository reads a NULL label as "", which hides the caption.
		return video.getLabel();
	}
}
