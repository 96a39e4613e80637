/*
 * Robolectric tests cover login and logout through the newsstand menu, through the access button
 * of IssueDetailActivity and through the subscriber area of MyDownloadsActivity, as well as failed
 * attempts and reading back the permission URL on restart. Credentials are typed into the
 * DialogFragment tagged "login". Success shows in the config rows LOGIN, USER and PASSWORD, in
 * app.isLogin, and in the subscriber issue 1002's buy value turning to 2. LanguageHelpTest reuses
 * settle, dialog and db.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login, permissions, logout (LoginDialogNew, MavenFlipBaseActivity.Login / openLogout). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@BeforeClass
	public static void server() {
		// Starts the local test server once for the class.
		AppRun.startServer();
	}

	@Before
	public void sync() {
		// Each test installs the billing service and waits for a finished sync before it starts.
		AppRun.billing();
		AppRun.synced();
	}

	/** Lets the app's background tasks (the sync's tail) end before the next test's Application takes the database. */
	@After
	public void settle() {
		// AsyncTask's shared executor is cast to ThreadPoolExecutor so its running count and queue
		// can be read.
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits up to 20000 until no task is running and none is queued.
		AppRun.until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 20000);
	}

	static Repository db() {
		return AppRun.app().getDatasourcereadonly();
	}

	static Issue issue(String ed) {
		// Finds the issue by edition and then fetches it again by db id, so each call returns the
		// stored values as they are now.
		for (Issue i : db().getAllIssue())
			if (ed.equals(i.getEd()))
				return db().getIssue(i.getDbId());
		throw new AssertionError("no issue " + ed);
	}

	static Dialog dialog(Activity a, String tag) {
		AppRun.idleFor(10);
		DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
		// Returns null when no fragment carries the tag, which lets tests assert that a dialog has
		// closed.
		return f == null ? null : f.getDialog();
	}

	/** Types into the shown login dialog and presses its login button. */
	static void login(Activity a, String user, String password) {
		Dialog d = dialog(a, "login");
		// Fails at once if the login dialog is not on screen, rather than typing into a hidden
		// one.
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.editLogin)).setText(user);
		((EditText) d.findViewById(R.id.editPassword)).setText(password);
		d.findViewById(R.id.login).performClick();
	}

	/** An answer dialog is up (the progress dialog is an AlertDialog too). */
	static boolean answered() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The progress dialog is left out, so waiting on this only ends when the answer dialog
		// appears.
		return d != null && !(d instanceof android.app.ProgressDialog);
	}

	static IssueDetailActivity detail(Issue i) {
		return Robolectric.buildActivity(IssueDetailActivity.class,
				new Intent().putExtra("id_issue", i.getDbId())).setup().get();
	}

	static String button(Activity a) {
		return ((TextView) a.findViewById(R.id.button)).getText().toString();
	}

	@Test
	public void menuLoginStoresUserDownloadsPermissionsAndLogoutClearsThem() {
		NewsStandActivity ns = Robolectric.buildActivity(NewsStandActivity.class).setup().get();
		ns.openLogin((android.view.MenuItem) null);
		login(ns, "leitor", "segredo");
		// The permissions are fetched after the login itself, so the test waits for issue 1002's
		// buy value to become 2 before checking the stored config.
		AppRun.until(() -> issue("1002").getBuy() == 2, 15000);
		assertEquals("TRUE", db().getConfig("LOGIN"));
		assertEquals("leitor", db().getConfig("USER"));
		assertEquals("segredo", db().getConfig("PASSWORD"));
		assertTrue(AppRun.app().isLogin);
		// the permission names REV: its subscriber issue is marked, JOR's is not
		assertEquals(0, issue("2002").getBuy());

		ns.openLogout((android.view.MenuItem) null);
		// Logout puts buy back to 0, clears isLogin and empties the stored user and password.
		AppRun.until(() -> issue("1002").getBuy() == 0, 5000);
		assertFalse(AppRun.app().isLogin);
		assertEquals("FALSE", db().getConfig("LOGIN"));
		assertEquals("", db().getConfig("USER"));
		assertEquals("", db().getConfig("PASSWORD"));
	}

	@Test
	public void issueDetailLoginOpensSubscriberIssue() {
		IssueDetailActivity d = detail(issue("1002"));
		String locked = d.getString(R.string.priceAssinante);
		assertEquals(locked, button(d));
		d.findViewById(R.id.button).performClick();
		// A user name in e-mail form unlocks the issue as well.
		login(d, "leitor@publisher.example", "segredo");
		String open = d.getString(R.string.download);
		AppRun.until(() -> open.equals(button(d)), 15000);
		d.findViewById(R.id.button).performClick();
		// Right after the click the status is at least 10, and the download then runs on to 30.
		assertTrue(issue("1002").getDownloadStatus() >= 10);
		AppRun.until(() -> issue("1002").getDownloadStatus() == 30, 30000);
	}

	/** The login's background work must leave the views to the main thread (a device ends the app otherwise). */
	@Test
	public void subscriberAreaLoginHidesTheArea() {
		java.util.List<Throwable> crashes = new java.util.ArrayList<>();
		// Collects uncaught exceptions from any thread; a background thread touching views would
		// leave an entry, and the final check needs the list empty.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		MyDownloadsActivity my = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
		assertTrue(my.findViewById(R.id.AreaAssinante).isShown());
		my.openLogin((android.view.View) null);
		// The password holds "+", which must reach the permission request unchanged for the buy
		// value to turn 2.
		login(my, "mar", "mar+sol");
		AppRun.until(() -> my.findViewById(R.id.AreaAssinante).getVisibility() != android.view.View.VISIBLE, 10000);
		assertEquals("TRUE", db().getConfig("LOGIN"));
		// the permissions of a password holding "+" are asked for as typed
		AppRun.until(() -> issue("1002").getBuy() == 2, 10000);
		// The extra idle gives late callbacks a chance to run and fail before the crash list is
		// checked.
		AppRun.idleFor(100);
		assertEquals(java.util.Collections.emptyList(), crashes);
	}

	/** A wrong password and an empty field: the error dialog, then the login again; nothing stored. */
	@Test
	public void failedLoginShowsErrorAndLoginAgain() {
		IssueDetailActivity d = detail(issue("1002"));
		// Three tries are made: a wrong password, an empty password and an empty user.
		String[][] tries = { { "leitor", "errada" }, { "leitor", "" }, { "", "segredo" } };
		for (String[] t : tries) {
			// Resetting makes getLatestAlertDialog see only the dialogs from this try.
			ShadowAlertDialog.reset();
			d.findViewById(R.id.button).performClick();
			login(d, t[0], t[1]);
			AppRun.until(() -> LoginTest.answered(), 10000);
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(d.getString(R.string.loginErrorMsg), shadowOf(error).getMessage().toString());
			assertEquals(d.getString(R.string.loginError), shadowOf(error).getTitle().toString());
			// The login dialog is closed while the error is shown.
			assertNull(dialog(d, "login"));
			// The error's OK button brings the login dialog back; it is then dismissed so the next
			// try opens a fresh one.
			error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppRun.idleFor(10);
			Dialog again = dialog(d, "login");
			assertNotNull(again);
			assertTrue(again.isShowing());
			again.dismiss();
			AppRun.idleFor(10);
		}
		// After all three failures, no login, user or unlock has been stored, and the button is
		// still locked.
		assertFalse(AppRun.app().isLogin);
		assertEquals("", db().getConfig("USER"));
		assertEquals(0, issue("1002").getBuy());
		assertEquals(d.getString(R.string.priceAssinante), button(d));
	}

	/** The permission URL stored by the sync is read back by MavenFlipApp at its next start. */
	@Test
	public void permissionUrlHoldsAfterRestart() {
		MavenFlipApp app = AppRun.app();
		assertTrue(app.isPermission);
		// The flag is cleared before onCreate, so it can only be true again if the start reads it
		// back from stored data.
		app.isPermission = false;
		app.onCreate();
		assertTrue(app.isPermission);
		// Waits for the sync after the restart so the next test starts from a settled app.
		AppRun.synced();
	}
}
