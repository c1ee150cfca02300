/*
 * Draws an unrotated label with an optional halo at a fixed point.
 */
package com.garteren.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class SimpleTextOverlay extends TextOverlay {
	protected float mX;
	protected float mY;

	public SimpleTextOverlay(String text, Paint textPaint, Paint haloPaint,
			float x, float y) {
		this(null, text, textPaint, haloPaint, x, y);
	}

	public SimpleTextOverlay(RectF bbox, String text, Paint textPaint,
			Paint haloPaint, float x, float y) {
		super(bbox, text, textPaint, haloPaint);
		mX = x;
		mY = y;
	}

	public void paint(Canvas canvas, float zoomExc) {
		// The point is the text origin as Canvas.drawText uses it, with y on the baseline and the
		// paint's alignment applied.
		drawHaloAndText(canvas, mX, mY, zoomExc);
	}
}
