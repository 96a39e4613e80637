/*
 * Shows a table of contents, one view_index row per entry with its title and page number. getItem
 * returns null, while getItemId returns the entry's page id. An item click listener therefore
 * receives the target page through its id argument, not through the row position.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Index;

import java.util.ArrayList;

public class IndexAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<Index> indexes;

	public IndexAdapter(Context c,ArrayList<Index> indexes) {
		this.ctx=c;
		this.indexes=indexes;
	}

	@Override
	public int getCount() {
		return indexes.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return indexes.get(position).getPageId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Index actual=indexes.get(position);

		if(convertView==null){
			convertView= LayoutInflater.from(ctx).inflate(R.layout.view_index, parent,false);
		}
		((TextView)convertView.findViewById(R.id.title))
		.setText(actual.getTitle());
		((TextView)convertView.findViewById(R.id.numberPage))
		.setText(String.valueOf(actual.getNumberPage()));
		
		return convertView;
	}

}
