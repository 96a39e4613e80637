/*
 * Robolectric tests drive IssueDetailActivity against the local server started once for the class,
 * and each test first waits for the catalog sync with AppRun.synced() before opening issues by
 * their edition codes. One test checks the texts, cover, category link, preview grid and favourite
 * toggle. Another walks the access button through a paid issue, a subscriber issue and a
 * subscriber issue without permission, including the login dialog. The last checks that the
 * download poll's timer threads end when the screen stops and come back when it resumes. After
 * each click, the stored state is read back with DownloadTest.stored.
 */
package com.maven.mavenflip;

import static com.maven.mavenflip.DownloadTest.detail;
import static com.maven.mavenflip.DownloadTest.issueId;
import static com.maven.mavenflip.DownloadTest.label;
import static com.maven.mavenflip.DownloadTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.util.PhotosActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Set;

/** IssueDetailActivity: texts, cover, category, previews, favourite, and the access button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class IssueDetailTest {

	/**
	 * Starts the same test server DownloadTest uses, once before any test in this class runs.
	 */
	@BeforeClass
	public static void server() {
		DownloadTest.server();
	}

	/**
	 * Casts the view to TextView and returns its current text as a String, so each assertion
	 * compares plain strings.
	 */
	private static String text(IssueDetailActivity d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void showsIssuePublicationCoverCategoryPreviewsAndFavourite() {
		MavenFlipApp app = AppRun.synced();
		int id = issueId(app, "1001");
		IssueDetailActivity d = detail(app, id);
		assertEquals("Revista Exemplo nº 1", text(d, R.id.detailIssueName));
		assertEquals("Ed. 1 | Março de 2024", text(d, R.id.detailIssueText));
		assertEquals("Edição 1 (free): economia, cultura e futebol.", text(d, R.id.detailIssueDescriptionText));
		assertEquals("Editora Exemplo", text(d, R.id.detailClientName));
		assertEquals("Revista Exemplo", text(d, R.id.detailPublishName));
		assertEquals("Revista mensal de economia, cultura e esporte.", text(d, R.id.detailPublishDescriptionText));
		assertEquals("Revistas", text(d, R.id.detailPublishCategory));
		ImageView cover = d.findViewById(R.id.detailIssueImg);
		// The cover arrives asynchronously, so the test polls until the ImageView has a drawable
		// instead of asserting at once; 10000 is the limit handed to AppRun.until.
		AppRun.until(() -> cover.getDrawable() != null, 10000);

		// the category opens that category
		d.findViewById(R.id.detailPublishCategory).performClick();
		// Robolectric records the started intent instead of launching it, so the category screen
		// is checked only through the intent's class and its id_cat extra.
		Intent cat = shadowOf(d).getNextStartedActivity();
		assertEquals(CategoryActivity.class.getName(), cat.getComponent().getClassName());
		assertEquals(1, cat.getIntExtra("id_cat", 0));

		// a preview photo opens the photos at that photo
		AdapterView<?> previews = d.findViewById(R.id.gridView);
		assertEquals(2, previews.getAdapter().getCount());
		// The tap is on position 1, the second preview, so the photos pager must open at index 1
		// while still receiving both preview URLs in their grid order.
		previews.performItemClick(null, 1, 1);
		PhotosActivity photos = AppRun.next(d);
		ViewPager pager = photos.findViewById(R.id.pagerGal);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Arrays.asList("http://127.0.0.1:8642/files/REV/1001/preview1.jpg", "http://127.0.0.1:8642/files/REV/1001/preview2.jpg"),
				photos.getIntent().getStringArrayListExtra("pics"));

		// the favourite toggles and is stored
		d.findViewById(R.id.fav).performClick();
		// The first tap stores 1 and the second stores 0, which shows the toggle writes through in
		// both directions.
		assertEquals(1, stored(app, id).getFavority());
		d.findViewById(R.id.fav).performClick();
		assertEquals(0, stored(app, id).getFavority());
	}

	@Test
	public void accessButtonFollowsAccessLoginAndPermissions() {
		MavenFlipApp app = AppRun.synced();
		// The sync must have set the permission flag, because the subscriber case below only
		// unlocks a download when the publication's permission is granted.
		assertTrue(app.isPermission);
		int pago = issueId(app, "1003"), assinante = issueId(app, "1002"), other = issueId(app, "2002");

		// paid, not bought, not logged in: the price, and no download
		IssueDetailActivity paid = detail(app, pago);
		// Issue 1003 is paid, so its button shows the price. With no login and no purchase, the
		// click must neither queue a download nor start another screen.
		assertEquals("R$ 9,90", label(paid));
		paid.findViewById(R.id.button).performClick();
		// Idling 500 ms gives any work posted by the click time to run, so the two checks that
		// follow prove nothing happened.
		AppRun.idleFor(500);
		assertEquals(0, stored(app, pago).getDownloadStatus());
		assertNull(shadowOf(paid).getNextStartedActivity());

		// subscriber issue: the login dialog; after login with the publication's permission, a download
		IssueDetailActivity d = detail(app, assinante);
		assertEquals(app.getString(R.string.priceAssinante), label(d));
		d.findViewById(R.id.button).performClick();
		// The helper below waits for the DialogFragment tagged "login" that the click shows.
		Dialog login = login(d);
		((EditText) login.findViewById(R.id.editLogin)).setText("leitor");
		((EditText) login.findViewById(R.id.editPassword)).setText("segredo");
		login.findViewById(R.id.login).performClick();
		// A buy value of 2 on issue 1002 marks it as unlocked by the login's permissions; the
		// button label only changes after that.
		AppRun.until(() -> app.isLogin && stored(app, assinante).getBuy() == 2, 20000);
		AppRun.until(() -> label(d).equals(app.getString(R.string.download)), 10000);
		d.findViewById(R.id.button).performClick();
		// Right after the click, status 10 is stored and the label switches to downloading; the
		// other test waits for 30, which goes with the view label.
		assertEquals(10, stored(app, assinante).getDownloadStatus());
		assertEquals(app.getString(R.string.downloading), label(d));

		// a subscriber issue of a publication without permission still asks for the login
		IssueDetailActivity jor = detail(app, other);
		// Issue 2002 belongs to the other publication, which the permission does not name. Even
		// with a login in place, the button still shows the subscriber price and opens the login
		// again.
		assertEquals(app.getString(R.string.priceAssinante), label(jor));
		jor.findViewById(R.id.button).performClick();
		assertNotNull(login(jor));
		assertEquals(0, stored(app, other).getDownloadStatus());

		// logged in, the paid issue's button reads download
		assertEquals(app.getString(R.string.download), label(detail(app, pago)));
	}

	/** The download's poll stops while the screen is away and starts again on its return. */
	@Test
	public void leavingStopsTheDownloadPollAndReturningStartsIt() {
		MavenFlipApp app = AppRun.synced();
		int id = issueId(app, "2001");
		// This snapshot of the timer threads taken before the screen exists lets later snapshots
		// show whether the screen has started a poll thread.
		Set<Thread> before = AppRun.timers();
		ActivityController<IssueDetailActivity> c = Robolectric.buildActivity(IssueDetailActivity.class,
				new Intent(app, IssueDetailActivity.class).putExtra("id_issue", id)).setup();
		c.get().findViewById(R.id.button).performClick();
		// containsAll is false only when a thread exists that was not in the snapshot, meaning the
		// click started a timer.
		assertFalse(before.containsAll(AppRun.timers()));
		c.pause().stop();
		// AppRun.timersEnd is given the snapshot to check that the threads started since then are
		// gone after pause and stop.
		AppRun.timersEnd(before);
		c.restart().resume();
		assertFalse(before.containsAll(AppRun.timers()));
		// After the restart the poll must carry on to status 30. Waiting up to 60000 covers the
		// whole download.
		AppRun.until(() -> stored(app, id).getDownloadStatus() == 30, 60000);
		AppRun.until(() -> label(c.get()).equals(app.getString(R.string.view)), 10000);
		// Destroying the screen and checking the timers again leaves no poll thread behind to
		// reach the next test.
		c.pause().stop().destroy();
		AppRun.timersEnd(before);
	}

	/**
	 * Idles 100 ms so the fragment transaction posted by the click runs, flushes any pending
	 * transactions, and returns the dialog of the fragment tagged "login". The test fails if no
	 * such fragment exists.
	 */
	private static Dialog login(IssueDetailActivity d) {
		AppRun.idleFor(100);
		d.getFragmentManager().executePendingTransactions();
		DialogFragment f = (DialogFragment) d.getFragmentManager().findFragmentByTag("login");
		assertNotNull(f);
		return f.getDialog();
	}
}
