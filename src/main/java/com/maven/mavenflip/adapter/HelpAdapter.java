/*
 * Pager adapter that inflates one view_help page per Help and adds it to the ViewPager in
 * instantiateItem. The view itself is the key returned to the pager, so isViewFromObject is an
 * identity check and destroyItem removes that same view.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Help;

import java.util.ArrayList;

/**
 * Help pager: one page per Help with its background, icon (0 = none), title and text.
 */
public class HelpAdapter extends PagerAdapter {

	private Context ctx;
	private ArrayList<Help> helps;

	public HelpAdapter(Context c, ArrayList<Help> helps) {
		this.ctx = c;
		this.helps = helps;
	}

	@Override
	public int getCount() {
		return helps.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Help help = helps.get(position);
		View v = LayoutInflater.from(ctx).inflate(R.layout.view_help, container, false);
		// The background, like the icon below, is used as a drawable resource id.
		v.setBackgroundResource(help.getBackground());

		ImageView icon = (ImageView) v.findViewById(R.id.helpIcon);
		// GONE rather than INVISIBLE, so a page without an icon gives its space to the title and
		// text.
		if (help.getIcon() != 0) {
			icon.setImageResource(help.getIcon());
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}
		((TextView) v.findViewById(R.id.helpTitle)).setText(help.getTitle());
		((TextView) v.findViewById(R.id.helpText)).setText(help.getText());

		((ViewPager) container).addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		((ViewPager) container).removeView((View) view);
	}
}
