package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * This subclass of ListView informs a delegate object when a move touch event happens.
 */
public class CustomListView extends ListView {

    /**
     * Interface definition for a callback to be invoked when a move touch event happens on this view.
     */
    public interface OnTouchMoveEventListener {
        void onTouchMoveEvent(CustomListView listView, MotionEvent ev);
    }

    /**
     * At most one listener is held, and null means no callbacks.
     */
    private com.garteren.android.adacmap.widget.OnTouchMoveEventListener mOnTouchMoveEventListener = null;

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Register a callback to be invoked when a move touch event happens on this view.
     *
     * @param onTouchMoveEventListener the callback
     */
    public void setOnTouchMoveEventListener(com.garteren.android.adacmap.widget.OnTouchMoveEventListener onTouchMoveEventListener) {
        mOnTouchMoveEventListener = onTouchMoveEventListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener is called before dispatch and sees every ACTION_MOVE, even one a child
        // later consumes. The event is always passed on to super afterwards.
        if(ev.getAction() == MotionEvent.ACTION_MOVE && mOnTouchMoveEventListener != null) {
            mOnTouchMoveEventListener.onTouchMoveEvent(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
