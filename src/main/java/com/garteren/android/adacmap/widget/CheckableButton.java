/*
 * A Button that keeps its own checked flag and exposes it as the app's state_checked drawable
 * state, so state-list drawables can change with it.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.garteren.android.adacmap.R;

public class CheckableButton extends Button {

    private boolean mChecked;
    private static final int[] CHECKED_STATE_SET = { R.attr.state_checked };

    public CheckableButton(Context context) {
        super(context);
    }

    public CheckableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * Does not implement all functionality of the Checkable interface, so we don't inherit from that one.
     */
    public void setChecked(boolean checked) {
        // The drawable state is rebuilt only on a real change; refreshDrawableState calls back
        // into onCreateDrawableState.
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
        // One extra slot is requested so mergeDrawableStates has room to append state_checked to
        // the base states.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
