/*
 * Launches SplashActivity with a launcher intent, waits out the splash delay from the timeSplash
 * string resource, and follows each started activity through AppRun until it reaches
 * NewsStandActivity. A server is started once for the class before the test. Then it checks that
 * the text "Revista Exemplo" is on screen.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	@Test
	public void launcherReachesTheNewsstandFilledFromTheService() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		MavenFlipApp app = AppRun.synced();
		AppRun.idleFor(Integer.valueOf(app.getString(R.string.timeSplash)));
		Activity activity = AppRun.next(splash);
		// The splash may open a second screen first. In that case wait the timePosSplash delay and
		// follow that screen's next start too.
		if (!(activity instanceof NewsStandActivity)) {
			AppRun.idleFor(Integer.valueOf(app.getString(R.string.timePosSplash)));
			activity = AppRun.next(activity);
		}
		assertTrue(activity instanceof NewsStandActivity);
		// One more wait before reading the texts on screen.
		AppRun.idleFor(500);
		List<String> shown = AppRun.texts(activity.getWindow().getDecorView());
		// The list of shown texts is the failure message, so a miss reports what was on screen.
		assertTrue(shown.toString(), shown.contains("Revista Exemplo"));
	}
}
