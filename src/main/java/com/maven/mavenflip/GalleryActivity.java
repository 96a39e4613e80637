/*
 * Shows a picture gallery as a swipeable pager with a horizontal strip of thumbnails below it. The
 * gallery id, cd and ed come from intent extras, and the repository supplies the title and the
 * pictures. The same picture list feeds both the pager adapter and the thumbnail adapter, so a
 * thumbnail's position equals its page index. Tapping a thumbnail moves the pager there, and an
 * optional pic_id extra opens the gallery at that picture. The thumbnail strip is hidden on narrow
 * landscape screens and can be toggled with hideorshow.
 */
package com.maven.mavenflip;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.GalleryAdapter;
import com.maven.mavenflip.adapter.GalleryThumbAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;

public class GalleryActivity extends MavenFlipBaseActivity {

	private ViewPager viewPager;
	private int id_gallery;
	private String cd;
	private HorizontalListView horizontalListView;
	private String ed;
	private int pic_id;
	private int deviceWidth;
	private int deviceHeight;
	private boolean landscape;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		viewBackground = findViewById(R.id.linearLayout);
		this.viewPager = (ViewPager) findViewById(R.id.pagerGal);
		this.horizontalListView = (HorizontalListView) findViewById(R.id.gridViewGal);

		Bundle b = getIntent().getExtras();
		this.id_gallery = b.getInt("id_gallery");
		this.cd = b.getString("cd");
		this.ed = b.getString("ed");

		try {
			this.pic_id = b.getInt("pic_id");
		} catch (Exception e) {
			this.pic_id = -1;
		}

        Repository datasource = App.getDatasourcereadonly();
		
		final Gallery gallery = datasource.getGallery(id_gallery);
		((TextView)findViewById(R.id.title)).setText(gallery.getTitle());
		final ArrayList<Pic> Pics = datasource.getAllPic(id_gallery);

		GalleryAdapter gAdap = new GalleryAdapter(this, Pics,this.cd,this.ed);
		this.viewPager.setAdapter(gAdap);

		// GET DISPLAY SIZE
		setDisplayMetrics();

        // get screen settings
        int orientation = getResources().getConfiguration().orientation;
        Configuration config = getResources().getConfiguration();
        this.landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		
       // deviceWidth is the shorter screen side in dp, so on a phone 360 dp wide this hides the
       // strip in landscape (360 < 400) but not in portrait.
       if(deviceWidth < 400 && this.landscape)
       {
    	   this.horizontalListView.setVisibility(View.GONE);
       }

		this.horizontalListView.setAdapter(new GalleryThumbAdapter(getApplicationContext(), Pics, viewPager, cd, ed));

		this.horizontalListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("Click : ", " go to page" + position);
				viewPager.setCurrentItem(position);
			}
		});

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// A missing pic_id reads as 0 and is skipped; a position of 0 is skipped too, as the pager
		// already starts on the first page.
		if (this.pic_id > 0) {
			int pos = gAdap.getPicIdPosition(this.pic_id);
			if (pos > 0) {
				viewPager.setCurrentItem(pos);
			}
		}

	}

	private void setDisplayMetrics() {

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Dividing pixels by density gives dp; for example, 1920 x 1080 px at density 3 becomes
		// 640 x 360 dp.
		int dh = (int) (metrics.heightPixels / metrics.density);
		int dw = (int) (metrics.widthPixels / metrics.density);

		// para normatizar se o device em lansdscape
		if(dw < dh) {
			deviceWidth = dw;
			deviceHeight = dh;
		}else{
			deviceWidth = dh;
			deviceHeight = dw;
		}
		System.err.println("--------------> dh : " + deviceHeight + " | dw " + deviceWidth);
	}

	public void hideorshow() {
		if (this.horizontalListView.getVisibility() == View.GONE) {
			this.horizontalListView.setVisibility(View.VISIBLE);
		} else {
			this.horizontalListView.setVisibility(View.GONE);
		}
	}	
}
