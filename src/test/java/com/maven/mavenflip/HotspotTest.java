/*
 * Taps points on the pages of the downloaded issue REV 1001 in the reader and checks which hotspot
 * each tap reaches: anchor links that move the pager, a browser link, a read-more dialog, a
 * gallery, offline and online videos, and a sound. Every test first downloads the issue through
 * DownloadTest.download and reads it through ReaderTest's helpers, which find each page image by
 * page id. Taps off any hotspot cycle the reader's layer state instead. The last test switches to
 * landscape, where one image shows a spread of up to two pages.
 */
package com.maven.mavenflip;

import static com.maven.mavenflip.DownloadTest.download;
import static com.maven.mavenflip.ReaderTest.image;
import static com.maven.mavenflip.ReaderTest.pager;
import static com.maven.mavenflip.ReaderTest.reader;
import static com.maven.mavenflip.ReaderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.TouchImageViewSubsampling;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Taps on a page's hotspots (REV 1001: links on page 1, gallery and videos on page 2, sound on page 3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class HotspotTest {

	@BeforeClass
	public static void server() {
		// Delegates to DownloadTest.server, which starts the service through AppRun.
		DownloadTest.server();
	}

	private static Intent started(ViewActivity v) {
		return shadowOf(v).getNextStartedActivity();
	}

	@Test
	public void linksOpenTheAnchorPageTheBrowserAndReadMoreAndPlainTapsToggleLayers() {
		MavenFlipApp app = AppRun.synced();
		ViewActivity v = reader(app, download(app, "1001"));
		TouchImageViewSubsampling page1 = image(v, 10011);
		// This point lies on the external link, which starts a VIEW intent for its address.
		tap(page1, 440, 660);
		Intent browser = started(v);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:8642/news.html", browser.getDataString());

		// Near the top of page 1 is the read-more link, which opens a dialog whose WebView loads
		// its address.
		tap(page1, 300, 90);
		assertEquals(app.getString(R.string.readMore), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		WebView more = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("http://127.0.0.1:8642/banner.html", shadowOf(more).getLastLoadedUrl());

		// no hotspot: the layers cycle 2 -> 0 -> 1 -> 2, tools and overlays shown at 2
		int[] tools = {View.INVISIBLE, View.INVISIBLE, View.VISIBLE};
		// Three plain taps move the layer value through 0, 1 and 2. The tool view is visible only
		// at 2, and isLayer is true at 1 and 2.
		for (int k = 0; k < 3; k++) {
			tap(page1, 300, 400);
			assertEquals(k, v.getLayers());
			assertEquals(tools[k], v.findViewById(R.id.toolView).getVisibility());
			assertEquals(k != 0, page1.isLayer());
		}

		// The anchor link on page 1 moves the pager to item 2.
		tap(page1, 160, 660);
		assertEquals(2, pager(v).getCurrentItem());
	}

	@Test
	public void galleryAndVideosOpenTheirScreens() {
		MavenFlipApp app = AppRun.synced();
		ViewActivity v = reader(app, download(app, "1001"));
		// After the pager moves to item 1, page 2's image is found by its page id 10012.
		pager(v).setCurrentItem(1);
		TouchImageViewSubsampling page2 = image(v, 10012);
		Page page = page2.getPage();

		// The gallery opens with its id in id_gallery; tapping thumbnail 2 moves its pager to the
		// third picture.
		tap(page2, 165, 225);
		GalleryActivity gallery = AppRun.next(v);
		assertEquals(page.getGalleries().get(0).getDbId(), gallery.getIntent().getIntExtra("id_gallery", 0));
		assertEquals("Galeria de fotos", String.valueOf(((android.widget.TextView) gallery.findViewById(R.id.title)).getText()));
		assertEquals(3, ((android.support.v4.view.ViewPager) gallery.findViewById(R.id.pagerGal)).getAdapter().getCount());
		AdapterView<?> thumbs = gallery.findViewById(R.id.gridViewGal);
		thumbs.performItemClick(null, 2, 0);
		assertEquals(2, ((android.support.v4.view.ViewPager) gallery.findViewById(R.id.pagerGal)).getCurrentItem());

		// the downloaded video plays from its file, the online one from its address
		tap(page2, 440, 190);
		VideoActivity offline = AppRun.next(v);
		assertEquals(app.getFilesDir() + "/REV/1001/v/" + page.getVideos().get(0).getDbId(),
				shadowOf((android.widget.VideoView) offline.findViewById(R.id.videoView)).getVideoPath());
		tap(page2, 440, 490);
		VideoActivity online = AppRun.next(v);
		assertEquals("http://127.0.0.1:8642/files/REV/1001/video2.mp4",
				shadowOf((android.widget.VideoView) online.findViewById(R.id.videoView)).getVideoURIString());
	}

	@Test
	public void soundPlaysPausesAndResumes() {
		MavenFlipApp app = AppRun.synced();
		ViewActivity v = reader(app, download(app, "1001"));
		pager(v).setCurrentItem(2);
		TouchImageViewSubsampling page3 = image(v, 10013);
		String file = app.getFilesDir() + "/REV/1001/s/" + page3.getPage().getSounds().get(0).getDbId();
		// Media info for the file, here 500 ms long with no preparation delay, lets the shadow
		// player prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(500, 0));
		tap(page3, 100, 660);
		assertTrue(v.mediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(file), shadowOf(v.mediaPlayer).getDataSource());
		assertEquals(View.VISIBLE, v.btPlaySound.getVisibility());
		// The play button toggles the same player between pause and play.
		v.btPlaySound.performClick();
		assertFalse(v.mediaPlayer.isPlaying());
		v.btPlaySound.performClick();
		assertTrue(v.mediaPlayer.isPlaying());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void landscapeTapsFindThePageOnEitherSideOfTheSpread() {
		MavenFlipApp app = AppRun.synced();
		ViewActivity v = reader(app, download(app, "1001"));
		// spread 0 holds page 1 alone
		TouchImageViewSubsampling first = image(v, 10011);
		tap(first, 440, 660);
		assertEquals("http://127.0.0.1:8642/news.html", started(v).getDataString());
		// The anchor targets page 3, which is item 2 in portrait but spread 1 here.
		tap(first, 160, 660);
		assertEquals(1, pager(v).getCurrentItem());
		// spread 1: page 2 on the left (gallery), page 3 on the right (anchor to page 1)
		TouchImageViewSubsampling spread = image(v, 10013);
		tap(spread, 165, 225);
		assertEquals(GalleryActivity.class.getName(), started(v).getComponent().getClassName());
		// Adding 600, the width of one BIG page image, moves the tap onto page 3 on the right
		// half, whose anchor returns to spread 0.
		tap(spread, 600 + 140, 80);
		assertEquals(0, pager(v).getCurrentItem());
	}
}
