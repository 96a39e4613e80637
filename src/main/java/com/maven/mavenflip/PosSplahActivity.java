/*
 * Shows one randomly chosen post-splash banner for the current orientation, then opens the
 * newsstand. With no banner for that orientation it moves on at once without setting a layout.
 * Otherwise it renders the banner by media type and starts NewsStandActivity after the
 * timePosSplash delay, finishing itself in both cases.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class PosSplahActivity extends MavenFlipBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		// Orientation decides which banner set is read, and the landscape flag is passed on to the
		// image HTML builder.
		ArrayList<Banner> banners=null;
		boolean landscape=false;
		Repository datasource=App.getDatasourcereadonly();
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			banners=datasource.getAllAppBanner("App", "POSLANDSCAPE");
			landscape=true;
		}else 
			banners=datasource.getAllAppBanner("App","POSPORTRAIT");
		
		if(banners.size()==0) {
			Intent i = new Intent(PosSplahActivity.this, NewsStandActivity.class);
            startActivity(i);
            finish();
		}else {
			// nextInt(size) picks an index from 0 to size-1; with 3 banners, any of 0, 1 or 2.
			Random r = new Random();
			Banner actualBanner = banners.get(r.nextInt(banners.size()));
			setContentView(R.layout.activity_pos_splash);
			
			WebView webview = (WebView) findViewById(R.id.webView);
			// The media type decides the rendering. Imagem wraps the image and link in generated
			// HTML, Html loads the stored markup, and Zip opens the unpacked index.htm. Any other
			// value, or a missing zip page, leaves the view blank until the timeout.
			if(actualBanner.getMedia().equals("Imagem")) {
				String data=HtmlBanner(actualBanner.getSrc(),actualBanner.getLink(),landscape);
				webview.getSettings().setJavaScriptEnabled(true);
    			webview.loadDataWithBaseURL("", data, "text/html","UTF-8", "");
			}else if(actualBanner.getMedia().equals("Html")) {
				webview.loadDataWithBaseURL("", actualBanner.getHtml(), "text/html","UTF-8", "");
			}else if(actualBanner.getMedia().equals("Zip")) {
				// unpacked by the sync to files/Zip/<dbId>, as the issues screen reads it
				String zip = getFilesDir() + "/Zip/" + actualBanner.getDbId() + "/index.htm";
				if(new File(zip).exists()) {
					webview.getSettings().setJavaScriptEnabled(true);
					webview.loadUrl("file:///"+ zip);
				}
			}
	        // Show the banner for the configured time, then open the newsstand
	        int SPLASH_TIME_OUT=Integer.valueOf(getString(R.string.timePosSplash));
	        new Handler().postDelayed(new Runnable() {
	 
	            @Override
	            public void run() {
	                if (isFinishing()) return; // left with back meanwhile
	                Intent i = new Intent(PosSplahActivity.this, NewsStandActivity.class);
	                startActivity(i);
	 
	                // close this activity
	                finish();
	            }
	        }, SPLASH_TIME_OUT);
		}
	}
}
