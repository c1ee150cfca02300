/*
 * Draws text one character at a time, each at its own point and rotation taken from parallel
 * arrays indexed by character position. These arrays must be at least as long as the text. With a
 * halo paint, every halo is drawn in a first pass and all glyphs in a second, so no halo covers a
 * neighbouring glyph.
 */
package com.garteren.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PathTextOverlay extends TextOverlay {
	protected float[] mX;
	protected float[] mY;
	protected float[] mRotation;

	public PathTextOverlay(String text, Paint textPaint, Paint haloPaint,
			float[] x, float[] y, float[] rotation) {
		this(null, text, textPaint, haloPaint, x, y, rotation);
	}

	public PathTextOverlay(RectF bbox, String text, Paint textPaint,
			Paint haloPaint, float xs[], float[] ys, float[] rotation) {
		super(bbox, text, textPaint, haloPaint);
		mX = xs;
		mY = ys;
		mRotation = rotation;
	}

	public void paint(Canvas canvas, float zoomExc) {
		for (int pass = 0, passes = (mHaloPaint == null) ? 1 : 2; pass < passes; ++pass) {
			for (int i = mText.length() - 1; i >= 0; --i) {
				String currChar = mText.substring(i, i + 1);
				canvas.save();
				canvas.translate(mX[i], mY[i]);
				canvas.rotate(mRotation[i]);
				if (pass == 1 || passes == 1) {
					drawText(canvas, currChar, 0, 0, zoomExc);
				} else {
					drawHalo(canvas, currChar, 0, 0, zoomExc);
				}
				canvas.restore();
			}
		}
	}
}
