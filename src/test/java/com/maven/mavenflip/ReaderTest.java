/*
 * Drives the issue reader (ViewActivity) under Robolectric. Each test syncs the catalogue, gets
 * issue 1001 through the DownloadTest helpers and opens the reader with the detail screen's
 * button. It then checks the pager position, the shown page images, and the last read page and
 * favourites stored in the database. In portrait each pager item holds one page, while in
 * landscape items are two-page spreads, so pager indexes and counts differ between the tests. The
 * later tests edit the pages table and rebuild the activity by hand to reach merged spreads and
 * rotation. The last test opens the reader while a download is held up and follows the reader's
 * refresher timers.
 */
package com.maven.mavenflip;

import static com.maven.mavenflip.DownloadTest.detail;
import static com.maven.mavenflip.DownloadTest.download;
import static com.maven.mavenflip.DownloadTest.issueId;
import static com.maven.mavenflip.DownloadTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.NumberPicker;

import com.maven.mavenflip.db.DatabaseHelper;
import com.maven.mavenflip.util.TouchImageViewSubsampling;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** ViewActivity: pages, spreads, thumbnails, go to / first / last, layers, favourite and last read page, banners. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class ReaderTest {

	/**
	 * Runs once before any test, using DownloadTest's setup so the downloads here reach the same
	 * served issue files.
	 */
	@BeforeClass
	public static void server() {
		DownloadTest.server();
	}

	/** The detail's button opens the downloaded issue. */
	static ViewActivity reader(MavenFlipApp app, int id) {
		// Chains the detail screen, its button and the activity that click started, then idles 300
		// ms so the first page can begin loading before callers assert.
		IssueDetailActivity d = detail(app, id);
		d.findViewById(R.id.button).performClick();
		ViewActivity v = AppRun.next(d);
		AppRun.idleFor(300);
		return v;
	}

	static ViewPager pager(ViewActivity v) {
		return v.findViewById(R.id.pager);
	}

	/** The shown image view holding the page (either side of a spread), once its image is ready. */
	static TouchImageViewSubsampling image(ViewActivity v, int pageId) {
		// Page images load in the background, so this polls up to 5000 ms; find runs again
		// afterwards because the polled result is not kept.
		AppRun.until(() -> find(v, pageId) != null, 5000);
		return find(v, pageId);
	}

	/**
	 * Looks only at the pager's attached children and only at image views already ready. It
	 * matches the page id against both getPage and getPage2, so a landscape spread is found by the
	 * id of either side.
	 */
	private static TouchImageViewSubsampling find(ViewActivity v, int pageId) {
		ViewPager pager = pager(v);
		for (int c = 0; c < pager.getChildCount(); c++) {
			View iv = pager.getChildAt(c).findViewById(R.id.imageView);
			if (iv instanceof TouchImageViewSubsampling && ((TouchImageViewSubsampling) iv).isReady()) {
				TouchImageViewSubsampling t = (TouchImageViewSubsampling) iv;
				if ((t.getPage() != null && t.getPage().getPageId() == pageId) || (t.getPage2() != null && t.getPage2().getPageId() == pageId))
					return t;
			}
		}
		return null;
	}

	/** A finger tap at the image's source pixel. */
	static void tap(TouchImageViewSubsampling iv, float sx, float sy) {
		// Mapping the source pixel through sourceToViewCoord makes the tap land on the same image
		// spot whatever the current scale. Down and up at one point, 40 ms apart, read as a tap
		// rather than a drag, and the idle lets the tap's handling run.
		PointF p = iv.sourceToViewCoord(sx, sy);
		long t = SystemClock.uptimeMillis();
		iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		iv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, p.x, p.y, 0));
		AppRun.idleFor(300);
	}

	static int lastRead(MavenFlipApp app, int id) {
		return stored(app, id).getLastreadpage();
	}

	private static int favourite(MavenFlipApp app, int id, int pageId) {
		// Reads every page of the issue; the final get throws if no page has that id.
		return app.getDatasourcereadonly().getAllPage(id, true).stream().filter(p -> p.getPageId() == pageId).findFirst().get().getFavority();
	}

	/** The go-to-page dialog: its range, then the page number chosen. */
	private static int goTo(ViewActivity v, int number) {
		// Opens the dialog fragment tagged "gotoPage". Executing pending transactions makes
		// findFragmentByTag see it at once. The picker holds page numbers rather than pager
		// indexes, and its maximum is read after the click from the kept picker reference.
		v.gotoPage((View) null);
		v.getFragmentManager().executePendingTransactions();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) v.getFragmentManager().findFragmentByTag("gotoPage")).getDialog();
		NumberPicker picker = dialog.findViewById(R.id.numberPicker);
		picker.setValue(number);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idleFor(300);
		return picker.getMaxValue();
	}

	private static View bannerView() {
		// The banner is shown as the latest alert dialog, and its content view is either an image
		// layout or a WebView.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	@Test
	public void portraitPagesThumbsGoToFirstLastFavouriteBannersAndLastReadPage() {
		MavenFlipApp app = AppRun.synced();
		int id = download(app, "1001");
		ViewActivity v = reader(app, id);
		ViewPager pager = pager(v);
		// Portrait has one pager item per page, so the five pages give five items.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(600, image(v, 10011).getSWidth());
		// page 1's image banner, and the page stored as last read
		assertNotNull(bannerView().findViewById(R.id.imageView));
		// Opening the reader stores its first page as the last read. Page ids in these asserts run
		// from 10011 for page 1 to 10015 for page 5.
		assertEquals(10011, lastRead(app, id));

		// the thumbnail bar
		AdapterView<?> thumbs = v.findViewById(R.id.gridView);
		assertEquals(5, thumbs.getAdapter().getCount());
		// Thumbnail position 2 is page 3, so the pager moves to item 2 and 10013 is stored as last
		// read.
		thumbs.performItemClick(null, 2, 0);
		AppRun.idleFor(300);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(10013, lastRead(app, id));
		// page 3's html banner
		assertEquals("http://127.0.0.1:8642/banner.html", shadowOf((WebView) bannerView()).getLastLoadedUrl());

		// The picker's maximum is the page count, 5. Choosing page 4 lands on item 3.
		assertEquals(5, goTo(v, 4));
		assertEquals(3, pager.getCurrentItem());
		v.firstPage(null);
		assertEquals(0, pager.getCurrentItem());
		v.lastPage(null);
		assertEquals(4, pager.getCurrentItem());
		AppRun.idleFor(300);
		assertEquals(10015, lastRead(app, id));

		// favourite page
		v.findViewById(R.id.btFav).performClick();
		assertEquals(1, favourite(app, id, 10015));
		v.findViewById(R.id.btFav).performClick();
		assertEquals(0, favourite(app, id, 10015));

		// opened again, the reader is at the last read page
		ViewActivity again = reader(app, id);
		assertEquals(4, pager(again).getCurrentItem());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void landscapeSpreadsThumbsGoToAndFavouritesOfBothSides() {
		MavenFlipApp app = AppRun.synced();
		int id = download(app, "1001");
		ViewActivity v = reader(app, id);
		ViewPager pager = pager(v);
		// spreads (-, 1) (2, 3) (4, 5)
		assertEquals(3, pager.getAdapter().getCount());
		// The first spread has only one page, so the second favourite button is hidden.
		assertEquals(View.GONE, v.findViewById(R.id.btFavOdd).getVisibility());
		assertEquals(600, image(v, 10011).getSWidth());

		AdapterView<?> thumbs = v.findViewById(R.id.gridView);
		// Thumbnail position 2 is page 3, which sits on spread 1. The merged spread image is two
		// 600-pixel pages wide, 1200, and its left page 10012 is stored as last read.
		thumbs.performItemClick(null, 2, 0);
		AppRun.idleFor(300);
		assertEquals(1, pager.getCurrentItem());
		// pages 2 and 3 side by side in one image
		assertEquals(1200, image(v, 10012).getSWidth());
		assertEquals(10012, lastRead(app, id));
		assertEquals(View.VISIBLE, v.findViewById(R.id.btFavOdd).getVisibility());
		// With both sides shown, each favourite button marks its own page, so 10012 and 10013 both
		// become 1.
		v.findViewById(R.id.btFavOdd).performClick();
		v.findViewById(R.id.btFav).performClick();
		assertEquals(1, favourite(app, id, 10012));
		assertEquals(1, favourite(app, id, 10013));

		// the picker counts pages: page 5 is on spread 2, the html and zip pages
		assertEquals(5, goTo(v, 5));
		assertEquals(2, pager.getCurrentItem());
		// Collects, for every visible page WebView of the attached children, either the URL it
		// loaded or the inline HTML it was given. The two asserts below need one of each: page 5
		// from its unpacked zip index, and page 4 as inline HTML.
		List<String> loaded = new ArrayList<>();
		for (int c = 0; c < pager.getChildCount(); c++)
			for (int w : new int[] {R.id.webViewPair, R.id.webViewOdd}) {
				WebView web = pager.getChildAt(c).findViewById(w);
				if (web.getVisibility() == View.VISIBLE)
					loaded.add(String.valueOf(shadowOf(web).getLastLoadedUrl() != null ? shadowOf(web).getLastLoadedUrl()
							: shadowOf(web).getLastLoadDataWithBaseURL().data));
			}
		assertTrue(loaded.toString(), loaded.stream().anyMatch(s -> s.endsWith("/REV/1001/Zip/10015/index.htm")));
		assertTrue(loaded.toString(), loaded.stream().anyMatch(s -> s.contains("Página 4 em HTML")));

		// the last spread holds pages 4 and 5, and the last read page is its left one
		v.firstPage(null);
		v.lastPage(null);
		AppRun.idleFor(300);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(10014, lastRead(app, id));
		assertEquals(View.VISIBLE, v.findViewById(R.id.btFav).getVisibility());
	}

	/**
	 * Landscape, four pages: a spread first merged from thumbnails is merged again from the full
	 * images, the last spread's lone page is shared, and the go-to dialog outlives a rotation.
	 */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void landscapeThumbSpreadLoneLastPageAndGoToAfterRotation() {
		// Deleting page 10015 leaves four pages, so the spreads become (-, 1), (2, 3) and (4, -).
		// With pages 2 and 3 at download value 1, showing spread 1 writes a file starting with
		// landTemp1. The test waits for that file before setting every page to value 2.
		MavenFlipApp app = AppRun.synced();
		int id = download(app, "1001");
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		db.execSQL("delete from pages where id_issue = ? and pageid = 10015", new Object[] {id});
		db.execSQL("update pages set download = 1 where id_issue = ? and pageid in (10012, 10013)", new Object[] {id});
		pager(reader(app, id)).setCurrentItem(1);
		File dir = new File(app.getFilesDir(), "REV/1001");
		AppRun.until(() -> dir.list((d, name) -> name.startsWith("landTemp1")).length > 0, 5000);
		db.execSQL("update pages set download = 2 where id_issue = ?", new Object[] {id});
		db.close();

		// Clearing the app's page list makes the rebuilt ViewActivity load pages from the edited
		// table rather than reuse the first reader's list.
		app.pages = null;
		ActivityController<ViewActivity> c = Robolectric.buildActivity(ViewActivity.class,
				new Intent(app, ViewActivity.class).putExtra("id_issue", id).putExtra("download", 30)).setup();
		pager(c.get()).setCurrentItem(1);
		// The spread's image must now be merged again from the full pages, giving a width of 1200.
		assertEquals(1200, image(c.get(), 10012).getSWidth());

		c.get().lastPage(null);
		assertEquals(2, pager(c.get()).getCurrentItem());
		// The share action starts a chooser whose wrapped send intent carries the text. That text
		// names 10014, the lone page of the last spread.
		c.get().openShare(null);
		Intent send = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("&ipg=10014"));

		// The go-to dialog opened before recreate is restored with the new activity. Its maximum
		// of 4 matches the four remaining pages.
		c.get().gotoPage((View) null);
		c.recreate();
		AlertDialog go = (AlertDialog) ((DialogFragment) c.get().getFragmentManager().findFragmentByTag("gotoPage")).getDialog();
		assertTrue(go.isShowing());
		assertEquals(4, ((NumberPicker) go.findViewById(R.id.numberPicker)).getMaxValue());
	}

	@Test
	public void readsWhileTheDownloadRuns() {
		MavenFlipApp app = AppRun.synced();
		// Only looks up the issue id; the button click below starts the download itself.
		int id = issueId(app, "1001");
		detail(app, id).findViewById(R.id.button).performClick();
		// Busy-waits up to 30 s of real time until at least two download steps have been counted.
		long end = System.currentTimeMillis() + 30000;
		while (stored(app, id).getDownloadActual() < 2 && System.currentTimeMillis() < end)
			Thread.yield();
		// page 1's thumbnail is in; the downloader waits on the database while the reader opens, as openViewIssue opens it
		app.getDatasourceWrite().beginTran();
		app.pages = null;
		Intent intent = new Intent(app, ViewActivity.class).putExtra("id_issue", id).putExtra("download", stored(app, id).getDownloadStatus());
		// Snapshot of the timer threads already running, so the reader's own refresher threads can
		// be told apart later.
		Set<Thread> before = AppRun.timers();
		ActivityController<ViewActivity> screen = Robolectric.buildActivity(ViewActivity.class, intent).setup();
		ViewActivity v = screen.get();
		// A child tagged with page 1's database id followed by " thumb" shows that page from its
		// thumbnail.
		int page1 = app.pages.get(0).getDbId();
		boolean thumb = false;
		for (int c = 0; c < pager(v).getChildCount(); c++)
			thumb |= (page1 + " thumb").equals(pager(v).getChildAt(c).getTag());
		// The transaction is released before asserting, so the downloader is not left blocked if
		// the assert fails.
		app.getDatasourceWrite().endTrans();
		assertTrue(thumb);
		AppRun.until(() -> stored(app, id).getDownloadStatus() == 30, 30000);
		// the reader's refresher puts the big image in
		assertEquals(600, image(v, 10011).getSWidth());
		// rotated, the reader's refresher ends with the old screen and runs with the new one
		Set<Thread> first = AppRun.timers();
		first.removeAll(before);
		assertFalse(first.isEmpty());
		screen.recreate();
		AppRun.until(() -> Collections.disjoint(first, AppRun.timers()), 5000);
		assertFalse(before.containsAll(AppRun.timers()));
		// The activity is fully destroyed before timersEnd checks that only the snapshot's threads
		// are left.
		screen.pause().stop().destroy();
		AppRun.timersEnd(before);
	}
}
