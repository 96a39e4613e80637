/*
 * Tests issue search (SearchableActivity) and word search inside downloaded issues
 * (SearchableWordActivity), both started with an ACTION_SEARCH intent carrying the query. found
 * reads the results grid back as publication code plus edition, such as "REV1001". tap clicks a
 * grid item with a real item view, as a touch would. The tests follow the query through the
 * current publication, the search type, a new singleTop intent and a tap that opens the detail
 * screen, starts a download or opens the reader.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.RectF;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.util.TouchImageViewSearch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** SearchableActivity and SearchableWordActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class SearchTest {

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	private static Intent search(Class<?> screen, String query) {
		// setClass sends the search intent to the given screen directly.
		return new Intent(Intent.ACTION_SEARCH).setClass(AppRun.app(), screen).putExtra(SearchManager.QUERY, query);
	}

	private static List<String> found(SearchableActivity a) {
		GridView grid = (GridView) a.findViewById(R.id.gridview1);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Issue issue = (Issue) grid.getAdapter().getItem(i);
			out.add(issue.getCd() + issue.getEd());
		}
		return out;
	}

	private static void tap(GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	@Test
	public void queryFromTheNewsstandFindsIssuesOfAllPublicationsAndATapOpensTheDetail() {
		AppRun.synced();
		SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class, search(SearchableActivity.class, "economia"))
				.setup().get();
		// With no current publication set, "economia" matches six issues across the publications.
		assertEquals(6, found(a).size());
		tap((GridView) a.findViewById(R.id.gridview1), 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(IssueDetailActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getIntExtra("id_issue", 0) > 0);
	}

	@Test
	public void currentPublicationAndSearchTypeNarrowTheQueryAndANewQueryQueuesADownload() throws Exception {
		// lastcd limits the search to the REV publication, so only its three issues are found.
		AppRun.synced().lastcd = "REV";
		ActivityController<SearchableActivity> c = Robolectric.buildActivity(SearchableActivity.class,
				search(SearchableActivity.class, "economia")).setup();
		SearchableActivity a = c.get();
		assertEquals(List.of("REV1001", "REV1002", "REV1003"), found(a));
		Spinner type = (Spinner) a.findViewById(R.id.spinnerSearch);
		// The spinner position is the index of the search-type label in the repository's list.
		// Searching by title finds none, and by tags finds three.
		type.setSelection(AppRun.app().getDatasourcereadonly().getSearchType().indexOf(a.getString(R.string.search_title)));
		AppRun.idleFor(100);
		assertTrue(found(a).isEmpty());
		type.setSelection(AppRun.app().getDatasourcereadonly().getSearchType().indexOf(a.getString(R.string.search_tags)));
		AppRun.idleFor(100);
		assertEquals(3, found(a).size());

		// a new query (singleTop) lists again; a tap on a free issue queues its download
		type.setSelection(AppRun.app().getDatasourcereadonly().getSearchType().indexOf(a.getString(R.string.search_title)));
		AppRun.idleFor(100);
		// newIntent hands the new query to the same activity, which lists again.
		c.newIntent(search(SearchableActivity.class, "Revista Exemplo nº 1"));
		assertEquals(List.of("REV1001"), found(a));
		Set<Thread> before = AppRun.timers();
		tap((GridView) a.findViewById(R.id.gridview1), 0);
		Issue rev = MyDownloadsTest.issue("REV", "1001");
		// A status of 10 or more shows the download was queued by the tap.
		assertTrue(rev.getDownloadStatus() >= 10);
		// the download's poll stops while the screen is away and starts again on its return
		assertFalse(before.containsAll(AppRun.timers()));
		c.pause();
		AppRun.timersEnd(before);
		c.resume();
		assertFalse(before.containsAll(AppRun.timers()));
		AppRun.until(() -> AppRun.app().getDatasourcereadonly().getIssue(rev.getDbId()).getDownloadStatus() == 30, 60000);
		c.pause();
		AppRun.timersEnd(before);
	}

	@Test
	public void aTapOnADownloadedIssueOpensTheReader() {
		// An issue that is already downloaded opens the reader with its own database id instead of
		// the detail screen.
		Issue rev = MyDownloadsTest.downloaded("REV", "1001");
		SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class, search(SearchableActivity.class, "Revista Exemplo nº 1"))
				.setup().get();
		assertEquals(List.of("REV1001"), found(a));
		tap((GridView) a.findViewById(R.id.gridview1), 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(rev.getDbId(), next.getIntExtra("id_issue", 0));
	}

	@Test
	public void wordSearchListsTheIssuesTextItemsMarksTheTappedOneAndKeepsItOnRotation() {
		Issue rev = MyDownloadsTest.downloaded("REV", "1001");
		MyDownloadsTest.read(rev);
		ActivityController<SearchableWordActivity> c = Robolectric.buildActivity(SearchableWordActivity.class,
				search(SearchableWordActivity.class, "futebol")).setup();
		ListView list = (ListView) c.get().findViewById(R.id.listView);
		assertTrue(list.getCount() > 1);
		List<Integer> pages = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			TextItemSearch item = (TextItemSearch) list.getAdapter().getItem(i);
			assertTrue(item.getText().contains("futebol"));
			pages.add(item.getPageNumber());
		}
		// In this issue "futebol" appears only on even page numbers.
		assertTrue(pages.toString(), pages.stream().allMatch(n -> n % 2 == 0));

		int last = list.getCount() - 1;
		TextItemSearch hit = (TextItemSearch) list.getAdapter().getItem(last);
		list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
		TouchImageViewSearch image = (TouchImageViewSearch) c.get().findViewById(R.id.imageView);
		AppRun.idleFor(100);
		assertSame(hit, image.getTextItemSearch());
		assertTrue(image.isReady());
		RectF marked = image.getSourceRect();
		assertNotNull(marked);
		// Hit coordinates are on a 600 by 800 scale and are mapped to the page image's source
		// size. For example, with a 1200-pixel-wide source, x = 100 becomes 200, within a
		// tolerance of 1.
		assertEquals(hit.getX() * image.getSWidth() / 600f, marked.left, 1);
		assertEquals(hit.getY() * image.getSHeight() / 800f, marked.top, 1);

		// After rotating to landscape, the recreated activity keeps the tapped item, compared by
		// database id.
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		c.recreate();
		TextItemSearch kept = ((TouchImageViewSearch) c.get().findViewById(R.id.imageView)).getTextItemSearch();
		assertEquals(hit.getDbId(), kept.getDbId());
	}
}
