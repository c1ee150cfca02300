/*
 * A ScrollView whose scrolling can be switched off at run time by a flag that its touch
 * interception checks.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * This subclass of ScrollView allows to enable and disable the scrolling feature.
 */
public class CustomScrollView extends ScrollView {

    /**
     * Starts true, so the view scrolls normally until setScrollingEnabled(false) is called.
     */
    private boolean mScrollingEnabled = true;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isScrollingEnabled() {
        return mScrollingEnabled;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        mScrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false keeps the scroll view from taking over touch streams that a child is
        // handling, so while disabled those drags reach the children instead of scrolling.
        if (!mScrollingEnabled) return false;
        
        return super.onInterceptTouchEvent(ev);
    }
    
}
