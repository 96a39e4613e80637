/*
 * Thumbnail list over preview URLs: each item_thumb cell loads its trimmed URL with Picasso.
 * getItem returns the URL, and item ids are positions.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.maven.mavenflip.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Thumbnails of an issue's preview images, loaded from their URLs.
 */
public class PreviewThumbAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<String> urls;

	public PreviewThumbAdapter(Context c, ArrayList<String> urls) {
		this.ctx = c;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_thumb, parent, false);
		}
		ImageView mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
		// Trimming makes a URL of whitespace alone count as blank.
		String url = urls.get(position).trim();
		if (url.length() > 0) {
			Picasso.with(ctx).load(url).into(mImageView);
		} else {
			// A recycled cell may still be loading or showing another URL, so the request is
			// cancelled and the image cleared.
			Picasso.with(ctx).cancelRequest(mImageView);
			mImageView.setImageDrawable(null);
		}
		return convertView;
	}
}
