/*
 * Draws a bitmap stretched into a fixed rectangle, then the inherited text on top of it, so the
 * label is drawn over the image. Both paints are static and shared by every instance; they differ
 * only in alpha.
 */
package com.garteren.android.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class BitmapAndTextOverlay extends SimpleTextOverlay {
	private Bitmap mBitmap;
	private RectF mRect;
	private static Paint mmPaint = new Paint(Paint.DITHER_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	private static Paint mmInterpolatedPaint = new Paint(Paint.DITHER_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	static {
		// Runs once for the class, giving the paint used only when zoomExc is exactly zero a fixed
		// reduced alpha.
		mmInterpolatedPaint.setAlpha(0x4C);
	}

	public BitmapAndTextOverlay(Bitmap bitmap, RectF rect, String text,
			Paint textPaint, Paint haloPaint, float x, float y) {
		this(null, bitmap, rect, text, textPaint, haloPaint, x, y);
	}

	public BitmapAndTextOverlay(RectF bbox, Bitmap bitmap, RectF rect,
			String text, Paint textPaint, Paint haloPaint, float x, float y) {
		super(bbox, text, textPaint, haloPaint, x, y);
		mBitmap = bitmap;
		mRect = rect;
	}

	public void paint(Canvas canvas, float zoomExc) {
		if (zoomExc == 0) {
			canvas.drawBitmap(mBitmap, null, mRect, mmInterpolatedPaint);
		} else {
			canvas.drawBitmap(mBitmap, null, mRect, mmPaint);
		}
		super.paint(canvas, zoomExc);
	}
}
