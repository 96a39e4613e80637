/*
 * Owns the app's SQLite schema: it creates all fourteen tables on a fresh install and moves older
 * databases forward through numbered upgrade steps. The CREATE strings, built in the static block,
 * already hold every column that the ALTER steps add. A new install at the current version
 * therefore reaches the final columns without running onUpgrade. onUpgrade applies, in ascending
 * order, each step whose number is above the stored version, through the logging execSQL wrapper.
 * Each writable connection that opens turns on foreign keys, so the cascading deletes declared on
 * page-owned tables take effect.
 */
package com.maven.mavenflip.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The version passed to SQLiteOpenHelper decides when onUpgrade runs: when the stored version is
 * lower, the framework calls it with the stored value as oldVersion. A schema change needs a
 * higher version, a new guarded block in onUpgrade, and the same column added to the matching
 * CREATE string.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	// name of the database file
	private static final String DATABASE_NAME = "MavenFlip.db";
	// any time you make changes to your database objects, you may have to
    // increase the database version
	private static final int DATABASE_VERSION = 23;
	
	/**
	 * Each public table name is the one that the CREATE, ALTER, index and update strings below are
	 * built from.
	 */
	public static final String TABLE_PUBLISHS = "publishs";
	public static final String TABLE_ISSUES = "issues";
	public static final String TABLE_PAGES = "pages";
	public static final String TABLE_LINKS = "links";
	public static final String TABLE_INDEXS = "indexs";
	public static final String TABLE_GALLERIES = "galleries";
	public static final String TABLE_PICS = "pics";
	public static final String TABLE_VIDEOS = "videos";
	public static final String TABLE_SOUNDS = "sounds";
	public static final String TABLE_CONFIGS = "configs";
	public static final String TABLE_CATEGORIES = "categories";
	public static final String TABLE_POSTITS = "postits";
	public static final String TABLE_BANNERS = "banners";
	public static final String TABLE_TEXT_ITENS = "textitens";

	/**
	 * Each of these is assigned exactly once in the static block at the end of the class, as
	 * static final fields require.
	 */
	private static final String CREATE_PUBLISHS;
	private static final String CREATE_ISSUES;
	private static final String CREATE_PAGES;
	private static final String CREATE_LINKS;
	private static final String CREATE_INDEXS;
	private static final String CREATE_GALLERIES;
	private static final String CREATE_PICS;
	private static final String CREATE_VIDEOS;
	private static final String CREATE_SOUNDS;
	private static final String CREATE_CONFIGS;
	private static final String CREATE_POSTITS;
	private static final String CREATE_CATEGORIES;
	private static final String CREATE_BANNERS;
	private static final String CREATE_TEXT_ITENS;

    /**
     * Single-column additions run only from onUpgrade; each column also appears in its table's
     * CREATE string, so a fresh database already has it. If one runs against a table that already
     * has the column, SQLite raises an error, which the execSQL wrapper logs and passes over.
     */
    private static final String ALTER_SOUND = " alter table " + TABLE_SOUNDS
            + " add icon text; ";
    private static final String ALTER_GALLERIES = " alter table " + TABLE_GALLERIES
            + " add icon text; ";
	private static final String ALTER_VIDEOS = " alter table " + TABLE_VIDEOS
			+ " add label text; ";
	private static final String ALTER_VIDEOS2 = " alter table " + TABLE_VIDEOS
			+ " add online int; ";
	private static final String ALTER_VIDEOS3 = " alter table " + TABLE_VIDEOS
			+ " add icon text; ";
    private static final String ALTER_PAGES = " alter table " + TABLE_PAGES
			+ " add  html text; ";
    private static final String ALTER_PAGES3 = " alter table " + TABLE_PAGES
			+ " add type text; ";
	private static final String ALTER_PAGE2 = " alter table " + TABLE_PAGES
			+ " add textContent text; ";
	private static final String ALTER_PAGE3 = " alter table " + TABLE_PAGES
			+ " add download_text text; ";
	private static final String ALTER_FAV = " alter table " + TABLE_ISSUES
			+ " add favority int; ";
	private static final String ALTER_FAVP = " alter table " + TABLE_PAGES
			+ " add favority int; ";
	private static final String ALTER_SKU = " alter table " + TABLE_ISSUES
			+ " add sku string; ";
	private static final String ALTER_PUBLISH = " alter table " + TABLE_PUBLISHS
			+ " add prefix text; ";
	private static final String ALTER_PUBLISH2 = " alter table " + TABLE_PUBLISHS
			+ " add about text; ";
	private static final String ALTER_PUBLISH3 = " alter table " + TABLE_PUBLISHS
			+ " add backgroundportrait text; ";
	private static final String ALTER_PUBLISH4 = " alter table " + TABLE_PUBLISHS
			+ " add backgroundlandscape text; ";
	private static final String ALTER_ISSUES = " alter table " + TABLE_ISSUES
			+ " add lastreadpage int; ";
	private static final String ALTER_CAT = " alter table " + TABLE_CATEGORIES
			+ " add title_en text; ";
	private static final String ALTER_CAT2 = " alter table " + TABLE_CATEGORIES
			+ " add title_es text; ";
	private static final String ALTER_POSTIT_POSTID = " alter table " + TABLE_POSTITS
			+ " add postid string; ";

	/**
	 * Index statements run only by upgrade steps 20 and 21; onCreate does not execute them.
	 */
	private static final String ALTER_ISSUE_SKU =
			" CREATE INDEX I_ISSUES_BY_SKU on " + TABLE_ISSUES + " ( sku ); ";
	private static final String ALTER_ISSUE_ED =
			" CREATE INDEX I_ISSUES_BY_ED on " + TABLE_ISSUES + " ( ed ); ";
	private static final String ALTER_LINK_IDPAGE =
			" CREATE INDEX I_LINKS_BY_IDPAGE on " + TABLE_LINKS + " ( id_page ); ";
	private static final String ALTER_GAL_IDPAGE =
			" CREATE INDEX I_GAL_BY_ED on " + TABLE_GALLERIES + " ( id_page ); ";
	private static final String ALTER_VIDEOS_IDPAGE =
			" CREATE INDEX I_VIDEOS_BY_SKU on " + TABLE_VIDEOS + " ( id_page ); ";
	private static final String ALTER_SOUND_IDPAGE =
			" CREATE INDEX I_SOUNDS_BY_ED on " + TABLE_SOUNDS + " ( id_page ); ";

	/**
	 * Data rewrites for step 22: issues with download_status 1 become 10 and those with 2 become
	 * 30, and other values stay as they are. The two updates touch separate rows, so their order
	 * does not matter.
	 */
	private static final String UPDATE_DOWNLOADS =
			" update " + TABLE_ISSUES + " set download_status = 10 where download_status = 1";
	private static final String UPDATE_DOWNLOADS2 =
			" update " + TABLE_ISSUES + " set download_status = 30 where download_status = 2";

	// the main constructor
    public DatabaseHelper(Context context) {
		// The null factory selects the default cursor factory; SQLiteOpenHelper opens the file on
		// the first getReadableDatabase or getWritableDatabase call, and that is when onCreate or
		// onUpgrade, and then onOpen, run.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * This is called when the database is first created. Usually you
	 * should call createTable statements here to create the tables that will
	 * store your data.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Tables are created in a fixed order, with galleries before pics, the table that refers
		// to it.
		try {
			// creates the data table
			db.execSQL(CREATE_PUBLISHS);
			db.execSQL(CREATE_ISSUES);
			db.execSQL(CREATE_PAGES);
			db.execSQL(CREATE_LINKS);
			db.execSQL(CREATE_INDEXS);
			db.execSQL(CREATE_GALLERIES);
			db.execSQL(CREATE_PICS);
			db.execSQL(CREATE_VIDEOS);
			db.execSQL(CREATE_SOUNDS);
			db.execSQL(CREATE_CONFIGS);
			db.execSQL(CREATE_CATEGORIES);
			db.execSQL(CREATE_POSTITS);
			db.execSQL(CREATE_BANNERS);
			db.execSQL(CREATE_TEXT_ITENS);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Runs one statement for onUpgrade, logging it first and printing any exception instead of
	 * rethrowing it. A failing step therefore does not stop the later steps, and onUpgrade still
	 * returns normally, after which SQLiteOpenHelper records the new version.
	 */
	public void execSQL (SQLiteDatabase db, String sql) {
		try {
			Log.d(DatabaseHelper.class.getName(), "Executing " + sql);
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	/**
	 * This is called when your application is upgraded and it has a higher version
	 * number. This allows you to adjust the various data to match the new version
	 * number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to " + newVersion
						+ ", which will destroy all old data");

		// The steps are cumulative: each block runs when the stored version is below its number. A
		// database at version 20 runs the blocks for 21, 22 and 23 in that order, adding the
		// id_page indexes, remapping download_status and then adding postits.postid.
		if (oldVersion < 2) {
			execSQL(db, CREATE_LINKS);
		}
		if (oldVersion < 3) {
			execSQL(db, CREATE_INDEXS);
		}
		if (oldVersion < 4) {
			// Galleries come before pics in this step as well, since pics holds a foreign key to
			// galleries.
			execSQL(db, CREATE_GALLERIES);
			execSQL(db, CREATE_PICS);
		}
		if (oldVersion < 5) {
			execSQL(db, CREATE_VIDEOS);
		}
		if (oldVersion < 6) {
			execSQL(db, CREATE_SOUNDS);
			execSQL(db, CREATE_CONFIGS);
		}
		if (oldVersion < 7) {
			execSQL(db, CREATE_CATEGORIES);
			execSQL(db, CREATE_POSTITS);
			execSQL(db, CREATE_BANNERS);
		}
		if (oldVersion < 8) {
			execSQL(db, ALTER_PAGES);
			execSQL(db, ALTER_VIDEOS);
		}
		if (oldVersion < 9) {
			execSQL(db, ALTER_FAV);
		}
		if (oldVersion < 10) {
			execSQL(db, ALTER_FAVP);
		}
		if (oldVersion < 11) {
			// The text items table and the pages textContent column arrive together in step 11.
			execSQL(db, CREATE_TEXT_ITENS);
			execSQL(db, ALTER_PAGE2);
		}
		if (oldVersion < 12) {
			execSQL(db, ALTER_PUBLISH);
		}
		if (oldVersion < 13) {
			execSQL(db, ALTER_PUBLISH2);
		}
		if (oldVersion < 14) {
			execSQL(db, ALTER_PAGES3);
			execSQL(db, ALTER_VIDEOS2);
		}
		if (oldVersion < 15) {
			execSQL(db, ALTER_ISSUES);
		}
		if (oldVersion < 16) {
			execSQL(db, ALTER_PAGE3);
		}
		if (oldVersion < 17) {
			execSQL(db, ALTER_CAT);
			execSQL(db, ALTER_CAT2);
		}
		if (oldVersion < 18) {
			execSQL(db, ALTER_PUBLISH3);
			execSQL(db, ALTER_PUBLISH4);
			execSQL(db, ALTER_VIDEOS3);
			execSQL(db, ALTER_SOUND);
			execSQL(db, ALTER_GALLERIES);
		}
		if (oldVersion < 19) {
			execSQL(db, ALTER_SKU);
		}
		if (oldVersion < 20) {
			execSQL(db, ALTER_ISSUE_SKU);
			execSQL(db, ALTER_ISSUE_ED);
		}
		if (oldVersion < 21) {
			execSQL(db, ALTER_LINK_IDPAGE);
			execSQL(db, ALTER_GAL_IDPAGE);
			execSQL(db, ALTER_VIDEOS_IDPAGE);
			execSQL(db, ALTER_SOUND_IDPAGE);
		}
		if (oldVersion < 22) {
			// The version guard makes this remap run once; reopening a database already at 22 or
			// above does not apply it again.
			execSQL(db, UPDATE_DOWNLOADS);
			execSQL(db, UPDATE_DOWNLOADS2);
		}
		// This is the newest step; a step added after it also needs DATABASE_VERSION raised to at
		// least its number, or it will never run.
		if (oldVersion < 23) {
			execSQL(db, ALTER_POSTIT_POSTID);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite leaves foreign keys off by default and the setting applies per connection, so it
		// is set on every open. Without it, the ON DELETE CASCADE clauses on galleries, pics,
		// videos, sounds, postits and text items would not remove child rows. Read-only
		// connections are skipped.
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}


	static {
		// Database creation SQL statement
		CREATE_PUBLISHS = " create table " + TABLE_PUBLISHS
				+ " ( id integer primary key autoincrement,  "
				+ "cd text ,"
				+ "title"  + " text ,"
				+ " cover text, "
				+ "customer text , "
				+ "searchtxt text, "
				+ "type text, "
				+ "category int, "
				+ "periodicity text, "
				+ "prefix text, "
				+ "about text, "
				+ "backgroundportrait text, "
				+ "backgroundlandscape text"
				+ ");";

		// Issues point at their publish through id_publish with no foreign key declared, so no
		// cascade applies between them. The string ends with a second statement that indexes
		// id_publish.
		CREATE_ISSUES = " create table " + TABLE_ISSUES 
				+ " ( id integer primary key autoincrement,  "
				+ "ed text ,"
				+ "number text,"
				+ " title text,"
				+ " periodicity text ,"
				+ " date long,  "
				+ " preview text,   "
				+ " cover text, "
				+ " idMaven text, "
				+ " acesso text, "
				+ " id_publish integer, "
				+ " download_status integer,   "
				+ "download_max integer, "
				+ "download_actual integer, "
				+ "datadesc text, "
				+ " datatxt text, "
				+ " searchtxt text,"
				+ " linkshare text,"
				+ " metatags text,"
				+ " description text,"
				+ " price text,"
				+ " priceplay text,"
				+ " buy integer, "
				+ " favority int, "
				+ " lastreadpage int, "
				+ " sku string );"
				+ " CREATE INDEX I_ISSUES_BY_PUBLISH on " + TABLE_ISSUES + " ( id_publish ); ";
				
		// Pages point at their issue through id_issue, also without a foreign key. The child
		// tables reference the row id here, not pageid. The string ends with a second statement
		// that indexes id_issue.
		CREATE_PAGES = " create table " + TABLE_PAGES 
				+ " ( id integer primary key autoincrement,  "
				+ "ed text ,"
				+ " image text ,"
				+ " thumb text,  "
				+ "width integer,  "
				+ " height integer , "
				+ "pageid integer , "
				+ "download integer, "
				+ "download_thumb integer, "
				+ "id_issue integer, "
				+ "number int, "
				+ "texturl text, "
				+ "xmlurl text, "
				+ "html text, "
				+ "type text, "
				+ "favority int, "
				+ "textContent text, "
				+ "download_text text  "
				+ " );"
				+ " CREATE INDEX I_PAGES_BY_ISSUES on " + TABLE_PAGES + " ( id_issue ); ";
		
		// Links carry id_page but declare no foreign key, unlike galleries and videos, so a page
		// delete does not cascade to them.
		CREATE_LINKS = " create table " + TABLE_LINKS 
				+ " ( id integer primary key autoincrement,  "
				+ "x"  + " int ,"
				+ " y" + " int,"
				+ " width int,"
				+ "height int,"
				+ "href text,"
				+ "id_page integer,"
				+ "type text,"
				+ "icon text"
				+ " ); ";

		// Index entries are tied to an issue only through id_issue, with no constraint declared.
		CREATE_INDEXS = " create table " + TABLE_INDEXS 
				+ " ( id integer primary key autoincrement,  "
				+ "title"  + " text,  "
				+ " pageid integer , "
				+ "number_page integer , "
				+ "id_issue integer"
				+ " ); ";

		// Once foreign keys are on, deleting a page removes its galleries, and the cascade on pics
		// then removes their pictures too.
		CREATE_GALLERIES = " create table " + TABLE_GALLERIES
				+ " ( id integer primary key autoincrement,  "
				+ "title"  + " text ,"
				+ " x" + " int,"
				+ " y" + " int,  "
				+ "width int,  "
				+ " height int,  "
				+ " id_page int, "
				+ " icon text, "
				+ "FOREIGN KEY(id_page) REFERENCES "+TABLE_PAGES+"(id) ON DELETE CASCADE"
				+ " ); ";
		
		CREATE_PICS = " create table " + TABLE_PICS 
				+ " ( id integer primary key autoincrement,  "
				+ "title"  + " text ,"
				+ " href text,  "
				+ "id_gallery int,"
				+ "FOREIGN KEY(id_gallery) REFERENCES "+TABLE_GALLERIES+"(id) ON DELETE CASCADE"
				+ " ); ";

		CREATE_VIDEOS = " create table " + TABLE_VIDEOS 
				+ " ( id integer primary key autoincrement,  "
				+ "x"  + " int ,"
				+ " y" + " int,  "
				+ "width int,  "
				+ " height int, "
				+ " href text, "
				+ " id_page int, "
				+ " label text, "
				+ " online int, "
				+ " icon text, "
				+ "FOREIGN KEY(id_page) REFERENCES "+TABLE_PAGES+"(id) ON DELETE CASCADE"
				+ " ); ";

		CREATE_SOUNDS = " create table " + TABLE_SOUNDS
				+ " ( id integer primary key autoincrement,  "
				+ "x"  + " int ,"
				+ " y" + " int,  "
				+ "width int,  "
				+ " height int, "
				+ " href text,"
				+ " id_page int,"
				+ " icon text,"
				+ "FOREIGN KEY(id_page) REFERENCES "+TABLE_PAGES+"(id) ON DELETE CASCADE"
				+ " ); ";		

		// Key and value are both text, and key has no unique constraint, so the same key can be
		// stored more than once.
		CREATE_CONFIGS = " create table " + TABLE_CONFIGS 
				+ " ( id integer primary key autoincrement,  "
				+ "key"  + " text ,"
				+ " value text "
				+ " ); ";
		
		CREATE_CATEGORIES = " create table " + TABLE_CATEGORIES 
				+ " ( id integer primary key autoincrement,  "
				+ "id_cat int,  "
				+ "title"  + " text ,"
				+ " image text, "
				+ "thumb text, "
				+ "title_en text, "
				+ "title_es text "
				+ " ); ";

		// Postit coordinates and sizes are float, while the other overlay tables use int.
		CREATE_POSTITS = " create table " + TABLE_POSTITS
				+ " ( id integer primary key autoincrement,  "
				+ "text"  + " text ,"
				+ " x" + " float,"
				+ " y" + " float,  "
				+ "width float,  "
				+ " height float,  "
				+ " id_page int, "
				+ "postid text, "
				+ "FOREIGN KEY(id_page) REFERENCES "+TABLE_PAGES+"(id) ON DELETE CASCADE"
				+ " ); ";

		// A banner can refer to a page, a publish or an issue through plain integer columns, and
		// none of them is enforced as a foreign key.
		CREATE_BANNERS = " create table " + TABLE_BANNERS
				+ " ( id integer primary key autoincrement,  "
				+ "width int,  "
				+ " height int,   "
				+ "link text,   "
				+ "type text,   "
				+ "src text,   "
				+ "media text,   "
				+ "place text,   "
				+ "html text,   "
				+ "id_page int,   "
				+ "id_publish int,   "
				+ "id_issue int "
				+ " ); ";
				
		// Besides its own box, each text item stores px, py and the page size pagew and pageh as
		// ints, and it is removed by the cascade when its page is deleted.
		CREATE_TEXT_ITENS = " create table " + TABLE_TEXT_ITENS
				+ " ( id integer primary key autoincrement,  "
				+ "x"  + " int ,"
				+ " y" + " int,  "
				+ "width int,  "
				+ " height int, "
				+ "px"  + " int ,"
				+ " py" + " int,  "
				+ "pagew int,  "
				+ " pageh int,  "
				+ " id_page int, "
				+ " text text ,"
				+ "FOREIGN KEY(id_page) REFERENCES "+TABLE_PAGES+"(id) ON DELETE CASCADE"
				+ " ); ";
	}

}
