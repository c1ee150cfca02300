/*
 * A LinearLayout that reports its visible display frame as the full size of a window's decor view,
 * anchored at the top left.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * A layout that reports the whole window's decor view as its visible display frame.
 */
public class AnchorLayout extends LinearLayout {
    private Window mWindow;

    public AnchorLayout(Context context) {
        super(context);
    }

    public AnchorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called before the display frame is queried, because the frame is read from this
     * window's decor view.
     */
    public void setWindow(Window window) {
        mWindow = window;
    }

    @Override
    public void getWindowVisibleDisplayFrame(Rect outRect) {
        // Left and top are fixed at zero, so the frame covers the whole decor view.
        outRect.left = 0;
        outRect.top = 0;
        outRect.bottom = mWindow.getDecorView().getHeight();
        outRect.right = mWindow.getDecorView().getWidth();
    }
}
