/*
 * A drawable that fills its bounds, minus the padding on each side, with white and outlines that
 * area in dark gray. The outline is about 1 dp wide and lies just outside the filled area. Alpha
 * and color filters have no effect.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class FragmentContainerBorder extends Drawable {

	private Context mContext;
	
	private int mPadding = 0;
	
	
	public FragmentContainerBorder(Context context) {
		mContext = context;
	}
	

	public void setPadding(int padding) {
		mPadding = padding;
		invalidateSelf();
	}
	
	
	public int getPadding() {
		return mPadding;
	}


	@Override
	public void draw(Canvas canvas) {
		float density = mContext.getResources().getDisplayMetrics().density;
		Rect bounds = getBounds();
		int x = bounds.left + mPadding;
		int y = bounds.top + mPadding;
		int w = bounds.right - bounds.left - 2*mPadding;
		int h = bounds.bottom - bounds.top - 2*mPadding;
		// The dp-to-pixel result is rounded to whole pixels; for example, density 2 gives 2 px.
		float strokeWidth = (int) (1 * density + 0.5f);

		// The border line is drawn centered on the given path. We therefore
		// shift the path outwards by half the stroke width.
		float inset = - 0.5f * strokeWidth;

		Path path = new Path();
		// With a 2 px stroke the path lies 1 px outside the padded rectangle, so the stroke covers
		// the 2 px just outside it and leaves the white fill uncovered.
		path.moveTo(x + inset, y + inset);
		path.lineTo(x + w - inset, y + inset);
		path.lineTo(x + w - inset, y + h - inset);
		path.lineTo(x + inset, y + h - inset);
		path.close();
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);

		paint.setColor(Color.DKGRAY);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		
		canvas.drawPath(path, paint);
	}
	

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		
		// Redraws because the rectangle is derived from the bounds each time draw runs.
		invalidateSelf();
	}
	

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}


	@Override
	public void setAlpha(int alpha) {
	}


	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
