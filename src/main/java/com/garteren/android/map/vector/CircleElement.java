/*
 * Draws a circle around a centre given in smart units. paint converts the centre to canvas pixels,
 * then draws the translucent fill before the outline so the stroke stays on top.
 */
package com.garteren.android.map.vector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.garteren.android.map.geometry.Point;

public class CircleElement extends VectorElement {
	
	protected Point mCenterSu;
	
	/**
	 * Passed to drawCircle unscaled, so this is a pixel radius that keeps its size at every zoom
	 * level.
	 */
	protected float mRadius;
	
	protected Paint mStrokePaint;
	
	protected Paint mFillPaint;

	public CircleElement(Point centerSu, float radius) {
		mCenterSu = centerSu;
		mRadius = radius;
		
		mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setColor(Color.BLUE);
		mStrokePaint.setStrokeWidth(4.0f);
		
		mFillPaint = new Paint();
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(Color.BLACK);
		mFillPaint.setAlpha(40);
	}
	
	public Point getCenter() {
		return mCenterSu;
	}
	
	public void setCenter(Point center) {
		mCenterSu = center;
	}
	
	public float getRadius() {
		return mRadius;
	}
	
	public void setRadius(float radius) {
		mRadius = radius;
	}
	
	public void setStrokeColor(int argb) {
		mStrokePaint.setColor(argb);
	}
	
	public void setStrokeAlpha(int alpha) {
		mStrokePaint.setAlpha(alpha);
	}
	
	public void setStrokeWidth(float widthInPixels) {
		mStrokePaint.setStrokeWidth(widthInPixels);
	}
	
	public void setFillColor(int argb) {
		mFillPaint.setColor(argb);
	}
	
	public void setFillAlpha(int alpha) {
		mFillPaint.setAlpha(alpha);
	}
	@Override
	public void paint(Canvas canvas, double scaleFactor, Point offset) {
		double x = mCenterSu.x * scaleFactor + offset.x;
		// y is negated because canvas pixels grow downward; centre (10, 5), scale 2 and offset
		// (100, 100) give (120, 90).
		double y = -mCenterSu.y * scaleFactor + offset.y;
		
		// A fully transparent fill would draw nothing, so that call is skipped.
		if(mFillPaint.getAlpha() != 0) {
			canvas.drawCircle((float)x, (float)y, mRadius, mFillPaint);
		}
		canvas.drawCircle((float)x, (float)y, mRadius, mStrokePaint);
	}

}
