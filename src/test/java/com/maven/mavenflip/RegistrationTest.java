/*
 * Checks three pieces of app reporting: the install id stored as MAVEN_ID, the push token sent to
 * the pushURL service, and one screen view per screen. requests turns the app's MAVENFLIP log
 * lines into the query strings sent to a service whose URL is stored under a config key. installed
 * syncs the catalogue and waits for the install id. settle gives background work about 1.5 s of
 * real time before counts are compared.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.maven.mavenflip.db.Repository;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Install id (MAVEN_ID), push token sent to pushURL, screen views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class RegistrationTest {

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	/** The requests the app logged (tag MAVENFLIP) to the service URL stored under the config key. */
	private static List<String> requests(String key) {
		// Only log lines starting with the stored URL followed by "?" count, and the part after it
		// is kept.
		String url = AppRun.app().getDatasourcereadonly().getConfig(key) + "?";
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("MAVENFLIP"))
			if (l.msg.startsWith(url))
				out.add(l.msg.substring(url.length()));
		return out;
	}

	private static String installed() {
		Repository db = AppRun.synced().getDatasourcereadonly();
		AppRun.until(() -> !db.getConfig("MAVEN_ID").isEmpty(), 20000);
		return db.getConfig("MAVEN_ID");
	}

	/** Lets the app's background tasks of the moment finish. */
	private static void settle() {
		long end = System.currentTimeMillis() + 1500;
		// The condition turns true after 1500 ms of real time, well within AppRun.until's 5000 ms
		// limit.
		AppRun.until(() -> System.currentTimeMillis() > end, 5000);
	}

	@Test
	public void catalogSyncRegistersTheInstallOnceAndReconnectDoesNotAskAgain() {
		MavenFlipApp app = AppRun.app();
		String id = installed();
		assertTrue(id, id.matches("EP1-\\d+"));
		assertEquals(id, app.mavenID);
		List<String> asked = requests("installURL");
		assertEquals(asked.toString(), 1, asked.size());
		// The install request goes out with an empty user, and its other parameters are matched
		// exactly.
		assertTrue(asked.get(0), asked.get(0).matches("user=&device=.+&tipo=I&versao=1\\.6&ep=EP1"));

		// the reconnect sync finds the stored id and does not ask again
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.idleFor(100);
		assertTrue(app.loadingPublishs);
		AppRun.synced();
		settle();
		assertEquals(id, app.getDatasourcereadonly().getConfig("MAVEN_ID"));
		assertEquals(1, requests("installURL").size());
	}

	@Test
	public void newsstandTokenIsStoredOnceAndReachesPushUrlWhenTheInstallIdArrives() throws Exception {
		AppRun.billing();
		Robolectric.buildActivity(NewsStandActivity.class).setup();
		String id = installed();
		Repository db = AppRun.app().getDatasourcereadonly();
		// Waits both for the token to be stored and for its request to appear in the log.
		AppRun.until(() -> !db.getConfig("GCM_ID").isEmpty() && !requests("pushURL").isEmpty(), 20000);
		String token = db.getConfig("GCM_ID");
		// The stored token must equal what register returns for the app's sender id.
		assertEquals(GoogleCloudMessaging.getInstance(AppRun.app()).register(AppRun.app().getString(R.string.SENDER_ID)), token);
		// The install id travels as chave, so the token can only be sent once that id exists.
		assertTrue(requests("pushURL").contains("chave=" + id + "&token=" + token + "&ep=EP1"));

		// a second newsstand keeps the stored token and does not register again
		settle();
		// The count is taken after settling, so a late request from the first newsstand cannot be
		// blamed on the second.
		int sent = requests("pushURL").size();
		Robolectric.buildActivity(NewsStandActivity.class).setup();
		settle();
		assertEquals(token, db.getConfig("GCM_ID"));
		assertEquals(sent, requests("pushURL").size());
	}

	@Test
	public void newsstandAfterTheInstallIdSendsTheTokenAtOnce() {
		String id = installed();
		AppRun.billing();
		Robolectric.buildActivity(NewsStandActivity.class).setup();
		AppRun.until(() -> !requests("pushURL").isEmpty(), 20000);
		settle();
		// With the install id already present, exactly one push request is logged.
		assertEquals(List.of("chave=" + id + "&token=" + AppRun.app().getDatasourcereadonly().getConfig("GCM_ID") + "&ep=EP1"),
				requests("pushURL"));
	}

	@Test
	public void eachScreenSendsAScreenView() {
		AppRun.synced();
		AppRun.billing();
		Tracker tracker = AppRun.app().getTracker(MavenFlipApp.TrackerName.APP_TRACKER);
		Class<?>[] screens = {NewsStandActivity.class, PublishActivity.class, CategoriesActivity.class, MyDownloadsActivity.class,
				AboutActivity.class};
		for (Class<?> screen : screens)
			Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class)).setup();
		List<Map<String, String>> hits = tracker.getHits();
		// Each of the five screens adds exactly one hit, and every hit has type screenview.
		assertEquals(screens.length, hits.size());
		for (Map<String, String> hit : hits)
			assertEquals("screenview", hit.get("&t"));
	}
}
