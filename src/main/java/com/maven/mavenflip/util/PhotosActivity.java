/*
 * Shows a swipeable gallery of the picture strings passed under "pics", opening at the index given
 * in "position".
 */
package com.maven.mavenflip.util;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.maven.mavenflip.R;
import com.maven.mavenflip.adapter.PhotoAdapter;

import java.util.ArrayList;

public class PhotosActivity extends MavenFlipBaseActivity {
	private ViewPager viewPager;
	private ArrayList<String> pics;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	   
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        // Assigned before onStart so the base class can paint the orientation's background on it.
        viewBackground = findViewById(R.id.linearLayout);
        viewPager = (ViewPager)findViewById(R.id.pagerGal);
        // The intent must carry extras; a missing "position" yields 0, the first picture.
        Bundle b = getIntent().getExtras();
        pics = b.getStringArrayList("pics");
        int pos = b.getInt("position");        
  
        viewPager.setAdapter(new PhotoAdapter(getApplicationContext(), pics));
        viewPager.setCurrentItem(pos);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    
    
}
