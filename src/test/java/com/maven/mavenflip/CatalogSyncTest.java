/*
 * Checks what the catalog sync writes to the Repository and the files directory, fed by the HTTP
 * service AppRun starts on 127.0.0.1. The static helpers turn stored rows into lists of codes,
 * editions and category ids for direct comparison, and issue finds one issue by edition. reconnect
 * sends the connectivity broadcast and waits for the sync it starts. The last two tests use it to
 * show two things: a resync restores deleted categories and banners but keeps an issue's local
 * favourite, download and reading state; and a sync whose requests all fail leaves the stored rows
 * and config as they were.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** The catalog sync MavenFlipApp.onCreate starts, and again when connectivity returns. */
@RunWith(RobolectricTestRunner.class)
public class CatalogSyncTest {

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	/**
	 * Keeps repository order, so the equality asserts also check the order of publications.
	 */
	static List<String> cds(List<Publish> publishs) {
		List<String> out = new ArrayList<String>();
		for (Publish p : publishs)
			out.add(p.getCd());
		return out;
	}

	static List<String> eds(List<Issue> issues) {
		List<String> out = new ArrayList<String>();
		for (Issue i : issues)
			out.add(i.getEd());
		return out;
	}

	static List<Integer> categoryIds(List<Category> categories) {
		List<Integer> out = new ArrayList<Integer>();
		for (Category c : categories)
			out.add(c.getCategoryId());
		return out;
	}

	/**
	 * Linear search over every stored issue; it fails the test instead of returning null when the
	 * edition is absent.
	 */
	static Issue issue(Repository db, String ed) {
		for (Issue i : db.getAllIssue())
			if (i.getEd().equals(ed))
				return i;
		throw new AssertionError("no issue " + ed);
	}

	/** The connectivity broadcast the app registered for; returns once the sync it starts is over. */
	static void reconnect(MavenFlipApp app) {
		// The short idle lets the receiver start its sync before AppRun.synced waits for that sync
		// to finish.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.idleFor(10);
		AppRun.synced();
	}

	@Test
	public void syncStoresTheWholeCatalog() {
		MavenFlipApp app = AppRun.synced();
		Repository db = app.getDatasourcereadonly();
		File files = app.getFilesDir();

		// Two publications with three issues each; 1003 is the paid issue, whose access type, sku
		// and price BuyTest relies on.
		assertEquals(List.of("REV", "JOR"), cds(db.getAllPublish()));
		assertEquals(List.of("1001", "1002", "1003"), eds(db.getAllIssue("REV")));
		assertEquals(List.of("2001", "2002", "2003"), eds(db.getAllIssue("JOR")));
		Issue paid = issue(db, "1003");
		assertEquals("pago", paid.getAcesso());
		assertEquals("rev_pago_1", paid.getSku());
		assertEquals("R$ 9,90", paid.getPrice());
		// Only categories 1 and 2 are listed with a publication, yet category 3 is still stored
		// and readable by id.
		assertEquals(List.of(1, 2), categoryIds(db.getAllCategoryWithPublish()));
		assertEquals("Esportes", db.getCategory(3).getTitle());

		// Every stored service address points back at the local service on AppRun.PORT;
		// permissionUrl keeps its query string.
		String base = "http://127.0.0.1:" + AppRun.PORT + "/";
		assertEquals(base + "ws/install", db.getConfig("installURL"));
		assertEquals(base + "ws/postit", db.getConfig("postIt"));
		assertEquals(base + "ws/push", db.getConfig("pushURL"));
		assertEquals(base + "ws/register", db.getConfig("registerUrl"));
		assertEquals(base + "ws/permission?x=1", db.getConfig("permissionUrl"));
		assertEquals(base + "ws/forget", db.getConfig("forgetUrl"));
		assertEquals("true", db.getConfig("allowRegister"));
		assertEquals("true", db.getConfig("allowForget"));
		assertTrue(app.allowRegister && app.allowForget && app.isPermission);
		assertEquals("a key never set reads as empty", "", db.getConfig("never-set"));

		// App banners are split one portrait and two landscape. Each Zip banner, from the app or a
		// publication, must be unpacked to Zip/<dbId>/index.htm under the files directory.
		assertEquals(1, db.getAllAppBanner("App", "POSPORTRAIT").size());
		assertEquals(2, db.getAllAppBanner("App", "POSLANDSCAPE").size());
		for (Banner b : db.getAllAppBanner("App", "POSLANDSCAPE"))
			if (b.getMedia().equals("Zip"))
				assertTrue("app Zip banner unpacked", new File(files, "Zip/" + b.getDbId() + "/index.htm").isFile());
		for (Banner b : db.getPublishByCd("REV").getBanners())
			if (b.getMedia().equals("Zip"))
				assertTrue("publication Zip banner unpacked", new File(files, "Zip/" + b.getDbId() + "/index.htm").isFile());

		// Theme images are saved under Theme/ and also loaded as bitmaps on the app; the theme
		// colours are compared as ARGB ints.
		for (String name : new String[] {"fundo.jpg", "fundo-land.jpg", "logo.png", "publish_default.png"})
			assertTrue(name, new File(files, "Theme/" + name).isFile());
		assertTrue(app.background instanceof BitmapDrawable);
		assertTrue(app.backgroundLand instanceof BitmapDrawable);
		assertTrue(app.logo instanceof BitmapDrawable);
		assertTrue(app.publishDefault instanceof BitmapDrawable);
		assertEquals(0xFFFFE082, app.mavenTheme.getColorFontColor());
		assertEquals(0xFF90A4AE, app.mavenTheme.getColorLineColor());
		assertFalse(app.mavenTheme.getSystemBarWhite());
	}

	@Test
	public void reconnectResyncsAndKeepsLocalIssueState() {
		MavenFlipApp app = AppRun.synced();
		// The writable repository is used so the test can change issue 1001's local fields and
		// wipe categories and app banners before resyncing.
		Repository db = app.getDatasourceWrite();
		Issue free = issue(db, "1001");
		free.setFavority(1);
		db.updateFavIssue(free);
		// Status 30 with 50 of 50 units is the completed state DownloadTest sees for this issue.
		free.setDownloadStatus(30);
		free.setDownloadMax(50);
		free.setDownloadActual(50);
		db.updateIssueDownload(free);
		free.setLastreadpage(3);
		db.updateIssueLastreadpage(free);
		db.deleteAllCategories();
		db.deleteAllAppBanners();

		reconnect(app);

		// Categories and all three app banners come back. Issue 1001 keeps its row id, favourite,
		// download state and last page, so the resync updates issues in place rather than
		// recreating them.
		assertEquals(List.of(1, 2), categoryIds(db.getAllCategoryWithPublish()));
		assertEquals(3, db.getAllAppBanner("App", "POSLANDSCAPE").size() + db.getAllAppBanner("App", "POSPORTRAIT").size());
		assertEquals(List.of("REV", "JOR"), cds(db.getAllPublish()));
		assertEquals(List.of("1001", "1002", "1003"), eds(db.getAllIssue("REV")));
		Issue again = issue(db, "1001");
		assertEquals(free.getDbId(), again.getDbId());
		assertEquals(1, again.getFavority());
		assertEquals(30, again.getDownloadStatus());
		assertEquals(50, again.getDownloadActual());
		assertEquals(3, again.getLastreadpage());
		assertEquals(3, db.getPublishByCd("REV").getBanners().size());
	}

	@Test
	public void standInDownLeavesTheStoredCatalog() {
		MavenFlipApp app = AppRun.synced();
		Repository db = app.getDatasourcereadonly();
		// A marker value that the last assert expects to survive the failed sync.
		db.setConfig("installURL", "kept");
		// The default selector is saved here and restored in finally, so later tests reach the
		// service normally.
		ProxySelector system = ProxySelector.getDefault();
		// A thread-safe list, because select may run on the app's networking threads while the
		// test reads the list afterwards.
		List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<String>();
		// every request of the app goes to a proxy nobody listens on
		ProxySelector.setDefault(new ProxySelector() {
			// Records each requested path, which proves a sync was attempted, and routes the
			// request to the loopback proxy.
			@Override
			public List<Proxy> select(URI uri) {
				asked.add(uri.getPath());
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		try {
			reconnect(app);
		} finally {
			ProxySelector.setDefault(system);
		}
		// The publish request shows the receiver tried to sync. The counts that follow match
		// syncStoresTheWholeCatalog, so the failure cleared nothing.
		assertTrue("the connectivity receiver started a sync", asked.contains("/ws/publish"));
		assertEquals(List.of("REV", "JOR"), cds(db.getAllPublish()));
		assertEquals(6, db.getAllIssue().size());
		assertEquals(List.of(1, 2), categoryIds(db.getAllCategoryWithPublish()));
		assertEquals(2, db.getAllAppBanner("App", "POSLANDSCAPE").size());
		assertEquals(3, db.getPublishByCd("JOR").getBanners().size());
		assertEquals("the sync never reached the stand-in", "kept", db.getConfig("installURL"));
	}
}
