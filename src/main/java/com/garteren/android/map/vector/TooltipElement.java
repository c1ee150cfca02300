package com.garteren.android.map.vector;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.geometry.Point;

/**
 * Text popup inflated from a layout and drawn over its location with a tip. It is shown only
 * between open() and close(), and can be hit by distance or by a sensitive rect.
 */
public class TooltipElement extends AbstractTopLevelViewElement implements InteractiveElement {
    
    private CharSequence mText = null;

    /**
     * If true, the width of the child TextView is recalculated on the next
     * call of setTopLevelView. (default: false)
     */
    private boolean mNeedTextViewLayout = false;

    /**
     * If true, the element is also sensitive at its original position in smart units,
     * without the offset applied. (default: false)
     */
    private boolean mAlsoSensitiveAtOriginalPosition = false;
    
    /**
     * The context used by this element.
     */
    protected Context mContext;
    
    /**
     * The R.layout.xyz id to use for the layout of the visible popup.
     */
    private int mLayoutId;
    
    /**
     * The R.id.xyz id of the (child) TextView inside the layout.
     */
    private int mTextViewId;
    
    /**
     * If this is not null, the area that is sensitive to mouse over/touch.
     */
    private Rect mSensitiveRect = null;
    
    /**
     * Horizontal space in density independent pixels that is subtracted from
     * the available width when laying out the text.
     */
    private int mExtraSpaceInDIP = 120;
    
    /**
     * Provide the ability of disabling the background (Default: true).
     * If false, neither the background nor the padding applied to the layout are used.
     */
    private boolean mDrawBackground = true;
    
    /**
     * The x offset of the content area (default: 0).
     */
    private int mContentOffsetX = 0;
    
    /**
     * The y offset of the content area (default: 0).
     */
    private int mContentOffsetY = 0;
    
    /**
     * Squared maximum distance in pixels at which the element counts as hit.
     */
    private double mLimitSquared;
    
    public interface TooltipDelegate {
        void onOpen(TooltipElement element);
        void onClose(TooltipElement element);
    }
    
    /**
     * Interface to calculate the width of the text view layout.
     */
    public interface TooltipLayoutDelegate {
        /**
         * Provides the maximum with of the text view part.
         * The width includes the padding.
         * @param element The tooltip element.
         * @return Maximum width of the text.
         */
        int getTextViewMaxWidth(TooltipElement element);
    }
    
    private TooltipDelegate mTooltipDelegate;
    
    private TooltipLayoutDelegate mTooltipLayoutDelegate;
    
    /**
     * Creates an overlay for presenting a temporary message to the user. To actually display this element, call open().
     * @param context The Context to use. 
     * @param layoutId id of the layout to use for the top level view.
     * @param textViewId id of the (child) TextView within the layout. 
     * @param su Location of the element, in smart units.
     */
    public TooltipElement(Context context, int layoutId, int textViewId, Point su) {
        super(su);
        mContext = context;
        mLayoutId = layoutId;
        mTextViewId = textViewId;
        // Bottom alignment puts the bottom of the view, where the background draws its tip apex,
        // at the location.
        verticalAlign = AbstractAreaElement.VerticalAlign.BOTTOM;
        
        // set default limit
        mLimitSquared = 20 * context.getResources().getDisplayMetrics().density;
        mLimitSquared *= mLimitSquared;
    }
    
    /**
     * @return The TooltipDelegate.
     */
    public TooltipDelegate getTooltipDelegate() {
        return mTooltipDelegate;
    }

    /**
     * Sets the delegate that is called when the tooltip is opened or closed.
     * @param tooltipDelegate The TooltipDelegate.
     */
    public void setTooltipDelegate(TooltipDelegate tooltipDelegate) {
        this.mTooltipDelegate = tooltipDelegate;
    }

    /**
     * @return The TooltipLayoutDelegate.
     */
    public TooltipLayoutDelegate getTooltipLayoutDelegate() {
        return mTooltipLayoutDelegate;
    }

    /**
     * The tooltip layout delegate can dynamically change the text view size.
     * @param tooltipLayoutDelegate The TooltipLayoutDelegate.
     */
    public void setTooltipLayoutDelegate(TooltipLayoutDelegate tooltipLayoutDelegate) {
        this.mTooltipLayoutDelegate = tooltipLayoutDelegate;
    }

    /**
     * Returns the rectangle which defines the sensitive area of the tooltip.
     * @return The sensitive rectangle or null.
     */
    public Rect getSensitiveRect() {
        return mSensitiveRect;
    }

    /**
     * Defines the rectangle which defines the sensitive area of the tooltip
     * around its displayed position.
     * @param sensitiveRect The sensitive rectangle or null.
     */
    public void setSensitiveRect(Rect sensitiveRect) {
        this.mSensitiveRect = sensitiveRect;
    }
    
    /**
     * Sets the horizontal space that is subtracted from the available text width
     * and lays out the text again.
     * @param extra Extra space in density independent pixels.
     */
    public void setExtraSpaceInDIP(int extra) {
        if(mExtraSpaceInDIP != extra) {
            mExtraSpaceInDIP = extra;
            mNeedTextViewLayout = true;
            // Re-lays out the current view. With no view open the flag stays set, and the next
            // open() applies it.
            setTopLevelView(mTopLevelView, true);
        }
    }
    
    /**
     * Returns the extra space in device independent pixels.
     * @return Extra space in device independent pixels.
     */
    public int getExtraSpaceInDIP() {
        return mExtraSpaceInDIP;
    }
    
    public int getMinMarginX() {
        // Twice the 5 dp border, rounded before doubling, e.g. density 1.5: 2 * 8 = 16.
        return 2*(int)(5 * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
    
    /**
     * Defines if the tooltip is also sensitive at its original position in the map.
     * @param alsoSensitiveAtOriginalPosition This is false by default; set this to true if the tooltip has an offset.
     */
    public void setAlsoSensitiveAtOriginalPosition(
            boolean alsoSensitiveAtOriginalPosition) {
        mAlsoSensitiveAtOriginalPosition = alsoSensitiveAtOriginalPosition;
    }

    public boolean getAlsoSensitiveAtOriginalPosition() {
        return mAlsoSensitiveAtOriginalPosition;
    }

    @Override
    public double squareDistanceFrom(Point pos) {
        // -1 means "not hit". Distances are measured in view pixels, which needs a map.
        if( vectorLayer == null ) {
            return -1.0;
        }
        LayeredMap map = vectorLayer.getMap();
        if( map == null ) {
            return -1.0;
        }
    
        double px = pos.getX();
        double py = pos.getY();
        Point mapPos = map.getVisibleView().smartUnits2ViewPix(locationSu);
        double mx = mapPos.getX();
        double my = mapPos.getY();
        double smx = mx, smy = my;
        double offs = 0.0;
        
        // The undisplaced location counts only when opted in and an offset exists. Otherwise offs
        // stays -1 and is ignored.
        if( mAlsoSensitiveAtOriginalPosition && (offsetX != 0 || offsetY != 0) ) {
            double sdx = px - smx;
            double sdy = py - smy;
    
            // squared distance for the original position (offset 0/0)
            offs = (sdx * sdx) + (sdy * sdy);
        } else {
            // squared distance to original position is negative (unused)
            offs = -1.0;
        }
    
        // Displayed position = location plus offset.
        mx += this.offsetX;
        my += this.offsetY;
    
        // squared distance for real (current) position
        double dx = px - mx;
        double dy = py - my;
        double d = (dx * dx) + (dy * dy);
        
        boolean useSensitiveRectOnly = false;
        // The nearer of the two positions wins.
        if( offs >= 0 && offs < d ) {
            // select the smaller distance (original vs. real position)
            d = offs;
        }
        
        // Beyond the radius, a point is still a hit inside the sensitive rect centered on the
        // displayed position, with half-open bounds. A 100x40 rect accepts px in [mx-50, mx+50).
        // The returned distance may then exceed the limit.
        if( d > mLimitSquared ) {
            if( mSensitiveRect != null ) {
                // hit if inside the sensitive rect around the displayed position
                double dXHalf = mSensitiveRect.width() * 0.5;
                double dYHalf = mSensitiveRect.height() * 0.5;
                
                if (px >= mx-dXHalf && px < mx+dXHalf && py >= my-dYHalf && py < my+dYHalf) {
                    useSensitiveRectOnly = true;
                }
            }
            
            if (!useSensitiveRectOnly)
                return -1.0;
        }
        
        // return final distance 
        return d;
    }

    /**
     * Gets the popup text.
     * @return Current popup text.
     */
    public String getText() {
        return (mText == null) ? null : mText.toString();
    }
    
    /**
     * Sets the popup text.
     * @param text New popup text.
     */
    public void setText(CharSequence text) {
        CharSequence newViewText = null;
        // Without a view, only mText is stored and open() applies it later. Null is shown as empty
        // text.
        if(mTopLevelView != null)// only update the view if it exists
        {
            newViewText = (text == null) ? "" : text;
        }
        mText = text;
        
        if(newViewText != null)
        {
            TextView textView = (TextView)mTopLevelView.findViewById(mTextViewId);
            if(textView != null)
            {
                textView.setText(newViewText);
                
                // trigger text measurements => set Text
                mNeedTextViewLayout = true;
                // Passing the same view re-runs the width calculation for the new text.
                setTopLevelView(mTopLevelView, true);
            }
        }
    }
    
    /**
     * @return true if the background is used, false otherwise.
     * @see setDrawbackground
     */
    public boolean getDrawBackground() {
        return mDrawBackground;
    }
    
    /**
     * Disables the background and separation space. (default: true).
     * @param draw true => the background is used, false => the background is not used + no separation space is used.
     */
    public void setDrawBackground(boolean draw) {
        mDrawBackground = draw;
        
        // we should get notified about a change
        onElementChanged();
    }
    
    /**
     * Horizontal offset of the content.
     * @return See description.
     */
    public int getContentOffsetX() {
        return mContentOffsetX;
    }
    
    /**
     * Horizontal offset of the content.
     * @param offset See description.
     */
    public void setContentOffsetX(int offset) {
        mContentOffsetX = offset;
        onElementChanged();
    }
    
    /**
     * Vertical offset of the content.
     * @return See description.
     */
    public int getContentOffsetY() {
        return mContentOffsetY;
    }
    
    /**
     * Vertical offset of the content.
     * @param offset See description.
     */
    public void setContentOffsetY(int offset) {
        mContentOffsetY = offset;
        onElementChanged();
    }
    
    /**
     * MAX_VALUE without a delegate, so the map width alone limits the text.
     */
    private int getTextViewMaxWidth(){
        int maxWidth = Integer.MAX_VALUE;
        if(mTooltipLayoutDelegate != null)
            maxWidth = mTooltipLayoutDelegate.getTextViewMaxWidth(this);
        return maxWidth;
    }
    
    @Override
    protected void setTopLevelView(View view, boolean noModify)
    {
        // change dynamic width of contained text view (if any)
        if(view != null && mNeedTextViewLayout)
        {
            // Cleared first, so each request triggers a single measurement.
            mNeedTextViewLayout = false;
            
            TextView textView = (TextView)view.findViewById(mTextViewId);
            if(textView != null)
            {
                ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                
                // set text
                CharSequence text = mText;
                text = (text == null) ? "" : text;
                
                // resize dynamic width
                int textWidth = 240; 
                LayeredMap map;
                if(vectorLayer != null && (map = vectorLayer.getMap()) != null)
                {
                    textWidth = map.getWidth();
                    if(textWidth <= 0)
                    {
                        // safety margin
                        textWidth = 240;
                    }
                }
                int maxWidth = Math.min(textWidth, getTextViewMaxWidth());
                // Extra space is in dp, e.g. 1080 px map, density 3, extra 120: 1080 - 360 = 720
                // px to wrap in.
                textWidth = Math.max(0, (int)(maxWidth - (mExtraSpaceInDIP * mContext.getResources().getDisplayMetrics().density)));
                int addWidth = textView.getPaddingLeft() + textView.getPaddingRight();                
                
                // measure text width using StaticLayout
                StaticLayout layout = new StaticLayout(text, textView.getPaint(), textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);  
                textWidth = 0;
                for(int i = 0, cnt = layout.getLineCount(); i < cnt; i++) 
                {
                    textWidth = Math.max(textWidth, (int) Math.ceil(layout.getLineWidth(i)));
                }
                
                // apply calculated width
                textWidth += addWidth;
                // Zero only for empty text with no padding.
                if(textWidth == 0)
                    textWidth = 2; // avoid a zero width by setting a minimal one
                // use an even width
                if(textWidth % 2 != 0) textWidth++;
                layoutParams.width = textWidth;
            }
        }
        
        // forward
        super.setTopLevelView(view, noModify);
    }
    
    public void open() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        RelativeLayout layout;
        View view = inflater.inflate(mLayoutId, null);
        
        TextView textView = (TextView)view.findViewById(mTextViewId);
        if(textView != null)
        {            
            CharSequence text = mText;
            text = (text == null) ? "" : text;
            textView.setText(text);
            
            // trigger text measurements => set Text
            mNeedTextViewLayout = true;
        }
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout = new RelativeLayout(mContext);
        layout.setLayoutParams(lp);
        if(mDrawBackground)
        {
            // Reserves the strip below the content where TooltipBackgroundDrawable draws the tip.
            // It must stay equal to its anchorOffset.
            final int ANCHOR_OFFSET = (int)(21 * mContext.getResources().getDisplayMetrics().density + 0.5f);
            layout.setPadding(0, 0, 0, ANCHOR_OFFSET);
            // getExtraOffsets adjusts the tip only when mDrawBackground is true and the view
            // carries this TooltipBackgroundDrawable.
            layout.setBackgroundDrawable(new TooltipBackgroundDrawable(mContext).mutate());
        }
        layout.addView(view);
        
        setTopLevelView(layout, true);
        
        if(mTooltipDelegate != null)
            mTooltipDelegate.onOpen(this);
    }
    
    public void close() {
        // Drops the view. The next open() inflates a fresh one.
        setTopLevelView(null, true);
        
        if(mTooltipDelegate != null)
            mTooltipDelegate.onClose(this);
    }
    
    @Override
    protected ExtraOffsets getExtraOffsets(int centerX, int centerY, int width, int height) {
        if(mDrawBackground && vectorLayer != null && mTopLevelView.getBackground() instanceof TooltipBackgroundDrawable)
        {
            LayeredMap map = vectorLayer.getMap();
            if(map != null)
            {
                int mapWidth = map.getWidth();
                
                int extraX = 0;
                // All three values are dp rounded to pixels. BORDER is the margin kept from the
                // map edges.
                final int BORDER = (int)(5 * mContext.getResources().getDisplayMetrics().density + 0.5f);
                final int PADDING = (int)(5 * mContext.getResources().getDisplayMetrics().density + 0.5f);
                final int TIP_WIDTH = (int)(12 * mContext.getResources().getDisplayMetrics().density + 0.5f);
                // The largest shift that keeps the tip under the box, e.g. width 200, tip 18,
                // padding 8: (200 - 18 - 16) / 2 = 83.
                final int MAX_EXTR_OFFSET = (width - TIP_WIDTH - PADDING*2) / 2; 
                // Pushes the popup back inside the border on either side, capped at
                // MAX_EXTR_OFFSET.
                if(centerX < BORDER) {
                    extraX = BORDER - centerX;
                    if(extraX > MAX_EXTR_OFFSET)
                        extraX = MAX_EXTR_OFFSET;
                } else if (centerX > mapWidth - width - BORDER) {
                    int extraRight = centerX + BORDER + width - mapWidth;
                    if(extraRight > MAX_EXTR_OFFSET)
                        extraRight = MAX_EXTR_OFFSET;
                    extraX = -extraRight;
                }
                
                // The tip moves opposite to the box so it keeps pointing at the anchor, e.g. box
                // +30 gives tip -30.
                int offsetChange = -extraX;
                
                // adjust tip offset to counter-balance the new extra offset
                TooltipBackgroundDrawable drawable = (TooltipBackgroundDrawable)mTopLevelView.getBackground();
                int tipOffset = drawable.getTipOffset();
                // Only on change, so layout is not requested on every positioning pass.
                if(tipOffset != offsetChange) {
                    drawable.setTipOffset(offsetChange);
                    mTopLevelView.requestLayout();
                }
                
                // Content offsets apply on top of the edge correction.
                return new ExtraOffsets(extraX + mContentOffsetX, mContentOffsetY);
            }
        }
        return new ExtraOffsets(mContentOffsetX, mContentOffsetY);
    }
    
}
