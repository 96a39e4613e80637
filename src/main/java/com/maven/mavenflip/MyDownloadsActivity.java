/*
 * Lists the user's downloaded issues, favourite issues, favourite pages and post-its in horizontal
 * lists, and shows a message text in place of any list that is empty. While a downloaded issue has
 * status 10 or 20, a Timer polls every 3 s after a 2 s delay and refreshes the downloads adapter
 * on the UI thread. Polling stops in onPause and starts again in onResume once it has been
 * started. updateAllGrids reloads the other three lists from the repository on every resume and
 * after a login change. openViewIssue either queues an issue for download or opens the reader, and
 * the login menu items and the subscriber area follow App.loginOn and App.isLogin.
 */
package com.maven.mavenflip;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.FavPagesAdapter;
import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.adapter.PostItAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MyDownloadsActivity extends MavenFlipBaseActivity {

	private HorizontalListView gridMyDownloads;
	private HorizontalListView gridFavorities;
	private HorizontalListView gridFavoritiesPages;
	private HorizontalListView gridPostits;
	private Repository datasource;

	private TextView textMyDownloads;
	private TextView textFavorities;
	private TextView textFavoritiesPages;
	private TextView textPostits;
	/**
	 * Set when polling first starts and not cleared in this class, so every later onResume
	 * restarts the timer.
	 */
	private boolean indownload;
	/**
	 * Null means no polling is running; startUpdate creates a timer only when this is null, which
	 * keeps a second timer from starting.
	 */
	private Timer autoupdate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_download);
		viewBackground = findViewById(R.id.linearLayout);
		datasource = App.getDatasourcereadonly();
		ArrayList<Issue> downloads = datasource.getAllIssueDownloads();
		ArrayList<Issue> favorites = datasource.getAllFavIssues();
		ArrayList<Issue> pages = datasource.getAllFavPage();
		ArrayList<Issue> postits = datasource.getAllPostIts();

		for (Issue iss : downloads) {
			// One issue with status 10 or 20 is enough to start polling, so the loop stops at the
			// first match.
			if (iss.getDownloadStatus() == 10 || iss.getDownloadStatus() == 20) {
				startUpdate();
				break;
			}
		}

		gridMyDownloads = (HorizontalListView) findViewById(R.id.gridMyDownloads);
		gridFavorities = (HorizontalListView) findViewById(R.id.gridFavorities);
		gridFavoritiesPages = (HorizontalListView) findViewById(R.id.gridFavoritiesPages);
		gridPostits = (HorizontalListView) findViewById(R.id.gridPostits);

		textMyDownloads = (TextView) findViewById(R.id.textMyDownloads);
		textFavorities = (TextView) findViewById(R.id.textFavorities);
		textFavoritiesPages = (TextView) findViewById(R.id.textPageFavority);
		textPostits = (TextView) findViewById(R.id.textPostits);

		final Context c = this;

		/*
		 * Issues Downloaded
		 */
		gridMyDownloads.setAdapter(new IssueAdapter(c, downloads));

		if (gridMyDownloads.getAdapter().getCount() == 0) {
			gridMyDownloads.setVisibility(View.GONE);
			textMyDownloads.setVisibility(View.VISIBLE);
		}
		/*
		 * Issues Favoritas
		 */
		gridFavorities.setAdapter(new IssueAdapter(c, favorites));

		/*
		 * Pages Favoritas
		 */
		gridFavoritiesPages.setAdapter(new FavPagesAdapter(c, pages));

		/*
		 * Post Its
		 */
		String postit = getResources().getString(R.string.postit);
		// The post-it feature is on only when the "postit" string resource reads "true", ignoring
		// case; any other value hides the whole post-it area.
		if (postit.equalsIgnoreCase("true")) {
			gridPostits.setAdapter(new PostItAdapter(c, postits));
			if (gridPostits.getAdapter().getCount() == 0) {
				gridPostits.setVisibility(View.GONE);
				textPostits.setVisibility(View.VISIBLE);
			}

		} else {
			gridPostits.setVisibility(View.GONE);
			LinearLayout areaPostIt = (LinearLayout) findViewById(R.id.areaPostIt);
			areaPostIt.setVisibility(View.GONE);
		}

		if (gridFavorities.getAdapter().getCount() == 0) {
			gridFavorities.setVisibility(View.GONE);
			textFavorities.setVisibility(View.VISIBLE);
		}
		if (gridFavoritiesPages.getAdapter().getCount() == 0) {
			gridFavoritiesPages.setVisibility(View.GONE);
			textFavoritiesPages.setVisibility(View.VISIBLE);
		}
		// The subscriber area is hidden when the user is logged in or login is turned off;
		// updateAllGrids shows it again in the opposite case.
		if (App.isLogin || !App.loginOn) {
			View subscriberArea = findViewById(R.id.AreaAssinante);
			subscriberArea.setVisibility(View.GONE);
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Rebuilds the favourites, favourite pages and post-it lists, but not the downloads list,
	 * which the timer and onIssueFinish keep up to date.
	 */
	public void updateAllGrids() {

		ArrayList<Issue> favorites = datasource.getAllFavIssues();
		ArrayList<Issue> pages = datasource.getAllFavPage();
		ArrayList<Issue> postits = datasource.getAllPostIts();
	

		gridFavorities.setAdapter(new IssueAdapter(this, favorites));
		gridFavorities.invalidate();
		// a list that is no longer empty shows again, in place of its message
		gridFavorities.setVisibility(favorites.isEmpty() ? View.GONE : View.VISIBLE);
		textFavorities.setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);

		String postit = getResources().getString(R.string.postit);
		if (postit.equalsIgnoreCase("true")) {
			gridPostits.setAdapter(new PostItAdapter(this, postits));
			gridPostits.setVisibility(postits.isEmpty() ? View.GONE : View.VISIBLE);
			textPostits.setVisibility(postits.isEmpty() ? View.VISIBLE : View.GONE);
		}
		gridFavoritiesPages.setAdapter(new FavPagesAdapter(this, pages));
		gridFavoritiesPages.invalidate();
		gridFavoritiesPages.setVisibility(pages.isEmpty() ? View.GONE : View.VISIBLE);
		textFavoritiesPages.setVisibility(pages.isEmpty() ? View.VISIBLE : View.GONE);

		if (!App.isLogin && App.loginOn) {
			View subscriberArea = findViewById(R.id.AreaAssinante);
			subscriberArea.setVisibility(View.VISIBLE);
		} else {
			View subscriberArea = findViewById(R.id.AreaAssinante);
			subscriberArea.setVisibility(View.GONE);
		}

	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		getMenuInflater().inflate(R.menu.context, menu);

		// Wraps the pressed view in an AdapterContextMenuInfo with position 0 and id 0, and passes
		// it to the superclass.
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(v, 0, 0L);
		info.targetView = v;
		super.onCreateContextMenu(menu, v, info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.delete:
			// The pressed view's tag is expected to be an Integer issue id; when the tag is null,
			// nothing is deleted.
			if (((Integer) info.targetView.getTag()) != null) {
				App.deleteIssue(((Integer) info.targetView.getTag()));
			}
			// After a delete, the downloads adapter reloads its issues so the removed issue leaves
			// the grid.
			datasource.getAllIssueDownloads();
			((IssueAdapter) gridMyDownloads.getAdapter()).updateAllIssues();
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	protected void onFinishPublish(Bundle savedInstanceState) {
	}

	/**
	 * Installs the given download list and restarts polling; any old timer is cancelled first so
	 * only one runs, but indownload is left as it is.
	 */
	public void onIssueFinish(ArrayList<Issue> downloads) {
		gridMyDownloads.setAdapter(new IssueAdapter(this, downloads));
		if (autoupdate != null)
			autoupdate.cancel();
		autoupdate = new Timer();

		autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2 * 1000, 3 * 1000);
	}

	public void onThumbFinishDownload() {

	}

	class UpdateTimeTask extends TimerTask {
		/**
		 * Runs on the timer's own thread, so the adapter is touched only inside runOnUiThread,
		 * because views may change only on the UI thread.
		 */
		public void run() {

			runOnUiThread(new Runnable() {
				public void run() {
					((IssueAdapter) gridMyDownloads.getAdapter())
							.updateIssues();
				}
			});
		}
	}
	
	public void openViewIssue(int id_issue) {
		Issue iss = datasource.getIssue(id_issue);
		ArrayList<Page> pages = datasource.getAllPage(iss.getDbId(), false);
		// no pages yet: queue the issue for download
		if (pages.isEmpty() ) {
			App.getDownloaderController().addIssueforDownload(iss.getDbId());
		} else {
			// open when complete (status 30) or more than 20% downloaded
			if (iss.getDownloadStatus() == 30 || (((float) iss.getDownloadActual() / iss.getDownloadMax()) > 0.20)) {
				Intent i = new Intent(this, ViewActivity.class);
				Bundle b = new Bundle();
				b.putInt("id_issue", iss.getDbId());
				b.putInt("download", iss.getDownloadStatus());
				i.putExtras(b);
				startActivity(i);
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mydownload, menu);
		// With login turned off, both the login and the logout items are hidden; the language item
		// is hidden only if the menu has it, hence the null check.
		if(!App.loginOn){
			   MenuItem log = menu.findItem(R.id.menuLogin);
			   log.setVisible(false);
			   log = menu.findItem(R.id.menuLogout);
			   log.setVisible(false);	  
			  }
			  if(!App.languageOn){
			   MenuItem languageItem = menu.findItem(R.id.menu_language);
			   if(languageItem!=null)
			    languageItem.setVisible(false);
			  }
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	  // Runs each time the menu is shown, so the login and logout items track the current
	  // App.isLogin; with login off, they stay hidden as set in onCreateOptionsMenu.
	  if(App.loginOn){
	   MenuItem login = menu.findItem(R.id.menuLogin);
	   MenuItem logout = menu.findItem(R.id.menuLogout);
	   if(App.isLogin){
	    logout.setVisible(true);
	    login.setVisible(false);
	   }
	   else{
	    logout.setVisible(false);
	    login.setVisible(true);
	   }
	  }     
	  return true;
	 }
	
	
	public void openLogin(View v){
		   DialogFragment newFragment = new LoginDialogNew(this);
		    newFragment.show(getFragmentManager(), "login");	  
		  }

	private void startUpdate() {

		if (autoupdate == null) {
			autoupdate = new Timer();

			autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2 * 1000,
					3 * 1000);
			indownload = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// polling stops while the screen is away; onResume starts it again
		if (autoupdate != null) {
			autoupdate.cancel();
			autoupdate = null;
		}
	}

	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so the lists pick up
		// favourites or post-its changed on other screens.
		updateAllGrids();
		if (indownload) {
			startUpdate();
		}

	}

  @Override
  public void updateLogin() {
   // A login change can change the subscriber area and the lists, so all grids are reloaded.
   updateAllGrids(); 
  }
}
