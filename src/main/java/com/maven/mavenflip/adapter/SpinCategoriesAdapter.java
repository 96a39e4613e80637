/*
 * ArrayAdapter over Category entries that labels both views through CategoryAdapter.getTitle, so
 * the spinner and the grid agree. The -1 and 0 entries built by Repository.getCategoryArray set
 * only the default title, so getTitle falls back to it.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.maven.mavenflip.model.Category;

/**
 * Spinner of categories showing their titles; getItem returns the Category.
 */
public class SpinCategoriesAdapter extends ArrayAdapter<Category> {

	public SpinCategoriesAdapter(Context context, int textViewResourceId, Category[] categories) {
		super(context, textViewResourceId, categories);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView label = (TextView) super.getView(position, convertView, parent);
		// The base class first writes toString into the label, and this overwrites it.
		label.setText(CategoryAdapter.getTitle(getContext(), getItem(position)));
		return label;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView label = (TextView) super.getDropDownView(position, convertView, parent);
		label.setText(CategoryAdapter.getTitle(getContext(), getItem(position)));
		return label;
	}
}
