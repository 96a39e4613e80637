/*
 * Reads colours and drawables off real screens after AppRun.synced() and compares them with the
 * synced app's theme. It checks the category title colour and grid cell borders on the newsstand,
 * the background and logo drawables the app keeps, the landscape background under the land
 * qualifier, and the Holo Light theme chosen when the theme's system bar is white. A server is
 * started once for the class before any test.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The synced theme's colours and images on the screens. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	/**
	 * Builds the grid's first cell with no convertView and reads its background through
	 * Robolectric's shadow, which keeps the stroke set on the GradientDrawable. The width must be
	 * 1, and the stroke colour is returned. A background that is not a GradientDrawable throws
	 * ClassCastException at the cast.
	 */
	static int border(AdapterView<?> grid) {
		View cell = grid.getAdapter().getView(0, null, grid);
		GradientDrawable gd = (GradientDrawable) cell.getBackground();
		assertEquals(1, shadowOf(gd).getStrokeWidth());
		return shadowOf(gd).getStrokeColor();
	}

	@Test
	public void themeColoursAndImagesOnTheNewsstand() {
		MavenFlipApp app = AppRun.synced();
		NewsStandActivity ns = NewsStandTest.newsstand();
		AdapterView<?> categories = (AdapterView<?>) ns.findViewById(R.id.gridCategories);
		TextView title = (TextView) categories.getAdapter().getView(0, null, categories).findViewById(R.id.categoryTitle);
		assertEquals(0xFFFFE082, title.getCurrentTextColor());
		assertEquals(0xFF90A4AE, border((AdapterView<?>) ns.findViewById(R.id.gridPublishs)));
		assertEquals(0xFF90A4AE, border((AdapterView<?>) ns.findViewById(R.id.gridNews)));

		// assertSame requires the very drawable objects held by MavenFlipApp, not equal copies.
		assertSame(app.background, ns.findViewById(R.id.activity_view).getBackground());
		assertSame(app.logo, ((ImageView) ns.findViewById(R.id.logo)).getDrawable());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeScreensTakeTheLandscapeBackground() {
		MavenFlipApp app = AppRun.synced();
		Activity all = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
		assertSame(app.backgroundLand, all.findViewById(R.id.linearLayout).getBackground());
	}

	@Test
	public void whiteSystemBarGivesTheLightTheme() throws Exception {
		MavenFlipApp app = AppRun.synced();
		// Set after the sync and before the activity is built, so it is in place when the activity
		// is created.
		app.mavenTheme.setSystemBarWhite(true);
		Activity ns = Robolectric.buildActivity(CategoriesActivity.class, new Intent(app, CategoriesActivity.class)).setup().get();
		// getThemeResId is hidden from the SDK, so it is reached by reflection. The activity is a
		// ContextThemeWrapper.
		assertEquals(android.R.style.Theme_Holo_Light, ContextThemeWrapper.class.getMethod("getThemeResId").invoke(ns));
	}
}
