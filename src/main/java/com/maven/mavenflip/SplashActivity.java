/*
 * Shows the splash layout for the number of milliseconds in the timeSplash string, then opens
 * PosSplahActivity and finishes. A value of "0" skips the layout and moves on at once.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.maven.mavenflip.util.MavenFlipBaseActivity;

public class SplashActivity extends MavenFlipBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getString(R.string.timeSplash).equals("0")){
		
			Intent i = new Intent(this, PosSplahActivity.class);	    	
	        startActivity(i);
	        finish();
		
		}else{
			
			setContentView(R.layout.activity_splash);
			
			// Integer.valueOf throws NumberFormatException if timeSplash is not a whole number.
			int SPLASH_TIME_OUT = Integer.valueOf(getString(R.string.timeSplash));
			
			new Handler().postDelayed(new Runnable() {
				@Override
			    public void run() {
				    if (isFinishing()) return; // left with back meanwhile
				    Intent i = new Intent(SplashActivity.this, PosSplahActivity.class);	    	
				    startActivity(i);
				    finish();
				}
			}, SPLASH_TIME_OUT); 
		
		}
	}

}
