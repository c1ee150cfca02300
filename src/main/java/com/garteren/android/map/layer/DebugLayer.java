/*
 * Paints a translucent red fill over the map's covered border insets, so the regions hidden by
 * overlaid views show on screen. The layer draws through a CanvasPaintingView, which calls paint
 * on each draw.
 */
package com.garteren.android.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.garteren.android.map.geometry.Insets;

/**
 * A debug layer that paints the covered (and so possibly shadowed) border of the map view.
 */
public class DebugLayer extends AbstractMapLayer {

    private Paint mCoveredBorderPaint = new Paint();

    public DebugLayer() {
        mCoveredBorderPaint.setColor(Color.RED);
        mCoveredBorderPaint.setStyle(Paint.Style.FILL);
        // Setting the alpha after the colour replaces the opaque alpha of Color.RED with 60 out of
        // 255, so the map stays visible under the bands.
        mCoveredBorderPaint.setAlpha(60);
    }

    @Override
    public View createView(Context context) {
        return new CanvasPaintingView(context);
    }

    @Override
    public boolean paint(Canvas canvas) {
        // Show the area hidden by an overlaid view
        Insets padding = getMap().getCoveredBorder();
        float viewWidth = getMap().getWidth();
        float viewHeight = getMap().getHeight();
        float left = padding.getLeft();
        float top = padding.getTop();
        // These are the inner edges of the right and bottom bands, measured in from the view's far
        // edges.
        float right = (viewWidth - padding.getRight());
        float bottom = (viewHeight - padding.getBottom());
        if (left != 0) {
            canvas.drawRect(0, 0, left, viewHeight, mCoveredBorderPaint);
        }
        if (padding.getRight() != 0) {
            canvas.drawRect(right, 0, viewWidth, viewHeight, mCoveredBorderPaint);
        }
        // The top and bottom bands run only between left and right, so corners already covered by
        // the side bands are not filled twice and darkened.
        if (top != 0) {
            canvas.drawRect(left, 0, right, top, mCoveredBorderPaint);
        }
        if (padding.getBottom() != 0) {
            canvas.drawRect(left, bottom, right, viewHeight, mCoveredBorderPaint);
        }
        // Returning false stops CanvasPaintingView from invalidating again, so no continuous
        // redraw loop starts.
        return false;
    }
}
