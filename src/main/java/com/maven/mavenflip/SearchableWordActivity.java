/*
 * Searches the text of App.actualIssue for a query word, lists the matches, and hands the tapped
 * match to the TouchImageViewSearch to display. The query and the index of the selected row are
 * saved in onSaveInstanceState and read back in onCreate. onCreate then replays a click on the
 * saved row so the image shows it again after recreation. A new search arriving through
 * onNewIntent rebuilds the list for the same issue.
 */
package com.maven.mavenflip;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.maven.mavenflip.adapter.WordSearchListAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.TouchImageViewSearch;

import java.util.ArrayList;

public class SearchableWordActivity extends MavenFlipBaseActivity {

	private Repository datasource;
	private String query;
	private int selected;
	private ListView listView;
	private TouchImageViewSearch  imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_word);
		
		viewBackground=findViewById(R.id.linearLayout);
		ArrayList<TextItemSearch> textItemSearches=new ArrayList<TextItemSearch> ();
		
		datasource=App.getDatasourcereadonly();
		
		Intent intent = this.getIntent();
		
		// Saved state takes priority: a query restored here is kept, and the intent's extra is
		// read only when nothing was saved.
		if (savedInstanceState != null) {
			selected=savedInstanceState.getInt("selected");
			query=savedInstanceState.getString("query");
		}
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	if(query==null)
	    		query=intent.getStringExtra(SearchManager.QUERY);
	    	
	    	// Without ACTION_SEARCH no search runs and the list stays empty.
	    	textItemSearches=datasource.searchWordInIssue(query,App.actualIssue.getDbId());
	    }
	    
	    listView  = (ListView) this.findViewById(R.id.listView);
	    imageView = (TouchImageViewSearch) findViewById(R.id.imageView);
	    
	    listView.setAdapter(new WordSearchListAdapter(this,textItemSearches,query));
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
	    		TextItemSearch itemSelected= (TextItemSearch) adapter.getAdapter().getItem(position);
	    			
	    		imageView.setTextItemSearch(itemSelected);
	    		selected=position;
	    			
	    	  }
	      });
	    
	    // Replays the saved selection; the guard skips an empty list or a saved row beyond the new
	    // results. getChildAt counts only views already laid out and may give null this early, but
	    // the listener reads the item from the adapter, not from the view.
	    if(listView.getCount()>selected)
    		listView.performItemClick(listView.getChildAt(selected), selected, listView.getAdapter().getItemId(selected));
	    
	    
	    this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		ArrayList<TextItemSearch> textItemSearches=new ArrayList<TextItemSearch> ();
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	query=intent.getStringExtra(SearchManager.QUERY);
	    	textItemSearches=datasource.searchWordInIssue(query,App.actualIssue.getDbId());
	    }
	    
	
		// selected is not reset here, so a later recreation restores that row index within the new
		// results.
		listView.setAdapter(new WordSearchListAdapter(this,textItemSearches,query));
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("selected", selected);
		savedInstanceState.putString("query", query);
	}

	public void onIssueFinish(ArrayList<Issue> issues){}
	
	
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	      // Inflate the menu; this adds items to the action bar if it is present.
	      getMenuInflater().inflate(R.menu.publish, menu);
	      SearchManager searchManager =
	              (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	      SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
	      searchView.setSearchableInfo(
	              searchManager.getSearchableInfo(getComponentName()));
	      
	      if(!App.loginOn){
	    	  menu.findItem(R.id.menuLogin).setVisible(false);
	    	  menu.findItem(R.id.menuLogout).setVisible(false);
	      }
	      
	      if(!App.languageOn){
	    	  menu.findItem(R.id.menu_language).setVisible(false);
	      }
	      
	      return true;
	    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		
		if(App.loginOn){
	    	MenuItem menuItemLogin=menu.findItem(R.id.menuLogin);
	    	MenuItem menuItemLogout=menu.findItem(R.id.menuLogout);
	    	if(App.isLogin){
	    		menuItemLogout.setVisible(true);
	    		menuItemLogin.setVisible(false);
	    	}else{
	    		menuItemLogout.setVisible(false);
	    		menuItemLogin.setVisible(true);
	    	}
	    }
		
		
	    return true;
	}
}
