/*
 * Thumbnail strip tied to a gallery ViewPager. Both must list the same pictures in the same order,
 * because a cell's position is compared with the pager's current item. The constructor installs a
 * page-change listener that redraws the strip. getView gives the current cell a white background
 * and full opacity, and the others a transparent background at 60%.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Pic;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Thumbnail strip of a gallery, built from the same list as the pager; the thumbnail of the
 * pager's current picture is highlighted.
 */
public class GalleryThumbAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<Pic> pics;
	private ViewPager control;
	private String cd, ed;

	public GalleryThumbAdapter(Context c, ArrayList<Pic> pics, ViewPager control, String cd, String ed) {
		this.ctx = c;
		this.pics = pics;
		this.control = control;
		this.cd = cd;
		this.ed = ed;
		// setOnPageChangeListener keeps a single listener, so this replaces any listener set on
		// the pager before.
		control.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return pics.size();
	}

	@Override
	public Object getItem(int position) {
		return pics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return pics.get(position).getDbId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_thumb, parent, false);
		}
		ImageView mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
		// The picture file is named by its row id: cd "abc", ed "7" and id 31 give
		// <filesDir>/abc/7/p/31.
		File file = new File(ctx.getFilesDir() + "/" + cd + "/" + ed + "/p/" + pics.get(position).getDbId());
		Picasso.with(ctx).load(file).resize(200, 200).centerInside().into(mImageView);

		// Recomputed on each bind so that a recycled cell drops an old highlight.
		boolean current = control.getCurrentItem() == position;
		convertView.setBackgroundColor(current ? Color.WHITE : Color.TRANSPARENT);
		mImageView.setAlpha(current ? 1f : 0.6f);
		return convertView;
	}
}
