/*
 * Walks the category screens: from the newsstand to the list of all categories, and from there
 * into one category. It also opens a category directly by its id_cat extra to check its title, its
 * header image and the publication tap that starts the issue list.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** All categories, and one category with its publications. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	@Test
	public void categoriesListTheCategoriesAndATapOpensOne() {
		AppRun.synced();
		NewsStandActivity ns = NewsStandTest.newsstand();
		ns.openCategories(null);
		Activity all = AppRun.next(ns);
		assertEquals(CategoriesActivity.class, all.getClass());
		assertEquals(List.of("1", "2"), NewsStandTest.items(all, R.id.gridAllCategories));
		assertTrue(AppRun.texts(all.getWindow().getDecorView()).containsAll(List.of("Magazines", "Newspapers")));
		// Position 1 of the grid is category 2, whose only publication is JOR.
		NewsStandTest.tap(all, R.id.gridAllCategories, 1);
		Activity category = AppRun.next(all);
		assertEquals(CategoryActivity.class, category.getClass());
		assertEquals("Jornais", category.getTitle().toString());
		assertEquals(List.of("JOR"), NewsStandTest.items(category, R.id.gridview1));
	}

	@Test
	public void categoryShowsHeaderTitleAndItsPublicationsAndATapOpensTheIssues() {
		AppRun.synced();
		Activity category = Robolectric.buildActivity(CategoryActivity.class,
				new Intent(AppRun.app(), CategoryActivity.class).putExtra("id_cat", 1)).setup().get();
		assertEquals("Revistas", category.getTitle().toString());
		assertEquals(List.of("REV"), NewsStandTest.items(category, R.id.gridview1));
		ImageView header = (ImageView) category.findViewById(R.id.imageView);
		// The header image arrives asynchronously, so the test polls until the ImageView has a
		// drawable.
		AppRun.until(() -> header.getDrawable() != null, 10000);

		NewsStandTest.tap(category, R.id.gridview1, 0);
		// The tap starts IssueActivity with the publication code in the cd extra.
		assertEquals("REV", NewsStandTest.started(category, IssueActivity.class).getExtras().getString("cd"));
	}
}
