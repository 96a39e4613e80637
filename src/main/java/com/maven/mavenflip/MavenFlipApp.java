/*
 * Holds process-wide state for the app: theme drawables, a read-only and a write Repository,
 * feature and login flags taken from resources and stored config, cached Analytics trackers and
 * the DownloaderController. onCreate loads the theme, opens both repositories, sets both loading
 * flags and starts an UpdateDataDownloader, then reads config and finally registers a connectivity
 * receiver. The receiver starts another update only while both loading flags are false, so a
 * finished update has to clear them before a reconnect can refresh data again. registerInMavenFlip
 * stores the MAVEN_ID the install service returns, and the push-token and post-it tasks send
 * nothing while mavenID is empty. Network calls run in AsyncTasks or, for DownloadPermission, on
 * the caller's thread, and their results are written back through the repositories.
 */
package com.maven.mavenflip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.DownloaderController;
import com.maven.mavenflip.downloader.UpdateDataDownloader;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Permission;
import com.maven.mavenflip.model.PostIt;
import com.maven.mavenflip.model.PostItJson;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;
import com.maven.mavenflip.parser.PermissionXmlParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class MavenFlipApp extends Application {

	/**
	 * Identifies the tracker to use for tracking.
	 */
	public static enum TrackerName {
		/**
		 * Keys for mTrackers; each constant gets its own Tracker, but getTracker builds every one
		 * from the same property id.
		 */
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
	}

	/**
	 * Null until an activity calls setCurrentActivity; the no-argument hideSoftKeyboard acts on
	 * whatever activity is stored here.
	 */
	private Activity mCurrentActivity = null;

	public boolean isLogin = false;

	private Repository datasourcereadonly;

	private Repository datasourceWrite;

	public int maxTextureSize = 0;

	/**
	 * Set to true, together with loadingPublishs, just before an UpdateDataDownloader starts; the
	 * connectivity receiver starts a new run only when both are false.
	 */
	public boolean loadingIssues = false;

	public boolean loadingPublishs = false;

	public ArrayList<Page> pages = null;

	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public Issue actualIssue;

	public Drawable background;

	public Drawable backgroundLand;

	public Drawable logo;

	public Drawable publishDefault;
	
	public String lastcd = "";

	private DownloaderController downloaderController;

	public boolean newsOn;

	public String pushUrl;

	public boolean loginOn;

	public boolean languageOn;

	public String installUrl;

	public Theme mavenTheme;

	public String TAG_DEBUG = "MAVENFLIP";

	public String mavenID = "";

	public Boolean allowRegister = false;

	public Boolean allowForget = false;

	public Boolean isPermission = false;
	
	public String id = "";
	
	public String tipo = ""; 

	/**
	 * Creates at most one Tracker per TrackerName on first request and returns the cached one
	 * afterwards; synchronized so that two threads asking for the same key at once cannot each
	 * build and store a tracker.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(PROPERTY_ID);
			t.enableExceptionReporting(true);
			t.setAppVersion("1.51-MAVEN");

			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Property ID.
	 */
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	/**
	 * Map of all trackers.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public IInAppBillingService mService;

	/**
	 * Theme loading sits in its own try block, so a theme failure still lets the repositories,
	 * downloader and receiver be set up; theme drawables are loaded only when the theme has a
	 * non-empty URL, otherwise background, logo and the rest stay null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		try {

			mavenTheme = new Theme();

			mavenTheme.loadTheme(this);

			if (mavenTheme.getSystemBarWhite()) {
				setTheme(android.R.style.Theme_Holo_Light);
			}

			if (!mavenTheme.getUrlTheme().isEmpty()) {
				this.loadThemeImages();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both repositories are created and opened here; the lazy getters below only create new
		// ones if these fields are null.
		datasourcereadonly = new Repository(this, true);
		datasourcereadonly.open();

		datasourceWrite = new Repository(this, false);
		datasourceWrite.open();

		// The flags go up before the downloader starts so that a connectivity broadcast arriving
		// during this first run does not launch a second, parallel update.
		loadingPublishs = true;
		loadingIssues = true;

		new UpdateDataDownloader(this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);

		downloaderController = new DownloaderController(this);

		// Each feature is switched on by a non-empty string resource; languageOn needs more than
		// one entry in locale_array, so a single-locale build hides language choice.
		this.loginOn = !getResources().getString(R.string.loginWebservice)
				.equals("");

		this.languageOn = getResources().getStringArray(R.array.locale_array).length > 1;

		this.newsOn = !getResources().getString(R.string.urlNews)
				.equals("");

		System.out.println("Densidade : "
				+ getResources().getDisplayMetrics().density);
		
		
		System.out.println("Screen Size : "
				+ getSizeName(this));
		
		System.out.println("foto size  : "+ getResources().getString(R.string.foto_size)); 
				

		// LOGIN must equal "TRUE" exactly, while allowRegister and allowForget accept any letter
		// case, and isPermission is set by any non-empty permissionUrl.
		if (getDatasourcereadonly().getConfig("LOGIN").equals("TRUE")) {
			isLogin = true;

		}
		String language = getDatasourcereadonly().getConfig("LANGUAGE");
		if (!language.equals("")) 
		{
			// A stored LANGUAGE overrides the device locale for this process each time the app
			// starts.
			setDefaultLocale(this, new Locale(language));
		}

		if (getDatasourcereadonly().getConfig("allowRegister").equalsIgnoreCase(
				"true")) {
			allowRegister = true;

		}

		if (getDatasourcereadonly().getConfig("allowForget").equalsIgnoreCase(
				"true")) {
			allowForget = true;

		}

		if (!getDatasourcereadonly().getConfig("permissionUrl")
				.equalsIgnoreCase("")) {
			isPermission = true;

		}
		
		// Registered last because onReceive calls getDownloaderController(), which must already
		// hold the controller created above.
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			this.registerReceiver(broadcastReceiver, intentFilter);
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * For each of four images it decodes the file under filesDir/Theme when it exists and
	 * otherwise uses the bundled drawable; the landscape background falls back to the same fundo
	 * drawable as the portrait one. An exception stops the sequence, so images after the failing
	 * one keep their previous values.
	 */
	public void loadThemeImages() {
		try {
			File fundo = new File(this.getFilesDir() + "/Theme/fundo.jpg");
			System.out.println("mavenflip - carregando tema "
					+ fundo.getAbsolutePath() + "/" + fundo.exists());
			if (fundo.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(fundo
						.getAbsolutePath());
				background = new BitmapDrawable(getResources(), bitmap);

			} else {
				background = getResources().getDrawable(R.drawable.fundo);
			}

			File fundoLand = new File(this.getFilesDir()
					+ "/Theme/fundo-land.jpg");
			if (fundoLand.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(fundoLand
						.getAbsolutePath());
				backgroundLand = new BitmapDrawable(getResources(), bitmap);
			} else {
				backgroundLand = getResources().getDrawable(R.drawable.fundo);
			}

			File logoFile = new File(this.getFilesDir() + "/Theme/logo.png");
			if (logoFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(logoFile
						.getAbsolutePath());
				logo = new BitmapDrawable(getResources(), bitmap);
			} else {
				logo = getResources().getDrawable(R.drawable.logo);
			}

			File publishFile = new File(this.getFilesDir()
					+ "/Theme/publish_default.png");
			if (publishFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(publishFile
						.getAbsolutePath());
				publishDefault = new BitmapDrawable(getResources(), bitmap);
			} else {
				publishDefault = getResources().getDrawable(
						R.drawable.publish_default);
			}
		} catch (Exception e) {
			System.out.println("mavenflip - Erro ao instalar temas "
					+ e.getMessage());
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Reads MAVEN_ID and, if it contains line breaks, saves the stripped value back; for example
	 * "abc\n" is stored as "abc" and no registration follows. A new registration starts only when
	 * the id is empty, installURL is set and at least one of the cd or ep resources is non-empty.
	 */
	public void registerInstallMavenId() {
		this.mavenID = getDatasourcereadonly().getConfig("MAVEN_ID");
		String installURL = getDatasourcereadonly().getConfig("installURL");

		if (mavenID.contains("\n")) {
			getDatasourcereadonly().setConfig("MAVEN_ID",
					mavenID.replace("\n", ""));
			mavenID = mavenID.replace("\n", "");
		}
		if (mavenID.equals("") && installURL != null
				&& !installURL.equals("")
				&& (
				(!getApplicationContext().getResources().getString(R.string.cd)
						.equals("") || !getApplicationContext().getResources()
						.getString(R.string.ep).equals("")))) {
			this.registerInMavenFlip();
		}
	}

	public void registerInMavenFlip() {
		new AsyncTask() {
			@Override
			protected String doInBackground(Object[] params) {

				URL url;
				URLConnection conn;
				String msg = "";
				try {
					String installURL = getDatasourcereadonly().getConfig(
							"installURL");

					String versionName = getApplicationContext()
							.getPackageManager().getPackageInfo(
									getApplicationContext().getPackageName(), 0).versionName;
					// User, device and version are URL-encoded; the cd and ep values are appended
					// exactly as they appear in resources.
					String URLwebservice = installURL
							+ "?user="
							+ URLEncoder.encode(getUsername(), "UTF-8")
							+ "&device="
							+ URLEncoder.encode(getDeviceName(), "UTF-8")
							+ "&tipo=I&versao="
							+ URLEncoder.encode(versionName, "UTF-8");

					if (!getApplicationContext().getResources().getString(
							R.string.cd).equals("")) {
						URLwebservice += "&cd="
								+ getApplicationContext().getResources()
										.getString(R.string.cd);
					} else if (!getApplicationContext().getResources()
							.getString(R.string.ep).equals("")) {
						URLwebservice += "&ep="
								+ getApplicationContext().getResources()
										.getString(R.string.ep);

					}

					url = new URL(URLwebservice);

					Log.e(TAG_DEBUG, URLwebservice);

					conn = url.openConnection();
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(15000);
					conn.connect();

					InputStream is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;
					try {
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Every read line had "\n" appended and all of them are removed here, so a
					// body "ab" then "cd" on two lines becomes the id "abcd".
					String response = sb.toString();
					response = response.replace("\n", "");
					getDatasourcereadonly().setConfig("MAVEN_ID", response);
					mavenID = response;

					Log.e(TAG_DEBUG, response);
					msg = "response";

					// The push token is sent only after mavenID has been assigned, because the
					// registration task does nothing while mavenID is empty.
					if (!getDatasourcereadonly().getConfig("GCM_ID").isEmpty()) {

						String token = getDatasourcereadonly().getConfig(
								"GCM_ID");
						sendRegistrationIdToBackend(token);

					}

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

		}.execute(null, null, null);
	}

	/**
	 * On each connectivity change while online, it starts an update if none is in progress and
	 * always asks the controller to restart pending downloads; offline broadcasts are ignored.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			connMgr.getAllNetworkInfo();

			if (isOnline()) {

				if (!loadingPublishs && !loadingIssues) {
					loadingPublishs = true;
					loadingIssues = true;

					new UpdateDataDownloader(MavenFlipApp.this)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}

				getDownloaderController().restartDownload();
			}
		}
	};

	/**
	 * True only when there is an active network and it reports connected; no active network gives
	 * false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps only the size bits of screenLayout, so a large screen maps to "large" whatever its
	 * other layout flags; any value outside the four sizes gives "undefined". Only used for the
	 * startup log.
	 */
	private static String getSizeName(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout;

		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			return "small";
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			return "normal";
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			return "large";
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return "xlarge";
		default:
			return "undefined";
		}
	}

	public DownloaderController getDownloaderController() {
		return downloaderController;
	}

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public void setCurrentActivity(Activity mCurrentActivity) {
		this.mCurrentActivity = mCurrentActivity;
	}

	/**
	 * Any exception is swallowed, for example when the activity is null or no view has focus, so
	 * getCurrentFocus() returns null; the keyboard then simply stays as it is.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity
					.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception ex) {

		}
	}

	public void hideSoftKeyboard() {
		hideSoftKeyboard(mCurrentActivity);
	}

	/**
	 * Sets the JVM default locale and pushes a Configuration holding only that locale into the
	 * context's resources, so later resource lookups use the new language.
	 */
	public void setDefaultLocale(Context context, Locale locale) {

		Locale.setDefault(locale);
		Configuration appConfig = new Configuration();
		appConfig.locale = locale;
		context.getResources().updateConfiguration(appConfig,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Creates a Repository when the field is null but does not call open() on it, unlike onCreate.
	 */
	public Repository getDatasourcereadonly() {
		if (this.datasourcereadonly == null) {
			this.datasourcereadonly = new Repository(this, true);
		}
		return datasourcereadonly;
	}

	public Repository getDatasourceWrite() {
		if (this.datasourceWrite == null) {
			this.datasourceWrite = new Repository(this, false);
		}
		return datasourceWrite;
	}

	/**
	 * Deletes children before their directory, since File.delete() cannot remove a non-empty
	 * directory; the results of delete() are not checked.
	 */
	void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				DeleteRecursive(child);
			}
		}

		fileOrDirectory.delete();
	}

	/**
	 * Cancels the running download first so no more files are written for this issue, then resets
	 * its download status and progress to 0, deletes its page rows and removes the folder
	 * filesDir/<publish cd>/<issue ed>/, for example files/X/12/ for cd "X" and ed 12.
	 */
	public void deleteIssue(int id_issue) {

		getDownloaderController().cancelDownloadIssue(id_issue);

		Repository datasource = getDatasourceWrite();

		Issue i = datasource.getIssue(id_issue);

		Publish p = datasource.getPublish(i.getIdPublish());

		i.setDownloadStatus(0);
		i.setDownloadActual(0);
		datasource.deleteAllPages(i.getDbId());
		datasource.updateIssueDownload(i);

		File file = new File(getFilesDir() + "/" + p.getCd() + "/"
				+ i.getEd() + "/");
		if (file.exists()) {
			DeleteRecursive(file);
		}

	}

	/**
	 * Uses the first account of type com.google and returns the part before "@", so "name@host"
	 * gives "name"; with no such account it returns "".
	 */
	public String getUsername() {
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<String>();

		for (Account account : accounts) {
			possibleEmails.add(account.name);
		}

		String returnvalue = "";

		if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
			String email = possibleEmails.get(0);
			String[] parts = email.split("@");

			if (parts.length > 0 && parts[0] != null)
				returnvalue = parts[0];
			else
				returnvalue = null;
		}
		return returnvalue;
	}

	/**
	 * When the model already starts with the manufacturer it returns the model alone, else both
	 * joined; manufacturer "acme" and model "X1" give "Acme X1", model "acme X1" gives "Acme X1".
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	public String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Upper-cases only the first character and leaves the rest untouched; null or empty input
	 * yields "".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public void sendRegistrationIdToBackend(String token) {
		new sendRegistrationIdToBackendASyncTask(token).execute();
	}

	public void sendPostit(PostIt postIt, Integer pageid) {

		new sendPostIt(postIt, pageid).execute();
	}

	public void onResume() {
		if (!loadingPublishs && !loadingIssues) {

		}
	}

	/**
	 * Runs the request on the calling thread, so it must be called off the main thread. It posts
	 * USER and PASSWORD from config, streams the reply into the private file permission.xml,
	 * parses that file and stores the list when the parser returns one; any exception is printed
	 * and nothing is stored.
	 */
	public void DownloadPermission(Context context) {
		try {
			String strURL = getDatasourcereadonly().getConfig(
					"permissionUrl");

			URL url = new URL(strURL);

			URLConnection conn = url.openConnection();
			conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout)); // milliseconds
			conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout)); // milliseconds
			// Enabling output makes the connection send the form body below as a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.connect();
			// The user and password go in the POST body, out of the URL
			conn.getOutputStream().write(("username="
					+ URLEncoder.encode(getDatasourcereadonly().getConfig("USER"), "UTF-8")
					+ "&senha="
					+ URLEncoder.encode(getDatasourcereadonly().getConfig("PASSWORD"), "UTF-8")).getBytes("UTF-8"));

			// Download the permission file
			InputStream in = new BufferedInputStream(conn.getInputStream());

			conn.getContentLength();

			OutputStream output = context.openFileOutput("permission.xml",
					Context.MODE_PRIVATE);

			// Copies the reply in chunks of up to 51200 bytes (50 * 1024) until read() returns -1.
			byte data[] = new byte[50 * 1024];
			long total = 0;
			int count;
			while ((count = in.read(data)) != -1) {
				total += count;

				output.write(data, 0, count);
			}

			output.flush();

			// Close connection
			output.close();
			in.close();

			InputStream is = context.openFileInput("permission.xml");
			PermissionXmlParser perParser = new PermissionXmlParser();

			ArrayList<Permission> permissions = perParser.parseXml(is);

			if (permissions != null) {
				// The cast requires the given context to be this application object; any other
				// context throws ClassCastException, caught below.
				this.datasourcereadonly = ((MavenFlipApp) context)
						.getDatasourcereadonly();

				this.datasourcereadonly.updatePermission(permissions);
			}

		} catch (Exception ex) {
			try {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Represents an asynchronous registration task used to register the GCM
	 * token.
	 */
	private class sendRegistrationIdToBackendASyncTask extends
			AsyncTask<Void, Void, Void> {
		/**
		 * GCM token passed in by sendRegistrationIdToBackend, sent as is in the query string.
		 */
		String token;

		public sendRegistrationIdToBackendASyncTask(String token) {
			this.token = token;
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Skips the request while mavenID is empty. Otherwise it calls pushURL with chave and
		 * token, adding cd when that resource is non-empty, else ep, else nothing; the response is
		 * read and discarded.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			URL url;
			URLConnection conn;
			String line = null;
			try {
				if (!mavenID.isEmpty()) {
					String pushURL = getDatasourcereadonly().getConfig(
							"pushURL");

					String URLwebservice = "";
					if (!getResources().getString(R.string.cd).isEmpty()) {
						URLwebservice = pushURL + "?chave=" + mavenID
								+ "&token=" + token + "&cd="
								+ getResources().getString(R.string.cd);

					} else if (!getResources().getString(R.string.ep).isEmpty()) {
						URLwebservice = pushURL + "?chave=" + mavenID
								+ "&token=" + token + "&ep="
								+ getResources().getString(R.string.ep);
					} else {
						URLwebservice = pushURL + "?chave=" + mavenID
								+ "&token=" + token;
					}

					url = new URL(URLwebservice);

					Log.e(TAG_DEBUG, URLwebservice);

					conn = url.openConnection();
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(15000);
					conn.connect();

					InputStream is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					try {
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					System.out.println("TOKEN GCM PUSH: " + token);
				} else {
					System.out
							.println("SEM MAVEN ID: Ainda n\u00e3o registrado na Maven.");
				}
			} catch (Exception ex) {
				line = "Error :" + ex.getMessage();
			}

			return null;
		}
	}

	/**
	 * Sends a post-it to the backend and stores the id it returns.
	 */
	public class sendPostIt extends AsyncTask<Void, Void, Void> {
		private final PostIt postIt;
		private final Integer pageid;

		public sendPostIt(PostIt postIt, Integer pageid) {
			this.postIt = postIt;
			this.pageid = pageid;
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Needs a non-empty mavenID. It builds a PostItJson from the post-it's text and x/y
		 * position with a fixed 100 by 100 size and tipo "P", wraps it in a one-element JSON array
		 * and sends it URL-encoded as the data parameter of the postIt URL.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			URL url;
			URLConnection conn;

			try {
				if (!mavenID.isEmpty()) {
					String postItURL = getDatasourcereadonly().getConfig(
							"postIt");

					getDatasourcereadonly().getAllPostIts();

					PostItJson PIJson = new PostItJson();
					PIJson.setChave(mavenID);
					PIJson.setDevice(getDeviceName());
					PIJson.setPg(String.valueOf(pageid));
					PIJson.setDescricao(this.postIt.getText());
					PIJson.setTop(String.valueOf(this.postIt.getY()));
					PIJson.setLeft(String.valueOf(this.postIt.getX()));
					PIJson.setHeight("100");
					PIJson.setWidth("100");
					PIJson.setTipo("P");

					Gson gson = new Gson();

					String json = "[" + gson.toJson(PIJson) + "]";

					String URLwebservice = postItURL + "?data="
							+ (URLEncoder.encode(json, "UTF-8"));

					url = new URL(URLwebservice);

					Log.e(TAG_DEBUG, "POSTIT: " + URLwebservice);

					conn = url.openConnection();
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(15000);
					conn.connect();

					InputStream is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;
					try {
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					String response = sb.toString();

					System.out.println("postid: " + response);

					// Takes the text after the first colon up to the next double quote, so a reply
					// x:42" yields "42"; a reply without a colon throws an index error, which the
					// catch below absorbs and the post-it keeps its old id.
					String postid = response.split(":")[1].split("\"")[0];

					// Writes through the write repository opened in onCreate, keyed by the
					// post-it's local database id.
					datasourceWrite
							.updatePostItId(this.postIt.getDbId(), postid);

				} else {
					System.out
							.println("SEM MAVEN ID: Ainda n\u00e3o registrado na Maven.");
				}
			} catch (Exception ex) {
				String line = "Error :" + ex.getMessage();
			}

			return null;
		}
	}

}
