/*
 * Shows a page image from the app's files folder in a zoomable SubsamplingScaleImageView and draws
 * the current search hit over it. setTextItemSearch picks the image and stores the hit; onDraw
 * asks getSourceRect for the hit in image pixels and maps it to the view, so the marker follows
 * zoom and pan.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.maven.mavenflip.model.TextItemSearch;

import java.io.File;

/**
 * Page image of a word-search hit with the hit's rectangle marked over it.
 */
public class TouchImageViewSearch extends SubsamplingScaleImageView {

	private TextItemSearch textItemSearch;
	private String imagePath;
	private Paint fill;
	private Paint stroke;

	public TouchImageViewSearch(Context context, AttributeSet attrs) {
		super(context, attrs);
		fill = new Paint();
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(Color.argb(90, 255, 235, 0));
		stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(3);
		stroke.setColor(Color.argb(220, 255, 140, 0));
	}

	/**
	 * Shows the hit's page (the BIG image when downloaded, else the THUMB) and marks the hit.
	 */
	public void setTextItemSearch(TextItemSearch item) {
		this.textItemSearch = item;
		if (item == null) {
			invalidate();
			return;
		}
		String dir = getContext().getFilesDir() + "/" + item.getCd() + "/" + item.getEd() + "/";
		// The BIG file is preferred when it has been downloaded; otherwise the THUMB file of the
		// same page is used.
		String path = dir + item.getPageFile("BIG");
		if (!new File(path).exists()) {
			path = dir + item.getPageFile("THUMB");
		}
		// Avoids reloading the image when the hit changes within the same page; a redraw is enough
		// to move the marker.
		if (!path.equals(imagePath)) {
			imagePath = path;
			setImageFile(path);
		} else {
			invalidate();
		}
	}

	public TextItemSearch getTextItemSearch() {
		return textItemSearch;
	}

	/**
	 * The hit's rectangle in source pixels of the shown image, or null when unknown.
	 */
	public RectF getSourceRect() {
		TextItemSearch item = textItemSearch;
		if (item == null || getSWidth() <= 0 || getSHeight() <= 0) return null;
		// Hit coordinates are in page units, from pagew and pageh when positive, else from the
		// page size. Example: pagew 1000 on a 2000-pixel-wide image gives sx 2, so x 100 with
		// width 50 maps to 200..300. With no page size the scale is 1.
		int pageW = item.getPagew() > 0 ? item.getPagew() : item.getPageWidth();
		int pageH = item.getPageh() > 0 ? item.getPageh() : item.getPageHeight();
		float sx = pageW > 0 ? (float) getSWidth() / pageW : 1f;
		float sy = pageH > 0 ? (float) getSHeight() / pageH : 1f;
		return new RectF(item.getX() * sx, item.getY() * sy,
				(item.getX() + item.getWidth()) * sx, (item.getY() + item.getHeight()) * sy);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isReady()) return;
		RectF source = getSourceRect();
		if (source == null) return;
		RectF rect = sourceToViewRect(source);
		canvas.drawRect(rect, fill);
		canvas.drawRect(rect, stroke);
	}
}
