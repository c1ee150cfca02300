package com.garteren.android.map.vector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Polygon vector element. Draws an area with a colored border and fill color.
 * The border line is left out if its line width is set to zero.
 */
public class PolygonElement extends PointListElement {
	/**
	 * Stroke style for the polygon border
	 */
	protected Paint mStrokePaint;

	/**
	 * Fill style for the inner part of the polygon
	 */
	protected Paint mFillPaint;

	/**
	 * Constructor
	 */
	public PolygonElement() {
		// Fill alpha 75 and stroke alpha 125 out of 255 make the default polygon translucent.
		// setFillColor and setStrokeColor replace these alphas with the color's own.
		mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(Color.BLUE);
		mFillPaint.setAlpha(75);

		mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		mStrokePaint.setColor(Color.BLUE);
		mStrokePaint.setAlpha(125);
		mStrokePaint.setStrokeWidth(3f);

		// Optimization is off so every vertex is kept, because dropping near points would change
		// the filled outline.
		mOptimizePoints = false;
	}

	/**
	 * Set polygon area fill color
	 * 
	 * @param argb
	 *            color
	 */
	public void setFillColor(int argb) {
		mFillPaint.setColor(argb);
	}

	/**
	 * Set polygon border (stroke) color
	 * 
	 * @param argb
	 *            color
	 */
	public void setStrokeColor(int argb) {
		mStrokePaint.setColor(argb);
	}

	/**
	 * Set border width in pixels
	 * 
	 * @param widthInPixels
	 *            line thickness in pixels
	 */
	public void setStrokeWidth(float widthInPixels) {
		mStrokePaint.setStrokeWidth(widthInPixels);
	}

	/**
	 * The path is closed before painting, so the stroke also joins the last point to the first.
	 */
	@Override
	protected void paintPath(Canvas canvas, Path path) {
		path.close();
		// Fill the area
		canvas.drawPath(path, mFillPaint);
		
		// Only draw stroke if width > 0 
		if (mStrokePaint.getStrokeWidth() > 0)
			canvas.drawPath(path, mStrokePaint);
	}
}
