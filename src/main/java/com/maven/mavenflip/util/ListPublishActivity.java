/*
 * Shows every publication in a grid and opens the one tapped by its code, unless the jumpPublish
 * resource is "true". In that case it starts IssueActivity with an empty "cd" extra and finishes
 * itself on resume. While App.loadingPublishs is set, a chain of one-shot tasks on `timer`
 * rechecks every 100 ms and rebuilds the grid from the repository once loading ends; onDestroy
 * cancels that chain.
 */
package com.maven.mavenflip.util;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.SearchView;

import com.maven.mavenflip.IssueActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.adapter.PublishAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Publish;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ListPublishActivity extends MavenFlipBaseActivity {
   
   /**
    * Assigned only when the list is shown; in jump mode it stays null, and only the list path
    * reads it.
    */
   private Repository datasource;
   private GridView gridView;
   private Timer timer;
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Only "true", ignoring case, skips the list; any other value shows it.
      if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true")) {
      	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
  		setProgressBarIndeterminateVisibility(true);
  		setContentView(R.layout.activity_publish);
  		viewBackground = findViewById(R.id.activity_view);
  		datasource = App.getDatasourcereadonly();
  		ArrayList<Publish> publishs = datasource.getAllPublish();
  		if (getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true")) {
  			getActionBar().setDisplayHomeAsUpEnabled(true);
  		} 
  		
  		gridView = (GridView) findViewById(R.id.gridview1);
  		gridView.setAdapter(new PublishAdapter(this, publishs));
  		gridView.setOnItemClickListener(new OnItemClickListener() {
  			public void onItemClick(AdapterView<?> parent, View v,
  					int position, long id) {
  				Publish p = (Publish) parent.getItemAtPosition(position);
  				// The clicked publication's code is all that openpublish receives.
  				openpublish(p.getCd());				
  			}
  		});
  		// While publications are still loading, the first check runs 100 ms out and the task
  		// requeues itself until loading ends.
  		if (App.loadingPublishs) {
  			timer = new Timer();
  			timer.schedule(new UpdateTimePublishsTask(), 100);
  		} else {
  			setProgressBarIndeterminateVisibility(false);
  		}
      } else {
      	// skip the publication list and go straight to the issues
      	Intent i = new Intent(this, IssueActivity.class);
     		Bundle extras = new Bundle();
     		extras.putString("cd","");
     		i.putExtras(extras);
              startActivity(i);
      }
	}
	
	@Override
	protected void onResume() {
		// Makes onPrepareOptionsMenu run again, so the login and logout items match App.isLogin
		// after returning here.
		invalidateOptionsMenu();
		super.onResume();
		// Clears the publication code that ListIssueActivity stores in App.lastcd when it opens.
		App.lastcd ="";
		if (getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true")) {
			// In jump mode this activity has no layout, so it finishes rather than showing an
			// empty screen when it comes back into view.
			finish();
		}
		App.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops queued tasks; a run already posted to the UI thread is caught by the
		// isDestroyed check in the task.
		if (timer != null)
			timer.cancel();
	}

	protected void onFinishPublish(Bundle savedInstanceState) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.publish, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    if(!App.loginOn) {
	    	MenuItem miLogin= menu.findItem(R.id.menuLogin);
	    	miLogin.setVisible(false);
	    	MenuItem miLogout= menu.findItem(R.id.menuLogout);
	    	miLogout.setVisible(false);
	    }
	    if(!App.languageOn) {
	    	MenuItem miActialLanguage= menu.findItem(R.id.menu_language);
	    	miActialLanguage.setVisible(false);		
	    }
	    if(!App.newsOn) {
	    	MenuItem miNews= menu.findItem(R.id.menu_news);
	    	miNews.setVisible(false);		
	    }
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (App.loginOn) {
			final MenuItem miLogin = menu.findItem(R.id.menuLogin);
			final MenuItem miLogout= menu.findItem(R.id.menuLogout);
	        if (App.isLogin) {
	        	miLogout.setVisible(true);
	        	miLogin.setVisible(false);
	        }else {
	        	miLogout.setVisible(false);
	        	miLogin.setVisible(true);
	        }
		}
	    	
        return true;
    }

	/**
	 * Hands the new list to the existing adapter instead of replacing it; gridView must already
	 * hold a PublishAdapter.
	 */
	public void onPublishFinish(ArrayList<Publish> publishs) {
		((PublishAdapter) gridView.getAdapter()).updatePublishs(publishs);
		
	}	
	
	/**
	 * Fires on the Timer thread and moves to the UI thread. When loading has ended, it rebuilds
	 * the adapter from a fresh query and hides the progress indicator; otherwise it schedules
	 * itself again.
	 */
	class UpdateTimePublishsTask extends TimerTask {
		 @Override
		 public void run() {
		 
			 runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				 if (isDestroyed()) return; // its timer was cancelled
				 if (!App.loadingPublishs) {
					 
					 ArrayList<Publish> publishs = datasource.getAllPublish();
					 gridView.setAdapter(new PublishAdapter(ListPublishActivity.this, publishs));
					 setProgressBarIndeterminateVisibility(false);
				 } else {
					 // still loading: check again shortly
					 timer.schedule(new UpdateTimePublishsTask(), 100);
				 }		 
			 }
		 });
		}
		}
}
