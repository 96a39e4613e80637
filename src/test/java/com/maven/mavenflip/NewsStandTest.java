/*
 * Robolectric tests drive the newsstand activity against a test server that is started once per
 * class, and most tests first call AppRun.synced(). items() flattens any adapter-backed view into
 * strings, so a whole strip can be compared as one list. tap() and started() act as a user's tap
 * and then read back which activity that tap launched. The tests cover the strips and the banner,
 * a sync that is still running when the activity opens, tab filtering, taps and the spinner, and
 * how the options menu follows the app's flags.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

/** The newsstand's strips, spinner, tabs, banner, taps and options menu. */
@RunWith(RobolectricTestRunner.class)
public class NewsStandTest {

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	/** As PosSplahActivity starts it. */
	static NewsStandActivity newsstand() {
		AppRun.billing();
		// setup() takes the activity through create, start and resume, so its strips, tabs and
		// menu exist when this returns.
		return Robolectric.buildActivity(NewsStandActivity.class, new Intent(AppRun.app(), NewsStandActivity.class)).setup().get();
	}

	/** What a strip or grid holds: publication cds, issue eds or category ids. */
	static List<String> items(Activity a, int id) {
		Adapter adapter = ((AdapterView<?>) a.findViewById(id)).getAdapter();
		List<String> out = new ArrayList<String>();
		for (int k = 0; k < adapter.getCount(); k++) {
			Object o = adapter.getItem(k);
			// The checks run in order: Publish, then Issue, then Category. Any other item falls
			// back to String.valueOf, which turns a null item into "null".
			out.add(o instanceof Publish ? ((Publish) o).getCd() : o instanceof Issue ? ((Issue) o).getEd()
					: o instanceof Category ? String.valueOf(((Category) o).getCategoryId()) : String.valueOf(o));
		}
		return out;
	}

	/** A tap on a cell, as the view reports it. */
	static void tap(Activity a, int id, int position) {
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(id);
		// The cell is built fresh with a null convertView, so the listener fires without the cell
		// being laid out on screen.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
	}

	static Intent started(Activity a, Class<?> expected) {
		// getNextStartedActivity removes the oldest unread launch, so calls made one after another
		// check launches in the order they happened. When nothing was started it returns null, and
		// the next line throws.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void showsTheCatalogAndTheBanner() {
		AppRun.synced();
		NewsStandActivity ns = newsstand();
		assertEquals(List.of("1", "2"), items(ns, R.id.gridCategories));
		// With every category shown, the strip interleaves the two publications' issues three
		// times, newspaper first: 2001, then 1001.
		assertEquals(List.of("2001", "1001", "2002", "1002", "2003", "1003"), items(ns, R.id.gridNews));
		assertEquals(List.of("REV", "JOR"), items(ns, R.id.gridPublishs));
		// The two category ids sit between -1 and 0. The tap test shows that position 0 is a
		// placeholder and that the last entry opens the full categories list.
		assertEquals(List.of("-1", "1", "2", "0"), items(ns, R.id.spinnerCategories));
		assertTrue(AppRun.texts(ns.findViewById(R.id.gridCategories)).containsAll(List.of("Magazines", "Newspapers")));
		// whole cells: an issue's button shows inside its strip
		ViewGroup news = ns.findViewById(R.id.gridNews);
		View cell = news.getChildAt(0), button = cell.findViewById(R.id.button);
		// button.getBottom() is measured from the cell's own top, so adding cell.getTop() places
		// it in the strip's coordinates. It must not pass the strip's height.
		assertTrue(button.getHeight() > 0 && cell.getTop() + button.getBottom() <= news.getHeight());
		assertEquals(View.INVISIBLE, ns.findViewById(R.id.progressCenter).getVisibility());
		View web = ns.findViewById(R.id.webView);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(ns.getString(R.string.urlBannerNewsStand), shadowOf((android.webkit.WebView) web).getLastLoadedUrl());
	}

	@Test
	public void openedWhileTheSyncRunsFillsTheStripsWhenItEnds() {
		MavenFlipApp app = AppRun.app();
		// the sync's next write waits for this transaction, so the newsstand opens while it runs
		app.getDatasourceWrite().beginTran();
		// The sync must already be in flight before the activity is built, or this test would only
		// repeat the synced case.
		assertTrue(app.loadingPublishs);
		NewsStandActivity ns = newsstand();
		// the magazines' tab is chosen while the catalog loads
		ns.getActionBar().selectTab(ns.getActionBar().getTabAt(1));
		// Ending the held transaction lets the sync's write go ahead while the activity is already
		// showing.
		app.getDatasourceWrite().endTrans();
		// the centre progress goes once the publications' poll sees them loaded
		AppRun.until(() -> ns.findViewById(R.id.progressCenter).getVisibility() == View.INVISIBLE, 30000);
		// Only REV and category 1 appear, so the tab chosen during loading still filters the
		// strips once they fill.
		assertEquals(List.of("REV"), items(ns, R.id.gridPublishs));
		assertEquals(List.of("1"), items(ns, R.id.gridCategories));
		// the issues strip is refreshed 3 s after the publications, then every 10 s while issues load
		AppRun.until(() -> !app.loadingIssues, 30000);
		// The 15 s limit leaves room for at least one of the 10 s refreshes.
		AppRun.until(() -> items(ns, R.id.gridNews).size() == 3, 15000);
		assertEquals(List.of("1001", "1002", "1003"), items(ns, R.id.gridNews));
	}

	@Test
	public void tabsFilterTheThreeStrips() {
		AppRun.synced();
		NewsStandActivity ns = newsstand();
		ActionBar bar = ns.getActionBar();
		// Tab 0 shows everything, tab 1 category 1 (REV) and tab 2 category 2 (JOR).
		assertEquals(3, bar.getTabCount());
		bar.selectTab(bar.getTabAt(1));
		assertEquals(List.of("1"), items(ns, R.id.gridCategories));
		assertEquals(List.of("1001", "1002", "1003"), items(ns, R.id.gridNews));
		assertEquals(List.of("REV"), items(ns, R.id.gridPublishs));
		bar.selectTab(bar.getTabAt(2));
		assertEquals(List.of("2"), items(ns, R.id.gridCategories));
		assertEquals(List.of("2001", "2002", "2003"), items(ns, R.id.gridNews));
		assertEquals(List.of("JOR"), items(ns, R.id.gridPublishs));
		bar.selectTab(bar.getTabAt(0));
		assertEquals(List.of("REV", "JOR"), items(ns, R.id.gridPublishs));
		// Going back to tab 0 restores both publications and all six issues.
		assertEquals(6, items(ns, R.id.gridNews).size());
	}

	@Test
	public void tapsOpenCategoryPublicationIssueAndLists() {
		AppRun.synced();
		NewsStandActivity ns = newsstand();
		// Launches made during setup are dropped, so each started() call below sees only the tap
		// before it.
		shadowOf(ns).clearNextStartedActivities();
		tap(ns, R.id.gridCategories, 1);
		// Position 1 of the category strip ["1", "2"] carries id 2 in the id_cat extra.
		assertEquals(2, started(ns, CategoryActivity.class).getExtras().getInt("id_cat"));
		tap(ns, R.id.gridPublishs, 1);
		assertEquals("JOR", started(ns, IssueActivity.class).getExtras().getString("cd"));

		AdapterView<?> news = (AdapterView<?>) ns.findViewById(R.id.gridNews);
		Issue first = (Issue) news.getAdapter().getItem(0);
		// The issue cell's own button opens the issue detail for the first item.
		news.getAdapter().getView(0, null, news).findViewById(R.id.button).performClick();
		assertEquals(first.getDbId(), started(ns, IssueDetailActivity.class).getExtras().getInt("id_issue"));
		// a finger's tap on the second cover
		View cover = ((ViewGroup) news).getChildAt(1).findViewById(R.id.thumbnail);
		Rect shown = new Rect();
		assertTrue(cover.getGlobalVisibleRect(shown));
		float x = shown.exactCenterX(), y = shown.exactCenterY();
		// The touch is sent through the decor view at the cover's centre, so normal hit-testing
		// picks the cell: down at 0 ms, up at 50 ms.
		ns.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		ns.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		// The idle time lets the click posted after the touch run.
		AppRun.idleFor(100);
		assertEquals(((Issue) news.getAdapter().getItem(1)).getDbId(), started(ns, IssueDetailActivity.class).getExtras().getInt("id_issue"));

		Spinner spinner = (Spinner) ns.findViewById(R.id.spinnerCategories);
		// Position 1 holds id 1. After opening that category the spinner returns to the
		// placeholder at position 0, so the same entry can be picked again.
		spinner.setSelection(1);
		AppRun.idleFor(10);
		assertEquals(1, started(ns, CategoryActivity.class).getExtras().getInt("id_cat"));
		assertEquals("back to the placeholder", 0, spinner.getSelectedItemPosition());
		// Position 3 holds the trailing 0 entry, which opens the category list instead of a single
		// category.
		spinner.setSelection(3);
		AppRun.idleFor(10);
		started(ns, CategoriesActivity.class);

		// These click handlers are called with a null view.
		ns.openPublishs(null);
		started(ns, PublishActivity.class);
		ns.openCategories(null);
		started(ns, CategoriesActivity.class);
	}

	@Test
	public void optionsMenuFollowsTheAppFlags() {
		MavenFlipApp app = AppRun.synced();
		NewsStandActivity ns = newsstand();
		// RoboMenu lets create and prepare run on a menu without a window.
		Menu menu = new RoboMenu(ns);
		ns.onCreateOptionsMenu(menu);
		ns.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menuLogin).isVisible());
		assertFalse(menu.findItem(R.id.menuLogout).isVisible());
		assertTrue(menu.findItem(R.id.menu_language).isVisible());
		assertTrue(menu.findItem(R.id.menu_news).isVisible());

		// Only isLogin changes here, so preparing the same menu again swaps the login and logout
		// items.
		app.isLogin = true;
		ns.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menuLogin).isVisible());
		assertTrue(menu.findItem(R.id.menuLogout).isVisible());

		app.loginOn = false;
		app.languageOn = false;
		app.newsOn = false;
		// A new menu is created after the flags change, so both create and prepare see the new
		// values.
		menu = new RoboMenu(ns);
		ns.onCreateOptionsMenu(menu);
		ns.onPrepareOptionsMenu(menu);
		for (int id : new int[] {R.id.menuLogin, R.id.menuLogout, R.id.menu_language, R.id.menu_news})
			assertFalse(menu.findItem(id).isVisible());
		// Help stays visible even with all four flags turned off.
		assertTrue(menu.findItem(R.id.menuHelp).isVisible());
	}
}
