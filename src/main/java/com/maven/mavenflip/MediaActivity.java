/*
 * Shows the sounds, pictures and videos attached to one issue in three horizontal lists, after
 * reading the issue, its publication and its media from the read-only repository using the "id"
 * extra. A list with no items hides its whole section. Tapping a sound plays it in place through
 * the one shared MediaPlayer, from a file path built from the publication code, the issue edition
 * and the sound id. Tapping a picture or a video opens another screen, passing those same codes as
 * extras. The player is paused in onPause, paused and released in onDestroy, and stopped in
 * finish.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.MediaPicAdapter;
import com.maven.mavenflip.adapter.MediaSoundAdapter;
import com.maven.mavenflip.adapter.MediaVideoAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Media;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MediaActivity extends MavenFlipBaseActivity {

	private HorizontalListView gridPics;
	private HorizontalListView gridSounds;
	private HorizontalListView gridVideos;

	private int id_issue;
	private Media media;
	private Publish publish;
	private Issue issue;
	private ListView listView;

	/**
	 * Created at the end of onCreate; the click listeners read it only when a sound is tapped,
	 * which is after onCreate has finished.
	 */
	public MediaPlayer mp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_media);
		viewBackground = findViewById(R.id.linearLayout);

		// The starting intent must carry an int extra "id"; without extras, bd is null and the
		// getInt call fails.
		final Bundle bd = this.getIntent().getExtras();
		id_issue = bd.getInt("id");
		Repository datasource = App.getDatasourcereadonly();

		issue = datasource.getIssue(id_issue);
		publish = datasource.getPublish(issue.getIdPublish());

		media = datasource.getMedias(id_issue);
		gridVideos = (HorizontalListView) findViewById(R.id.gridVideos);
		gridSounds = (HorizontalListView) findViewById(R.id.gridSounds);
		gridPics = (HorizontalListView) findViewById(R.id.gridPics);

		ArrayList<Sound> sounds = media.getSounds();
		if (sounds.size() > 0) {
			gridSounds.setAdapter(new MediaSoundAdapter(this, sounds, publish
					.getCd(), issue.getEd()));
			gridSounds.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {

					Sound gridS = (Sound) adapter.getItemAtPosition(position);

					// For example, code "A", edition "3" and sound id 12 give <filesDir>/A/3/s/12;
					// if no file exists there, the tap does nothing.
					String pathSound = getFilesDir() + "/"
							+ publish.getCd() + "/" + issue.getEd() + "/s/"
							+ gridS.getDbId();
					File f = new File(pathSound);
					if (f.exists()) {

						try {
							// A tap toggles playback: when the player is idle it is reset so it
							// can take a new data source, prepared synchronously and started; when
							// it is playing, it is stopped, whichever sound was tapped.
							if (!mp.isPlaying()) {
								mp.reset();
								mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mp.setDataSource(pathSound);
								mp.prepare();
								mp.start();
							} else {
								mp.stop();
							}
						} catch (IOException e) {
							// A failure to open or prepare the file is only logged, and no sound
							// plays.
							e.printStackTrace();
						}

					}
				}
			});
		} else {
			LinearLayout viewSound = (LinearLayout) findViewById(R.id.viewSound);
			viewSound.setVisibility(View.GONE);
		}
		ArrayList<Pic> pics = media.getPics();
		if (pics.size() > 0) {
			gridPics.setAdapter(new MediaPicAdapter(this, pics, publish
					.getCd(), issue.getEd()));

			gridPics.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {
					Pic gridPic = (Pic) adapter.getItemAtPosition(position);
					int idGallery = gridPic.getIdGallery();
					Intent i = new Intent(MediaActivity.this,
							GalleryActivity.class);
					Bundle b = new Bundle();
					// The gallery screen receives the gallery id and the tapped picture's own id,
					// along with the codes it needs to find the files.
					b.putInt("id_gallery", idGallery);
					b.putString("cd", publish.getCd());
					b.putString("ed", issue.getEd());
					b.putInt("pic_id", gridPic.getDbId());
					i.putExtras(b);
					startActivity(i);
				}
			});
		} else {
			LinearLayout viewPics = (LinearLayout) findViewById(R.id.viewPics);
			viewPics.setVisibility(View.GONE);
		}

		ArrayList<Video> videos = media.getVideos();
		if (videos.size() > 0) {
			gridVideos.setAdapter(new MediaVideoAdapter(this, videos, publish
					.getCd(), issue.getEd()));
			gridVideos.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {
					Video gridVideo = (Video) adapter.getItemAtPosition(position);
					Intent i = new Intent(MediaActivity.this,
							VideoActivity.class);
					Bundle b = new Bundle();
					b.putInt("id_video", gridVideo.getDbId());
					b.putString("cd", publish.getCd());
					b.putString("ed", issue.getEd());
					b.putString("video_id", gridVideo.getVideo_id());
					// The online flag and href travel with the video id, so VideoActivity has both
					// a local and a remote way to reach the video.
					b.putInt("online", gridVideo.getOnline());

					b.putString("href", gridVideo.getHref());

					i.putExtras(b);
					startActivity(i);

				}
			});
		} else {
			LinearLayout viewVideos = (LinearLayout) findViewById(R.id.viewVideos);
			viewVideos.setVisibility(View.GONE);
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mp = new MediaPlayer();
		// When a sound ends, the player is stopped and reset to idle, so isPlaying is false and
		// the next tap starts a new sound.
		mp.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer player) {
				mp.stop();				
				mp.reset();
			}
		});
	}

	protected void onPause() {
		if (mp.isPlaying()) {
			mp.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mp.isPlaying()) {
			mp.pause();
		}
		// After release the player cannot be used again; the pause first ends any sound still
		// playing.
		mp.release();
		super.onDestroy();
	}

	public void setIndex(long pageId) {
	}

	@Override
	public void finish() {
		// Playback is stopped only when the sound list received an adapter, that is, only when the
		// issue has sounds.
		if (gridSounds!=null&&gridSounds.getAdapter() != null && mp != null
				&& mp.isPlaying()) {
			mp.stop();
		}
		super.finish();
	}

}
