/*
 * Pager adapter with one view_photo page per URL, loaded by Picasso. Each page view is both added
 * to the pager and returned as its key, so isViewFromObject compares identity and destroyItem
 * removes that view.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.maven.mavenflip.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Pager over pictures given by URL, one full-screen image per page.
 */
public class PhotoAdapter extends PagerAdapter {

	private Context ctx;
	private ArrayList<String> urls;

	public PhotoAdapter(Context c, ArrayList<String> urls) {
		this.ctx = c;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View convertView = LayoutInflater.from(ctx).inflate(R.layout.view_photo, container, false);
		ImageView mImageView = (ImageView) convertView.findViewById(R.id.photoImage);
		// Trimmed so that surrounding spaces are dropped and a URL made only of spaces counts as
		// blank.
		String url = urls.get(position).trim();
		// A blank URL leaves the freshly inflated image empty, and no request runs for it.
		if (url.length() > 0) {
			Picasso.with(ctx).load(url).into(mImageView);
		}
		((ViewPager) container).addView(convertView);
		return convertView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		((ViewPager) container).removeView((View) view);
	}
}
