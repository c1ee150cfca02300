/*
 * An ImageButton with a checked flag reported as the app's state_checked drawable state, letting
 * selectors for its image or background show a checked look.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.garteren.android.adacmap.R;

public class CheckableImageButton extends ImageButton {

    private boolean mChecked;
    private static final int[] CHECKED_STATE_SET = { R.attr.state_checked };

    public CheckableImageButton(Context context) {
        super(context);
    }

    public CheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * Does not implement all functionality of the Checkable interface, so we don't inherit from that one.
     */
    public void setChecked(boolean checked) {
        // The flag is updated and the drawable state rebuilt only when the value differs, so
        // repeated calls with the same value do nothing.
        if (mChecked != checked) {
            mChecked = checked;

            refreshDrawableState();
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserving extraSpace + 1 leaves one free slot in the array, which mergeDrawableStates
        // fills with state_checked when mChecked is true.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
