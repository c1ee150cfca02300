/*
 * Touching the view asks for focus for it. When it gains focus and the flag is set, which is the
 * default, it asks the input method manager to hide the soft keyboard for this view's window.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * A view that can be used to steal the focus from other views. When gaining
 * the focus it will optionally hide the software keyboard.
 */
public class FocusThief extends View {

	private boolean mHideKeyboardOnFocus = true;

	
	public FocusThief(Context context) {
		this(context, null);
	}

	
	public FocusThief(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		if (gainFocus && mHideKeyboardOnFocus) {
			InputMethodManager imm = 
					(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		requestFocus();
		// Returning true consumes every touch event, so touches on this view never reach views
		// behind it.
		return true;
	}


	public boolean getHideKeyboardOnFocus() {
		return mHideKeyboardOnFocus;
	}


	public void setHideKeyboardOnFocus(boolean hideKeyboardOnFocus) {
		this.mHideKeyboardOnFocus = hideKeyboardOnFocus;
	}
	
}
