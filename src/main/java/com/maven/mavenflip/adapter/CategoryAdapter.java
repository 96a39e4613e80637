/*
 * Backs the category grid. Each cell loads the category's thumb URL through Picasso, or its image
 * URL when the thumb is empty, and shows the title chosen by getTitle. getItem returns the
 * Category and getItemId its server categoryId. getTitle is static so that SpinCategoriesAdapter
 * labels categories the same way.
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
import com.maven.mavenflip.model.Category;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Category cells: the category image and its title.
 */
public class CategoryAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<Category> categories;

	public CategoryAdapter(Context c, ArrayList<Category> categories) {
		this.ctx = c;
		this.categories = categories;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return categories.get(position).getCategoryId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Category category = categories.get(position);
		// Recycled cells are reused as they are, and every view in them is set again below.
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_category, parent, false);
		}
		ImageView mImageView = (ImageView) convertView.findViewById(R.id.categoryImage);
		String url = category.getThumb();
		if (url == null || url.length() == 0) {
			url = category.getImage();
		}
		if (url != null && url.length() > 0) {
			Picasso.with(ctx).load(url).into(mImageView);
		} else {
			// Cancelling stops a load started for the cell's previous category from landing here
			// after the image is cleared.
			Picasso.with(ctx).cancelRequest(mImageView);
			mImageView.setImageDrawable(null);
		}
		((TextView) convertView.findViewById(R.id.categoryTitle)).setText(getTitle(ctx, category));
		return convertView;
	}

	/**
	 * The title in the app's language (es, en), falling back to the default title.
	 */
	public static String getTitle(Context ctx, Category category) {
		String language = ctx.getResources().getConfiguration().locale.getLanguage();
		String title = null;
		// Only es and en have their own titles. Any other language, pt included, uses the default
		// title, and so does es or en when its own title is empty.
		if (language.equals("es")) {
			title = category.getTitleEs();
		} else if (language.equals("en")) {
			title = category.getTitleEn();
		}
		if (title == null || title.length() == 0) {
			title = category.getTitle();
		}
		return title;
	}
}
