/*
 * Runs issue downloads end to end against the local service in a portrait mdpi configuration,
 * checking the status stored on the issue: 0 idle, 10 queued, 20 once the pages are read, 30
 * complete. The static helpers open an issue detail, read its button label and notification text,
 * and locate the issue's files under filesDir/cd/ed. HotspotTest and IndexMediaTest reuse download
 * to get a fully stored issue. The tests cover a full download with its media and texts, cancel
 * and delete, a page whose files fail, and a pages document that fails without blocking the next
 * queued issue.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.maven.mavenflip.db.DatabaseHelper;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.Video;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Downloading an issue: DownloaderController + ImagePagesDownloader against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class DownloadTest {
	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	/**
	 * Finds the row id by edition and throws instead of returning a missing id.
	 */
	static int issueId(MavenFlipApp app, String ed) {
		for (Issue i : app.getDatasourcereadonly().getAllIssue())
			if (i.getEd().equals(ed))
				return i.getDbId();
		throw new AssertionError("no issue " + ed);
	}

	static Issue stored(MavenFlipApp app, int id) {
		return app.getDatasourcereadonly().getIssue(id);
	}

	static IssueDetailActivity detail(MavenFlipApp app, int id) {
		Intent intent = new Intent(app, IssueDetailActivity.class).putExtra("id_issue", id);
		return Robolectric.buildActivity(IssueDetailActivity.class, intent).setup().get();
	}

	static String label(IssueDetailActivity d) {
		return ((TextView) d.findViewById(R.id.button)).getText().toString();
	}

	/**
	 * Issue files live under filesDir/<publication code>/<edition>, for example REV/1001.
	 */
	static File dir(MavenFlipApp app, String cd, String ed) {
		return new File(app.getFilesDir(), cd + "/" + ed);
	}

	/** The detail's button downloads the issue; returns once it is stored complete with its media files. */
	static int download(MavenFlipApp app, String ed) {
		// Status 30 is not the only wait. For 1001, the media folders may still be filling, so the
		// second wait also needs one file in v, an s folder and three files in p; other editions
		// pass that wait at once.
		int id = issueId(app, ed);
		detail(app, id).findViewById(R.id.button).performClick();
		AppRun.until(() -> stored(app, id).getDownloadStatus() == 30, 60000);
		File v = new File(dir(app, stored(app, id).getCd(), ed), "v");
		AppRun.until(() -> !ed.equals("1001") || (v.list() != null && v.list().length == 1
				&& new File(v.getParentFile(), "s").list() != null && new File(v.getParentFile(), "p").list().length == 3), 10000);
		return id;
	}

	static String notificationText(MavenFlipApp app, int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(id);
		// Returns null when no notification has that id; the issue's row id serves as the
		// notification id.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void buttonDownloadsPagesImagesZipMediaAndTexts() {
		MavenFlipApp app = AppRun.synced();
		int id = issueId(app, "1001");
		IssueDetailActivity d = detail(app, id);
		assertEquals(app.getString(R.string.priceFree), label(d));
		d.findViewById(R.id.button).performClick();
		// A set is used because the status is sampled by polling and may skip values between
		// samples.
		Set<Integer> seen = new HashSet<>();
		// queued at 10; the download thread may already have read the pages XML (20)
		seen.add(stored(app, id).getDownloadStatus());
		assertTrue(seen.toString(), seen.contains(10) || seen.contains(20));
		assertEquals(app.getString(R.string.downloading), label(d));
		assertEquals(View.VISIBLE, d.findViewById(R.id.llDownload).getVisibility());
		AppRun.until(() -> {
			seen.add(stored(app, id).getDownloadStatus());
			return seen.contains(30);
		}, 60000);
		// Status 20 must have been seen before 30, which shows the pages phase is stored on the
		// way to completion.
		assertTrue(seen.toString(), seen.contains(20));
		// 5 pages of 10 units (thumb 2, big 7, text 1)
		assertEquals(50, stored(app, id).getDownloadMax());
		// the detail's refresher (every 3 s) shows the end
		AppRun.until(() -> d.findViewById(R.id.llDownload).getVisibility() == View.INVISIBLE, 10000);
		// The progress bar's max equals the 50 download units.
		assertEquals(50, ((ProgressBar) d.findViewById(R.id.progressBar)).getMax());
		assertEquals(app.getString(R.string.view), label(d));
		assertEquals(app.getString(R.string.download_complete), notificationText(app, id));

		// the pages XML, stored by Repository.insertIssueDetail
		assertTrue(new File(app.getFilesDir(), "pages-REV-1001.xml").isFile());
		ArrayList<Page> pages = app.getDatasourcereadonly().getAllPage(id, true);
		assertEquals(5, pages.size());
		assertEquals(5, app.getDatasourcereadonly().getAllIndex(id).size());
		File dir = dir(app, "REV", "1001");
		for (Page p : pages) {
			// After a full download, each page's thumb, big and text flags are all 2, and its text
			// content names its own page number.
			assertEquals("222", "" + p.getDownloadThumb() + p.getDownload() + p.getDownloadText());
			assertTrue(p.getTextContent(), p.getTextContent().contains("página " + p.getPageNumber() + "."));
			assertTrue(new File(dir, p.getPageId() + "THUMB").isFile());
			assertTrue(new File(dir, p.getPageId() + "BIG").isFile());
		}
		// thumbs and big images by foto_size ("big": 600x800)
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// Decoding with inJustDecodeBounds reads only the size: 600 wide for BIG and 60 for THUMB.
		BitmapFactory.decodeFile(new File(dir, "10011BIG").getPath(), o);
		assertEquals(600, o.outWidth);
		BitmapFactory.decodeFile(new File(dir, "10011THUMB").getPath(), o);
		assertEquals(60, o.outWidth);
		// the zip page unpacked
		assertTrue(new File(dir, "Zip/10015/index.htm").isFile());
		assertTrue(new File(dir, "Zip/10015/img/foto.png").isFile());
		// media: sound and its icon, gallery pictures, the offline video and its icon, the link icon
		Page p1 = pages.get(0), p2 = pages.get(1), p3 = pages.get(2);
		assertTrue(new File(dir, "s/" + p3.getSounds().get(0).getDbId()).isFile());
		assertTrue(new File(dir, "icons/" + p3.getSounds().get(0).getDbId()).isFile());
		for (Pic pic : p2.getGalleries().get(0).getPics())
			assertTrue(new File(dir, "p/" + pic.getDbId()).isFile());
		Video offline = p2.getVideos().get(0), online = p2.getVideos().get(1);
		assertTrue(new File(dir, "v/" + offline.getDbId()).isFile());
		assertTrue(new File(dir, "iconv/" + offline.getDbId()).isFile());
		// The second video is online only, so no file is stored for it.
		assertFalse(new File(dir, "v/" + online.getDbId()).exists());
		assertTrue(new File(dir, "iconl/" + p1.getLinks().get(2).getDbId()).isFile());
		// text items of each page, searchable
		assertEquals(2, app.getDatasourcereadonly().searchWordInIssue("futebol", id).size());
		assertEquals(3, app.getDatasourcereadonly().searchWordInIssue("mercado", id).size());
	}

	@Test
	public void cancelAndDeleteRemovePagesAndFiles() {
		MavenFlipApp app = AppRun.synced();
		int id = issueId(app, "1001");
		IssueDetailActivity d = detail(app, id);
		d.findViewById(R.id.button).performClick();
		// the downloader waits on the database at each step while this transaction is held, so its pages phase (20) is met
		long end = System.currentTimeMillis() + 60000;
		// Each turn of the loop releases and retakes the transaction so the downloader can take
		// one step. The loop stops when status 20 is read or the minute runs out, with the
		// transaction still held.
		for (app.getDatasourceWrite().beginTran(); stored(app, id).getDownloadStatus() != 20 && System.currentTimeMillis() < end; app.getDatasourceWrite().beginTran())
			app.getDatasourceWrite().endTrans();
		// Cancelling while the downloader is blocked sets the status back to 0 at once and the
		// button back to the free label.
		d.findViewById(R.id.btCancel).performClick();
		assertEquals(0, stored(app, id).getDownloadStatus());
		assertEquals(app.getString(R.string.priceFree), label(d));
		// The transaction is released only after the cancel, so the downloader resumes after it;
		// once inDownload is false, pages, index entries and the issue folder are all gone.
		app.getDatasourceWrite().endTrans();
		AppRun.until(() -> !app.getDownloaderController().inDownload, 20000);
		AppRun.idleFor(1000);
		assertEquals(0, stored(app, id).getDownloadStatus());
		assertEquals(0, app.getDatasourcereadonly().getAllPage(id, true).size());
		assertEquals(0, app.getDatasourcereadonly().getAllIndex(id).size());
		assertFalse(dir(app, "REV", "1001").exists());
		assertEquals(app.getString(R.string.download_canceled), notificationText(app, id));

		// downloaded again, then deleted as My downloads does
		download(app, "1001");
		// deleteIssue clears the status, the pages and the issue folder.
		app.deleteIssue(id);
		assertEquals(0, stored(app, id).getDownloadStatus());
		assertEquals(0, app.getDatasourcereadonly().getAllPage(id, true).size());
		assertFalse(dir(app, "REV", "1001").exists());
	}

	/** A page image or text that can't be had keeps its flag, to be fetched again, and is not marked done. */
	@Test
	public void aPageFileOrTextThatFailsIsNotMarkedDone() {
		MavenFlipApp app = AppRun.synced();
		int id = download(app, "2001");
		// The second page of JOR 2001, which download has just stored as complete.
		Page page = app.getDatasourcereadonly().getAllPage(id, true).get(1);
		// A separate helper writes straight to the pages table. It points this page's image and
		// text at URLs that fail and clears both flags, so the next run tries them again.
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		db.execSQL("update pages set image = ?, texturl = ?, download = 0, download_text = 0 where id = ?", new Object[] {
				"http://127.0.0.1:8642/ws/sem.jpg", "http://127.0.0.1:8642/ws/sem.txt", page.getDbId()});
		db.close();
		// Queuing the issue again runs the downloader over it, and it still reaches 30 even though
		// this page's files fail.
		app.getDownloaderController().addIssueforDownload(id);
		AppRun.until(() -> stored(app, id).getDownloadStatus() == 30, 60000);
		Page again = app.getDatasourcereadonly().getPage(page.getDbId());
		// Neither flag reaches 2: the image flag stays 0 and the text flag reads 1.
		assertEquals(0, again.getDownload());
		assertEquals(1, again.getDownloadText());
	}

	@Test
	public void failingPagesXmlResetsTheIssueAndFreesTheQueue() {
		MavenFlipApp app = AppRun.synced();
		// an issue the catalog lists but whose pages document the service does not have
		Issue gone = new Issue();
		gone.setEd("1009");
		gone.setTitulo("Revista Exemplo nº 9");
		gone.setAcesso("free");
		ArrayList<Issue> list = new ArrayList<>();
		list.add(gone);
		// Adds edition 1009 under the same publication as 1001, so the detail can queue it like
		// any listed issue.
		app.getDatasourceWrite().updateIssueFromXMLissues(stored(app, issueId(app, "1001")).getIdPublish(), list);
		int bad = issueId(app, "1009");
		IssueDetailActivity d = detail(app, bad);
		d.findViewById(R.id.button).performClick();
		// The click queues the issue at status 10.
		assertEquals(10, stored(app, bad).getDownloadStatus());
		int next = issueId(app, "2001");
		// 2001 is queued behind the failing issue; its reaching 30 shows the failure freed the
		// queue.
		app.getDownloaderController().addIssueforDownload(next);
		AppRun.until(() -> stored(app, next).getDownloadStatus() == 30, 60000);
		// The failed issue is back at 0 with no pages, and its notification still shows the
		// in-progress text with 0 pages.
		assertEquals(0, stored(app, bad).getDownloadStatus());
		assertEquals(0, app.getDatasourcereadonly().getAllPage(bad, true).size());
		assertEquals(app.getText(R.string.download_in_progress) + " - 0" + app.getText(R.string.paginas), notificationText(app, bad));
		assertEquals(3, app.getDatasourcereadonly().getAllPage(next, true).size());
	}
}
