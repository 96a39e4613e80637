/*
 * Robolectric tests cover MyDownloadsActivity's four horizontal lists — downloads, favourite
 * issues, favourite pages and post-its — each paired with a message shown when it is empty, and
 * the subscriber area that a login hides. Static helpers find an issue by publication and edition,
 * download it through the app's DownloaderController and wait for status 30, open ViewActivity on
 * it, and cancel the java.util.Timer fields a screen holds. Tests cover list contents after
 * reading, favouriting and annotating a page, restarting the poll on return, redrawing recycled
 * rows in IssueAdapter and FavPagesAdapter, and deleting a download by long press or by context
 * menu.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.FavPagesAdapter;
import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** MyDownloadsActivity. Also holds the shared helpers of the download and reader tests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class MyDownloadsTest {

	@BeforeClass
	public static void server() {
		// Starts the local test server once for the class.
		AppRun.startServer();
	}

	static Issue issue(String cd, String ed) {
		// Every call waits for the sync and then scans the publication's issues. If none has the
		// edition, an AssertionError fails the test.
		for (Issue i : AppRun.synced().getDatasourcereadonly().getAllIssue(cd))
			if (i.getEd().equals(ed))
				return i;
		throw new AssertionError("no issue " + cd + "/" + ed);
	}

	/** Downloads the issue with the app's own DownloaderController and waits for status 30. */
	static Issue downloaded(String cd, String ed) {
		Repository db = AppRun.synced().getDatasourcereadonly();
		int id = issue(cd, ed).getDbId();
		// Queues the download on the app's own controller, polls the stored status for up to 60000
		// until it is 30, and returns a fresh copy from the database.
		AppRun.app().getDownloaderController().addIssueforDownload(id);
		AppRun.until(() -> db.getIssue(id).getDownloadStatus() == 30, 60000);
		return db.getIssue(id);
	}

	/** Opens the reader on the issue as openViewIssue does (fresh pages). */
	static ViewActivity read(Issue i) {
		// Clearing the app's pages makes the reader load this issue's pages instead of any left
		// from an earlier read.
		AppRun.app().pages = null;
		Intent intent = new Intent(AppRun.app(), ViewActivity.class).putExtra("id_issue", i.getDbId())
				.putExtra("download", i.getDownloadStatus());
		ViewActivity v = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
		// The 500 ms idle lets the reader's page loading finish before the caller acts on it.
		AppRun.idleFor(500);
		return v;
	}

	/** Cancels the polling timers of a screen left open, so they don't reach the next test's database. */
	static void stopTimers(Object screen) throws Exception {
		// Walks the class and all its superclasses, so timers declared in a parent activity are
		// found too; setAccessible opens private fields, and null fields are skipped.
		for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass())
			for (java.lang.reflect.Field f : c.getDeclaredFields())
				if (f.getType() == java.util.Timer.class) {
					f.setAccessible(true);
					if (f.get(screen) != null)
						((java.util.Timer) f.get(screen)).cancel();
				}
	}

	private static View row(MyDownloadsActivity a, int grid) {
		HorizontalListView list = (HorizontalListView) a.findViewById(grid);
		// Draws position 0 anew with a null convertView, so the row reflects the adapter's current
		// data.
		return list.getAdapter().getView(0, null, list);
	}

	private static boolean shown(MyDownloadsActivity a, int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void listsDownloadsFavouritePagesAndPostItsAndOpensAFavouritePage() {
		Issue rev = downloaded("REV", "1001");
		ViewActivity reader = read(rev);
		// The reader moves to page 2, favourites it with btFav and adds a post-it, which fills the
		// favourite-pages and post-its lists.
		reader.gotoPageNumber(2);
		AppRun.idleFor(500);
		reader.btFav.performClick();
		reader.newPostIt(null);
		AppRun.idleFor(500);

		MyDownloadsActivity a = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
		assertEquals(1, ((HorizontalListView) a.findViewById(R.id.gridMyDownloads)).getAdapter().getCount());
		assertTrue(AppRun.texts(row(a, R.id.gridMyDownloads)).contains("Revista Exemplo nº 1"));
		// Lists with entries are shown and their messages hidden; favourite issues are still
		// empty, so that list shows its message instead.
		assertTrue(shown(a, R.id.gridFavoritiesPages) && !shown(a, R.id.textPageFavority));
		assertTrue(shown(a, R.id.gridPostits) && !shown(a, R.id.textPostits));
		// the note's cell shows whole, down to its note count
		View note = ((ViewGroup) a.findViewById(R.id.gridPostits)).getChildAt(0), count = note.findViewById(R.id.postitCount);
		// The count view must have height, and its bottom, offset by the note's top, must fit
		// within the post-it list's height, so the note is not clipped.
		assertTrue(count.getHeight() > 0 && note.getTop() + count.getBottom() <= a.findViewById(R.id.gridPostits).getHeight());
		assertTrue(!shown(a, R.id.gridFavorities) && shown(a, R.id.textFavorities));
		assertTrue(shown(a, R.id.AreaAssinante));

		// the favourite page's button opens the reader at that page
		row(a, R.id.gridFavoritiesPages).findViewById(R.id.button).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(10012, open.getIntExtra("id_page", 0));

		// the star of a downloaded issue makes it a favourite issue
		View star = row(a, R.id.gridMyDownloads).findViewById(R.id.fav);
		// The star gets a touch down and up at (5,5) with the same timestamp, not a performClick
		// call.
		long t = android.os.SystemClock.uptimeMillis();
		star.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		star.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		// A new screen is built to show that the favourite was stored rather than only drawn.
		MyDownloadsActivity again = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
		assertTrue(shown(again, R.id.gridFavorities) && !shown(again, R.id.textFavorities));
		assertTrue(AppRun.texts(row(again, R.id.gridFavorities)).contains("Revista Exemplo nº 1"));

		// the subscriber button opens the login dialog
		((ViewGroup) a.findViewById(R.id.AreaAssinante)).getChildAt(1).performClick();
		AppRun.idleFor(100);
		assertNotNull(a.getFragmentManager().findFragmentByTag("login"));
	}

	/** Leaving stops the download poll and coming back starts it again; a favourite made meanwhile shows. */
	@Test
	public void returningRestartsThePollAndShowsANewFavourite() {
		Repository db = AppRun.synced().getDatasourcereadonly();
		Issue rev = issue("REV", "1001");
		// Status 20 is stored before the screen opens, so the screen finds a download in progress
		// and starts its poll.
		rev.setDownloadStatus(20);
		db.updateIssueDownload(rev);
		Set<Thread> before = AppRun.timers();
		ActivityController<MyDownloadsActivity> c = Robolectric.buildActivity(MyDownloadsActivity.class).setup();
		// A thread missing from the snapshot shows that setup started the poll's timer.
		assertFalse(before.containsAll(AppRun.timers()));
		assertTrue(shown(c.get(), R.id.textFavorities));
		c.pause().stop();
		AppRun.timersEnd(before);
		// The favourite is written while the screen is stopped; on resume the lists must be read
		// again for it to show.
		rev.setFavority(1);
		db.updateFavIssue(rev);
		c.restart().resume();
		assertTrue(shown(c.get(), R.id.gridFavorities) && !shown(c.get(), R.id.textFavorities));
		// Resuming starts a new poll timer, and destroying the screen afterwards must end it.
		assertFalse(before.containsAll(AppRun.timers()));
		c.pause().stop().destroy();
		AppRun.timersEnd(before);
	}

	/** A row drawn again, for another issue or after its star was touched, shows that issue's date and star. */
	@Test
	public void rowsDrawnAgainShowTheirDateAndStar() {
		Issue jor = downloaded("JOR", "2001"), undated = issue("REV", "1002");
		// An empty date text makes the undated issue hide its date.
		undated.setDataText("");
		for (Issue i : new Issue[] {jor, undated}) {
			// Each issue gets a one-page list with page id 20011 before both adapters draw it.
			Page p = new Page();
			p.setPageId(20011);
			i.setPages(new ArrayList<>(List.of(p)));
		}
		MyDownloadsActivity a = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
		HorizontalListView grid = (HorizontalListView) a.findViewById(R.id.gridMyDownloads);
		ArrayList<Issue> two = new ArrayList<>(List.of(undated, jor));
		// For each adapter, position 0 is the undated issue, so its date is INVISIBLE. Handing
		// that row back as convertView for position 1, JOR, must make the date VISIBLE again, so a
		// recycled row does not keep the previous issue's state.
		for (BaseAdapter adapter : new BaseAdapter[] {new IssueAdapter(a, two), new FavPagesAdapter(a, two)}) {
			View row = adapter.getView(0, null, grid);
			assertEquals(View.INVISIBLE, row.findViewById(R.id.ed_data).getVisibility());
			assertEquals(View.VISIBLE, adapter.getView(1, row, grid).findViewById(R.id.ed_data).getVisibility());
		}

		View row = grid.getChildAt(0), star = row.findViewById(R.id.fav);
		long t = android.os.SystemClock.uptimeMillis();
		star.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		star.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		// Redrawing the same row after the star was touched must show the favourite drawable
		// botaofavoritarrevista.
		ImageView drawn = grid.getAdapter().getView(0, row, grid).findViewById(R.id.fav);
		assertEquals(R.drawable.botaofavoritarrevista, shadowOf(drawn.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void emptyListsShowTheirMessagesAndLoginHidesTheSubscriberArea() {
		AppRun.synced();
		MyDownloadsActivity a = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
		for (int id : new int[] {R.id.textMyDownloads, R.id.textFavorities, R.id.textPageFavority, R.id.textPostits})
			assertTrue(shown(a, id));
		for (int id : new int[] {R.id.gridMyDownloads, R.id.gridFavorities, R.id.gridFavoritiesPages, R.id.gridPostits})
			assertFalse(shown(a, id));
		assertTrue(shown(a, R.id.AreaAssinante));
		// Calls Login directly with a success flag rather than through the dialog, then idles so
		// the hiding can run.
		a.Login(true, "leitor", "segredo");
		AppRun.idleFor(500);
		assertFalse(shown(a, R.id.AreaAssinante));
		// A newly built screen also hides the area, so the login holds beyond the screen that made
		// it.
		assertFalse(Robolectric.buildActivity(MyDownloadsActivity.class).setup().get().findViewById(R.id.AreaAssinante)
				.getVisibility() == View.VISIBLE);
	}

	@Test
	public void pollsADownloadThenLongPressOrContextMenuDeletesIt() throws Exception {
		Repository db = AppRun.synced().getDatasourcereadonly();
		Issue rev = issue("REV", "1001");
		// The download is queued before the screen opens, so the one row starts in progress and is
		// followed by the poll.
		AppRun.app().getDownloaderController().addIssueforDownload(rev.getDbId());
		MyDownloadsActivity a = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
		HorizontalListView grid = (HorizontalListView) a.findViewById(R.id.gridMyDownloads);
		assertEquals(1, grid.getChildCount());
		String view = a.getString(R.string.view);
		// the row follows the download (polling) until it reads "view"
		AppRun.until(() -> ((TextView) grid.getChildAt(0).findViewById(R.id.button)).getText().toString()
				.equals(view), 60000);
		assertEquals(30, db.getIssue(rev.getDbId()).getDownloadStatus());
		// The timers are cancelled before the delete so the poll cannot redraw the row after it is
		// removed.
		stopTimers(a);
		File dir = new File(a.getFilesDir(), "REV/1001");
		assertTrue(dir.exists());

		// A long press asks for confirmation; the positive button deletes.
		grid.getChildAt(0).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idleFor(100);
		// Deleting resets the status to 0, drops the issue's stored pages, removes its files
		// folder and takes its row out of the list.
		assertEquals(0, db.getIssue(rev.getDbId()).getDownloadStatus());
		assertTrue(db.getAllPage(rev.getDbId(), false).isEmpty());
		assertFalse(dir.exists());
		assertEquals(0, grid.getAdapter().getCount());

		// the context menu's delete does the same
		Issue other = downloaded("JOR", "2001");
		MyDownloadsActivity b = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
		final View target = row(b, R.id.gridMyDownloads);
		// The menu item supplies the context-menu info for the row at position 0 with id 0;
		// onContextItemSelected must return true and delete that download as well.
		assertTrue(b.onContextItemSelected(new RoboMenuItem(R.id.delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(target, 0, 0);
			}
		}));
		assertEquals(0, db.getIssue(other.getDbId()).getDownloadStatus());
	}
}
