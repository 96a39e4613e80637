/*
 * Lists the index entries of one issue, whose id arrives in the "id" intent extra, and returns the
 * chosen entry to the caller. A tap hands the adapter's item id to setIndex, which sends it back
 * as the long extra "numberPage" with RESULT_OK and finishes.
 */
package com.maven.mavenflip;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.maven.mavenflip.adapter.IndexAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;

public class IndexActivity extends MavenFlipBaseActivity {

	private int id_issue;
	private ArrayList<Index> indexes;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		viewBackground = findViewById(R.id.linearLayout);


		Intent i = getIntent();
		id_issue = i.getExtras().getInt("id");
		Repository datasource = App.getDatasourcereadonly();
		indexes = datasource.getAllIndex(id_issue);
		listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(new IndexAdapter(this, indexes));

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The adapter's item id, not the list position, is what gets returned as the page
				// number.
				setIndex(listView.getAdapter().getItemId(position));
            }

        });
		
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	public void setIndex(long id){
		
		Intent resultIntent = new Intent();
		resultIntent.putExtra("numberPage",id);
		setResult(Activity.RESULT_OK,resultIntent);		
        // Finishing right after setResult delivers the result to the activity that started this
        // one for a result.
        finish();
	}

	
}
