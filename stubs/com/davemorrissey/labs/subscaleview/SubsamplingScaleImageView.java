/*
 * Stand-in for com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView: the served
 * releases lack setImageFile, getLastClick, onImageReady and an accessible sourceToViewRect that
 * the app calls. A plain view written from the app's calls: it decodes an image file (large ones
 * downsampled), fits it centred in the view, maps view <-> source coordinates, remembers the last
 * tap and calls onImageReady() once the image and the view size are known. No pinch zoom.
 */
package com.davemorrissey.labs.subscaleview;

import java.io.File;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SubsamplingScaleImageView extends View {

	private static final int MAX_DECODED_SIZE = 2048;

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private Bitmap bitmap;
	private int sWidth;
	private int sHeight;
	private float scale;
	private float translateX;
	private float translateY;
	private boolean readyCalled;
	private final PointF lastClick = new PointF();
	private float downX, downY;
	private final int touchSlop;

	public SubsamplingScaleImageView(Context context) {
		this(context, null);
	}

	public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Shows the image file at path; a file that cannot be decoded leaves the view empty.
	 */
	public void setImageFile(String path) {
		bitmap = null;
		sWidth = 0;
		sHeight = 0;
		scale = 0;
		readyCalled = false;
		if (path != null && new File(path).isFile()) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bounds);
			int sample = 1;
			while (bounds.outWidth / sample > MAX_DECODED_SIZE || bounds.outHeight / sample > MAX_DECODED_SIZE) {
				sample *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap != null) {
				sWidth = bounds.outWidth > 0 ? bounds.outWidth : bitmap.getWidth() * sample;
				sHeight = bounds.outHeight > 0 ? bounds.outHeight : bitmap.getHeight() * sample;
			}
		}
		if (bitmap == null) {
			Log.w("SubsamplingScaleImage", "cannot decode " + path);
		}
		fit();
		invalidate();
		if (isReady()) {
			readyCalled = true;
			onImageReady();
		}
	}

	/**
	 * Called once per image, when it is decoded and the view has its size.
	 */
	protected void onImageReady() {
	}

	public boolean isReady() {
		return bitmap != null && scale > 0;
	}

	public int getSWidth() {
		return sWidth;
	}

	public int getSHeight() {
		return sHeight;
	}

	/**
	 * View coordinates of the last tap (or press) on this view.
	 */
	public PointF getLastClick() {
		return new PointF(lastClick.x, lastClick.y);
	}

	private void fit() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (sWidth <= 0 || sHeight <= 0 || width <= 0 || height <= 0) {
			scale = 0;
			translateX = 0;
			translateY = 0;
			return;
		}
		scale = Math.min(width / (float) sWidth, height / (float) sHeight);
		translateX = getPaddingLeft() + (width - sWidth * scale) / 2f;
		translateY = getPaddingTop() + (height - sHeight * scale) / 2f;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
		if (isReady() && !readyCalled) {
			readyCalled = true;
			final Bitmap shown = bitmap;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (bitmap == shown) {
						onImageReady();
					}
				}
			});
		}
	}

	private float currentScale() {
		return scale > 0 ? scale : 1f;
	}

	public PointF viewToSourceCoord(float vx, float vy) {
		return new PointF((vx - translateX) / currentScale(), (vy - translateY) / currentScale());
	}

	public PointF viewToSourceCoord(PointF vxy) {
		return viewToSourceCoord(vxy.x, vxy.y);
	}

	public PointF sourceToViewCoord(float sx, float sy) {
		return new PointF(sx * currentScale() + translateX, sy * currentScale() + translateY);
	}

	public PointF sourceToViewCoord(PointF sxy) {
		return sourceToViewCoord(sxy.x, sxy.y);
	}

	public RectF sourceToViewRect(RectF sRect) {
		PointF topLeft = sourceToViewCoord(sRect.left, sRect.top);
		PointF bottomRight = sourceToViewCoord(sRect.right, sRect.bottom);
		return new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isReady()) {
			canvas.drawBitmap(bitmap, null, sourceToViewRect(new RectF(0, 0, sWidth, sHeight)), bitmapPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			lastClick.set(downX, downY);
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
				lastClick.set(event.getX(), event.getY());
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
}
