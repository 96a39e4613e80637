/*
 * Tests the activity that follows the splash. It shows the app banner in a WebView, then starts
 * the newsstand and finishes itself. shown() reads back what the WebView last received: HTML
 * passed to loadDataWithBaseURL if there was any, otherwise the last loaded URL. The tests cover
 * the portrait timing, the landscape banners and the case with no banner.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** The post-splash banner of the orientation, then the newsstand. */
@RunWith(RobolectricTestRunner.class)
public class PosSplashTest {

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	/** As SplashActivity starts it. */
	static Activity posSplash() {
		return Robolectric.buildActivity(PosSplahActivity.class, new Intent(AppRun.app(), PosSplahActivity.class)).setup().get();
	}

	static String shown(Activity pos) {
		WebView web = (WebView) pos.findViewById(R.id.webView);
		// The layout has no webView when there is no banner, and the caller then gets null.
		if (web == null)
			return null;
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
		// HTML loaded with a base URL takes precedence over a plain URL load.
		return data == null ? shadowOf(web).getLastLoadedUrl() : data.data;
	}

	@Test
	public void portraitShowsTheImageBannerForTimePosSplashThenTheNewsstand() {
		MavenFlipApp app = AppRun.synced();
		Activity pos = posSplash();
		String html = shown(pos);
		assertTrue(html, html.contains("files/app/pos-480x800.png"));
		assertTrue(html, html.contains("<a href='http://127.0.0.1:" + AppRun.PORT + "/news.html'>"));
		assertTrue("portrait fits the width", html.contains("width=100%"));

		// timePosSplash is a string resource holding milliseconds. Idling for time-100 and then
		// 100 more shows the handover happens at that time and not earlier.
		int time = Integer.valueOf(app.getString(R.string.timePosSplash));
		AppRun.idleFor(time - 100);
		// peek leaves the intent queued, so the get below still finds it.
		assertNull("still on the banner", shadowOf(pos).peekNextStartedActivity());
		AppRun.idleFor(100);
		Intent next = shadowOf(pos).getNextStartedActivity();
		assertEquals(NewsStandActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(pos.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsAPosLandscapeBanner() {
		AppRun.synced();
		Set<String> seen = new HashSet<String>();
		// Each build may show a different landscape banner, so 24 builds are gathered into a set,
		// and the test then requires both the inline HTML banner and the file banner among them.
		for (int k = 0; k < 24; k++) {
			Activity pos = posSplash();
			seen.add(shown(pos));
			// In landscape the activity has not handed over by the end of setup.
			assertFalse(pos.isFinishing());
		}
		assertTrue(seen.toString(), seen.contains("<html><body style='background:#004d40;color:#fff'><h1>Bem-vindo à banca</h1></body></html>"));
		// the Zip banner, from where the sync unpacked it
		assertTrue(seen.toString(), seen.stream().anyMatch(s -> s != null && s.startsWith("file:///") && new File(s.substring(8)).isFile()));
		// No landscape banner may be the portrait image.
		for (String html : seen)
			assertFalse(html, html.contains("pos-480x800"));
	}

	@Test
	public void noBannerGoesStraightToTheNewsstand() {
		MavenFlipApp app = AppRun.synced();
		// Removing all banners before the build makes the activity skip the WebView.
		app.getDatasourceWrite().deleteAllAppBanners();
		Activity pos = posSplash();
		assertNull(pos.findViewById(R.id.webView));
		// The newsstand has started by the end of setup, with no idling needed.
		Intent next = shadowOf(pos).getNextStartedActivity();
		assertEquals(NewsStandActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(pos.isFinishing());
	}
}
