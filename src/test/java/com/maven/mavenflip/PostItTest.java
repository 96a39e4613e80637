/*
 * Tests post-it notes in the reader on the downloaded REV issue 1001, on a 480x800 portrait mdpi
 * screen. Covered are creating a note from its button, storing it per page, sending it with the
 * install id, editing its text, drawing it again on a new reader, dragging it, deleting it, and
 * the landscape layout. notes() finds the notes drawn over one pager item's page. touch() sends a
 * single motion event to one view.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.PostIt;
import com.maven.mavenflip.util.TouchImageViewSubsampling;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Post-its in the reader (postit = true, portrait). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class PostItTest {

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	/** The post-it views drawn on the page at the pager item. */
	static List<View> notes(int item) {
		// app.pages is indexed by pager item, and the notes are added as siblings of the image
		// view inside its parent.
		ViewGroup page = (ViewGroup) AppRun.app().pages.get(item).getView().findViewById(R.id.imageView).getParent();
		List<View> out = new ArrayList<>();
		for (int i = 0; i < page.getChildCount(); i++)
			if (page.getChildAt(i).findViewById(R.id.edit) != null && page.getChildAt(i).getVisibility() == View.VISIBLE)
				out.add(page.getChildAt(i));
		return out;
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void newNoteIsStoredWithItsPageSentWithTheInstallIdAndDrawnAgain() {
		Issue rev = MyDownloadsTest.downloaded("REV", "1001");
		Repository db = AppRun.app().getDatasourcereadonly();
		// The upload carries MAVEN_ID, so the reader opens only once the install id is known.
		AppRun.until(() -> !AppRun.app().mavenID.isEmpty(), 20000);
		ViewActivity reader = MyDownloadsTest.read(rev);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.newPostIt).getVisibility());
		// Page numbers start at 1, while pager items and getAllPage indexes start at 0: page 2 is
		// item 1 and list entry 1.
		reader.gotoPageNumber(2);
		AppRun.idleFor(500);

		reader.findViewById(R.id.newPostIt).performClick();
		Page page2 = db.getAllPage(rev.getDbId(), false).get(1);
		List<PostIt> stored = db.getAllPostIts(page2.getDbId());
		assertEquals(1, stored.size());
		// Page 1 must stay empty, which shows the note went to the current page only.
		assertTrue(db.getAllPostIts(db.getAllPage(rev.getDbId(), false).get(0).getDbId()).isEmpty());
		assertEquals(1, notes(1).size());
		View placed = notes(1).get(0);

		// sent to the postIt URL with the install id; the id the stand-in answers is stored
		int id = stored.get(0).getDbId();
		// The post id is filled in once the server answers the upload, so the test polls it for up
		// to 10 s.
		AppRun.until(() -> !db.getPostIt(id).getPostId().isEmpty(), 10000);
		String sent = null;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("MAVENFLIP"))
			if (l.msg.startsWith("POSTIT: "))
				sent = java.net.URLDecoder.decode(l.msg, java.nio.charset.StandardCharsets.UTF_8);
		assertTrue(sent, sent.startsWith("POSTIT: " + db.getConfig("postIt") + "?data=[{\"chave\":\"" + db.getConfig("MAVEN_ID") + "\""));
		// The page id is the issue's ed followed by the page number: 1001 and 2 give 10012.
		assertTrue(sent, sent.contains("\"pg\":\"10012\""));
		assertTrue(db.getPostIt(id).getPostId().matches("\\d+"));

		// typing stores the text
		((EditText) notes(1).get(0).findViewById(R.id.edit)).setText("ler com calma");
		// The text is read back straight after setText, so it is stored without waiting.
		assertEquals("ler com calma", db.getPostIt(id).getText());

		// the note is drawn again when the page is built anew
		reader.finish();
		reader = MyDownloadsTest.read(rev);
		reader.gotoPageNumber(2);
		AppRun.idleFor(500);
		List<View> again = notes(1);
		assertEquals(1, again.size());
		assertEquals("ler com calma", ((EditText) again.get(0).findViewById(R.id.edit)).getText().toString());
		// The redrawn note must sit within 1 px of where it was first placed.
		assertEquals(placed.getX(), again.get(0).getX(), 1);
		assertEquals(placed.getY(), again.get(0).getY(), 1);
		assertTrue(notes(0).isEmpty());

		// page 4 is Html: no note can go there, and the button leaves the reader running
		reader.gotoPageNumber(4);
		AppRun.idleFor(500);
		reader.findViewById(R.id.newPostIt).performClick();
		// Page 4 is an Html page and gets no note, which shows the button keeps the reader running
		// there.
		assertTrue(db.getAllPostIts(db.getAllPage(rev.getDbId(), false).get(3).getDbId()).isEmpty());
	}

	@Test
	public void draggingStoresThePositionAndTheButtonDeletesTheNote() {
		Issue rev = MyDownloadsTest.downloaded("REV", "1001");
		Repository db = AppRun.app().getDatasourcereadonly();
		ViewActivity reader = MyDownloadsTest.read(rev);
		// Called with a null view, the note goes on the current page, item 0.
		reader.newPostIt(null);
		View note = notes(0).get(0);
		// The note view's tag holds its database id.
		int id = (Integer) note.getTag();
		PostIt before = db.getPostIt(id);

		touch(note, MotionEvent.ACTION_DOWN, 100, 100);
		// The move shifts the finger by 60 on x and 90 on y, and the idle time lets it take effect
		// before the up event.
		touch(note, MotionEvent.ACTION_MOVE, 160, 190);
		AppRun.idleFor(100);
		touch(note, MotionEvent.ACTION_UP, 160, 190);
		PostIt after = db.getPostIt(id);
		assertNotEquals(before.getX(), after.getX(), 0.01);
		TouchImageViewSubsampling image = (TouchImageViewSubsampling) AppRun.app().pages.get(0).getView().findViewById(R.id.imageView);
		// Stored coordinates are in the source image's space. Mapping them back through
		// sourceToViewCoord must land on the note's on-screen position.
		PointF drawn = image.sourceToViewCoord(after.getX(), after.getY());
		assertEquals(note.getX(), drawn.x, 1);
		assertEquals(note.getY(), drawn.y, 1);

		// built anew, the note is where it was dragged to
		reader.finish();
		reader = MyDownloadsTest.read(rev);
		View redrawn = notes(0).get(0);
		assertEquals(drawn.x, redrawn.getX(), 1);
		assertEquals(drawn.y, redrawn.getY(), 1);

		// The button removes the note from the database, from the page's views and from the page's
		// post-it list.
		redrawn.findViewById(R.id.buttonPostit).performClick();
		assertEquals(null, db.getPostIt(id));
		assertTrue(notes(0).isEmpty());
		assertTrue(AppRun.app().pages.get(0).getPostIt().isEmpty());
	}

	@Test
	@Config(qualifiers = "+land")
	public void landscapeHasNoNewNoteButton() {
		ViewActivity reader = MyDownloadsTest.read(MyDownloadsTest.downloaded("REV", "1001"));
		assertFalse(reader.findViewById(R.id.newPostIt).getVisibility() == View.VISIBLE);
	}
}
