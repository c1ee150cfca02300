/*
 * Keeps an image as encoded bytes and decodes them on every paint call. The decoded bitmap is
 * drawn stretched over the bounding box and recycled right after, so no decoded pixels are held
 * between frames.
 */
package com.garteren.android.map.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class BitmapDataOverlay extends Overlay {
	private byte[] mBitmapData;
	private static Paint mmPaint = new Paint(Paint.DITHER_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	private static Paint mmInterpolatedPaint = new Paint(Paint.DITHER_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	static {
		mmInterpolatedPaint.setAlpha(0x4C);
	}

	public BitmapDataOverlay(RectF bbox, byte[] bitmapData) {
		super(bbox);
		mBitmapData = bitmapData;
	}

	public void paint(Canvas canvas, float zoomExc) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(mBitmapData, 0,
				mBitmapData.length);
		// Data that cannot be decoded draws nothing, and the failure is not reported.
		if (bitmap == null) {
			return;
		}
		if (zoomExc == 0) {
			canvas.drawBitmap(bitmap, null, mBBox, mmInterpolatedPaint);
		} else {
			canvas.drawBitmap(bitmap, null, mBBox, mmPaint);
		}
		bitmap.recycle();
	}
}
