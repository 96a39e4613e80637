/*
 * Template for the media lists: a subclass names the image path under the issue folder, the
 * default drawable and the caption, and getView does the rest. A file that exists is loaded by
 * Picasso with the default as placeholder, and a missing file shows the default at once. Item ids
 * are plain positions.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Common cell of the media rows of MediaActivity: an image file of the issue under
 * filesDir/<cd>/<ed>/ when it exists, else a default drawable, and a caption.
 */
public abstract class MediaBaseAdapter<T> extends BaseAdapter {

	protected Context ctx;
	protected ArrayList<T> items;
	protected String cd, ed;

	public MediaBaseAdapter(Context c, ArrayList<T> items, String cd, String ed) {
		this.ctx = c;
		this.items = items;
		this.cd = cd;
		this.ed = ed;
	}

	/** Path of the item's image relative to filesDir/<cd>/<ed>/, e.g. "iconv/12". */
	protected abstract String getImagePath(T item);

	/**
	 * Drawable resource id, shown while a file loads and when there is no file.
	 */
	protected abstract int getDefaultImage();

	/**
	 * A null or empty caption hides the caption row.
	 */
	protected abstract String getCaption(T item);

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = items.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_media, parent, false);
		}
		ImageView mImageView = (ImageView) convertView.findViewById(R.id.mediaIcon);
		// For example, cd "abc", ed "3" and path "iconv/12" give <filesDir>/abc/3/iconv/12.
		File file = new File(ctx.getFilesDir() + "/" + cd + "/" + ed + "/" + getImagePath(item));
		if (file.exists()) {
			Picasso.with(ctx).load(file).placeholder(getDefaultImage()).into(mImageView);
		} else {
			// Cancels a pending load for the cell's previous item so that it cannot replace the
			// default image.
			Picasso.with(ctx).cancelRequest(mImageView);
			mImageView.setImageResource(getDefaultImage());
		}

		TextView caption = (TextView) convertView.findViewById(R.id.mediaTitle);
		String text = getCaption(item);
		if (text != null && text.length() > 0) {
			caption.setText(text);
			caption.setVisibility(View.VISIBLE);
		} else {
			caption.setVisibility(View.GONE);
		}
		return convertView;
	}
}
