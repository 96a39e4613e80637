/*
 * Reads and writes the app's SQLite tables for publications, issues, pages and their overlays,
 * categories, banners, post-its, text items and settings. Queries append a where clause to a fixed
 * select and bind ? values as strings through args. Each row becomes a model object through a
 * cursorTo* method, whose s, n and f helpers give "", 0 or 0 for a missing or NULL column.
 * Multi-step writes run between begin and commit, with rollbackIfOpen in finally. Issue rows are
 * joined to their publication for its cd. Page lists are followed by loadChildren, which fetches
 * each overlay table once for the whole set.
 */
package com.maven.mavenflip.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Media;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Permission;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.PostIt;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.TextItem;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.model.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Data access over DatabaseHelper's tables. Every instance of an application shares one
 * SQLiteDatabase (opened lazily, writable) and relies on SQLite's own locking; compound writes run in a transaction.
 */
public class Repository {

	/** Columns of the search types in R.array.search_types, in its order; the first searches all. */
	private static final String[] SEARCH_COLUMNS = { null, "title", "searchtxt", "metatags" };

	/**
	 * Keyed by the application context, so every Repository built from any activity finds the same
	 * helper. db() guards the map with synchronized, and the weak keys let an entry go once its
	 * context is collected.
	 */
	private static final Map<Context, DatabaseHelper> HELPERS = new WeakHashMap<Context, DatabaseHelper>();

	/**
	 * Holds the application context when there is one, so all instances share a key and no
	 * activity is kept alive by it.
	 */
	private final Context context;

	/**
	 * A left join keeps issues whose publication row is gone. Their publish_cd is NULL and becomes
	 * "" in cursorToIssue.
	 */
	private static final String ISSUE_SELECT = "select i.*, p.cd as publish_cd from "
			+ DatabaseHelper.TABLE_ISSUES + " i left join " + DatabaseHelper.TABLE_PUBLISHS
			+ " p on p.id = i.id_publish ";
	/**
	 * Newest date first, and issues with equal dates come out with the higher row id first.
	 */
	private static final String ISSUE_ORDER = " order by i.date desc, i.id desc";
	/**
	 * Appended right after a column name, as in "id_page" + PAGES_OF_ISSUE. It binds one ? to the
	 * issue id.
	 */
	private static final String PAGES_OF_ISSUE = " in (select id from " + DatabaseHelper.TABLE_PAGES
			+ " where id_issue = ?)";

	public Repository(Context ctx, boolean readOnly) {
		Context app = ctx.getApplicationContext();
		this.context = app != null ? app : ctx;
	}

	public void open() {
		// Opens the database now. Calling this is optional, because every method calls db() first.
		db();
	}

	private SQLiteDatabase db() {
		DatabaseHelper helper;
		// Lookup and insert run under one lock so that two threads cannot create two helpers for
		// the same context. getWritableDatabase then returns the helper's cached open database.
		synchronized (HELPERS) {
			helper = HELPERS.get(context);
			if (helper == null) {
				helper = new DatabaseHelper(context);
				HELPERS.put(context, helper);
			}
		}
		return helper.getWritableDatabase();
	}

	// ---------------------------------------------------------------- helpers

	private static String s(Cursor c, String col) {
		// A column index of -1 (not in the result) and SQL NULL both give "", so model strings
		// read here are never null.
		int i = c.getColumnIndex(col);
		return (i < 0 || c.isNull(i)) ? "" : c.getString(i);
	}

	private static int n(Cursor c, String col) {
		int i = c.getColumnIndex(col);
		if (i < 0 || c.isNull(i)) {
			return 0;
		}
		// Any exception from getInt also yields 0 instead of failing the whole row.
		try {
			return c.getInt(i);
		} catch (Exception e) {
			return 0;
		}
	}

	private static float f(Cursor c, String col) {
		int i = c.getColumnIndex(col);
		// Same defaults as n, without the try; used for post-it coordinates.
		return (i < 0 || c.isNull(i)) ? 0 : c.getFloat(i);
	}

	private static String[] args(Object... values) {
		String[] a = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// String.valueOf turns ints into decimal text and a null into the text "null", so
			// callers wrap nullable strings in nn.
			a[i] = String.valueOf(values[i]);
		}
		return a;
	}

	private static String nn(String v) {
		return v == null ? "" : v;
	}

	private int insert(String table, ContentValues cv) {
		// insertOrThrow throws on failure instead of returning -1. Inside a begin/commit block the
		// exception skips commit, and rollbackIfOpen undoes the work. The row id is narrowed to
		// int.
		return (int) db().insertOrThrow(table, null, cv);
	}

	private void exec(String sql, Object... values) {
		db().execSQL(sql, values);
	}

	private void begin() {
		db().beginTransaction();
	}

	private void commit() {
		SQLiteDatabase d = db();
		// Must follow a begin on the same thread. Marking success before ending is what makes the
		// changes stay.
		d.setTransactionSuccessful();
		d.endTransaction();
	}

	private void rollbackIfOpen(boolean done) {
		// done is set only after commit returns, so an exception anywhere earlier ends the
		// transaction without success, and it rolls back.
		if (!done) {
			db().endTransaction();
		}
	}

	// ---------------------------------------------------------------- transactions / configs

	public void beginTran() {
		// Transactions nest on Android: methods below that call begin run inside this one, and
		// nothing is committed until the matching endTrans. A failed inner transaction makes the
		// whole outer one roll back.
		db().beginTransaction();
	}

	public void endTrans() {
		SQLiteDatabase d = db();
		// With no transaction open, the call does nothing; with nested ones, it ends only the
		// innermost.
		if (d.inTransaction()) {
			d.setTransactionSuccessful();
			d.endTransaction();
		}
	}

	public String getConfig(String key) {
		// Reads the row with the highest id for the key; no row gives "".
		Cursor c = db().rawQuery("select value from " + DatabaseHelper.TABLE_CONFIGS
				+ " where key = ? order by id desc limit 1", args(key));
		try {
			return c.moveToFirst() ? s(c, "value") : "";
		} finally {
			c.close();
		}
	}

	public void setConfig(String key, String value) {
		boolean done = false;
		begin();
		try {
			ContentValues cv = new ContentValues();
			cv.put("value", value);
			// update returns the number of rows changed. Only when that number is 0 is a new key
			// row inserted, and both steps share one transaction.
			if (db().update(DatabaseHelper.TABLE_CONFIGS, cv, "key = ?", args(key)) == 0) {
				cv.put("key", key);
				insert(DatabaseHelper.TABLE_CONFIGS, cv);
			}
			commit();
			done = true;
		} finally {
			rollbackIfOpen(done);
		}
	}

	// ---------------------------------------------------------------- publishs

	private Publish cursorToPublish(Cursor c) {
		Publish p = new Publish();
		p.setDbId(n(c, "id"));
		p.setCd(s(c, "cd"));
		p.setTitulo(s(c, "title"));
		p.setCapa(s(c, "cover"));
		p.setCliente(s(c, "customer"));
		p.setSearchtxt(s(c, "searchtxt"));
		p.setType(s(c, "type"));
		p.setCategoria(n(c, "category"));
		p.setPeriodicity(s(c, "periodicity"));
		p.setPrefix(s(c, "prefix"));
		p.setSobre(s(c, "about"));
		p.setBackgroundportrait(s(c, "backgroundportrait"));
		p.setBackgroundlandscape(s(c, "backgroundlandscape"));
		return p;
	}

	private ArrayList<Publish> queryPublishs(String where, String[] a) {
		ArrayList<Publish> list = new ArrayList<Publish>();
		// The where text is appended as it is, so it must start with a space, as in " where id =
		// ?".
		Cursor c = db().rawQuery("select * from " + DatabaseHelper.TABLE_PUBLISHS + where, a);
		try {
			while (c.moveToNext()) {
				list.add(cursorToPublish(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	private Publish withBanners(Publish p) {
		if (p != null) {
			// Only getPublish and getPublishByCd attach banners; the list queries do not load
			// them.
			p.setBanners(queryBanners("id_publish = ?", args(p.getDbId())));
		}
		return p;
	}

	public ArrayList<Publish> getAllPublish() {
		return queryPublishs(" order by id", null);
	}

	public ArrayList<Publish> getAllPublishByCategory(int idCat) {
		return queryPublishs(" where category = ? order by id", args(idCat));
	}

	public ArrayList<Publish> getPublishsLimit(int max) {
		// Bound values are text, so the cast turns the limit back into an integer.
		return queryPublishs(" order by id limit cast(? as integer)", args(max));
	}

	public ArrayList<Publish> getPublishsLimit(int max, String tabId) {
		return queryPublishs(" where type = ? order by id limit cast(? as integer)", args(tabId, max));
	}

	public Publish getPublish(int id) {
		ArrayList<Publish> l = queryPublishs(" where id = ?", args(id));
		return l.isEmpty() ? null : withBanners(l.get(0));
	}

	public Publish getPublishByCd(String cd) {
		ArrayList<Publish> l = queryPublishs(" where cd = ? order by id limit 1", args(cd));
		return l.isEmpty() ? null : withBanners(l.get(0));
	}

	public Publish updatePublish(Publish p) {
		// Upsert keyed by cd: an existing row with that cd keeps its id and gets the new values,
		// otherwise a row is inserted. Then the publication's banners are replaced by
		// p.getBanners(), which must not be null. A publication stored with 3 banners and saved
		// with 1 is left with 1.
		boolean done = false;
		begin();
		try {
			ContentValues cv = new ContentValues();
			cv.put("cd", p.getCd());
			cv.put("title", p.getTitulo());
			cv.put("cover", p.getCapa());
			cv.put("customer", p.getCliente());
			cv.put("searchtxt", p.getSearchtxt());
			cv.put("type", p.getType());
			cv.put("category", p.getCategoria());
			cv.put("periodicity", p.getPeriodicity());
			cv.put("prefix", p.getPrefix());
			cv.put("about", p.getSobre());
			cv.put("backgroundportrait", p.getBackgroundportrait());
			cv.put("backgroundlandscape", p.getBackgroundlandscape());
			// This call also reads the old banners, inside the transaction and before they are
			// deleted below.
			Publish old = getPublishByCd(p.getCd());
			if (old != null) {
				db().update(DatabaseHelper.TABLE_PUBLISHS, cv, "id = ?", args(old.getDbId()));
				p.setDbId(old.getDbId());
			} else {
				p.setDbId(insert(DatabaseHelper.TABLE_PUBLISHS, cv));
			}
			// Every banner with this id_publish is deleted before the new ones are added, so
			// saving twice does not duplicate them.
			db().delete(DatabaseHelper.TABLE_BANNERS, "id_publish = ?", args(p.getDbId()));
			for (Banner b : p.getBanners()) {
				b.setIdPublish(p.getDbId());
				createBanner(b);
			}
			commit();
			done = true;
		} finally {
			rollbackIfOpen(done);
		}
		return p;
	}

	// ---------------------------------------------------------------- issues

	private Issue cursorToIssue(Cursor c) {
		Issue i = new Issue();
		i.setDbId(n(c, "id"));
		i.setEd(s(c, "ed"));
		i.setNumero(s(c, "number"));
		i.setTitulo(s(c, "title"));
		i.setPeriodicity(s(c, "periodicity"));
		i.setDate(s(c, "date"));
		i.setPreview(s(c, "preview"));
		i.setCapaedicao(s(c, "cover"));
		i.setIdMaven(s(c, "idMaven"));
		i.setAcesso(s(c, "acesso"));
		i.setIdPublish(n(c, "id_publish"));
		i.setDownloadStatus(n(c, "download_status"));
		i.setDownloadMax(n(c, "download_max"));
		i.setDownloadActual(n(c, "download_actual"));
		i.setDataDesc(s(c, "datadesc"));
		i.setDataText(s(c, "datatxt"));
		i.setSearchtxt(s(c, "searchtxt"));
		i.setLinkshare(s(c, "linkshare"));
		i.setMetatags(s(c, "metatags"));
		i.setDescription(s(c, "description"));
		i.setPrice(s(c, "price"));
		i.setPricePlay(s(c, "priceplay"));
		i.setBuy(n(c, "buy"));
		i.setFavority(n(c, "favority"));
		i.setLastreadpage(n(c, "lastreadpage"));
		i.setSku(s(c, "sku"));
		// Filled from the joined publication, not from an issue column.
		i.setCd(s(c, "publish_cd"));
		return i;
	}

	private ArrayList<Issue> queryIssues(String where, String[] a) {
		ArrayList<Issue> list = new ArrayList<Issue>();
		Cursor c = db().rawQuery(ISSUE_SELECT + where, a);
		try {
			while (c.moveToNext()) {
				list.add(cursorToIssue(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public ArrayList<Issue> getAllIssue() {
		return queryIssues(ISSUE_ORDER, null);
	}

	public ArrayList<Issue> getAllIssue(String cd) {
		// The condition on p.cd drops issues that have no publication row.
		return queryIssues(" where p.cd = ?" + ISSUE_ORDER, args(cd));
	}

	public ArrayList<Issue> getAllNewsIssues() {
		// The 20 newest issues.
		return queryIssues(ISSUE_ORDER + " limit 20", null);
	}

	public ArrayList<Issue> getAllNewsIssues(String tabId) {
		return queryIssues(" where p.type = ?" + ISSUE_ORDER + " limit 20", args(tabId));
	}

	public ArrayList<Issue> getAllIssueDownloads() {
		// Any non-zero download_status counts, newest first.
		return queryIssues(" where i.download_status <> 0" + ISSUE_ORDER, null);
	}

	public ArrayList<Issue> getAllIssueInDownloads() {
		// Only statuses 10 and 20, oldest row first.
		return queryIssues(" where i.download_status in (10, 20) order by i.id", null);
	}

	public ArrayList<Issue> getAllFavIssues() {
		return queryIssues(" where i.favority = 1" + ISSUE_ORDER, null);
	}

	public ArrayList<String> getSearchType() {
		ArrayList<String> l = new ArrayList<String>();
		for (String t : context.getResources().getStringArray(R.array.search_types)) {
			l.add(t);
		}
		return l;
	}

	public ArrayList<Issue> searchInIssues(String query, String type, String cd) {
		// A null query becomes "%%", which matches every non-NULL value. A % or _ in the query
		// acts as a LIKE wildcard.
		String like = "%" + nn(query) + "%";
		ArrayList<String> a = new ArrayList<String>();
		String column = null;
		String[] types = context.getResources().getStringArray(R.array.search_types);
		// types holds the labels in R.array.search_types, and the matching index picks the column:
		// index 2 gives " where i.searchtxt like ?". Index 0 maps to null, as an unknown label
		// does, and searches the five columns. The loop does not stop at a match, so a label
		// listed twice uses its last index.
		for (int k = 0; k < types.length; k++) {
			if (types[k].equals(type)) {
				column = SEARCH_COLUMNS[k];
			}
		}
		String where;
		if (column != null) {
			where = " where i." + column + " like ?";
			a.add(like);
		} else {
			where = " where (i.title like ? or i.searchtxt like ? or i.metatags like ? or i.description like ? or i.datatxt like ?)";
			for (int k = 0; k < 5; k++) {
				a.add(like);
			}
		}
		// A non-empty cd narrows the search to one publication, with one more bound value.
		if (cd != null && !cd.isEmpty()) {
			where += " and p.cd = ?";
			a.add(cd);
		}
		return queryIssues(where + ISSUE_ORDER, a.toArray(new String[a.size()]));
	}

	public Issue getIssue(int id) {
		ArrayList<Issue> l = queryIssues(" where i.id = ?", args(id));
		return l.isEmpty() ? null : l.get(0);
	}

	public Issue getIssueBySku(String sku) {
		ArrayList<Issue> l = queryIssues(" where i.sku = ? order by i.id limit 1", args(sku));
		return l.isEmpty() ? null : l.get(0);
	}

	public void updateIssueDownload(Issue i) {
		exec("update " + DatabaseHelper.TABLE_ISSUES
				+ " set download_status = ?, download_actual = ?, download_max = ? where id = ?",
				i.getDownloadStatus(), i.getDownloadActual(), i.getDownloadMax(), i.getDbId());
	}

	/**
	 * Recomputes download progress from the pages. A page adds 2 when its thumb status is 2, 7
	 * when its image status is 2 and 1 when its text status is 2, so a page with all three adds
	 * 10. Two complete pages and one with only its thumb give 22. An issue without pages sums to
	 * NULL, which n turns into 0. The cast lets a text-stored 2 compare equal to the number.
	 */
	public int updateIssueDownloadActual(int idIssue) {
		boolean done = false;
		int actual = 0;
		begin();
		try {
			Cursor c = db().rawQuery("select sum((case when download_thumb = 2 then 2 else 0 end)"
					+ " + (case when download = 2 then 7 else 0 end)"
					+ " + (case when cast(download_text as integer) = 2 then 1 else 0 end)) as total from "
					+ DatabaseHelper.TABLE_PAGES + " where id_issue = ?", args(idIssue));
			try {
				if (c.moveToFirst()) {
					actual = n(c, "total");
				}
			} finally {
				c.close();
			}
			// Written in the same transaction as the read, so the stored value matches the sum
			// returned.
			exec("update " + DatabaseHelper.TABLE_ISSUES + " set download_actual = ? where id = ?", actual, idIssue);
			commit();
			done = true;
		} finally {
			rollbackIfOpen(done);
		}
		return actual;
	}

	public void updateFavIssue(Issue i) {
		exec("update " + DatabaseHelper.TABLE_ISSUES + " set favority = ? where id = ?", i.getFavority(), i.getDbId());
	}

	public void updateIssueLastreadpage(Issue i) {
		exec("update " + DatabaseHelper.TABLE_ISSUES + " set lastreadpage = ? where id = ?", i.getLastreadpage(), i.getDbId());
	}

	/**
	 * Matches by sku. A null sku becomes "", so it updates only rows whose sku is the empty
	 * string.
	 */
	public void updateIssuePricePlayBySku(Issue i) {
		exec("update " + DatabaseHelper.TABLE_ISSUES + " set priceplay = ?, buy = ? where sku = ?",
				nn(i.getPricePlay()), i.getBuy(), nn(i.getSku()));
	}

	/**
	 * Upsert per issue, keyed by (id_publish, ed). An update writes only the catalogue columns in
	 * cv, so the download state, buy, favority, lastreadpage and priceplay of an existing issue
	 * survive. A new issue starts with these at 0 or "". The row id and idPublish are written back
	 * into each Issue.
	 */
	public void updateIssueFromXMLissues(int idPublish, ArrayList<Issue> issues) {
		if (issues == null) {
			return;
		}
		boolean done = false;
		begin();
		try {
			for (Issue i : issues) {
				ContentValues cv = new ContentValues();
				cv.put("ed", i.getEd());
				cv.put("number", i.getNumero());
				cv.put("title", i.getTitulo());
				cv.put("periodicity", i.getPeriodicity());
				cv.put("date", i.getDate());
				cv.put("preview", i.getPreview());
				cv.put("cover", i.getCapaedicao());
				cv.put("idMaven", i.getIdMaven());
				cv.put("acesso", i.getAcesso());
				cv.put("id_publish", idPublish);
				cv.put("datadesc", i.getDataDesc());
				cv.put("datatxt", i.getDataText());
				cv.put("searchtxt", i.getSearchtxt());
				cv.put("linkshare", i.getLinkshare());
				cv.put("metatags", i.getMetatags());
				cv.put("description", i.getDescription());
				cv.put("price", i.getPrice());
				cv.put("sku", i.getSku());
				int id = 0;
				Cursor c = db().rawQuery("select id from " + DatabaseHelper.TABLE_ISSUES
						+ " where id_publish = ? and ed = ? order by id limit 1", args(idPublish, nn(i.getEd())));
				try {
					if (c.moveToFirst()) {
						id = c.getInt(0);
					}
				} finally {
					c.close();
				}
				if (id > 0) {
					db().update(DatabaseHelper.TABLE_ISSUES, cv, "id = ?", args(id));
				} else {
					cv.put("download_status", 0);
					cv.put("download_max", 0);
					cv.put("download_actual", 0);
					cv.put("buy", 0);
					cv.put("favority", 0);
					cv.put("lastreadpage", 0);
					cv.put("priceplay", "");
					id = insert(DatabaseHelper.TABLE_ISSUES, cv);
				}
				i.setDbId(id);
				i.setIdPublish(idPublish);
			}
			commit();
			done = true;
		} finally {
			rollbackIfOpen(done);
		}
	}

	/**
	 * Stores the parsed pages, their overlays and the index for an existing issue, replacing what
	 * it had, in one transaction. It then returns the stored issue carrying the parsed lists,
	 * whose objects now hold their new row ids. parsed.getPages() and getIndexs() must not be
	 * null.
	 */
	public Issue insertIssueDetail(String cd, String ed, Issue parsed) {
		int idIssue = 0;
		Cursor c = db().rawQuery("select i.id from " + DatabaseHelper.TABLE_ISSUES + " i join "
				+ DatabaseHelper.TABLE_PUBLISHS + " p on p.id = i.id_publish where p.cd = ? and i.ed = ?"
				+ " order by i.id limit 1", args(nn(cd), nn(ed)));
		try {
			if (c.moveToFirst()) {
				idIssue = c.getInt(0);
			}
		} finally {
			c.close();
		}
		if (idIssue == 0 || parsed == null) {
			return null;
		}
		boolean done = false;
		begin();
		try {
			// Deleting first keeps a re-import from duplicating rows. It also drops the old pages'
			// post-its and text items, because deletePagesOf removes those too.
			deletePagesOf(idIssue);
			for (Page p : parsed.getPages()) {
				p.setIdIssue(idIssue);
				p.setEd(ed);
				ContentValues cv = new ContentValues();
				cv.put("ed", ed);
				cv.put("image", p.getImage());
				cv.put("thumb", p.getThumb());
				cv.put("width", p.getWidth());
				cv.put("height", p.getHeight());
				cv.put("pageid", p.getPageId());
				// New pages start with all download flags at 0 and no text, so
				// updateIssueDownloadActual counts them as not done.
				cv.put("download", 0);
				cv.put("download_thumb", 0);
				cv.put("id_issue", idIssue);
				cv.put("number", p.getPageNumber());
				cv.put("texturl", p.getTextURL());
				cv.put("xmlurl", p.getXmlURL());
				cv.put("html", p.getHtml());
				cv.put("type", p.getType());
				cv.put("favority", 0);
				cv.put("textContent", "");
				cv.put("download_text", 0);
				// The page id must be set before insertChildren, which uses it as every overlay's
				// id_page.
				p.setDbId(insert(DatabaseHelper.TABLE_PAGES, cv));
				insertChildren(p);
			}
			for (Index x : parsed.getIndexs()) {
				x.setIdIssue(idIssue);
				ContentValues cv = new ContentValues();
				cv.put("title", x.getTitle());
				cv.put("pageid", x.getPageId());
				cv.put("number_page", x.getNumberPage());
				cv.put("id_issue", idIssue);
				x.setDbId(insert(DatabaseHelper.TABLE_INDEXS, cv));
			}
			commit();
			done = true;
		} finally {
			rollbackIfOpen(done);
		}
		// Re-read after commit so that the returned issue has the stored columns, including the
		// joined cd.
		Issue stored = getIssue(idIssue);
		if (stored == null) {
			return null;
		}
		stored.setPages(parsed.getPages());
		stored.setIndexs(parsed.getIndexs());
		return stored;
	}

	/**
	 * Inserts a page's links, its galleries with their pictures, its videos, sounds and banners,
	 * and gives each object its new row id. All these lists must be non-null.
	 */
	private void insertChildren(Page p) {
		int idPage = p.getDbId();
		for (Link l : p.getLinks()) {
			l.setIdPage(idPage);
			ContentValues cv = geometry(l.getX(), l.getY(), l.getWidth(), l.getHeight(), idPage);
			cv.put("href", l.getHref());
			cv.put("type", l.getType());
			cv.put("icon", l.getIcon());
			l.setDbId(insert(DatabaseHelper.TABLE_LINKS, cv));
		}
		for (Gallery g : p.getGalleries()) {
			g.setIdPage(idPage);
			ContentValues cv = geometry(g.getX(), g.getY(), g.getWidth(), g.getHeight(), idPage);
			cv.put("title", g.getTitle());
			cv.put("icon", g.getIcon());
			g.setDbId(insert(DatabaseHelper.TABLE_GALLERIES, cv));
			// Pictures are inserted after their gallery because they need its new id as
			// id_gallery.
			for (Pic pic : g.getPics()) {
				pic.setIdGallery(g.getDbId());
				ContentValues pv = new ContentValues();
				pv.put("title", pic.getTitle());
				pv.put("href", pic.getHref());
				pv.put("id_gallery", g.getDbId());
				pic.setDbId(insert(DatabaseHelper.TABLE_PICS, pv));
			}
		}
		for (Video v : p.getVideos()) {
			v.setIdPage(idPage);
			ContentValues cv = geometry(v.getX(), v.getY(), v.getWidth(), v.getHeight(), idPage);
			cv.put("href", v.getHref());
			cv.put("label", v.getLabel());
			cv.put("online", v.getOnline());
			cv.put("icon", v.getIcon());
			v.setDbId(insert(DatabaseHelper.TABLE_VIDEOS, cv));
		}
		for (Sound so : p.getSounds()) {
			so.setIdPage(idPage);
			ContentValues cv = geometry(so.getX(), so.getY(), so.getWidth(), so.getHeight(), idPage);
			cv.put("href", so.getHref());
			cv.put("icon", so.getIcon());
			so.setDbId(insert(DatabaseHelper.TABLE_SOUNDS, cv));
		}
		for (Banner b : p.getBanners()) {
			b.setIdPage(idPage);
			// Page banners also carry the issue id, which insertIssueDetail set on the page.
			b.setIdIssue(p.getIdIssue());
			createBanner(b);
		}
	}

	/**
	 * Builds ContentValues with the overlay columns x, y, width, height and id_page.
	 */
	private static ContentValues geometry(int x, int y, int width, int height, int idPage) {
		ContentValues cv = new ContentValues();
		cv.put("x", x);
		cv.put("y", y);
		cv.put("width", width);
		cv.put("height", height);
		cv.put("id_page", idPage);
		return cv;
	}

	// ---------------------------------------------------------------- pages

	private Page cursorToPage(Cursor c) {
		Page p = new Page();
		p.setDbId(n(c, "id"));
		p.setEd(s(c, "ed"));
		p.setImage(s(c, "image"));
		p.setThumb(s(c, "thumb"));
		p.setWidth(n(c, "width"));
		p.setHeight(n(c, "height"));
		p.setPageId(n(c, "pageid"));
		p.setDownload(n(c, "download"));
		p.setDownloadThumb(n(c, "download_thumb"));
		p.setIdIssue(n(c, "id_issue"));
		p.setPageNumber(n(c, "number"));
		p.setTextURL(s(c, "texturl"));
		p.setXmlURL(s(c, "xmlurl"));
		p.setHtml(s(c, "html"));
		String type = s(c, "type");
		// An empty or NULL type column reads as "Image".
		p.setType(type.isEmpty() ? "Image" : type);
		p.setFavority(n(c, "favority"));
		p.setTextContent(s(c, "textContent"));
		p.setDownloadText(n(c, "download_text"));
		return p;
	}

	private ArrayList<Page> queryPages(String where, String[] a) {
		ArrayList<Page> list = new ArrayList<Page>();
		Cursor c = db().rawQuery("select * from " + DatabaseHelper.TABLE_PAGES + where, a);
		try {
			while (c.moveToNext()) {
				list.add(cursorToPage(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Loads links, galleries (with pics), videos, sounds and banners of pages whose id_page matches. */
	private void loadChildren(List<Page> pages, String pageCond, String[] a) {
		// Indexes the pages by row id so that each child row is attached to its page with one
		// lookup. pageCond and a must select the same pages, because every child query reuses
		// them. Rows whose id_page is not in the map are skipped. Children are appended to the
		// pages' lists, so loading the same Page objects twice duplicates them.
		Map<Integer, Page> byId = new HashMap<Integer, Page>();
		for (Page p : pages) {
			byId.put(p.getDbId(), p);
		}
		// With no pages, no child query runs.
		if (byId.isEmpty()) {
			return;
		}
		SQLiteDatabase d = db();
		Cursor c = d.rawQuery("select * from " + DatabaseHelper.TABLE_LINKS + " where id_page" + pageCond + " order by id", a);
		try {
			while (c.moveToNext()) {
				Page p = byId.get(n(c, "id_page"));
				if (p != null) {
					p.getLinks().add(cursorToLink(c));
				}
			}
		} finally {
			c.close();
		}
		// Galleries are kept by row id so that the pictures can be attached to them below.
		Map<Integer, Gallery> galleries = new HashMap<Integer, Gallery>();
		c = d.rawQuery("select * from " + DatabaseHelper.TABLE_GALLERIES + " where id_page" + pageCond + " order by id", a);
		try {
			while (c.moveToNext()) {
				Page p = byId.get(n(c, "id_page"));
				if (p != null) {
					Gallery g = cursorToGallery(c);
					galleries.put(g.getDbId(), g);
					p.getGalleries().add(g);
				}
			}
		} finally {
			c.close();
		}
		if (!galleries.isEmpty()) {
			// Pictures are found through their galleries' id_page, reusing the same condition and
			// arguments.
			c = d.rawQuery("select * from " + DatabaseHelper.TABLE_PICS + " where id_gallery in (select id from "
					+ DatabaseHelper.TABLE_GALLERIES + " where id_page" + pageCond + ") order by id", a);
			try {
				while (c.moveToNext()) {
					Gallery g = galleries.get(n(c, "id_gallery"));
					if (g != null) {
						g.getPics().add(cursorToPic(c));
					}
				}
			} finally {
				c.close();
			}
		}
		c = d.rawQuery("select * from " + DatabaseHelper.TABLE_VIDEOS + " where id_page" + pageCond + " order by id", a);
		try {
			while (c.moveToNext()) {
				Page p = byId.get(n(c, "id_page"));
				if (p != null) {
					p.getVideos().add(cursorToVideo(c));
				}
			}
		} finally {
			c.close();
		}
		c = d.rawQuery("select * from " + DatabaseHelper.TABLE_SOUNDS + " where id_page" + pageCond + " order by id", a);
		try {
			while (c.moveToNext()) {
				Page p = byId.get(n(c, "id_page"));
				if (p != null) {
					p.getSounds().add(cursorToSound(c));
				}
			}
		} finally {
			c.close();
		}
		// queryBanners adds " where " itself, so the condition is passed without it.
		for (Banner b : queryBanners("id_page" + pageCond, a)) {
			Page p = byId.get(b.getIdPage());
			if (p != null) {
				p.getBanners().add(b);
			}
		}
	}

	/** Pages of the issue in reading order with their overlays; lazyload marks them as fully loaded. */
	public ArrayList<Page> getAllPage(int idIssue, boolean lazyload) {
		// Ordered by page number, with the row id breaking ties. PAGES_OF_ISSUE needs the same
		// single issue id, so args(idIssue) serves both queries.
		ArrayList<Page> pages = queryPages(" where id_issue = ? order by number, id", args(idIssue));
		loadChildren(pages, PAGES_OF_ISSUE, args(idIssue));
		for (Page p : pages) {
			p.setLazyload(lazyload);
		}
		return pages;
	}

	public Page getPage(int id) {
		ArrayList<Page> l = queryPages(" where id = ?", args(id));
		if (l.isEmpty()) {
			return null;
		}
		Page p = l.get(0);
		// " = ?" turns every child query into id_page = id for this one page.
		loadChildren(l, " = ?", args(id));
		// Unlike getAllPage, a single page also gets its post-its and always has lazyload set to
		// true.
		p.setPostIt(getAllPostIts(id));
		p.setLazyload(true);
		return p;
	}

	public void updatePage(Page p) {
		// Writes only the three download flags and favority; other columns are left as stored.
		exec("update " + DatabaseHelper.TABLE_PAGES
				+ " set download = ?, download_thumb = ?, download_text = ?, favority = ? where id = ?",
				p.getDownload(), p.getDownloadThumb(), p.getDownloadText(), p.getFavority(), p.getDbId());
	}

	public void updatePageText(Page p) {
		exec("update " + DatabaseHelper.TABLE_PAGES + " set textContent = ? where id = ?",
				nn(p.getTextContent()), p.getDbId());
	}

	/**
	 * Deletes an issue's pages and everything that hangs off them, children before parents:
	 * pictures through their galleries, then each page child table, then the pages and the index.
	 * The subqueries read the pages table, so the pages are deleted after the children. This
	 * method opens no transaction; deleteAllPages and insertIssueDetail wrap it.
	 */
	private void deletePagesOf(int idIssue) {
		SQLiteDatabase d = db();
		String[] a = args(idIssue);
		d.delete(DatabaseHelper.TABLE_PICS, "id_gallery in (select id from " + DatabaseHelper.TABLE_GALLERIES
				+ " where id_page" + PAGES_OF_ISSUE + ")", a);
		String[] children = { DatabaseHelper.TABLE_LINKS, DatabaseHelper.TABLE_GALLERIES, DatabaseHelper.TABLE_VIDEOS,
				DatabaseHelper.TABLE_SOUNDS, DatabaseHelper.TABLE_BANNERS, DatabaseHelper.TABLE_POSTITS,
				DatabaseHelper.TABLE_TEXT_ITENS };
		for (String t : children) {
			d.delete(t, "id_page" + PAGES_OF_ISSUE, a);
		}
		d.delete(DatabaseHelper.TABLE_PAGES, "id_issue = ?", a);
		d.delete(DatabaseHelper.TABLE_INDEXS, "id_issue = ?", a);
	}

	public void deleteAllPages(int idIssue) {
		boolean done = false;
		begin();
		try {
			deletePagesOf(idIssue);
			commit();
			done = true;
		} finally {
			rollbackIfOpen(done);
		}
	}

	/** One Issue (with cd) per issue having pages that match pageWhere, carrying those pages. */
	private ArrayList<Issue> issuesWithPages(String pageWhere, boolean postIts) {
		// LinkedHashMap keeps the issues in the order their first page appears, that is by
		// id_issue. A key mapped to null marks an issue whose lookup failed, so its other pages
		// are skipped without asking again. Pages of issues 4, 4 and 9 look up issue 4 only once.
		Map<Integer, Issue> byIssue = new LinkedHashMap<Integer, Issue>();
		for (Page p : queryPages(pageWhere + " order by id_issue, number, id", null)) {
			Issue i = byIssue.get(p.getIdIssue());
			if (i == null) {
				if (byIssue.containsKey(p.getIdIssue())) {
					continue;
				}
				i = getIssue(p.getIdIssue());
				byIssue.put(p.getIdIssue(), i);
				if (i == null) {
					continue;
				}
				i.setPages(new ArrayList<Page>());
			}
			// Each page takes the publication cd from its issue.
			p.setCd(i.getCd());
			if (postIts) {
				// Post-its are loaded per page, with one query each, and only for getAllPostIts.
				p.setPostIt(getAllPostIts(p.getDbId()));
			}
			i.getPages().add(p);
		}
		ArrayList<Issue> list = new ArrayList<Issue>();
		for (Issue i : byIssue.values()) {
			if (i != null) {
				list.add(i);
			}
		}
		return list;
	}

	public ArrayList<Issue> getAllFavPage() {
		// Pages with favority = 1, grouped by issue, without post-its.
		return issuesWithPages(" where favority = 1", false);
	}

	public ArrayList<Issue> getAllPostIts() {
		// Pages with at least one post-it, grouped by issue. PostItAdapter then reads the notes
		// attached here.
		return issuesWithPages(" where id in (select id_page from " + DatabaseHelper.TABLE_POSTITS + ")", true);
	}

	// ---------------------------------------------------------------- overlays, index, media

	private Link cursorToLink(Cursor c) {
		Link l = new Link();
		l.setDbId(n(c, "id"));
		l.setX(n(c, "x"));
		l.setY(n(c, "y"));
		l.setWidth(n(c, "width"));
		l.setHeight(n(c, "height"));
		l.setHref(s(c, "href"));
		l.setIdPage(n(c, "id_page"));
		l.setType(s(c, "type"));
		l.setIcon(s(c, "icon"));
		return l;
	}

	private Gallery cursorToGallery(Cursor c) {
		Gallery g = new Gallery();
		g.setDbId(n(c, "id"));
		g.setTitle(s(c, "title"));
		g.setX(n(c, "x"));
		g.setY(n(c, "y"));
		g.setWidth(n(c, "width"));
		g.setHeight(n(c, "height"));
		g.setIdPage(n(c, "id_page"));
		g.setIcon(s(c, "icon"));
		return g;
	}

	private Pic cursorToPic(Cursor c) {
		Pic p = new Pic();
		p.setDbId(n(c, "id"));
		p.setTitle(s(c, "title"));
		p.setHref(s(c, "href"));
		p.setIdGallery(n(c, "id_gallery"));
		return p;
	}

	private Video cursorToVideo(Cursor c) {
		Video v = new Video();
		v.setDbId(n(c, "id"));
		v.setX(n(c, "x"));
		v.setY(n(c, "y"));
		v.setWidth(n(c, "width"));
		v.setHeight(n(c, "height"));
		v.setHref(s(c, "href"));
		v.setIdPage(n(c, "id_page"));
		v.setLabel(s(c, "label"));
		v.setOnline(n(c, "online"));
		v.setIcon(s(c, "icon"));
		return v;
	}

	private Sound cursorToSound(Cursor c) {
		Sound so = new Sound();
		so.setDbId(n(c, "id"));
		so.setX(n(c, "x"));
		so.setY(n(c, "y"));
		so.setWidth(n(c, "width"));
		so.setHeight(n(c, "height"));
		so.setHref(s(c, "href"));
		so.setIdPage(n(c, "id_page"));
		so.setIcon(s(c, "icon"));
		return so;
	}

	public ArrayList<Index> getAllIndex(int idIssue) {
		ArrayList<Index> list = new ArrayList<Index>();
		Cursor c = db().rawQuery("select * from " + DatabaseHelper.TABLE_INDEXS + " where id_issue = ? order by id",
				args(idIssue));
		try {
			while (c.moveToNext()) {
				Index x = new Index();
				x.setDbId(n(c, "id"));
				x.setTitle(s(c, "title"));
				x.setPageId(n(c, "pageid"));
				x.setNumberPage(n(c, "number_page"));
				x.setIdIssue(n(c, "id_issue"));
				list.add(x);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public boolean haveMidias(int idIssue) {
		// Each of the three subqueries binds the issue id once, so the id is passed three times.
		// Any video, sound or gallery on any page makes the result true.
		Cursor c = db().rawQuery("select (select count(*) from " + DatabaseHelper.TABLE_VIDEOS + " where id_page" + PAGES_OF_ISSUE
				+ ") + (select count(*) from " + DatabaseHelper.TABLE_SOUNDS + " where id_page" + PAGES_OF_ISSUE
				+ ") + (select count(*) from " + DatabaseHelper.TABLE_GALLERIES + " where id_page" + PAGES_OF_ISSUE + ")",
				args(idIssue, idIssue, idIssue));
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	public Media getMedias(int idIssue) {
		Media m = new Media();
		// Loads every page with all its overlays just to collect them. Pictures are gathered
		// through their galleries, and links and banners are dropped.
		for (Page p : getAllPage(idIssue, true)) {
			m.getSounds().addAll(p.getSounds());
			m.getVideos().addAll(p.getVideos());
			for (Gallery g : p.getGalleries()) {
				m.getPics().addAll(g.getPics());
			}
		}
		return m;
	}

	public Gallery getGallery(int id) {
		Cursor c = db().rawQuery("select * from " + DatabaseHelper.TABLE_GALLERIES + " where id = ?", args(id));
		Gallery g = null;
		try {
			if (c.moveToFirst()) {
				g = cursorToGallery(c);
			}
		} finally {
			c.close();
		}
		if (g != null) {
			// Pictures are loaded only when the gallery exists.
			g.setPics(getAllPic(id));
		}
		return g;
	}

	public ArrayList<Pic> getAllPic(int idGallery) {
		ArrayList<Pic> list = new ArrayList<Pic>();
		Cursor c = db().rawQuery("select * from " + DatabaseHelper.TABLE_PICS + " where id_gallery = ? order by id",
				args(idGallery));
		try {
			while (c.moveToNext()) {
				list.add(cursorToPic(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	// ---------------------------------------------------------------- text items

	public ArrayList<TextItemSearch> searchWordInIssue(String query, int idIssue) {
		ArrayList<TextItemSearch> list = new ArrayList<TextItemSearch>();
		// Columns are aliased because both tables have columns such as id, width and height, and
		// the aliases keep them apart. Left joins keep hits whose issue or publication is gone,
		// with cd "". SQLite LIKE ignores case for ASCII letters only.
		Cursor c = db().rawQuery("select t.id as tid, t.x as tx, t.y as ty, t.width as tw, t.height as th,"
				+ " t.px as tpx, t.py as tpy, t.pagew as tpagew, t.pageh as tpageh, t.text as ttext,"
				+ " pg.id as pid, pg.pageid as ppageid, pg.number as pnumber, pg.width as pwidth,"
				+ " pg.height as pheight, pg.ed as ped, pg.id_issue as pissue, pub.cd as pcd"
				+ " from " + DatabaseHelper.TABLE_TEXT_ITENS + " t join " + DatabaseHelper.TABLE_PAGES
				+ " pg on pg.id = t.id_page left join " + DatabaseHelper.TABLE_ISSUES + " i on i.id = pg.id_issue"
				+ " left join " + DatabaseHelper.TABLE_PUBLISHS + " pub on pub.id = i.id_publish"
				+ " where pg.id_issue = ? and t.text like ? order by pg.number, t.id",
				args(idIssue, "%" + nn(query) + "%"));
		try {
			while (c.moveToNext()) {
				TextItemSearch t = new TextItemSearch();
				t.setDbId(n(c, "tid"));
				t.setX(n(c, "tx"));
				t.setY(n(c, "ty"));
				t.setWidth(n(c, "tw"));
				t.setHeight(n(c, "th"));
				t.setPx(n(c, "tpx"));
				t.setPy(n(c, "tpy"));
				t.setPagew(n(c, "tpagew"));
				t.setPageh(n(c, "tpageh"));
				t.setText(s(c, "ttext"));
				t.setIdPage(n(c, "pid"));
				t.setPageId(n(c, "ppageid"));
				t.setPageNumber(n(c, "pnumber"));
				t.setPageWidth(n(c, "pwidth"));
				t.setPageHeight(n(c, "pheight"));
				t.setEd(s(c, "ped"));
				t.setIdIssue(n(c, "pissue"));
				t.setCd(s(c, "pcd"));
				list.add(t);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Replaces all text items of a page in one transaction. Old rows are deleted first, so a null
	 * or empty list just clears them. Each item gets the page id and its new row id.
	 */
	public void createTextItens(ArrayList<TextItem> items, int idPage) {
		boolean done = false;
		begin();
		try {
			db().delete(DatabaseHelper.TABLE_TEXT_ITENS, "id_page = ?", args(idPage));
			if (items != null) {
				for (TextItem t : items) {
					ContentValues cv = geometry(t.getX(), t.getY(), t.getWidth(), t.getHeight(), idPage);
					cv.put("px", t.getPx());
					cv.put("py", t.getPy());
					cv.put("pagew", t.getPagew());
					cv.put("pageh", t.getPageh());
					cv.put("text", t.getText());
					t.setIdPage(idPage);
					t.setDbId(insert(DatabaseHelper.TABLE_TEXT_ITENS, cv));
				}
			}
			commit();
			done = true;
		} finally {
			rollbackIfOpen(done);
		}
	}

	public void createTextItensS(ArrayList<TextItem> items, int idPage) {
		createTextItens(items, idPage);
	}

	// ---------------------------------------------------------------- post-its

	private PostIt cursorToPostIt(Cursor c) {
		PostIt p = new PostIt();
		p.setDbId(n(c, "id"));
		p.setText(s(c, "text"));
		// Post-it geometry is read as float, unlike the int geometry of the other overlays.
		p.setX(f(c, "x"));
		p.setY(f(c, "y"));
		p.setWidth(f(c, "width"));
		p.setHeight(f(c, "height"));
		p.setIdPage(n(c, "id_page"));
		p.setPostId(s(c, "postid"));
		return p;
	}

	public ArrayList<PostIt> getAllPostIts(int idPage) {
		ArrayList<PostIt> list = new ArrayList<PostIt>();
		Cursor c = db().rawQuery("select * from " + DatabaseHelper.TABLE_POSTITS + " where id_page = ? order by id",
				args(idPage));
		try {
			while (c.moveToNext()) {
				list.add(cursorToPostIt(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public PostIt getPostIt(int id) {
		Cursor c = db().rawQuery("select * from " + DatabaseHelper.TABLE_POSTITS + " where id = ?", args(id));
		try {
			return c.moveToFirst() ? cursorToPostIt(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * A single insert without a transaction; the new row id is written back into p.
	 */
	public PostIt createPostIt(PostIt p) {
		ContentValues cv = new ContentValues();
		cv.put("text", p.getText());
		cv.put("x", p.getX());
		cv.put("y", p.getY());
		cv.put("width", p.getWidth());
		cv.put("height", p.getHeight());
		cv.put("id_page", p.getIdPage());
		cv.put("postid", p.getPostId());
		p.setDbId(insert(DatabaseHelper.TABLE_POSTITS, cv));
		return p;
	}

	public void updatePostIt(PostIt p) {
		// Moves a note by writing only x and y; text and postid have their own updates.
		exec("update " + DatabaseHelper.TABLE_POSTITS + " set x = ?, y = ? where id = ?", p.getX(), p.getY(), p.getDbId());
	}

	public void updatePostItText(int id, String text) {
		// nn stores "" instead of NULL.
		exec("update " + DatabaseHelper.TABLE_POSTITS + " set text = ? where id = ?", nn(text), id);
	}

	public void updatePostItId(int id, String postid) {
		exec("update " + DatabaseHelper.TABLE_POSTITS + " set postid = ? where id = ?", nn(postid), id);
	}

	public void deletePostIt(PostIt p) {
		db().delete(DatabaseHelper.TABLE_POSTITS, "id = ?", args(p.getDbId()));
	}

	// ---------------------------------------------------------------- categories

	private ArrayList<Category> queryCategories(String where, String[] a) {
		ArrayList<Category> list = new ArrayList<Category>();
		Cursor c = db().rawQuery("select * from " + DatabaseHelper.TABLE_CATEGORIES + where, a);
		try {
			while (c.moveToNext()) {
				Category cat = new Category();
				cat.setDbId(n(c, "id"));
				cat.setCategoryId(n(c, "id_cat"));
				cat.setTitle(s(c, "title"));
				cat.setImage(s(c, "image"));
				cat.setThumb(s(c, "thumb"));
				cat.setTitleEn(s(c, "title_en"));
				cat.setTitleEs(s(c, "title_es"));
				list.add(cat);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public ArrayList<Category> getAllCategoryWithPublish() {
		// Categories whose id_cat is used by at least one publication, in row order.
		return queryCategories(" where id_cat in (select category from " + DatabaseHelper.TABLE_PUBLISHS
				+ ") order by id", null);
	}

	public ArrayList<Category> getAllCategoryWithPublish(String tabId) {
		return queryCategories(" where id_cat in (select category from " + DatabaseHelper.TABLE_PUBLISHS
				+ " where type = ?) order by id", args(tabId));
	}

	private static Category category(int id, String title) {
		Category c = new Category();
		c.setCategoryId(id);
		c.setTitle(title);
		return c;
	}

	/** Spinner entries: placeholder (-1), up to n categories with publications, then "all" (0). */
	public Category[] getCategoryArray(int n) {
		// With n = 2 and five categories, the array holds the placeholder, the first two
		// categories and "all": four entries. An n of 0 or less gives just the placeholder and
		// "all".
		ArrayList<Category> list = new ArrayList<Category>();
		list.add(category(-1, context.getString(R.string.lbl_categories)));
		ArrayList<Category> cats = getAllCategoryWithPublish();
		for (int k = 0; k < cats.size() && k < n; k++) {
			list.add(cats.get(k));
		}
		list.add(category(0, context.getString(R.string.tab_all)));
		return list.toArray(new Category[list.size()]);
	}

	/** By server id (id_cat); an unknown id gives an empty category with that id. */
	public Category getCategory(int idCat) {
		ArrayList<Category> l = queryCategories(" where id_cat = ? order by id limit 1", args(idCat));
		return l.isEmpty() ? category(idCat, "") : l.get(0);
	}

	public void deleteAllCategories() {
		// Removes every row, with no transaction of its own.
		db().delete(DatabaseHelper.TABLE_CATEGORIES, null, null);
	}

	public void createCategory(Category c) {
		ContentValues cv = new ContentValues();
		cv.put("id_cat", c.getCategoryId());
		cv.put("title", c.getTitle());
		cv.put("image", c.getImage());
		cv.put("thumb", c.getThumb());
		cv.put("title_en", c.getTitleEn());
		cv.put("title_es", c.getTitleEs());
		c.setDbId(insert(DatabaseHelper.TABLE_CATEGORIES, cv));
	}

	// ---------------------------------------------------------------- banners

	private ArrayList<Banner> queryBanners(String where, String[] a) {
		ArrayList<Banner> list = new ArrayList<Banner>();
		// The caller's condition follows " where " directly, as in "id_publish = ?".
		Cursor c = db().rawQuery("select * from " + DatabaseHelper.TABLE_BANNERS + " where " + where + " order by id", a);
		try {
			while (c.moveToNext()) {
				Banner b = new Banner();
				b.setDbId(n(c, "id"));
				b.setWidth(n(c, "width"));
				b.setHeight(n(c, "height"));
				b.setLink(s(c, "link"));
				b.setType(s(c, "type"));
				b.setSrc(s(c, "src"));
				b.setMedia(s(c, "media"));
				b.setPlace(s(c, "place"));
				b.setHtml(s(c, "html"));
				b.setIdPage(n(c, "id_page"));
				b.setIdPublish(n(c, "id_publish"));
				b.setIdIssue(n(c, "id_issue"));
				list.add(b);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public ArrayList<Banner> getAllAppBanner(String place, String type) {
		return queryBanners("place = ? and type = ?", args(place, type));
	}

	public void deleteAllAppBanners() {
		// Rows with any other place value stay.
		db().delete(DatabaseHelper.TABLE_BANNERS, "place = ?", args("App"));
	}

	public Banner createBanner(Banner b) {
		// The same insert serves app, publication and page banners; each id column is stored as
		// the Banner holds it.
		ContentValues cv = new ContentValues();
		cv.put("width", b.getWidth());
		cv.put("height", b.getHeight());
		cv.put("link", b.getLink());
		cv.put("type", b.getType());
		cv.put("src", b.getSrc());
		cv.put("media", b.getMedia());
		cv.put("place", b.getPlace());
		cv.put("html", b.getHtml());
		cv.put("id_page", b.getIdPage());
		cv.put("id_publish", b.getIdPublish());
		cv.put("id_issue", b.getIdIssue());
		b.setDbId(insert(DatabaseHelper.TABLE_BANNERS, cv));
		return b;
	}

	// ---------------------------------------------------------------- permissions

	public void updatePermission(ArrayList<Permission> list) {
		if (list == null) {
			return;
		}
		boolean done = false;
		begin();
		try {
			for (Permission p : list) {
				// For each permission, sets buy to 2 on the issues of the publication with that
				// cd, leaving rows whose buy is 1. A non-empty ed limits the update to that
				// edition. All permissions share one transaction, so a permission with a cd and no
				// ed marks every issue of that publication whose buy is not 1.
				String sql = "update " + DatabaseHelper.TABLE_ISSUES + " set buy = 2 where (buy is null or buy <> 1)"
						+ " and id_publish in (select id from " + DatabaseHelper.TABLE_PUBLISHS + " where cd = ?)";
				if (p.getEd() == null || p.getEd().isEmpty()) {
					exec(sql, nn(p.getCd()));
				} else {
					exec(sql + " and ed = ?", nn(p.getCd()), p.getEd());
				}
			}
			commit();
			done = true;
		} finally {
			rollbackIfOpen(done);
		}
	}

	public void updatePermissionLogout() {
		// Resets only the value 2 that updatePermission writes; buy 1 stays.
		exec("update " + DatabaseHelper.TABLE_ISSUES + " set buy = 0 where buy = 2");
	}
}
