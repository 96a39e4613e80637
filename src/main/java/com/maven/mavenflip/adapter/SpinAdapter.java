/*
 * ArrayAdapter over a Field array. Both the closed view and the drop-down view get their text from
 * getName, which replaces the toString text the base class writes first.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.maven.mavenflip.model.Field;

/**
 * Spinner of registration options. Each shows its name in the app's language (pt, es, en), and
 * getItemId is the option's server id, which RegisterDialog sends.
 */
public class SpinAdapter extends ArrayAdapter<Field> {

	public SpinAdapter(Context context, int textViewResourceId, Field[] values) {
		super(context, textViewResourceId, values);
		// This layout and textViewResourceId must both have a TextView root, because getView and
		// getDropDownView cast to it.
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public boolean hasStableIds() {
		// The ids are stable only if no two fields share an id.
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView label = (TextView) super.getView(position, convertView, parent);
		label.setText(getName(getItem(position)));
		return label;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView label = (TextView) super.getDropDownView(position, convertView, parent);
		label.setText(getName(getItem(position)));
		return label;
	}

	private String getName(Field field) {
		String language = getContext().getResources().getConfiguration().locale.getLanguage();
		String name = null;
		// Works like CategoryAdapter.getTitle: es and en pick their own names, and any other
		// language or an empty name falls back to getName.
		if (language.equals("es")) {
			name = field.getNameEs();
		} else if (language.equals("en")) {
			name = field.getNameEn();
		}
		if (name == null || name.length() == 0) {
			name = field.getName();
		}
		return name;
	}
}
