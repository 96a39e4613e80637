/*
 * Shows every category that has at least one publication in a grid, through CategoryAdapter over
 * the read-only data source. A tap passes the tapped Category's server id (categoryId, not its row
 * id) to the inherited openCategory.
 */
package com.maven.mavenflip;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.maven.mavenflip.adapter.CategoryAdapter;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

/**
 * All categories that have publications; a tap opens the category.
 */
public class CategoriesActivity extends MavenFlipBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);
		viewBackground = findViewById(R.id.linearLayout);

		GridView gridCategories = (GridView) findViewById(R.id.gridAllCategories);
		// The list is read once here, so categories that change later appear only when the screen
		// is created again.
		gridCategories.setAdapter(new CategoryAdapter(this, App.getDatasourcereadonly().getAllCategoryWithPublish()));
		gridCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openCategory(((Category) parent.getItemAtPosition(position)).getCategoryId());
			}
		});

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
