/*
 * Holds a label's text with its text and halo paints and draws them, halo first so the text lies
 * on top. When zoomExc is exactly zero, each paint is swapped for a copy at 30% of its alpha,
 * created on first use and kept for later calls.
 */
package com.garteren.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public abstract class TextOverlay extends Overlay {
	private Paint mTextInterpolatedPaint;
	private Paint mHaloInterpolatedPaint;

	protected String mText;
	protected Paint mTextPaint;
	protected Paint mHaloPaint;

	public TextOverlay(String text, Paint textPaint, Paint haloPaint) {
		this(null, text, textPaint, haloPaint);
	}

	public TextOverlay(RectF bbox, String text, Paint textPaint, Paint haloPaint) {
		super(bbox);
		mText = text;
		mTextPaint = textPaint;
		mHaloPaint = haloPaint;
	}

	/**
	 * Two null texts count as equal, and a null other never matches.
	 */
	public boolean hasSameTextAs(TextOverlay other) {
		if (other == null) {
			return false;
		} else if (mText == null) {
			return other.mText == null;
		} else {
			return mText.equals(other.mText);
		}
	}

	protected void drawHalo(Canvas canvas, String text, float x, float y,
			float zoomExc) {
		// Requires a halo paint; drawHaloAndText and PathTextOverlay call this only when
		// mHaloPaint is non-null.
		if (zoomExc == 0) {
			if (mHaloInterpolatedPaint == null) {
				mHaloInterpolatedPaint = new Paint(mHaloPaint);
				mHaloInterpolatedPaint
						.setAlpha((int) (mHaloInterpolatedPaint.getAlpha() * 0.3f));
			}
			canvas.drawText(text, x, y, mHaloInterpolatedPaint);
		} else {
			canvas.drawText(text, x, y, mHaloPaint);
		}
	}

	protected void drawText(Canvas canvas, String text, float x, float y,
			float zoomExc) {
		if (zoomExc == 0) {
			if (mTextInterpolatedPaint == null) {
				mTextInterpolatedPaint = new Paint(mTextPaint);
				// An opaque paint's alpha of 255 becomes (int) 76.5, which is 76.
				mTextInterpolatedPaint
						.setAlpha((int) (mTextInterpolatedPaint.getAlpha() * 0.3f));
			}
			canvas.drawText(text, x, y, mTextInterpolatedPaint);
		} else {
			canvas.drawText(text, x, y, mTextPaint);
		}
	}

	protected void drawHaloAndText(Canvas canvas, float x, float y, float zoomExc) {
		if (mHaloPaint != null) {
			drawHalo(canvas, mText, x, y, zoomExc);
		}
		drawText(canvas, mText, x, y, zoomExc);
	}
}
