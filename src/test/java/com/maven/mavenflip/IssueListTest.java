/*
 * Robolectric tests for PublishActivity and IssueActivity cover navigation from the newsstand, the
 * issue grid for a publication code passed as the "cd" extra, and the top, footer and side banner
 * WebViews by orientation. They also cover the background image, the jumpPublish shortcut, polling
 * of a download in progress, and prices looked up through the billing service. Helpers open
 * IssueActivity with a cd, read what a banner WebView last loaded, render a grid cell's button
 * text, and build the path where a Zip banner was unpacked. Two tests open the screen while
 * loadingIssues is still true, to check that the grid fills once the catalog is in.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Issue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/** The publications list and a publication's issues (background, banners, download polling, Play prices). */
@RunWith(RobolectricTestRunner.class)
public class IssueListTest {

	@BeforeClass
	public static void server() {
		// Starts the local test server once for the class; the catalog sync in every test reads
		// from it.
		AppRun.startServer();
	}

	/** As openpublish(cd) starts it. */
	static Activity issues(String cd) {
		// Builds the activity and takes it through create, start and resume with the given cd,
		// then returns the resumed instance.
		return Robolectric.buildActivity(IssueActivity.class, new Intent(AppRun.app(), IssueActivity.class).putExtra("cd", cd)).setup().get();
	}

	static String loaded(Activity a, int id) {
		// The cast fails the test at once if the id does not name a WebView.
		WebView web = (WebView) a.findViewById(id);
		// A banner that is not VISIBLE counts as absent and gives null, so tests can assert that a
		// slot is empty in an orientation.
		if (web.getVisibility() != View.VISIBLE)
			return null;
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
		return data != null ? data.data : shadowOf(web).getLastLoadedUrl();
	}

	static String button(Activity a, int position) {
		GridView grid = (GridView) a.findViewById(R.id.gridview1);
		// Calls getView with a null convertView, so the cell is drawn anew from the adapter's
		// current data rather than read from a laid-out child.
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.button)).getText().toString();
	}

	/** Where the sync unpacked the publication's Zip banner of that slot. */
	static String unpacked(MavenFlipApp app, String cd, String type) {
		// Returns the path for the first banner of the given type, built from the app's files dir,
		// "Zip", the banner's db id and index.htm, or null when the publication has no banner of
		// that type.
		for (Banner b : app.getDatasourcereadonly().getPublishByCd(cd).getBanners())
			if (b.getType().equals(type))
				return "file:///" + app.getFilesDir() + "/Zip/" + b.getDbId() + "/index.htm";
		return null;
	}

	@Test
	public void publicationsListAllAndATapOpensTheIssuesWithBackgroundAndBanners() {
		AppRun.synced();
		NewsStandActivity ns = NewsStandTest.newsstand();
		ns.openPublishs(null);
		Activity publishs = AppRun.next(ns);
		assertEquals(PublishActivity.class, publishs.getClass());
		// Publications are listed in the order REV then JOR; tapping position 0 opens REV's three
		// issues.
		assertEquals(List.of("REV", "JOR"), NewsStandTest.items(publishs, R.id.gridview1));
		NewsStandTest.tap(publishs, R.id.gridview1, 0);
		Activity issues = AppRun.next(publishs);
		assertEquals(IssueActivity.class, issues.getClass());
		assertEquals(List.of("1001", "1002", "1003"), NewsStandTest.items(issues, R.id.gridview1));
		// lastcd records which publication's issues were opened last.
		assertEquals("REV", AppRun.app().lastcd);

		String topo = loaded(issues, R.id.webViewTopoI);
		// The loaded content is also the assertion message, so a failure shows what the top banner
		// actually held.
		assertTrue(topo, topo.contains("files/REV/topo-640x100.png") && topo.contains("news.html"));
		assertEquals("<html><body><i>Leia também o Jornal Exemplo</i></body></html>", loaded(issues, R.id.webViewRodapeI));
		assertNull("no side banner in portrait", loaded(issues, R.id.webViewLateralI));
		ImageView background = (ImageView) issues.findViewById(R.id.imgFundo);
		AppRun.until(() -> background.getDrawable() != null, 10000);
		// The portrait background measures 600 wide, and the landscape test expects 800 for the
		// same publication.
		assertEquals(600, background.getDrawable().getIntrinsicWidth());

		NewsStandTest.tap(issues, R.id.gridview1, 0);
		// Tapping the first issue must start IssueDetailActivity.
		NewsStandTest.started(issues, IssueDetailActivity.class);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsTheSideZipBannerOnly() {
		MavenFlipApp app = AppRun.synced();
		Activity issues = issues("REV");
		// In landscape only the side slot is shown, pointing at the unpacked Zip index, and the
		// top and footer slots read as hidden.
		assertEquals(unpacked(app, "REV", "LATERALAPP"), loaded(issues, R.id.webViewLateralI));
		assertNull(loaded(issues, R.id.webViewTopoI));
		assertNull(loaded(issues, R.id.webViewRodapeI));
		ImageView background = (ImageView) issues.findViewById(R.id.imgFundo);
		AppRun.until(() -> background.getDrawable() != null, 10000);
		assertEquals(800, background.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void emptyCdOpenedDuringTheSyncShowsAllIssuesWithoutBanners() {
		// Checking this before synced() shows that the screen is opened while the sync is still
		// running.
		assertTrue(AppRun.app().loadingIssues);
		Activity issues = issues("");
		AppRun.synced();
		// An empty cd means all publications: 3 REV issues plus 3 JOR issues give the 6 cells
		// awaited here.
		AppRun.until(() -> NewsStandTest.items(issues, R.id.gridview1).size() == 6, 10000);
		// No publication is chosen, so there is no top or footer banner and no background
		// drawable.
		assertEquals("", AppRun.app().lastcd);
		assertNull(loaded(issues, R.id.webViewTopoI));
		assertNull(loaded(issues, R.id.webViewRodapeI));
		assertNull(((ImageView) issues.findViewById(R.id.imgFundo)).getDrawable());
	}

	/** Opened while the catalog loads, left and taken up again meanwhile, it still fills its grid when the issues are in. */
	@Test
	public void issuesLeftAndTakenUpWhileTheyLoadStillFillTheGrid() {
		MavenFlipApp app = AppRun.app();
		// the sync's next write waits for this transaction
		app.getDatasourceWrite().beginTran();
		// The write transaction held open above keeps the sync from finishing, so loadingIssues
		// stays true while the screen opens.
		assertTrue(app.loadingIssues);
		ActivityController<IssueActivity> c = Robolectric.buildActivity(IssueActivity.class,
				new Intent(app, IssueActivity.class).putExtra("cd", "JOR")).setup();
		// Nothing is in the grid while the sync is blocked.
		assertEquals(0, NewsStandTest.items(c.get(), R.id.gridview1).size());
		// The screen is stopped and resumed before the issues exist; the grid must still fill
		// after this round trip.
		c.pause().stop();
		c.restart().resume();
		// Ending the transaction lets the blocked sync go on and write the issues.
		app.getDatasourceWrite().endTrans();
		AppRun.synced();
		// JOR has three issues in the test data.
		AppRun.until(() -> NewsStandTest.items(c.get(), R.id.gridview1).size() == 3, 10000);
		c.pause().stop().destroy();
	}

	/** The publications screen of an app built with jumpPublish "true". */
	public static class JumpPublish extends PublishActivity {
		/**
		 * Wrapper Resources built on the first call and then reused, so every getResources call
		 * returns the same object.
		 */
		private Resources jump;

		@Override
		public Resources getResources() {
			if (jump == null) {
				Resources res = super.getResources();
				// Copies the real assets, display metrics and configuration, and overrides only
				// getString for jumpPublish; every other string comes from super.
				jump = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.jumpPublish ? "true" : super.getString(id);
					}
				};
			}
			return jump;
		}
	}

	@Test
	public void jumpPublishGoesStraightToAllIssues() {
		AppRun.synced();
		Activity publishs = Robolectric.buildActivity(JumpPublish.class).setup().get();
		// No grid is inflated because the screen finishes at once instead of showing its
		// publications.
		assertNull(publishs.findViewById(R.id.gridview1));
		assertTrue(publishs.isFinishing());
		Activity issues = AppRun.next(publishs);
		// The started IssueActivity gets an empty cd, so it lists all six issues.
		assertEquals("", issues.getIntent().getStringExtra("cd"));
		assertEquals(6, NewsStandTest.items(issues, R.id.gridview1).size());
	}

	@Test
	public void aDownloadInProgressIsPolled() {
		MavenFlipApp app = AppRun.synced();
		Repository db = app.getDatasourceWrite();
		// Stores issue 2001 as downloading, with 10 of 100, before the screen opens, so the first
		// draw finds a download in progress.
		Issue free = CatalogSyncTest.issue(db, "2001");
		free.setDownloadStatus(10);
		free.setDownloadMax(100);
		free.setDownloadActual(10);
		db.updateIssueDownload(free);
		ActivityController<IssueActivity> screen = Robolectric.buildActivity(IssueActivity.class,
				new Intent(app, IssueActivity.class).putExtra("cd", "JOR")).setup();
		Activity issues = screen.get();
		assertEquals(unpacked(app, "JOR", "RODAPEAPP"), loaded(issues, R.id.webViewRodapeI));
		// Cell 0 is issue 2001, and its button reads downloading at first.
		assertEquals(issues.getString(R.string.downloading), button(issues, 0));
		// Raising the stored progress to 60 must reach the cell through the screen's poll, with no
		// redraw triggered by the test, until the button reads view.
		free.setDownloadActual(60);
		db.updateIssueDownload(free);
		AppRun.until(() -> issues.getString(R.string.view).equals(button(issues, 0)), 10000);
		screen.pause().stop(); // onStop ends the polling
	}

	@Test
	public void playPricesAreLookedUpAndTheIssueStaysUnpaid() {
		MavenFlipApp app = AppRun.synced();
		BillingServiceStandIn play = new BillingServiceStandIn();
		// Gives the product id "rev_pago_1" a fixed price before AppRun.billing installs the
		// billing service.
		play.setPrice("rev_pago_1", "R$ 7,50");
		AppRun.billing(play);
		NewsStandActivity ns = Robolectric.buildActivity(NewsStandActivity.class).setup().get();
		NewsStandTest.tap(ns, R.id.gridPublishs, 0);
		Activity issues = AppRun.next(ns);
		// Cell 2 is the paid issue 1003, which shows the price from the billing service.
		assertEquals("R$ 7,50", button(issues, 2));
		Issue paid = CatalogSyncTest.issue(app.getDatasourcereadonly(), "1003");
		// The price is also stored on the issue, while buy stays 0, so a price lookup alone never
		// counts as a purchase.
		assertEquals("R$ 7,50", paid.getPricePlay());
		assertEquals(0, paid.getBuy());
		// Cell 0 is the free issue, which shows the free label instead of a price.
		assertEquals(issues.getString(R.string.priceFree), button(issues, 0));
	}
}
