/*
 * Runs the app's start as a device would: a launcher intent opens SplashActivity, and after the
 * splash time the next started activity is followed. If that activity is not the newsstand, its
 * texts are printed, the post-splash time is waited and the next activity is taken. After a
 * further 3 s wait, the newsstand's title and texts are printed and its decor view is drawn with
 * native graphics into a bitmap written as PNG to target/newsstand.png.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): the publisher's stand-in on loopback, then the launcher activity as a device
 * starts it, on to the newsstand, whose text is printed and whose screen is written to target/newsstand.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class Start {

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	@Test
	public void start() throws Exception {
		AppRun.billing();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		MavenFlipApp app = AppRun.synced();
		// timeSplash is a string resource in milliseconds, parsed here, so it must hold a plain
		// integer.
		AppRun.idleFor(Integer.valueOf(app.getString(R.string.timeSplash)));
		Activity pos = AppRun.next(splash);
		Activity newsstand = pos;
		// Only one screen between the splash and the newsstand is followed.
		if (!(pos instanceof NewsStandActivity)) {
			System.out.println("== " + pos.getClass().getSimpleName() + ": " + AppRun.texts(pos.getWindow().getDecorView()));
			AppRun.idleFor(Integer.valueOf(app.getString(R.string.timePosSplash)));
			newsstand = AppRun.next(pos);
		}
		long end = System.currentTimeMillis() + 3000;
		AppRun.until(() -> System.currentTimeMillis() > end, 5000);
		View screen = newsstand.getWindow().getDecorView();
		System.out.println("== " + newsstand.getClass().getSimpleName() + " (" + newsstand.getTitle() + ")");
		for (String text : AppRun.texts(screen))
			System.out.println(text);
		// The bitmap takes the decor view's laid-out size, so the image matches the configured 480
		// by 800 dp screen.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and try-with-resources closes the stream
		// even if compressing fails.
		try (FileOutputStream out = new FileOutputStream("target/newsstand.png")) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to target/newsstand.png");
	}
}
