/*
 * Tests the reader's menu on REV issue 1001 after the app's own downloader fetches it: sharing the
 * current page link, the comments dialog, the three social networks with and without their apps,
 * and the help pages. Before each test, open() waits up to 60 s for download status 30, then
 * builds the reader with that id and status as extras. settle() after each test hands cleanup to
 * LoginTest. social() checks that the social submenu is visible before clicking, and error() reads
 * the latest alert dialog and then clears it.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.webkit.WebView;

import com.maven.mavenflip.model.Issue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The reader's menu on a downloaded issue. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {
	private ViewActivity reader;
	private Issue issue;
	private Menu menu;

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	/** REV 1001 downloaded by the app's own downloader, then opened as openViewIssue opens it. */
	@Before
	public void open() {
		AppRun.billing();
		AppRun.synced();
		int id = LoginTest.issue("1001").getDbId();
		AppRun.app().getDownloaderController().addIssueforDownload(id);
		// The wait ends at status 30, the same value passed to the reader as the download extra.
		AppRun.until(() -> LoginTest.issue("1001").getDownloadStatus() == 30, 60000);
		issue = LoginTest.issue("1001");
		reader = Robolectric.buildActivity(ViewActivity.class,
				new Intent().putExtra("id_issue", id).putExtra("download", 30)).setup().get();
		menu = LanguageHelpTest.menu(reader);
		// Clearing dialogs here means error() sees only those raised by the test itself.
		ShadowAlertDialog.reset();
	}

	@After
	public void settle() {
		new LoginTest().settle();
	}

	private void social(int id) {
		assertTrue(menu.findItem(R.id.subMenuSocial).isVisible());
		LanguageHelpTest.click(menu, id);
	}

	private String error() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Clearing after each read makes the next call return null unless a new dialog appears.
		ShadowAlertDialog.reset();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/**
	 * Builds a minimal entry for the package manager to return on send queries. Both activityInfo
	 * and its applicationInfo carry the package name.
	 */
	private static ResolveInfo app(String pkg, String name) {
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.packageName = pkg;
		r.activityInfo.name = name;
		r.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		r.activityInfo.applicationInfo.packageName = pkg;
		return r;
	}

	@Test
	public void shareSendsTheCurrentPageLinkAndCommentsShowTheIssuesComments() {
		((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(2);
		social(R.id.menuShare);
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(issue.getLinkshare() + "&ipg=10013", send.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(menu.findItem(R.id.menuComment).isVisible());
		LanguageHelpTest.click(menu, R.id.menuComment);
		// The comments open in a WebView inside a dialog, loading the share link with the
		// #comments anchor.
		WebView comments = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(issue.getLinkshare() + "#comments", shadowOf(comments).getLastLoadedUrl());
	}

	/** Without the networks' apps each shows the socialError dialog naming it, and nothing starts. */
	@Test
	public void socialNetworksWithoutTheirAppsShowTheError() {
		// With activity checking on, starting an intent that no installed app handles fails, as on
		// a device without those apps.
		shadowOf(AppRun.app()).checkActivities(true);
		// Ids are kept as strings so that each network's name and menu id fit in one table.
		String[][] nets = { { "Facebook", "" + R.id.menuFacebook }, { "Twitter", "" + R.id.menuTwitter },
				{ "Google Plus", "" + R.id.menuGoogle } };
		for (String[] n : nets) {
			social(Integer.parseInt(n[1]));
			assertEquals(String.format(reader.getString(R.string.socialError), n[0]), error());
		}
		// No network's intent was started.
		assertEquals(null, shadowOf(reader).getNextStartedActivity());
	}

	/** With the apps installed, the share goes to each network's own package with the page link. */
	@Test
	public void socialNetworksGoToTheirOwnApps() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// An unrelated app comes first, so each network must be picked by its package and not by
		// its place in the list.
		shadowOf(reader.getPackageManager()).addResolveInfoForIntent(send, java.util.Arrays.asList(
				app("com.other.app", "com.other.Share"), app("com.facebook.katana", "com.facebook.Share"),
				app("com.twitter.android", "com.twitter.android.composer.ComposerActivity")));
		// The pager is still on item 0, so the link ends with &ipg=10011.
		String link = issue.getLinkshare() + "&ipg=10011";

		social(R.id.menuFacebook);
		Intent fb = shadowOf(reader).getNextStartedActivity();
		assertEquals("com.facebook.katana", fb.getPackage());
		assertEquals(link, fb.getStringExtra(Intent.EXTRA_TEXT));

		social(R.id.menuTwitter);
		Intent tw = shadowOf(reader).getNextStartedActivity();
		assertEquals("com.twitter.android.composer.ComposerActivity", tw.getComponent().getClassName());
		// The Twitter text ends with a space and the link, so other text comes before it.
		assertTrue(tw.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link));

		social(R.id.menuGoogle);
		Intent gp = shadowOf(reader).getNextStartedActivity();
		// Google Plus has no entry in the list, yet its intent still names its package. With
		// activity checking off, the start is recorded anyway.
		assertEquals("com.google.android.apps.plus", gp.getPackage());
		assertTrue(gp.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link));
		assertEquals(null, error());
	}

	@Test
	public void readerHelpHasItsSevenPages() {
		// The help dialog must show seven pages, starting from the given title and drawable,
		// before the language picker is opened and closed.
		LanguageHelpTest.pickerAndClose(reader,
				LanguageHelpTest.help(reader, 7, R.string.help_v_title_1, R.drawable.help_back_ext));
	}
}
