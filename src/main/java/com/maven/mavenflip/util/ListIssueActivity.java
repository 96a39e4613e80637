/*
 * Shows the issues of one publication, or of every publication when the code is empty, in a grid,
 * fills in Google Play prices for paid issues, and draws the publication's background image and
 * banners. Two timers share the activity's state: `timer` rechecks App.loadingIssues once a second
 * until loading ends and then rebuilds the grid, while `autoupdate` asks the adapter to refresh
 * its rows every three seconds once any issue has download status 10 or 20. onStop cancels both
 * through stopUpdate, and onResume restarts whichever is still needed, using the `indownload` flag
 * and whether `timer` was cleared.
 */
package com.maven.mavenflip.util;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

	public class ListIssueActivity extends MavenFlipBaseActivity  {
	 /**
	  * Its adapter is replaced on each reload; the timer tasks and onResume cast it to
	  * IssueAdapter, so any adapter set here must be one.
	  */
	 public GridView gridViewIssue;
	 /**
	  * Carries the one-shot loading checks. stopUpdate sets it to null, and onResume reads that
	  * null as a sign that the activity was stopped.
	  */
	 private Timer timer;
	 /**
	  * Periodic row refresh created by startUpdate; it is either null or a live Timer, because
	  * stopUpdate nulls it right after cancelling.
	  */
	 private Timer autoupdate;
	 private Repository datasource;
	 /**
	  * Set to true by startUpdate and not cleared anywhere in this class; onResume uses it to
	  * choose between restarting the refresh and a single updateAllIssues.
	  */
	 private boolean indownload = false;
	 private boolean landscape;
	 /**
	  * Publication code from the launching intent; the empty string selects all issues and leaves
	  * actualPublish null.
	  */
	 private String cd;
	 /**
	  * Stays null when cd is empty, which skips the background and banner setup at the end of
	  * onCreate.
	  */
	 private Publish actualPublish;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("SPEED UP LOADING ISSUES", "Iniciando a IssueActivity");
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_issue);
		setProgressBarIndeterminateVisibility(true);
		Bundle extras = this.getIntent().getExtras();
		// The launching intent must carry a non-null "cd" extra, because the equals calls below
		// dereference it.
		cd = extras.getString("cd");
		// App.lastcd gets the code as passed, and is overwritten if the resource fallback applies.
		App.lastcd = cd;
		// fall back to the publication code configured in the resources
		if (cd.equals("") && !getResources().getString(R.string.cd).equals("")) {
			cd = getResources().getString(R.string.cd);
			App.lastcd = cd;
		}
		Log.i("SPEED UP LOADING ISSUES", "mavenflip - Get database");
		datasource = App.getDatasourcereadonly();
		ArrayList<Issue> issues;
		
		if (cd.equals("")) {
			issues  = datasource.getAllIssue();
		} else {
			actualPublish = datasource.getPublishByCd(cd);
			issues  = datasource.getAllIssue(cd);
		}
		Log.i("SPEED UP LOADING ISSUES", "Get all issues");
      // One issue with status 10 or 20 is enough to start the periodic refresh; break stops the
      // scan after the first match.
      for (Issue t : issues ) {
             if (t.getDownloadStatus() == 20 || t.getDownloadStatus() == 10) {
                         	startUpdate();
                         	break;
					}
      }
      Log.i("SPEED UP LOADING ISSUES", "Verificou se tem alguma realizando download");
		gridViewIssue = (GridView) findViewById(R.id.gridview1);
		gridViewIssue.setAdapter(new IssueAdapter(this, issues));
		gridViewIssue.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				openIssue(parent,  v,  position,  id);
			
			}
		});
		
		// Up navigation is enabled when either resource reads "false", ignoring case; any other
		// pair of values leaves it off.
		if (getResources().getString(R.string.jumpNewsStand).equalsIgnoreCase("false") || getResources().getString(R.string.jumpPublish).equalsIgnoreCase("false")) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} 
		
		// While the background load is still running, a check is queued one second out; that task
		// requeues itself until App.loadingIssues clears.
		if (App.loadingIssues) {
			timer = new Timer();
			timer.schedule(new UpdateTimePublishsTask(), 1 * 1000);
		} else {
			setProgressBarIndeterminateVisibility(false);
		}
		Log.i("SPEED UP LOADING ISSUES", "Analisando pagos");
		//Verifcando status de pagamento
		ArrayList<String> skuList = new ArrayList<String> ();
      // Only issues whose access value equals "pago", ignoring case, are priced, and at most 50
      // SKUs are collected, so with 60 paid issues the last 10 get no Play price.
      for (Issue t : issues ) {
             if (t.getAcesso().equalsIgnoreCase("pago") && skuList.size() < 50) {
                         skuList.add(t.getSku());
             }
      }
      Log.i("SPEED UP LOADING ISSUES", "Chamando google play");
      Bundle querySkus = new Bundle();
      querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
      try {
			// In-app Billing API version 3 query for "inapp" products. Any exception, including
			// one from an unbound App.mService, lands in the catch blocks below and leaves the
			// grid unpriced.
			Bundle skuDetails = App.mService.getSkuDetails(3,
			getPackageName(), "inapp", querySkus);
			Log.i("SPEED UP LOADING ISSUES", "mavenflip - Resposta da google play");
			int response = skuDetails.getInt("RESPONSE_CODE");
			// RESPONSE_CODE 0 is the billing API's success code; any other code leaves stored
			// prices as they were.
			if (response == 0) {
				ArrayList<String> responseList
					        = skuDetails.getStringArrayList("DETAILS_LIST");
					if (responseList != null)
					{
						for (String thisResponse : responseList) {
							// Each entry is a JSON string. The price is stored as the formatted
							// text Play returns; a JSONException abandons the remaining entries
							// and the reload.
							JSONObject object = new JSONObject(thisResponse);
						    String sku = object.getString("productId");
							String price = object.getString("price");
							// If no issue matches the SKU and this returns null, setPricePlay
							// throws and the catch below ends the loop.
							Issue issue = datasource.getIssueBySku(sku);
							issue.setPricePlay(price);
							datasource.updateIssuePricePlayBySku(issue);
						}
				     // The list is queried again after the prices are saved, so that the new
				     // adapter shows them.
				     datasource = App.getDatasourcereadonly();
				     if(cd.equals("")) {
							issues  = datasource.getAllIssue();
						} else {
							issues  = datasource.getAllIssue(cd);
						}
				    for (Issue t : issues ) {
				             if (t.getDownloadStatus() == 10 || t.getDownloadStatus() == 20) {
				                         startUpdate();
				                         break;
				             }
				    }					
				    gridViewIssue.setAdapter(new IssueAdapter(this, issues));
					}			
			}
		} catch (RemoteException e) {
			// Failures are only printed; onCreate goes on to the background and the banners.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
      Log.i("SPEED UP LOADING ISSUES", "mavenflip - Seleciona fundo");
      // While loading is still running, the progress indicator stays on; UpdateTimePublishsTask
      // hides it when loading ends.
      if (!App.loadingIssues) {
    	  setProgressBarIndeterminateVisibility(false);
      }
      if (actualPublish != null) {
    	  // The background URL follows the current orientation; a null or empty URL leaves
    	  // imgFundo as laid out.
    	  int orientation = getResources().getConfiguration().orientation;
          if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                 landscape = true;
          } else  {
                 
                 landscape = false;
          }
      	if (landscape) {
        	   	  	if (actualPublish.getBackgroundlandscape() != null && !actualPublish.getBackgroundlandscape().isEmpty()) {
        	   		ImageView mImageView = (ImageView) findViewById(R.id.imgFundo);
        	   		Picasso.with(this)
        	   		 .load(actualPublish.getBackgroundlandscape())
        	   		        .into(mImageView);
        	   	  }
        	  } else {
        		  if (actualPublish.getBackgroundportrait() != null && !actualPublish.getBackgroundportrait().isEmpty()) {
        			  ImageView mImageView = (ImageView) findViewById(R.id.imgFundo);
          	   		Picasso.with(this)
          	   		 .load(actualPublish.getBackgroundportrait())
          	   		        .into(mImageView);
        		  }
        	  }
          
          // Called only with a non-null actualPublish, which Banner dereferences without checking.
          Banner();
      	  }
	}
	
	
	/**
	 * Sorts the publication's banners by type string, ignoring any other type, and renders one
	 * random banner per slot. In landscape with at least one LATERALAPP banner, only the lateral
	 * slot is filled; otherwise TOPOAPP and RODAPEAPP are each filled if they have entries.
	 * Example: landscape, no lateral banners and three top banners means the else branch runs and
	 * picks the top index 0, 1 or 2.
	 */
	private void Banner() {
  	  Log.i("SPEED UP LOADING ISSUES", "mavenflip - Chamando Banner");
		int orientation = getResources().getConfiguration().orientation;
	      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

	             landscape = true;
	      } else  {
	             
	             landscape = false;
	      }
	      
	       ArrayList<Banner> bTopo = new ArrayList<Banner>();
	       ArrayList<Banner> bRodape = new ArrayList<Banner>();
	       ArrayList<Banner> bLateral = new ArrayList<Banner>();
	       
	       for(Banner banner : actualPublish.getBanners()) {
	       	if(banner.getType().equals("LATERALAPP")) {
	       		bLateral.add(banner);
	       	} else if (banner.getType().equals("TOPOAPP")) {
	       		bTopo.add(banner);
	       	} else if (banner.getType().equals("RODAPEAPP")) {
	       		bRodape.add(banner);
	       	}
	       }
	       
	       // pick one random banner per position
	       Random random = new Random();
	       Banner actual;
	       if(landscape && bLateral.size() > 0) {
	       	// nextInt(n) returns 0..n-1, so each banner is equally likely; the size checks keep
	       	// nextInt(0), which throws, from being called.
	       	actual = bLateral.get(random.nextInt(bLateral.size()));
	       	RenderBanner(actual, "lateral");
	       } else {
	       if(bTopo.size() > 0) {
	       	actual = bTopo.get(random.nextInt(bTopo.size()));
	       	RenderBanner(actual, "topo");
	       }
	       if(bRodape.size() > 0) {
	       	actual = bRodape.get(random.nextInt(bRodape.size()));
	       	RenderBanner(actual, "rodape");
	       }
	       }
	       Log.i("SPEED UP LOADING ISSUES", "Fim Banner");
	}
	
	/**
	 * Puts the banner into the WebView for "lateral", "topo" or "rodape", turns on JavaScript, and
	 * adds a one-shot layout listener that resizes the view to the banner's aspect ratio. It then
	 * loads content by media type "Imagem", "Html" or "Zip", and the "topo" slot has no "Zip"
	 * branch. Any other `where` value does nothing.
	 */
	private void RenderBanner(Banner banner, String where) {
         if (where.equals("lateral")) {
   			 // Copied to a final local so the anonymous listener can read its dimensions.
   			 final Banner temp = banner;
       		  
       		  WebView webview = (WebView) findViewById(R.id.webViewLateralI);  
       		  webview.setVisibility(View.VISIBLE);
       		  webview.getSettings().setJavaScriptEnabled(true);
       		  
       		  // size the width from the laid-out height, keeping the banner's aspect ratio
       		 ViewTreeObserver vto = webview.getViewTreeObserver(); 
       		  vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
       		          { 
       		          @Override 
       		          public void onGlobalLayout()
       		                  { 
       		        	  WebView webview = (WebView) findViewById(R.id.webViewLateralI); 
       		                  ViewGroup.LayoutParams layP = webview.getLayoutParams();
       		                  float heightD = webview.getHeight();
       		                  // Float division keeps fractions. Example: a laid-out height of 90
       		                  // px with a 300x100 banner gives 90 / 100 * 300 = 270 px wide.
       		                  int realW = (int) (heightD / temp.getHeight() * temp.getWidth());
       		                  layP.width = realW;
       		                  webview.setLayoutParams(layP);
       		                  // Removed after the first pass, because setLayoutParams triggers
       		                  // another layout that would run this again.
       		                  webview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
       		                  }
       		          });
       		  if(banner.getMedia().equals("Imagem")) {
       			  String data = HtmlBanner(banner.getSrc(), banner.getLink(), true);
            		// Loaded with an empty base URL and an empty history URL.
            		webview.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
            		webview.setMinimumWidth(100);
            	  } else if(banner.getMedia().equals("Html")) {
            		  webview.loadDataWithBaseURL("", banner.getHtml(), "text/html", "UTF-8", "");
               		  webview.setMinimumHeight(100);
            	  } else if(banner.getMedia().equals("Zip")) {
					  // Zip banners are read from files/Zip/<dbId>/index.htm in app storage; when
					  // that file is absent, the view is left visible with nothing loaded.
					  String zip = getFilesDir() + "/Zip/" + banner.getDbId() + "/index.htm";
					  if(new File(zip).exists()) {
						  webview.setVisibility(View.VISIBLE);
						  webview.getSettings().setJavaScriptEnabled(true);
						  webview.loadUrl("file:///"+ zip);
					  } 
				  	}
         } else if (where.equals("topo")) {
        	 
   			 final Banner temp = banner;
        		  WebView webview = (WebView) findViewById(R.id.webViewTopoI);  
        		  webview.setVisibility(View.VISIBLE);
        		  webview.getSettings().setJavaScriptEnabled(true);
        		  // size the height from the laid-out width, keeping the banner's aspect ratio
        		  ViewTreeObserver vto = webview.getViewTreeObserver(); 
        		  vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
        		          { 
        		          @Override 
        		          public void onGlobalLayout()
        		                  { 
        		        	  WebView webview = (WebView) findViewById(R.id.webViewTopoI); 
        		                  ViewGroup.LayoutParams layP = webview.getLayoutParams();
        		                  float widthD = webview.getWidth();
        		                  // Example: a width of 720 px with a 640x100 banner gives 720 /
        		                  // 640 * 100 = 112 px high.
        		                  int realH = (int) (widthD / temp.getWidth() * temp.getHeight());
        		                  layP.height = realH;
        		                  webview.setLayoutParams(layP);
        		                  webview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        		                  }
        		          });
        		  if(banner.getMedia().equals("Imagem")) {
        			  String data = HtmlBanner(banner.getSrc(), banner.getLink(), false);
             		webview.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
             		webview.setMinimumHeight(100);
             	  } else if(banner.getMedia().equals("Html")) {
             		  webview.loadDataWithBaseURL("", banner.getHtml(), "text/html", "UTF-8", "");
             		  webview.setMinimumHeight(100);
             	  } 
      		  
         } else if (where.equals("rodape")) {
        	
			 final Banner temp = banner;
      		  WebView webview = (WebView) findViewById(R.id.webViewRodapeI);  
      		  webview.setVisibility(View.VISIBLE);
        		  webview.getSettings().setJavaScriptEnabled(true);
        		  // size the height from the laid-out width, keeping the banner's aspect ratio
        		  ViewTreeObserver vto = webview.getViewTreeObserver(); 
        		  vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
        		          { 
        		          @Override 
        		          public void onGlobalLayout()
        		                  { 
        		        	  WebView webview = (WebView) findViewById(R.id.webViewRodapeI); 
        		                  ViewGroup.LayoutParams layP = webview.getLayoutParams();
        		                  float widthD = webview.getWidth();
        		                  // Same aspect-ratio rule as the top slot: height equals laid-out
        		                  // width divided by banner width, times banner height.
        		                  int realH = (int) (widthD / temp.getWidth() * temp.getHeight());
        		                  layP.height = realH;
        		                  webview.setLayoutParams(layP);
        		                  webview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        		                  }
        		          });
        		  if(banner.getMedia().equals("Imagem")) {
        			  String data = HtmlBanner(banner.getSrc(), banner.getLink(), false);
             		webview.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
             		webview.setMinimumHeight(100);
             	  } else if(banner.getMedia().equals("Html")) {
             		  webview.loadDataWithBaseURL("", banner.getHtml(), "text/html", "UTF-8", "");
             		  webview.setMinimumHeight(100);
             	  } else if(banner.getMedia().equals("Zip")) {
					  String zip = getFilesDir() + "/Zip/" + banner.getDbId() + "/index.htm";
					  if(new File(zip).exists()) {
						  webview.loadUrl("file:///"+ zip);
					  }
             	  }
        		 
         }
	}
	public void onThumbFinishDownload() {
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.publish, menu);	
		// Binds the search action view to this activity's searchable configuration; the menu must
		// contain every item id looked up here.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    // Items for features switched off in App stay hidden for the menu's lifetime;
	    // onPrepareOptionsMenu only toggles login and logout.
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
		// Runs each time the menu is shown, so a change in App.isLogin shows up without rebuilding
		// the menu.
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
	 * Schedules adapter refreshes 2 s from now and then every 3 s. It also makes sure `timer`
	 * exists so onResume and UpdateTimePublishsTask can queue loading checks on it.
	 */
	private void startUpdate() {
		if (autoupdate == null) {
			autoupdate = new Timer();
			autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2 * 1000,
					3 * 1000);
			indownload = true;
		}else {
			
			autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2 * 1000,
					3 * 1000);
			indownload = true;
		}
        if (timer == null) 
        	timer = new Timer();
	}

	/**
	 * Each timer is nulled right after cancel, because scheduling on a cancelled Timer throws
	 * IllegalStateException; startUpdate and onResume rely on that null to create a new one.
	 */
	private void stopUpdate() {
		if (autoupdate != null) {
			autoupdate.cancel();
			autoupdate.purge();
			autoupdate = null;
		}
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Ends both timers, so no task touches the grid while the activity is stopped.
		stopUpdate();
	}

	@Override
	protected void onResume() {
		Log.i("SPEED UP LOADING ISSUES", "onResume - inicio updateallissues");
		super.onResume();
		// onStop ended the loading recheck along with its timer
		boolean stopped = timer == null;
		if (indownload) 
			startUpdate();
		else {
			((IssueAdapter) gridViewIssue.getAdapter()).updateAllIssues();
		}
		if (timer == null) 
        	timer = new Timer();
		if (stopped && App.loadingIssues)
			timer.schedule(new UpdateTimePublishsTask(), 1 * 1000);
		App.onResume();
		Log.i("SPEED UP LOADING ISSUES", "onResume - fim updateallissues");
	}
	
	@Override
	public void updateLogin() {
		ArrayList<Issue> issues;
		if (cd.equals("")) {
			issues  = datasource.getAllIssue();
		} else {
			actualPublish = datasource.getPublishByCd(cd);
			issues  = datasource.getAllIssue(cd);
		}
		Log.i("SPEED UP LOADING ISSUES", "Get all issues");
       for (Issue t : issues ) {
              if (t.getDownloadStatus() == 20 || t.getDownloadStatus() == 10) {
                          	stopUpdate();
                          	startUpdate();
                          	break;
              }
        }
       Log.i("SPEED UP LOADING ISSUES", "Verficiou se tem alguma realizando download");
		final ArrayList<Issue> list = issues;
		runOnUiThread(new Runnable() {
		 @Override
		 public void run() {
			 gridViewIssue.setAdapter(new IssueAdapter(ListIssueActivity.this, list));
			 
		 }
		});
	}
	
	/**
	 * Fires on the Timer thread and moves to the UI thread. Once loading is done, it requeries,
	 * starts the refresh if needed, swaps the adapter and hides progress; otherwise it queues
	 * itself again on `timer`. A null timer after stopUpdate ends the chain.
	 */
	class UpdateTimePublishsTask extends TimerTask {
	 @Override
	 public void run() {
	 
		 runOnUiThread(new Runnable() {
		 @Override
		 public void run() {
			 Log.i("SPEED UP LOADING ISSUES", "onTask2 - inicio updateissues:" + App.loadingIssues);
			 if (!App.loadingIssues) {
				 datasource = App.getDatasourcereadonly();
			     ArrayList<Issue> issues;
			    if (cd.equals("")) {
			    	 issues  = datasource.getAllIssue();
			    } else {
			    	 issues  = datasource.getAllIssue(cd);
			     }
			   if (issues != null) {
			     	      for (Issue t : issues ) {
						          if (t.getDownloadStatus() == 10 || t.getDownloadStatus() == 20) {
						             	     			startUpdate();
						             	     			break;
							           }
						}
				}
			    gridViewIssue.setAdapter(new IssueAdapter(ListIssueActivity.this, issues));
				 setProgressBarIndeterminateVisibility(false);
			 } else if (timer != null) {
				 // still loading: check again in a second
				 timer.schedule(new UpdateTimePublishsTask(), 1 * 1000);
			 }
			 Log.i("SPEED UP LOADING ISSUES", "onTask2 - fim updateissues");
		 }
	 });
	}
	}
	
	/**
	 * Each tick posts updateIssues to the UI thread, which needs gridViewIssue to hold an
	 * IssueAdapter.
	 */
	class UpdateTimeTask extends TimerTask {
		 @Override
		 public void run() {
		 
			 runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				((IssueAdapter) gridViewIssue.getAdapter()).updateIssues();
			 }
		 });
		}
		}
}
