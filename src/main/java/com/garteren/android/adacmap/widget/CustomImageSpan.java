package com.garteren.android.adacmap.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Extended version of ImageSpan that draws its drawable vertically centered.
 */
public class CustomImageSpan extends DynamicDrawableSpan {
    private Drawable mDrawable;

    public CustomImageSpan() {
        super(DynamicDrawableSpan.ALIGN_BOTTOM);
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    /**
     * Bounds use the drawable's intrinsic size, with a negative size clamped to 0. Call this
     * before the span is measured or drawn, because mDrawable starts out null.
     */
    public void setDrawable(Drawable dr) {
        mDrawable = dr;
        int width = mDrawable.getIntrinsicWidth();
        int height = mDrawable.getIntrinsicHeight();
        if (width <= 0) {
            width = 0;
        }
        if (height <= 0) {
            height = 0;
        }
        mDrawable.setBounds(0, 0, width, height);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Rect bounds = mDrawable.getBounds();
        canvas.save();
        // Offset from the line top is half the unused line height. For example, a 40 px line with a 20 px image
        // gives (40 - 20) / 2 = 10.
        int transY = top + (bottom - top - (bounds.bottom - bounds.top)) / 2;
        canvas.translate(x, transY);
        mDrawable.draw(canvas);
        canvas.restore();
    }
}
