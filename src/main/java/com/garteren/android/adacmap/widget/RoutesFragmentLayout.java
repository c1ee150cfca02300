/*
 * Lets a host react to configuration changes, such as rotation, seen by this layout. The base
 * class handles each change first, so the layout's own state is up to date before the single
 * optional delegate is told.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout that forwards configuration changes to a delegate.
 */
public class RoutesFragmentLayout extends RelativeLayout {
    public interface RoutesFragmentLayoutDelegate {
        public void onRoutesFragmentLayoutConfigurationChanged(Configuration newConfiguration);
    }

    // Delegate notified about configuration changes
    private RoutesFragmentLayoutDelegate mDelegate;

    public RoutesFragmentLayout(Context context) {
        super(context);
    }

    public RoutesFragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoutesFragmentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Setting a new delegate replaces the old one, and passing null stops the notifications.
     */
    public void setDelegate(RoutesFragmentLayoutDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // With no delegate set, the change is handled by the base class alone.
        if (mDelegate != null)
            mDelegate.onRoutesFragmentLayoutConfigurationChanged(newConfig);
    }
}
