/*
 * Draws a price as a row of digit images on a black rectangle, with a dot image placed before the
 * last three digits. setPrice turns the value into whole thousandths and works out the view's
 * fixed size from the number of digits, and onMeasure reports that size. onDraw pads the digits to
 * at least four and picks a large image for every digit except the last one, which uses a narrower
 * image from the second map. A negative price, which is also the starting state, shows four
 * dashes.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garteren.android.adacmap.R;

import java.util.HashMap;

public class DigitalPriceView extends View {

	/**
	 * Shared by all instances and filled once, by the first init call; maps each digit and '-' to
	 * its large-digit drawable.
	 */
	private static HashMap<Character, Integer> mmCharMapping;
	
	/**
	 * Same keys as the large map, but mapped to the images used only for the last, minor digit.
	 */
	private static HashMap<Character, Integer> mmCharMappingUp;

	/**
	 * Sizes in dp, converted to pixels in init; for example, a density of 1.5 turns 13 into
	 * (int)(19.5 + 0.5) = 20.
	 */
	private static final int MAJOR_DIGIT_WIDTH = 13, MAJOR_DIGIT_HEIGHT = 22,
			MINOR_DIGIT_WIDTH = 9, DOT_WIDTH = 7,
			BORDER = 3, MINOR_BORDER_LEFT = 6;

	private int mMajorDigitWidth, mMajorDigitHeight, mMinorDigitWidth, mDotWidth,
			mBorder, mMinorBorderLeft, mWidth, mHeight;

	private double mPrice;
	private String mPriceString;
	private Rect mRect;
	private Paint mPaint;

	
	public DigitalPriceView(Context context) {
		super(context);
		init(context);
	}

	public DigitalPriceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


	private void init(Context context) {
		if (mmCharMapping == null) {
			mmCharMapping = new HashMap<Character, Integer>();
	
			mmCharMapping.put('0', R.drawable.digit_0);
			mmCharMapping.put('1', R.drawable.digit_1);
			mmCharMapping.put('2', R.drawable.digit_2);
			mmCharMapping.put('3', R.drawable.digit_3);
			mmCharMapping.put('4', R.drawable.digit_4);
			mmCharMapping.put('5', R.drawable.digit_5);
			mmCharMapping.put('6', R.drawable.digit_6);
			mmCharMapping.put('7', R.drawable.digit_7);
			mmCharMapping.put('8', R.drawable.digit_8);
			mmCharMapping.put('9', R.drawable.digit_9);
			mmCharMapping.put('-', R.drawable.digit_no_data);
			
			mmCharMappingUp = new HashMap<Character, Integer>();

			mmCharMappingUp.put('0', R.drawable.digit_0up);
			mmCharMappingUp.put('1', R.drawable.digit_1up);
			mmCharMappingUp.put('2', R.drawable.digit_2up);
			mmCharMappingUp.put('3', R.drawable.digit_3up);
			mmCharMappingUp.put('4', R.drawable.digit_4up);
			mmCharMappingUp.put('5', R.drawable.digit_5up);
			mmCharMappingUp.put('6', R.drawable.digit_6up);
			mmCharMappingUp.put('7', R.drawable.digit_7up);
			mmCharMappingUp.put('8', R.drawable.digit_8up);
			mmCharMappingUp.put('9', R.drawable.digit_9up);
			mmCharMappingUp.put('-', R.drawable.digit_no_dataup);
		}

		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);

		float density = context.getResources().getDisplayMetrics().density;
		mMajorDigitWidth = (int) (MAJOR_DIGIT_WIDTH * density + 0.5f);
		mMajorDigitHeight = (int) (MAJOR_DIGIT_HEIGHT * density + 0.5f);
		mMinorDigitWidth = (int) (MINOR_DIGIT_WIDTH * density + 0.5f);
		mDotWidth = (int) (DOT_WIDTH * density + 0.5f);
		mBorder = (int) (BORDER * density + 0.5f);
		mMinorBorderLeft = (int) (MINOR_BORDER_LEFT * density + 0.5f);

		// Starts in the no-price state, so the view has a size and shows dashes before any price
		// is set.
		setPriceInternal(-1);
	}

	
	private void setPriceInternal(double price) {
		mPrice = price;

		int number;
		if (price < 0) {
			mPriceString = null;
			number = 4;
		} else {
			// The price is stored in thousandths, so 1.459 becomes "1459" and later shows as 1.45
			// followed by a minor 9; 0.045 becomes "45".
			mPriceString = String.valueOf(Math.round(mPrice * 1000));
			number = mPriceString.length();
			if (number < 4)
				number = 4;
		}

		// All digits but the last one are major digits, the last one is a
		// minor digit. Additionally there is room for the dot.
		--number;
		// At density 1 with four digits this gives 3*(13+3) + (7+3) + (6+9) + 3 = 76 px wide and
		// 22 + 6 = 28 px high.
		mWidth = number * (mMajorDigitWidth + mBorder)
				+ (mDotWidth + mBorder) + (mMinorBorderLeft + mMinorDigitWidth) + mBorder;
		mHeight = mMajorDigitHeight + 2 * mBorder;
		mRect = new Rect(0, 0, mWidth, mHeight);
	}
	

	public void setPrice(double price) {
		// Relayout is needed because the width depends on how many digits the value has, and a
		// redraw because a value of the same width keeps the old size.
		if (price != mPrice) {
			setPriceInternal(price);
			requestLayout();
			invalidate();
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's constraints and always reports the size computed for the current
		// price.
		setMeasuredDimension(mWidth, mHeight);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(mRect, mPaint);

		int length = mPriceString != null ? mPriceString.length() : 0;
		// We use 4 decimal digits. If we get a number with less than 4 digits
		// we need to add leading zeros (or -) until we get at least 4 digits.
		int count = length > 4 ? length : 4;
		Resources resources = getContext().getResources();
		int left = mBorder;
		// Starts below zero when there are fewer than four digits, so "45" is drawn as 0, 0, 4, 5;
		// with no price, length is 0 and indices -4 to -1 all draw dashes.
		for (int i = length - count; i < length; i++) {
			char toAdd;
			if (i >= 0) {
				toAdd = mPriceString.charAt(i);
			} else if (mPriceString != null) {
				toAdd = '0';
			} else {
				// No price available so we show dashes
				toAdd = '-';
			}
			
			Drawable drawable;
			int width;
			if (i == length - 1) {
				width = mMinorDigitWidth;
				drawable = resources.getDrawable(mmCharMappingUp.get(toAdd));
			} else {
				width = mMajorDigitWidth;
				drawable = resources.getDrawable(mmCharMapping.get(toAdd));
			}
			
			// Bounds use the image's own size, while the advance along the row uses the fixed
			// digit width.
			drawable.setBounds(left, mBorder, left + drawable.getIntrinsicWidth(),
					mBorder + drawable.getIntrinsicHeight());
			drawable.draw(canvas);
			left += width;
			
			// The first of the last four positions is followed by the dot, so three digits always
			// follow it.
			if (i == length - 4) {
				// a dot
				left += mBorder;
				drawable = resources.getDrawable(R.drawable.digit_dot);
				drawable.setBounds(left, mBorder, left + drawable.getIntrinsicWidth(), mBorder
						+ drawable.getIntrinsicHeight());
				drawable.draw(canvas);
				left += mDotWidth + mBorder;
			} else if (i == length - 2) {
				// The gap before the minor digit uses its own spacing instead of the normal
				// border.
				left += mMinorBorderLeft;
			} else {
				left += mBorder;
			}
		}
	}

}
