package com.garteren.android.map.vector;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garteren.android.map.core.AbsoluteLayout;
import com.garteren.android.map.geometry.Point;

/**
 * A simple, non-scalable element that displays a Drawable and exposes click events for it.
 *
 */
public class TapableDrawableElement extends AbstractTopLevelViewElement {
    
    /* Implementation notes:
     * The Drawable is the background of a button within the top level view.
     * The button is placed in a layout with absolutely positioned Views, which can
     * also hold an optional text label.
     */

    /**
     * The context that is used by this element.
     */
    private Context mContext;
    
    /**
     * The drawable that this element displays.
     */
    private int mDrawableId;
    
    /**
     * The drawable that is used when the element is pressed.
     */
    private int mTappedDrawableId;
    
    /**
     * Container View for displaying the Drawable and an optional text label.
     */
    private AbsoluteLayout mContainer;
    
    /**
     * Button that displays the Drawable.
     */
    private Button mButton;
    
    /**
     * TextView that displays the text label (null if no text).
     */
    private TextView mLabel;
    
    /**
     * Delegate which can be registered at the element.
     */
    private TapDelegate mTapDelegate = null;
    
    /**
     * Delegate interface for handling taps on TapableDrawableElement instances.
     */
    public interface TapDelegate {
        /**
         * Callback that is called when the user taps a TapableDrawableElement instance.
         * @param tapable The TapableDrawableElement instance that was tapped. 
         */
        void elementTapped(TapableDrawableElement tapable);
    }
    
    /**
     * Create a new TapableDrawableElement.
     * @param context The context to be used.
     * @param drawableId Id of the Drawable resource to be used.
     * @param su Geographical position of the new element, in smart units.
     */
    public TapableDrawableElement(Context context, int drawableId, Point su) {
        super(su);
        mContext = context;

        // create and initialize layout view
        mContainer = new AbsoluteLayout(context);
        
        // create and initialize button
        mButton = new Button(mContext);
        // No padding, so the wrap_content size follows the drawable alone.
        mButton.setPadding(0, 0, 0, 0);
        // The button sits at 0/0; label coordinates are relative to the same container.
        mButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
        mButton.setBackgroundResource(drawableId);
        mButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The delegate is read on every click, so one set later still applies; with none
                // set, taps do nothing.
                if (mTapDelegate != null) {
                    mTapDelegate.elementTapped(TapableDrawableElement.this);
                }
            }
        });

        // define the button as the anchor point of the top level view
        setMeasurementView(mButton);
        
        // insert the subviews
        mContainer.addView(mButton);
        
        // set container as top level view
        setTopLevelView(mContainer, false);
    }
    
    /**
     * Append a text label at a given position. A previous label is removed.
     * @param text The text to display, or null to only remove the current label.
     * @param x Horizontal position in pixels.
     * @param y Vertical position in pixels.
     * @param textColor Text color.
     * @param bgColor Background color.
     * @param clippingEnabled If true, the label is centered around the given position.
     */
    public void setLabelText(String text, int x, int y, int textColor, int bgColor, boolean clippingEnabled) {
        // Only one label is kept. It is removed before the null check, so passing null just clears
        // it.
        if (mLabel != null) {
            mContainer.removeView(mLabel);
            mLabel = null;
        }
        if (text == null) {
            return;
        }
        
        float density = mContext.getResources().getDisplayMetrics().density;
        
        mLabel = new TextView(mContext);
        // 11 px per density unit, e.g. 22 px at density 2.
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.0f * density);
        
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, x, y);
        mLabel.setLayoutParams(lp);
        mLabel.setBackgroundColor(bgColor);
        mLabel.setTextColor(textColor);
        mLabel.setText(text);
        
        // Truncated to whole pixels, e.g. 3 * 1.5 = 4.5 gives 4.
        int hPadding = (int) (3.0f * density);
        int vPadding = 0;
        mLabel.setPadding(hPadding, vPadding, hPadding, vPadding);
        
        if(clippingEnabled) {
            // Measuring with both specs 0 (UNSPECIFIED) gives the label's natural size. Shifting
            // by half of it centers the label on x/y, e.g. width 40 at x 100 moves it to x 80. lp
            // was already set on the label, so the shift applies.
            mLabel.measure(0, 0);
            lp.x -= mLabel.getMeasuredWidth() / 2;
            lp.y -= mLabel.getMeasuredHeight() / 2;
        }
        
        mContainer.addView(mLabel);
    }
    
    /**
     * Get the tap delegate assigned to this element.
     * @return The tap delegate, or null if no tap delegate is assigned.
     */
    public TapDelegate getTapDelegate() {
        return mTapDelegate;
    }

    /**
     * Set the tap delegate used by this element.
     * @param tapDelegate The delegate to be used from now on or null to stop using one. 
     */
    public void setTapDelegate(TapDelegate tapDelegate) {
        mTapDelegate = tapDelegate;
    }

}
