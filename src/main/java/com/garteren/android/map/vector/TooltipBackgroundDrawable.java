package com.garteren.android.map.vector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Drawable that draws the background of a TooltipElement, including a
 * tip pointing to the anchor point.
 */
public class TooltipBackgroundDrawable extends Drawable {

    private Context mContext;
    
    /**
     * Horizontal offset of the tip from the center, in pixels.
     */
    private int mTipOffset;
    
    /**
     * Set a Context.
     * @param context The context.
     */
    public TooltipBackgroundDrawable(Context context) {
        mContext = context;
        mTipOffset = 0;
    }

    /**
     * Returns the horizontal offset of the tip from the center.
     * @return Offset in pixels.
     */
    public int getTipOffset() {
        return mTipOffset;
    }

    /**
     * Sets the horizontal offset of the tip from the center.
     * @param tipOffset Offset in pixels.
     */
    public void setTipOffset(int tipOffset) {
        mTipOffset = tipOffset;
        // Redraw so the tip moves at once.
        invalidateSelf();
    }
    
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int left = bounds.left;
        int top = bounds.top;
        int totalWidth = bounds.right - left;
        int totalHeight = bounds.bottom - top;
        
        float density = mContext.getResources().getDisplayMetrics().density;
        // dp to pixels, rounded, e.g. at density 1.5: tip 18 px, anchor offset 32 px.
        int tipWidth = (int)(12 * density + 0.5f);
        // Must match the 21 dp bottom padding in TooltipElement.open(), which keeps content out of
        // the strip the tip is drawn in.
        int anchorOffset = (int)(21 * density + 0.5f);
       
        // Left edge of the tip: centered, then moved by mTipOffset, e.g. width 200, tip 18: 91 +
        // offset.
        float offset = (totalWidth - tipWidth) * 0.5f + mTipOffset;
        int cornerSize = (int)(5 * density + 0.5f);
        cornerSize *= 2;   // corner diameter
        int borderSize = (int)(1 * density + 0.5f);
        // Half the stroke width, so the border lies fully inside the bounds.
        float inset = borderSize * 0.5f;

        // lower edge of the rounded box, above the tip
        float boxBottom = top + totalHeight - anchorOffset - inset;

        Path path = new Path();
        RectF arcRect = new RectF(left + inset, top + inset, left + inset + cornerSize, top + inset + cornerSize);
        // The outline runs clockwise: top-left, top-right and bottom-right corners, then the tip,
        // then the bottom-left corner.
        path.arcTo(arcRect, 180, 90);
        arcRect.set(left + totalWidth - inset - cornerSize, top + inset, left + totalWidth - inset, top + inset + cornerSize);
        path.arcTo(arcRect, 270, 90);
        arcRect.set(left + totalWidth - inset - cornerSize, boxBottom - cornerSize, left + totalWidth - inset, boxBottom);
        path.arcTo(arcRect, 0, 90);
        path.lineTo(left + offset + tipWidth - inset, boxBottom);
        // The tip's apex touches the bottom of the bounds.
        path.lineTo(left + offset + tipWidth * 0.5f, top + totalHeight - inset);
        path.lineTo(left + offset + inset, boxBottom);
        arcRect.set(left + inset, boxBottom - cornerSize, left + inset + cornerSize, boxBottom);
        path.arcTo(arcRect, 90, 90);
        path.close();
        
        // Fill first, then stroke, so the fill does not cover the inner half of the border.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setColor(0xFF888888);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSize);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners and the area beside the tip are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        invalidateSelf();
    }
    
}
