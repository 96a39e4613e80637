/*
 * Media cells for sounds: the icon file icons/<dbId>, bt_audio when that file is missing, and no
 * caption.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Sound;

import java.util.ArrayList;

/**
 * Sounds of an issue: the downloaded icon icons/<id>, or bt_audio.
 */
public class MediaSoundAdapter extends MediaBaseAdapter<Sound> {

	public MediaSoundAdapter(Context c, ArrayList<Sound> sounds, String cd, String ed) {
		super(c, sounds, cd, ed);
	}

	@Override
	protected String getImagePath(Sound sound) {
		return "icons/" + sound.getDbId();
	}

	@Override
	protected int getDefaultImage() {
		return R.drawable.bt_audio;
	}

	@Override
	protected String getCaption(Sound sound) {
		// An empty caption makes MediaBaseAdapter hide the caption view for every sound.
		return "";
	}
}
