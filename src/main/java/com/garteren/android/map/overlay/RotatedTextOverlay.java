/*
 * Draws a single label rotated about its anchor point. The canvas is moved to the anchor, rotated
 * by mRotation degrees, and the text drawn at the origin; save and restore keep the transform
 * confined to this label.
 */
package com.garteren.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class RotatedTextOverlay extends SimpleTextOverlay {
	protected float mRotation;

	public RotatedTextOverlay(String text, Paint textPaint, Paint haloPaint,
			float x, float y, float rotation) {
		this(null, text, textPaint, haloPaint, x, y, rotation);
	}

	public RotatedTextOverlay(RectF bbox, String text, Paint textPaint,
			Paint haloPaint, float x, float y, float rotation) {
		super(bbox, text, textPaint, haloPaint, x, y);
		mRotation = rotation;
	}

	public void paint(Canvas canvas, float zoomExc) {
		canvas.save();
		canvas.translate(mX, mY);
		canvas.rotate(mRotation);
		drawHaloAndText(canvas, 0, 0, zoomExc);
		canvas.restore();
	}
}
