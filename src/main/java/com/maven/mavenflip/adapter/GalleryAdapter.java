/*
 * Pages a list of pictures through a ViewPager, one inflated view_gallery per picture. Each image
 * is loaded with Picasso from <filesDir>/<cd>/<ed>/p/<picture db id> and shown with its title as
 * caption. Tapping a page calls hideorshow on a hosting GalleryActivity. getPicIdPosition maps a
 * picture id back to its page index.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.opengl.GLES10;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.maven.mavenflip.GalleryActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Pic;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends PagerAdapter {

	private Context ctx;
	private  String cd,ed;
	private ArrayList<Pic> pics;
	private int maxTextureSize;
	private View mCurrentView;

	public GalleryAdapter(Context c,ArrayList<Pic> pics,String cd, String ed) {
		this.ctx=c;
		this.pics=pics;
		int[] maxSize = new int[1];
		// Queries the GL maximum texture size once, at construction; the value is logged and kept
		// in maxTextureSize.
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		maxTextureSize = maxSize[0];
		Log.i("MAX resolution:"," "+maxSize[0]);
		this.cd=cd;this.ed=ed;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated root itself as the page key, so identity comparison
		// is enough; this cast, like the one in destroyItem, needs that root to be a
		// RelativeLayout.
		return view == ((RelativeLayout) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Records the page the ViewPager currently treats as primary.
		mCurrentView = (View) object;
	}

	@Override
	public int getCount() {
		return pics.size();
	}

	@Override
	public Object instantiateItem(final ViewGroup container, int position) {
		View convertView = LayoutInflater.from(ctx).inflate(R.layout.view_gallery, container,false);
		Pic pic=pics.get(position);
		String path=this.ctx.getFilesDir()+"/"+cd+"/"+ed+"/p/";
		path+=pic.getDbId();
		File file = new File(path);
		
		ImageView mImageView = (ImageView) convertView.findViewById(R.id.imageView);
		Picasso.with(ctx).
		load(file).
		into(mImageView);

		((TextView)convertView.findViewById(R.id.captionPicture)).setText(pic.getTitle());
		((ViewPager) container).addView(convertView);
		
		
		
		
		convertView.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(ctx instanceof GalleryActivity){
							((GalleryActivity) ctx).hideorshow();
						}
					}					
	
				}
		);
		
		return convertView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		((ViewPager) container).removeView((RelativeLayout) view);
	}

	/**
	 * Linear scan that returns the index of the first picture with this id, or -1 when none
	 * matches.
	 */
	public int getPicIdPosition(int idPic){
		for(int i=0;pics.size()>i;i++){
			if(pics.get(i).getDbId()==idPic){
				return i;
			}
		}
		return -1;
	}
}
