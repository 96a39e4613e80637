/*
 * Runs the newsstand home screen. It shows categories, recent issues and up to 20 publications
 * from the local repository, filtered by the selected action bar tab, and opens a publication, a
 * category or the category list on a click. When the jumpNewsStand resource is "true" it builds no
 * views, starts PublishActivity and finishes itself on resume. While App reports that publications
 * or issues are still loading, tasks on a single Timer rebuild the lists on the UI thread until
 * loading ends. It also registers the device for cloud messaging once, storing the id in the
 * repository config, and keeps the in-app billing service bound until onDestroy.
 */
package com.maven.mavenflip;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.maven.mavenflip.adapter.CategoryAdapter;
import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.adapter.PublishAdapter;
import com.maven.mavenflip.adapter.SpinCategoriesAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsStandActivity extends MavenFlipBaseActivity implements IssueAdapter.CustomListListener {
	private HorizontalListView gridCategories;
	private HorizontalListView gridPublishs;
	private HorizontalListView gridNews;
	private GridView gridView;
	private Timer timer;
	private Spinner spinnerCategories;
	private Repository datasource;
	private LinearLayout progressBarCenter;
	private WebView webView;
	ActionBar actionBar;
	/**
	 * Tab ids run parallel to capTabs: capId[i] is the filter passed to the repository for tab i.
	 * Entry 0 is never read, because tab 0 shows everything unfiltered.
	 */
	private String[] capId;
	private String[] capTabs;
	
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	GoogleCloudMessaging gcm;
	    AtomicInteger msgId = new AtomicInteger();
	    
	    Context context;
	    String regid;
	    
	    static final String TAG = "GCMDemo";
	    
	    SharedPreferences prefs;
	
   	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		datasource = App.getDatasourcereadonly();
		context = this;
		// Registration runs only when Play services are usable and no id is stored yet, so a
		// stored GCM_ID skips it on later launches.
		if (checkPlayServices() && getRegistrationId().isEmpty()) {
			registerInBackground();
		}
	    // A second, broadcast-based registration request is sent on every create. Any exception is
	    // only printed, so the screen still opens.
	    try {
	    
		  Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		  registrationIntent.putExtra("app",
		  PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		  registrationIntent.putExtra("sender",getResources().getString(R.string.SENDER_ID));
		  
		  startService(registrationIntent);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
   		// Any value other than "true" (case ignored) shows the newsstand. "true" hands straight
   		// over to PublishActivity in the else branch.
   		if(!getResources().getString(R.string.jumpNewsStand).equalsIgnoreCase("true")) {
   			
   			// The progress feature must be requested before setContentView, or Android throws.
   			this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
   			setProgressBarIndeterminateVisibility(true);	
   			setContentView(R.layout.activity_newsstand);
   			viewBackground=findViewById(R.id.activity_view);
   			
   			gridCategories=(HorizontalListView)findViewById(R.id.gridCategories);
   			gridNews=(HorizontalListView)findViewById(R.id.gridNews);
   			gridPublishs=(HorizontalListView)findViewById(R.id.gridPublishs);
   			
   			spinnerCategories=(Spinner)findViewById(R.id.spinnerCategories);
   			progressBarCenter=(LinearLayout)findViewById(R.id.progressCenter);
   			
   			// The lists are filled unfiltered here, matching tab 0, before any tab exists.
   			gridCategories.setAdapter(new CategoryAdapter(this,datasource.getAllCategoryWithPublish()));
   			gridNews.setAdapter(new IssueAdapter(this,datasource.getAllNewsIssues()));
   			gridPublishs.setAdapter(new PublishAdapter(this,datasource.getPublishsLimit(20)));
   			spinnerCategories.setAdapter(new SpinCategoriesAdapter(this,android.R.layout.simple_spinner_item,datasource.getCategoryArray(6)));
   			spinnerCategories.setSelection(0);
   			// The category id drives the action: above 0 opens that category, exactly 0 opens the
   			// full category list, and below 0 does nothing. After an action the spinner goes back
   			// to its first entry, so choosing the same entry again still counts as a new
   			// selection.
   			spinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
   				
   				@Override
   				public void onItemSelected(AdapterView<?> parent, View view, int position,
   						long id) {
   					if(((Category)parent.getItemAtPosition(position)).getCategoryId()>-1) {
   						if(((Category)parent.getItemAtPosition(position)).getCategoryId()>0) {
   							openCategory(((Category)parent.getItemAtPosition(position)).getCategoryId());
   						}else {
   							openCategories(null);
   						}
   						spinnerCategories.setSelection(0);
   					}
   				}
   		
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
   			});

   			webView=(WebView)findViewById(R.id.webView);
   			// The banner loads only when urlBannerNewsStand is non-empty; otherwise the web view
   			// keeps its layout visibility. Load errors appear as a short toast.
   			if(!getResources().getString(R.string.urlBannerNewsStand).equals("")) {
	   			webView.setWebViewClient(new WebViewClient() {
				    @Override
				    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				        Toast.makeText(getApplicationContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
				    }
	   			});
	   			webView.loadUrl(getResources().getString(R.string.urlBannerNewsStand));
	   			webView.setVisibility(View.VISIBLE);
	   			webView.getSettings().setJavaScriptEnabled(true);
	   			webView.setBackgroundColor(Color.TRANSPARENT);
   			}
			
			// While publications are loading, a one-shot task runs 100 ms later and reschedules
			// itself until loading ends. Otherwise the progress indicators are hidden only when
			// both categories and publications have rows, so empty lists keep them showing.
			if(App.loadingPublishs) {
				timer=new Timer();
				timer.schedule(new UpdateTimePublishsTask(), 100);
			}else if(gridCategories.getAdapter().getCount()!=0 && gridPublishs.getAdapter().getCount()!=0){
				setProgressBarIndeterminateVisibility(false);
				progressBarCenter.setVisibility(View.INVISIBLE);
			}
   			
			gridCategories.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
	            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					openCategory(((Category)parent.getItemAtPosition(position)).getCategoryId());
	            }
	        });
			gridPublishs.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				@Override 
				public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
					openpublish(((Publish)adapter.getItemAtPosition(position)).getCd());
				}
			});

	   		// Selecting tab i calls updateContent(i), so tabs_id needs at least as many entries as
	   		// tabs_tit.
	   		actionBar =  getActionBar();
	   		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	   		
	   		ActionBar.TabListener tl = new ActionBar.TabListener() {
				
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
				
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					updateContent(tab.getPosition());
				}
				
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
					
				}
			};
	   	
		
	   		capTabs=getResources().getStringArray(R.array.tabs_tit);
	   		capId=getResources().getStringArray(R.array.tabs_id);
	   		for(int r=0;r<capTabs.length;r++) 
				actionBar.addTab(actionBar.newTab().setText(capTabs[r]).setTabListener(tl));
	   		
   		}else {
   			
   			Intent intent =new Intent(this,PublishActivity.class);
			startActivity(intent);
		}
   		
   		// Billing is bound whichever branch ran. The connection stores the service in
   		// App.mService, and onDestroy unbinds it.
   		Intent serviceIntent = new Intent(
    	        "com.android.vending.billing.InAppBillingService.BIND");
   		serviceIntent.setPackage("com.android.vending");
   		bindService(serviceIntent, this.mServiceConn, Context.BIND_AUTO_CREATE);
		
   		
	}
   	
   	/**
   	 * Swaps in new adapters built from fresh repository queries instead of refreshing the old
   	 * ones. For example, if capId[1] is "12", index 1 queries categories, issues and the first 20
   	 * publications for "12". Index 0 runs the same queries without a filter.
   	 */
   	private void updateContent(int tabindex) {
   		if(tabindex==0) {
   			gridCategories.setAdapter(new CategoryAdapter(this,datasource.getAllCategoryWithPublish()));
   			gridNews.setAdapter(new IssueAdapter(this,datasource.getAllNewsIssues()));
   			gridPublishs.setAdapter(new PublishAdapter(this,datasource.getPublishsLimit(20)));
   		}else {
   			gridCategories.setAdapter(new CategoryAdapter(this,datasource.getAllCategoryWithPublish(capId[tabindex])));
   			gridNews.setAdapter(new IssueAdapter(this,datasource.getAllNewsIssues(capId[tabindex])));
   			gridPublishs.setAdapter(new PublishAdapter(this,datasource.getPublishsLimit(20,capId[tabindex])));
   		}
   	}
    @Override
    protected void onResume() {
    	super.onResume();
    	// In jump mode this runs right after onCreate, so the activity leaves once PublishActivity
    	// is started. gridNews, which is never set in that mode, is not touched.
    	if(getResources().getString(R.string.jumpNewsStand).equalsIgnoreCase("true")) this.finish();
    	else {
	    	((IssueAdapter)gridNews.getAdapter()).notifyDataSetInvalidated();
	    	
			// Reloads the selected tab only while loading is still running and a tab is selected.
			// actionBar stays null in jump mode.
			if((App.loadingPublishs || App.loadingIssues) && (actionBar!=null && actionBar.getSelectedTab()!=null) ) {
				updateContent(actionBar.getSelectedTab().getPosition());
			}
	    	App.onResume();
    	}
    }
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Cancelling drops any pending polling task. A cancelled Timer cannot accept new
	    // schedules.
	    if (timer != null) {
	        timer.cancel();
	    }
	    if (mServiceConn != null) {
	        unbindService(mServiceConn);
	    }
	}
    @Override
	protected void onStart() {
		super.onStart();
    	
        // The logo view can be absent, for example in jump mode where no layout is set. App.logo
        // takes precedence over the bundled drawable.
        ImageView iLogo=(ImageView)findViewById(R.id.logo);
        
        if(iLogo!=null) {
	        if(App.logo !=null) iLogo.setImageDrawable(App.logo);
	        else iLogo.setImageResource(R.drawable.logo);
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.publish, menu);
    	// Binds the search action to the searchable setup registered for this component, so
    	// submitted queries follow it.
    	SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    	
    	
        // Items for disabled features are hidden once here. Login and logout are then toggled per
        // App.isLogin whenever the menu is prepared.
        if(!App.loginOn) {
        	menu.findItem( R.id.menuLogin).setVisible(false);
        	menu.findItem( R.id.menuLogout).setVisible(false);
        }
        if(!App.languageOn) menu.findItem( R.id.menu_language).setVisible(false);
        if(!App.newsOn) menu.findItem( R.id.menu_news).setVisible(false);
        return true;
    }


	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Runs before each menu display, so a login state change shows without rebuilding the
    	// menu. With login off, both items stay hidden from creation.
    	if(App.loginOn) {
	    	MenuItem itemLogin = menu.findItem(R.id.menuLogin); 
	    	MenuItem itemLogout = menu.findItem(R.id.menuLogout); 
	        if(App.isLogin) {
	        	itemLogout.setVisible(true);
	        	itemLogin.setVisible(false);
	        }else {
	        	itemLogout.setVisible(false);
	        	itemLogin.setVisible(true);
	        }
    	}
        return true;
    }
	
	@Override
	public void saveLanguage(String language) {
		// Stores the language under the LANGUAGE config key, then calls restartActivity.
		datasource.setConfig("LANGUAGE", language);
    	restartActivity();
	}
	
	/* Checks whether the device supports Google Play services;
	 * shows a recovery dialog or finishes the activity when it does not.
	 */

	private boolean checkPlayServices() {

	    // Any non-success result returns false. A recoverable error shows the Play services dialog
	    // with request code 9000.
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

	    if (resultCode != ConnectionResult.SUCCESS) {

	                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))

	                GooglePlayServicesUtil.getErrorDialog(resultCode, this,PLAY_SERVICES_RESOLUTION_REQUEST).show();

	                else {

	                    Log.i("PUSH MAVENFLIP", "This device is not supported.");

	                    finish();

	                }
	                return false;
	            }

	            return true;
	}

		/**

	* Gets the stored GCM registration ID, if there is one.

	* <p>

	* If result is empty, the app needs to register.

	*

	* @return registration ID, or empty string if there is no existing

	* registration ID.

	*/

	private String getRegistrationId() {

		String registrationId=datasource.getConfig("GCM_ID");

	    if (registrationId.isEmpty()) {

	        Log.i(TAG, "Registration not found.");

	        return "";

	    }

	    

	    return registrationId;

	}

	    /**

	* Registers the application with GCM servers asynchronously.

	* <p>

	* Stores the registration ID in the configuration of the datasource.

	*/

	private void registerInBackground() {

	    // gcm.register blocks on the network, so it runs on a background thread. On success the id
	    // is saved as GCM_ID and sent to the backend. On IOException nothing is saved, so the next
	    // onCreate tries again.
	    new AsyncTask<Void, Void, String>() {

	        @Override

	        protected String doInBackground(Void... params) {

	                String msg = "";

	            try {

	                // The messaging client is created once and kept in the field for later calls.
	                if (gcm == null) {

	                    gcm = GoogleCloudMessaging.getInstance(context);

	                }

	                regid = gcm.register(getResources().getString(R.string.SENDER_ID));

	                msg = "Device registered, registration ID=" + regid;

	                 // Persist the regID - no need to register again.

	                datasource.setConfig("GCM_ID", regid);
	                App.sendRegistrationIdToBackend(regid);

	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();

	            }

	            return msg;

	        }

	 }.execute(null, null, null);
	}

	
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if(action.equals("com.google.android.c2dm.intent.REGISTRATION")){
	        handleRegistration(context, intent);
	    } else if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
	    }
	}
	
	private void handleRegistration(Context context, Intent intent) {
	    String registration = intent.getStringExtra("registration_id");
	    
	    if (intent.getStringExtra("error") != null || intent.getStringExtra("unregistered") != null
	            || registration == null) {
	    }
	}
	
	/**
	 * Issue polling: it refreshes the selected tab and reschedules itself every 10 seconds while
	 * App.loadingIssues holds. The work is posted with runOnUiThread because the Timer thread must
	 * not touch views.
	 */
	class UpdateTimeNewsTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(isDestroyed()) return; // its timer was cancelled
					// the selected tab's filter holds
					updateContent(actionBar.getSelectedTab().getPosition());
					if(App.loadingIssues) {
						timer.schedule(new UpdateTimeNewsTask(), 10000);
					}
				}
			});
		}
	};
	
	/**
	 * Publication polling started from onCreate checks App.loadingPublishs every 100 ms. Once that
	 * flag is false, it refreshes the tab, hides the center progress and starts issue polling 3
	 * seconds later.
	 */
	class UpdateTimePublishsTask extends TimerTask {
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(isDestroyed()) return; // its timer was cancelled
					if(!App.loadingPublishs) {
						// the selected tab's filter holds
						updateContent(actionBar.getSelectedTab().getPosition());
						timer.schedule(new UpdateTimeNewsTask(), 3000);
						progressBarCenter.setVisibility(View.INVISIBLE);
					}else {
						timer.schedule(new UpdateTimePublishsTask(), 100);
					}
				}
			});
		}
	};

	@Override
	public void onIssueClick(Issue edicao) {
		
	}

	@Override
	public void onFavClick(Issue edicao) {
		
	}

	@Override
	public void onButtonClick(Issue edicao) {
		
	}
	/**
	 * Stores the bound billing interface in App.mService and sets it back to null when the service
	 * disconnects.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       App.mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name,
	      IBinder service) {
	       App.mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
}
