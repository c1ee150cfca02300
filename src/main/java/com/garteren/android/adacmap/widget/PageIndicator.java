/*
 * Draws one white dot per page, centered in the view, with the current page fully opaque and the
 * others at half alpha. The setters only store their value and redraw; the current page is not
 * checked against the page count.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {

	/**
	 * Sizes in dp, converted to pixels in init.
	 */
	private static final float DOT_SIZE = 7;
	private static final float DOT_SPACING = 10;
	
	private int mPageCount = 0;
	private int mCurrentPage = 0;
	
	private int mDotSize;
	private int mDotSpacing;
	
	private Paint mPaint;
	

	public PageIndicator(Context context) {
		super(context);
		init();
	}
	
	
	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	
	private void init() {
		float scale = getResources().getDisplayMetrics().density;
		mDotSize = (int)(DOT_SIZE * scale + 0.5f);
		mDotSpacing = (int)(DOT_SPACING * scale + 0.5f);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
	}
	

	public int getPageCount() {
		return mPageCount;
	}


	public void setPageCount(int pageCount) {
		this.mPageCount = pageCount;
		invalidate();
	}


	public int getCurrentPage() {
		return mCurrentPage;
	}


	public void setCurrentPage(int currentPage) {
		this.mCurrentPage = currentPage;
		invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// A single page or none draws nothing.
		if (mPageCount <= 1)
			return;
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// Centers the row of dots; at density 1, three pages on a 100 px canvas take 3*7 + 2*10 =
		// 41 px, so the first dot starts at x = 29.
		int x = (w - (mPageCount * mDotSize) - ((mPageCount - 1) * mDotSpacing)) / 2;
		int y = (h - mDotSize) / 2;
		float radius = mDotSize * 0.5f;

		for (int i = 0; i < mPageCount; ++i) {
			// If the current page is outside 0 to mPageCount - 1, every dot is drawn dimmed.
			if (i == mCurrentPage) {
				mPaint.setAlpha(255);
			} else {
				mPaint.setAlpha(127);
			}
			canvas.drawCircle(x + radius, y + radius, radius, mPaint);
			x += mDotSize + mDotSpacing;
		}
	}

}
