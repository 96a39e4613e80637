/*
 * Robolectric tests for NewsStandActivity's menu cover the choice of language, the help overlay
 * with its page picker, and the About and News screens. Before each test the billing service is
 * installed, the sync is awaited and a fresh newsstand is built. After each test LoginTest.settle
 * waits for background tasks, and the default locale is put back to US. The help helpers are
 * reused on the publications and issues screens, and a tablet qualifier is used to check the
 * per-page backgrounds.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.maven.mavenflip.db.Repository;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Locale;

/** Language, help overlay, about and news, from the menu. */
@RunWith(RobolectricTestRunner.class)
public class LanguageHelpTest {
	/**
	 * Rebuilt in start() before every test, so no test sees another test's newsstand.
	 */
	private NewsStandActivity ns;

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	@Before
	public void start() {
		AppRun.billing();
		AppRun.synced();
		ns = Robolectric.buildActivity(NewsStandActivity.class).setup().get();
	}

	@After
	public void settle() {
		new LoginTest().settle();
		// Puts the JVM default locale back to US so the next test starts from the same locale.
		Locale.setDefault(Locale.US);
	}

	/** The activity's own menu, as the action bar inflates it. */
	static Menu menu(Activity a) {
		// Runs create and then prepare, so items hidden or shown in onPrepareOptionsMenu have
		// their final visibility before any click.
		Menu m = new com.android.internal.view.menu.MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	static void click(Menu m, int id) {
		// Asserting visibility first keeps the test from triggering an item the user could not
		// see.
		assertTrue(m.findItem(id).isVisible());
		m.performIdentifierAction(id, 0);
		// The short idle lets the dialog fragment or started activity posted by the action appear
		// before the caller looks for it.
		AppRun.idleFor(10);
	}

	@Test
	public void languageChoiceIsStoredRestartsAndAppliesAtStart() {
		click(menu(ns), R.id.menu_language);
		AlertDialog d = (AlertDialog) LoginTest.dialog(ns, "language");
		ListView list = d.getListView();
		// Three languages are offered in a fixed order, so position 2 is Español.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Português", list.getAdapter().getItem(0));
		assertEquals("English", list.getAdapter().getItem(1));
		assertEquals("Español", list.getAdapter().getItem(2));
		list.performItemClick(null, 2, 2);
		AppRun.idleFor(10);
		// The choice is stored under LANGUAGE as "es", and the screen finishes and starts a new
		// NewsStandActivity through the intent recorded next.
		assertEquals("es", LoginTest.db().getConfig("LANGUAGE"));
		assertTrue(ns.isFinishing());
		Intent again = shadowOf(ns).getNextStartedActivity();
		assertEquals(NewsStandActivity.class.getName(), again.getComponent().getClassName());

		// the app's next start applies the stored language to the screens
		MavenFlipApp app = AppRun.app();
		// Calling onCreate again plays the app's next start, reading the stored language; the sync
		// is awaited before the restarted screen is built from the recorded intent.
		app.onCreate();
		AppRun.synced();
		Activity restarted = Robolectric.buildActivity(NewsStandActivity.class, again).setup().get();
		assertEquals("Ayuda", menu(restarted).findItem(R.id.menuHelp).getTitle().toString());
		assertEquals("Ayuda", app.getString(R.string.lbl_help));
		// and to the labels the database gives the screens: the category spinner and the search types, each still on its column
		List<String> spinner = AppRun.texts(restarted.findViewById(R.id.spinnerCategories));
		assertEquals(List.of("Categorías"), spinner);
		Repository db = app.getDatasourcereadonly();
		// The category label comes from the database and is also translated.
		assertEquals("Todas", db.getCategoryArray(6)[3].getTitle());
		assertEquals(List.of("Todos", "Título", "Contenido", "Etiquetas"), db.getSearchType());
		// The search types are translated but still pick their own columns: "Etiquetas" finds
		// three REV issues for "economia", while "Título" finds none.
		assertEquals(3, db.searchInIssues("economia", "Etiquetas", "REV").size());
		assertEquals(0, db.searchInIssues("economia", "Título", "REV").size());
	}

	private static boolean shows(ImageView v, int drawable) {
		// Compares constant states, so two drawables loaded from the same resource count as equal
		// even as separate instances.
		return v.getDrawable().getConstantState() == v.getContext().getDrawable(drawable).getConstantState();
	}

	/** Opens the help from the screen's menu; checks the page count, first title and backgrounds; returns the pager. */
	static ViewPager help(Activity a, int pages, int title, int firstBack) {
		click(menu(a), R.id.menuHelp);
		View help = a.findViewById(R.id.help);
		ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
		assertEquals(pages, pager.getAdapter().getCount());
		// Resolves page1 to page7 by name through getResId and checks that exactly the first
		// `pages` indicators are shown. For example, with 6 pages, page1 to page6 are shown and
		// page7 is hidden.
		for (int p = 1; p <= 7; p++)
			assertEquals("page " + p, p <= pages, ((View) help.findViewById(
					com.maven.mavenflip.util.MavenFlipBaseActivity.getResId("page" + p, R.id.class)).getParent()).isShown());
		View first = pager.getChildAt(0);
		assertEquals(a.getString(title), ((TextView) first.findViewById(R.id.helpTitle)).getText().toString());
		// The first page's background must come from firstBack, which differs between phone and
		// tablet.
		assertTrue(first.getBackground().getConstantState() == a.getDrawable(firstBack).getConstantState());
		return pager;
	}

	/** The picker follows swipes and taps; the close button removes the overlay. */
	static void pickerAndClose(Activity a, ViewPager pager) {
		ImageView p1 = (ImageView) a.findViewById(R.id.page1), p3 = (ImageView) a.findViewById(R.id.page3),
				p5 = (ImageView) a.findViewById(R.id.page5);
		// Page one's indicator starts as the active picker.
		assertTrue(shows(p1, R.drawable.help_picker));
		// Index 2 is the third page, so page3 becomes active and page1 turns to the inactive
		// drawable.
		pager.setCurrentItem(2);
		AppRun.idleFor(10);
		assertTrue(shows(p3, R.drawable.help_picker));
		assertTrue(shows(p1, R.drawable.help_pickerdesativado));
		// Tapping the fifth indicator moves the pager to index 4.
		p5.performClick();
		AppRun.idleFor(10);
		assertEquals(4, pager.getCurrentItem());
		assertTrue(shows(p5, R.drawable.help_picker));
		assertTrue(shows(p3, R.drawable.help_pickerdesativado));
		a.findViewById(R.id.helpClose).performClick();
		// Closing removes the overlay from the view tree instead of only hiding it.
		assertNull(a.findViewById(R.id.help));
	}

	@Test
	public void helpOnNewsstandPublicationsAndIssues() {
		// login and news are on: 4 pages + login + news; a phone has the plain background
		pickerAndClose(ns, help(ns, 6, R.string.help_title_1, R.drawable.help_back));
		// The publications and issues screens offer the same six-page help with the plain
		// background.
		Activity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
		help(publish, 6, R.string.help_title_1, R.drawable.help_back);
		Activity issues = Robolectric.buildActivity(IssueActivity.class,
				new Intent().putExtra("cd", "REV")).setup().get();
		help(issues, 6, R.string.help_title_1, R.drawable.help_back);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void helpOnTabletHasThePagesOwnBackgrounds() {
		// At sw600dp the first page uses its own background, help_back_01, instead of help_back.
		help(ns, 6, R.string.help_title_1, R.drawable.help_back_01);
	}

	@Test
	public void aboutAndNewsFromTheMenu() {
		click(menu(ns), R.id.menuAbout);
		Activity about = AppRun.next(ns);
		assertTrue(about instanceof AboutActivity);
		// The About screen shows the app name.
		assertEquals("MavenFlip", ((TextView) about.findViewById(R.id.aboutName)).getText().toString());

		click(menu(ns), R.id.menu_news);
		Activity news = AppRun.next(ns);
		assertTrue(news instanceof NewsActivity);
		// The News screen's WebView loads the URL from the urlNews string.
		assertEquals(ns.getString(R.string.urlNews),
				shadowOf((android.webkit.WebView) news.findViewById(R.id.webViewNews)).getLastLoadedUrl());
	}
}
