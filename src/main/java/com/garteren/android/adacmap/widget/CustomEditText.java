package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * This subclass of EditText informs a delegate object when its text or selection changes.
 */
public class CustomEditText extends EditText {

    /**
     * Interface definition for a callback to be invoked when text or selection changes on this view.
     */
    public interface CustomEditTextDelegate {

        /**
         * Called after the EditText's text has changed.
         */
        void textChanged(CustomEditText view, CharSequence textCharSequence, int start, int lengthBefore, int lengthAfter);

        /**
         * Called when the insertion marker in the EditText text has changed to a new location within the text.
         */
        void selectionChanged(CustomEditText view, int selStart, int selEnd);
    }

    /**
     * At most one delegate is held. A new one replaces the old one, and null turns the callbacks
     * off.
     */
    private CustomEditTextDelegate mDelegate = null;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     *
     * @return the delegate object.
     */
    public CustomEditTextDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * Register a callback to be invoked when the EditText text content has changed or the text selection(insertion marker) has changed to a new location within the text.
     *
     * @param delegate The callbacks.
     */
    public void setDelegate(CustomEditTextDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The superclass handles the change first, so the delegate sees the updated text.
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // This null check also covers calls made while the view is still being built, before any
        // delegate can be set.
        if (mDelegate != null) {
            mDelegate.textChanged(this, text, start, lengthBefore, lengthAfter);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // This can fire on every caret move, including moves caused by typing, so one edit may
        // trigger both callbacks.
        super.onSelectionChanged(selStart, selEnd);
        if (mDelegate != null) {
            mDelegate.selectionChanged(this, selStart, selEnd);
        }
    }
}
