/*
 * Plays a video with a MediaController and keeps its place across recreation: onPause records the
 * position, onSaveInstanceState stores it under "position", and onCreate seeks to it before it
 * starts playback.
 */
package com.maven.mavenflip;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.maven.mavenflip.util.MavenFlipBaseActivity;

/**
 * Plays a video: the downloaded file filesDir/<cd>/<ed>/v/<id_video> when "online" is 0,
 * otherwise the stream at "href".
 */
public class VideoActivity extends MavenFlipBaseActivity {

	private VideoView videoView;
	/**
	 * Milliseconds into the video; 0 on a fresh start.
	 */
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		viewBackground = findViewById(R.id.linearLayout);

		Bundle b = getIntent().getExtras();
		int id_video = b.getInt("id_video");
		String cd = b.getString("cd");
		String ed = b.getString("ed");
		// getInt returns 0 for a missing extra, so an intent without "online" plays the local
		// file.
		int online = b.getInt("online");
		String href = b.getString("href");

		videoView = (VideoView) findViewById(R.id.videoView);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);

		if (online == 0) {
			// For example, cd "abc", ed "7" and id_video 5 give <filesDir>/abc/7/v/5.
			videoView.setVideoPath(getFilesDir() + "/" + cd + "/" + ed + "/v/" + id_video);
		} else {
			videoView.setVideoURI(Uri.parse(href));
		}

		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("position");
		}
		videoView.seekTo(position);
		videoView.start();

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPause() {
		// Read before pausing so that the saved value is where playback stopped.
		position = videoView.getCurrentPosition();
		videoView.pause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", position);
	}
}
