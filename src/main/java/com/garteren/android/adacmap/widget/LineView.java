/*
 * Draws one straight line through the center of the view, either horizontal or vertical, in the
 * color and optional dash pattern read from XML attributes. Dashing can be switched at run time,
 * which redraws the view.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garteren.android.adacmap.R;

/**
 * A view that shows colored vertical or horizontal lines.
 */
public class LineView extends View {

	private int mOrientation;
	private int mColor;
	private int mDashWidth;
	private int mDashGap;
	private boolean mDashEnabled;
	
	
	/**
	 * Leaves every field at its Java default: orientation 0, which matches
	 * LinearLayout.HORIZONTAL, color 0, and dashing off.
	 */
	public LineView(Context context) {
		super(context);
	}
	
	
	public LineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The numbers passed to the getters are positions in the LineView styleable array.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LineView, 0, 0);
		try {
			mOrientation = a.getInt(4, LinearLayout.HORIZONTAL);
			mColor = a.getColor(0, 0x000000);
			mDashWidth = a.getDimensionPixelSize(3, 0);
			mDashGap = a.getDimensionPixelSize(2, 0);
			mDashEnabled = a.getBoolean(1, false);
		} finally {
			a.recycle();
		}
	}
	

	public boolean isDashEnabled() {
		return mDashEnabled;
	}


	public void setDashEnabled(boolean dashEnabled) {
		if (this.mDashEnabled != dashEnabled) {
			this.mDashEnabled = dashEnabled;
			invalidate();
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		// The stroke is as thick as the canvas is wide for a horizontal line, or as high for a
		// vertical one. The line runs along the other axis through the center, and anything past
		// the canvas edges is clipped.
		paint.setStrokeWidth((mOrientation == LinearLayout.HORIZONTAL) ? w : h);
		paint.setColor(mColor);
		
		if (mDashEnabled) {
			// Draws dashes of mDashWidth pixels separated by gaps of mDashGap pixels, starting at
			// the beginning of the path.
			paint.setPathEffect(new DashPathEffect(new float[] {mDashWidth, mDashGap}, 0));
		}
		
		Path path = new Path();
		path.moveTo((mOrientation == LinearLayout.HORIZONTAL) ? 0 : w/2f,
				(mOrientation == LinearLayout.HORIZONTAL) ? h/2f : 0);
		path.lineTo((mOrientation == LinearLayout.HORIZONTAL) ? w : w/2f,
				(mOrientation == LinearLayout.HORIZONTAL) ? h/2f : h);
		
		canvas.drawPath(path, paint);
	}

}
