/*
 * Shows a grid of issues from the read-only Repository, either the results of a search query or
 * the getAllIssueDownloads list when started without a search, and opens, downloads or buys the
 * tapped issue. A spinner of search types re-runs the search and swaps the IssueAdapter. While any
 * issue has download status 10 or 20, or once a download is queued, a Timer asks the adapter to
 * refresh every 3 seconds on the UI thread. onPause stops that timer and onResume restarts it when
 * indownload is set. A purchase begun in openIssueBuy returns through onActivityResult with
 * request code 1001 and then opens the bought issue.
 */
package com.maven.mavenflip;

import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends MavenFlipBaseActivity {
	/**
	 * Polling timer; null means no polling is scheduled, which startUpdate relies on so that it
	 * never creates a second timer.
	 */
	private Timer autoupdate;
	private GridView gridViewIssue;
	private Spinner spinnerSearch;
	private Repository datasource;
	private String query;
	/**
	 * Set when startUpdate begins polling so that onResume knows to restart it; nothing in this
	 * class sets it back to false.
	 */
	private boolean indownload;
	/**
	 * Grid cell last tapped through the listener set in onNewIntent; openViewIssue shows download
	 * progress on it.
	 */
	private View selectView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		viewBackground=findViewById(R.id.linearLayout);
		
		datasource=App.getDatasourcereadonly();
		
		Intent intent = this.getIntent();
		ArrayList<Issue> issues;
		
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	query=intent.getStringExtra(SearchManager.QUERY);
	    	// When the jumpPublish string is "true" or App.lastcd is empty, the search gets an
	    	// empty third argument; otherwise App.lastcd is passed. Here the query text is also
	    	// passed as the second argument, where the spinner listener passes a search type.
	    	if(getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") || App.lastcd.equals("")){
	    		issues=datasource.searchInIssues(query, query, "");
	    	}else{
	    		issues=datasource.searchInIssues(query, query, App.lastcd);
	    	}
	    	
	    }else{
	    	issues=datasource.getAllIssueDownloads();
	    }
	    
	    // The break means polling is started at most once, at the first issue with status 10 or
	    // 20.
	    for(Issue t:issues){
	    	if(t.getDownloadStatus()==10 || t.getDownloadStatus()==20){
	    		startUpdate();
	    		break;
	    	}
	    	
	    }
		spinnerSearch  = (Spinner) this.findViewById(R.id.spinnerSearch);
		
		gridViewIssue = (GridView) this.findViewById(R.id.gridview1);
		gridViewIssue.setAdapter(new IssueAdapter(this,issues));
		
		ArrayList<String> type=datasource.getSearchType();
		
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,type);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSearch.setAdapter(spinnerArrayAdapter);
		
		// Taps go to openIssue, which this class does not define; onNewIntent later replaces this
		// listener with its own.
		gridViewIssue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				openIssue(adapter, view, position, id);
			}
		});
		
		spinnerSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
					int position, long id) {
				ArrayList<Issue> issues;
				// Re-runs the current query with the chosen spinner entry as the search type and
				// replaces the grid's adapter with the new results.
				String searchType= (String)parentView.getItemAtPosition(position);
				
				
				if(getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") || App.lastcd.equals("")){
		    		issues=datasource.searchInIssues(query, searchType, "");
		    	}else{
		    		issues=datasource.searchInIssues(query, searchType, App.lastcd);
		    	}
				
				gridViewIssue.setAdapter(new IssueAdapter(SearchableActivity.this,issues));
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		
		
		 this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		ArrayList<Issue> issues;
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	query=intent.getStringExtra(SearchManager.QUERY);
	    	// A new search keeps the spinner's current search type instead of reusing the query
	    	// text as onCreate does.
	    	String searchType= (String)spinnerSearch.getSelectedItem();
	    	if(getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") || App.lastcd.equals("")){
	    		issues=datasource.searchInIssues(query, searchType, "");
	    	}else{
	    		issues=datasource.searchInIssues(query, searchType, App.lastcd);
	    	}
	    }else{
	    	issues=datasource.getAllIssueDownloads();
	    }
	    
	
		gridViewIssue = (GridView) this.findViewById(R.id.gridview1);
		gridViewIssue.setAdapter(new IssueAdapter(this,issues));
		
		gridViewIssue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				Issue actualIssue =(Issue) adapter.getItemAtPosition(position);
				TextView bt=(TextView)view.findViewById(R.id.button);
				// Remembered so that openViewIssue can show the progress bar and downloading label
				// on this cell.
				selectView=view;
				((IssueAdapter)gridViewIssue.getAdapter()).downloadIssues(position);
				
				
				// Access "pago" that is not bought (getBuy() != 1) starts a purchase. "assinante"
				// opens only when App.isLogin is true and otherwise shows the login dialog. Any
				// other access opens directly, first marking the button as downloading if the
				// status is 0. The value is lowercased first, so "Pago" also matches.
				if(actualIssue.getAcesso().toLowerCase().equals("pago") && actualIssue.getBuy()!=1){
					openIssueBuy(actualIssue.getDbId());
				}else if(actualIssue.getAcesso().toLowerCase().equals("assinante") ){
					
					if(App.isLogin){
						openViewIssue(actualIssue.getDbId());
					}else{
						DialogFragment newFragment = new LoginDialogNew(SearchableActivity.this);
					    newFragment.show(getFragmentManager(), "login");
					}
				}else{  
					if(actualIssue.getDownloadStatus()==0){
						bt.setText(getResources().getText(R.string.downloading));
						bt.setBackgroundResource(R.drawable.tag_baixando);
					}
					openViewIssue(actualIssue.getDbId());
				}
			}
		});
		
	}

	protected void onFinishPublish(Bundle savedInstanceState) {
			
	}
	
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	      // Inflate the menu; this adds items to the action bar if it is present.
	      getMenuInflater().inflate(R.menu.publish, menu);
	      SearchManager searchManager =
	              (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	      // Links the action bar SearchView to this activity's searchable configuration, so a
	      // submitted query comes back as an ACTION_SEARCH intent.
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
		// Runs before each display of the menu, so the login and logout entries follow App.isLogin
		// as it changes.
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
	
	/**
	 * Timer threads must not touch views, so the adapter refresh is posted to the UI thread.
	 */
	class UpdateTimeTask extends TimerTask {
        public void run() {

        	SearchableActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					((IssueAdapter) gridViewIssue.getAdapter()).updateIssues();
					
				}
            });
              

        }
    }
	
	 /**
	  * A cancelled Timer cannot be scheduled again, so a new one is made. Its first refresh comes
	  * after 2000 ms and then one every 3000 ms. Unlike startUpdate, this does not set indownload.
	  */
	 public void onIssueFinish(ArrayList<Issue> issues){
	  gridViewIssue.setAdapter(new IssueAdapter(SearchableActivity.this,issues));
	  if(autoupdate!=null)
		  autoupdate.cancel();
	  autoupdate = new Timer();
	  autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
	 }
	
	@Override
	public void openViewIssue(int id_issue){
		Issue issue=datasource.getIssue(id_issue);
		
		// Status 0 starts polling, queues the issue with the downloader and shows progress on the
		// tapped cell. Status 30, or more than a fifth downloaded, opens ViewActivity: 30 of 100
		// gives 0.3 > 0.2. Any other case, such as 15 of 100, does nothing.
		if(issue.getDownloadStatus()==0 ){
			startUpdate();
			
			App.getDownloaderController().addIssueforDownload(issue.getDbId());
			
			if(selectView!=null){
				ProgressBar Andamento = (ProgressBar) selectView.findViewById(R.id.progressBar);
				TextView bt=(TextView)selectView.findViewById(R.id.button);
				Andamento.setVisibility(View.VISIBLE);

				bt.setBackgroundResource(R.drawable.tag_baixando);
				bt.setText(getResources().getText(R.string.downloading));
			}
			
		}else if(issue.getDownloadStatus()==30 || ((float)issue.getDownloadActual()/(float)issue.getDownloadMax())>0.2){
			Intent intent = new Intent(this, ViewActivity.class);
			Bundle b = new Bundle();
			b.putInt("id_issue",issue.getDbId());
			b.putInt("download",issue.getDownloadStatus());
			intent.putExtras(b); 
			// Cancelled but not set to null; onPause sets it to null when ViewActivity covers this
			// screen, so that onResume can build a new timer.
			if(autoupdate!=null)
				autoupdate.cancel();
			startActivity(intent);
			
		}
	}
	
	@Override
	public void openIssueBuy(int id_issue){
		Issue temp=datasource.getIssue(id_issue);
			
		// The issue's getEd() value is the only product id requested.
		ArrayList<String> skuList = new ArrayList<String> ();
	    skuList.add(temp.getEd());
	    Bundle querySkus = new Bundle();
	    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
	    try {
			// API version 3 "inapp" query, where a RESPONSE_CODE of 0 is success. Each returned
			// product gets its own buy intent, started with request code 1001, which
			// onActivityResult checks. Remote and JSON errors are only printed.
			Bundle skuDetails = App.mService.getSkuDetails(3, 
			               getPackageName(), "inapp", querySkus);
			
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
			   ArrayList<String> responseList
			      = skuDetails.getStringArrayList("DETAILS_LIST");
			   
			   if(responseList!=null){
				   for (String thisResponse : responseList) {
				      JSONObject object = new JSONObject(thisResponse);
				      String sku = object.getString("productId");
				      String price = object.getString("price");
				      
				      Bundle buyIntentBundle = App.mService.getBuyIntent(3, 
				          getPackageName(), sku, "inapp", "YOUR_DEVELOPER_PAYLOAD");
				      PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				      startIntentSenderForResult(pendingIntent.getIntentSender(),
				         1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
				         Integer.valueOf(0));

				   }
			   }
			}
	    } catch (RemoteException e) {
	      e.printStackTrace();
	    } catch (Exception e) {
		      e.printStackTrace();
		}
		
	}
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK, the productId in the purchase JSON is mapped back to an issue with
		// getIssueBySku and opened, which queues its download if its status is 0. Other request
		// codes and result codes are ignored.
		if (requestCode == 1001) {   
			  int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			  String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			  String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");  
			  if (resultCode == RESULT_OK) {
			    try {
			      JSONObject jo = new JSONObject(purchaseData);
			      String sku = jo.getString("productId");
			      
			      System.out.print("You have bought the " + sku + ". Excellent choice, adventurer!");
			      
			      Issue iTemp=datasource.getIssueBySku(sku);
			      openViewIssue(iTemp.getDbId());
			    
			      
			    }
			    catch (JSONException e) {
			      System.out.print("Failed to parse purchase data.");
			      e.printStackTrace();
			    }
			  }
			}
	 }
	
	private void startUpdate(){

		// This guard keeps a single timer; onPause clears the field so that polling can start
		// again after a resume.
		if(autoupdate==null){
			autoupdate = new Timer();
			autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
			indownload=true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// polling stops while the screen is away; onResume starts it again
		if(autoupdate!=null)
			autoupdate.cancel();
		autoupdate=null;
	}

	@Override
	  protected void onResume() {
	    super.onResume();

	    if(indownload){
	    	startUpdate();
	    }
	      
	}
}
