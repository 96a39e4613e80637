/*
 * Opens the index and media screens from the reader of a downloaded issue and follows their
 * results back. opened records the pending for-result intent before AppRun.next starts the
 * activity, so the index's result can be handed back to the reader through receiveResult. For REV
 * 1001, the media test checks the counts of pictures, videos and sounds, where each one opens, and
 * that the sound player is released when the screen is destroyed. For JOR 2001, which has no
 * media, the last test checks that all rows and the reader's media button are hidden.
 */
package com.maven.mavenflip;

import static com.maven.mavenflip.DownloadTest.download;
import static com.maven.mavenflip.DownloadTest.issueId;
import static com.maven.mavenflip.ReaderTest.pager;
import static com.maven.mavenflip.ReaderTest.reader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.VideoView;

import com.maven.mavenflip.model.Media;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** IndexActivity and MediaActivity, opened from the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class IndexMediaTest {

	@BeforeClass
	public static void server() {
		DownloadTest.server();
	}

	/**
	 * peek leaves the intent queued so AppRun.next can still start from it; started is a
	 * one-element array used as an out parameter.
	 */
	private static <T extends Activity> T opened(ViewActivity v, ShadowActivity.IntentForResult[] started) {
		started[0] = shadowOf(v).peekNextStartedActivityForResult();
		return AppRun.next(v);
	}

	@Test
	public void indexEntryTakesTheReaderToItsPage() {
		MavenFlipApp app = AppRun.synced();
		ViewActivity v = reader(app, download(app, "1001"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.indexImg).getVisibility());
		v.findViewById(R.id.indexImg).performClick();
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		IndexActivity index = opened(v, started);
		ListView list = index.findViewById(R.id.listView);
		// Five index entries for the five pages; picking position 3 finishes the index with
		// RESULT_OK.
		assertEquals(5, list.getAdapter().getCount());
		assertTrue(AppRun.texts(list).containsAll(java.util.Arrays.asList("Capa", "Som", "Página em HTML")));
		list.performItemClick(null, 3, list.getAdapter().getItemId(3));
		assertTrue(index.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(index).getResultCode());
		// The index's result is handed to the reader with the intent of its original request, and
		// after idling the reader's pager is at item 3.
		shadowOf(v).receiveResult(started[0].intent, shadowOf(index).getResultCode(), shadowOf(index).getResultIntent());
		AppRun.idleFor(300);
		assertEquals(3, pager(v).getCurrentItem());
	}

	@Test
	public void mediaRowsOpenPicturesVideosAndPlaySounds() {
		MavenFlipApp app = AppRun.synced();
		int id = download(app, "1001");
		ViewActivity v = reader(app, id);
		v.findViewById(R.id.goToMedia).performClick();
		// The media screen is built from the intent the reader started and kept as a controller,
		// so its lifecycle can be ended below.
		ActivityController<MediaActivity> screen = Robolectric.buildActivity(MediaActivity.class, shadowOf(v).getNextStartedActivity()).setup();
		MediaActivity media = screen.get();
		Media all = app.getDatasourcereadonly().getMedias(id);
		AdapterView<?> pics = media.findViewById(R.id.gridPics), videos = media.findViewById(R.id.gridVideos),
				sounds = media.findViewById(R.id.gridSounds);
		assertEquals(3, pics.getAdapter().getCount());
		assertEquals(2, videos.getAdapter().getCount());
		assertEquals(1, sounds.getAdapter().getCount());

		// a picture opens its gallery at that picture
		pics.performItemClick(null, 2, 2);
		GalleryActivity gallery = AppRun.next(media);
		// The gallery receives the picture's id in pic_id and opens its pager at that picture.
		assertEquals(all.getPics().get(2).getDbId(), gallery.getIntent().getIntExtra("pic_id", 0));
		assertEquals(2, ((ViewPager) gallery.findViewById(R.id.pagerGal)).getCurrentItem());

		videos.performItemClick(null, 0, 0);
		VideoActivity video = AppRun.next(media);
		// The downloaded video plays from its file path under v.
		assertEquals(app.getFilesDir() + "/REV/1001/v/" + all.getVideos().get(0).getDbId(),
				shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoPath());

		String file = app.getFilesDir() + "/REV/1001/s/" + all.getSounds().get(0).getDbId();
		// Registering media info lets the shadow player prepare and play this file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(500, 0));
		sounds.performItemClick(null, 0, 0);
		assertTrue(media.mp.isPlaying());
		assertEquals(DataSource.toDataSource(file), shadowOf(media.mp).getDataSource());
		// the screen gives its player back when it ends
		screen.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(media.mp).getState());
	}

	@Test
	public void anIssueWithoutMediaHidesTheRowsAndTheReadersMediaButton() {
		MavenFlipApp app = AppRun.synced();
		int id = download(app, "2001");
		// 2001 has no pictures, videos or sounds, so the reader hides its media button.
		assertEquals(View.GONE, reader(app, id).findViewById(R.id.goToMedia).getVisibility());
		// The media screen opens directly by the issue id in the id extra.
		MediaActivity media = Robolectric.buildActivity(MediaActivity.class, new Intent(app, MediaActivity.class).putExtra("id", id)).setup().get();
		for (int row : new int[] {R.id.viewPics, R.id.viewVideos, R.id.viewSound})
			assertEquals(View.GONE, media.findViewById(row).getVisibility());
	}
}
