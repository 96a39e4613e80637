/*
 * Shows one category: reads the category id from the launching intent, loads that category and its
 * publications from the shared read-only repository, and fills a grid whose taps open the tapped
 * publication by its cd value. The options menu carries search plus login, logout and language
 * entries, each hidden or shown according to the static flags on App. Choosing a language stores
 * it in the repository's config and restarts the activity.
 */
package com.maven.mavenflip;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;

import com.maven.mavenflip.adapter.PublishAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;

public class CategoryActivity extends MavenFlipBaseActivity {

	private GridView gridView;
	private Repository datasource;
	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		viewBackground = findViewById(R.id.linearLayout);


		Intent i = getIntent();
		// The activity must be started with extras; if "id_cat" is absent, getInt yields 0 and the
		// lookups below use category 0.
		int id_category = i.getExtras().getInt("id_cat");

		datasource = App.getDatasourcereadonly();

		Category category = datasource.getCategory(id_category);

		ArrayList<Publish> publishs = datasource
				.getAllPublishByCategory(id_category);

		gridView = (GridView) findViewById(R.id.gridview1);
		PublishAdapter publishAdapter = new PublishAdapter(this, publishs);
		gridView.setAdapter(publishAdapter);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
									int position, long id) {

				Publish publish = (Publish) adapter
						.getItemAtPosition(position);
				openpublish(publish.getCd());


			}
		});
		ImageView mImageView = (ImageView) findViewById(R.id.imageView);
		// Picasso loads the category image asynchronously, scaled to fill the view and cropped at
		// the centre.
		Picasso.with(this).load(category.getImage()).fit().centerCrop().into(mImageView);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		setTitle(category.getTitle());

	}

	protected void onFinishPublish(Bundle savedInstanceState) {}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.publish, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));

		// With login disabled both entries stay hidden here, and onPrepareOptionsMenu then leaves
		// them untouched.
		if (!App.loginOn) {
			menu.findItem(R.id.menuLogin).setVisible(false);
			menu.findItem(R.id.menuLogout).setVisible(false);
		}

		if (!App.languageOn) {
			menu.findItem(R.id.menu_language).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (App.loginOn) {
			MenuItem login = menu.findItem(R.id.menuLogin);
			MenuItem logout = menu.findItem(R.id.menuLogout);

			// Exactly one of the two entries is visible, chosen from the current login state each
			// time the menu is prepared.
			if (App.isLogin) {
				logout.setVisible(true);
				login.setVisible(false);
			} else {
				logout.setVisible(false);
				login.setVisible(true);

			}
		}

		return true;
	}


	@Override
	public void saveLanguage(String language) {
		// The language is stored before restartActivity is called, so the stored value is already
		// in place when the restart runs.
		datasource.setConfig("LANGUAGE", language);
		restartActivity();
	}

}
