/*
 * Lets the user drag the first child downward and dismiss it, either by releasing it past half of
 * this view's height or by a fast downward fling. A GestureDetector is fed touches from both
 * onInterceptTouchEvent and onTouchEvent. Its scroll callback sums movement since ACTION_DOWN and,
 * once a mostly vertical downward drag passes the minimum distance, translates the child.
 * Dismissal animates the child off the bottom edge and calls the delegate when the animation ends.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * Use this view if you want to create a swipe down to dismiss behavior for its first child.
 */
public class SwipeDownToDismissView extends FrameLayout {
    public interface Delegate {
        /**
         * This method is called after a successful swipe to the view.
         *
         * @param view The view which has been swiped
         */
        void swipedToDismiss(SwipeDownToDismissView view);
    }

    /**
     * Both thresholds are in dp and scaled by density in init; at density 2.0 a drag starts after
     * 20 px and a fling needs more than 600 px per second.
     */
    private static final float MIN_FLING_VELOCITY = 300f;
    private static final float MIN_SCROLL_DISTANCE = 10f;
    private float mMinScrollDistance;
    private float mMinFlingVelocity;
    private Delegate mDelegate;
    private GestureDetector mGestureDetector;
    private float mScrollDistanceX;
    private float mScrollDistanceY;
    /**
     * Set once the current gesture is recognised as a downward swipe and reset on each
     * ACTION_DOWN; mInDismiss is set when the dismiss animation starts and makes both touch
     * handlers consume every event.
     */
    private boolean mInGesture;
    private boolean mInDismiss;
    private boolean mEnabled = true;

    public SwipeDownToDismissView(Context context) {
        super(context);

        init();
    }

    public SwipeDownToDismissView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SwipeDownToDismissView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        float scale = getResources().getDisplayMetrics().density;

        mMinScrollDistance = MIN_SCROLL_DISTANCE * scale;
        mMinFlingVelocity = MIN_FLING_VELOCITY * scale;

        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                distanceY += getTranslationY();
                mScrollDistanceX += distanceX;
                // The detector reports each step as previous minus current position, so a downward
                // drag makes mScrollDistanceY negative. With no translation on this view, 30 px
                // down and 5 px sideways gives -30 against 5, which starts the gesture at density
                // 2.0.
                mScrollDistanceY += distanceY;

                if(!mInGesture && Math.abs(mScrollDistanceY) > Math.abs(mScrollDistanceX) && mScrollDistanceY < -mMinScrollDistance)
                    mInGesture = true;

                if(mInGesture && getChildCount() > 0) {
                    // Dragging back above the start point holds the child at its resting position
                    // rather than moving it upward.
                    float translation = (mScrollDistanceY < 0) ? -mScrollDistanceY : 0f;
                    View child = getChildAt(0);

                    child.setTranslationY(translation);
                }

                return mInGesture;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Positive velocityY means downward, so only a mostly vertical downward fling
                // dismisses.
                if(Math.abs(velocityY) > Math.abs(velocityX) && velocityY > mMinFlingVelocity && getChildCount() > 0) {
                    dismiss();
                }

                return false;
            }
        });
    }

    private void dismiss() {
        mInDismiss = true;

        View child = getChildAt(0);
        // Runs from the child's current translated place to the bottom edge: with height 800 and
        // translation 300, it travels 500 px more over 200 ms.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, getHeight() - child.getTranslationY());

        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(mDelegate != null)
                    mDelegate.swipedToDismiss(SwipeDownToDismissView.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        child.startAnimation(anim);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only this flag changes, not the superclass enabled state; false turns off all swipe
        // handling.
        mEnabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean base = super.onInterceptTouchEvent(ev);

        if(!mEnabled)
            return base;

        // Once we are in dismiss we can't interrupt it with the gesture detector. So just
        // intercept the event and cancel it.
        if(mInDismiss)
            return true;

        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            mInGesture = false;
            mScrollDistanceX = 0f;
            mScrollDistanceY = 0f;
        }

        // Once onScroll reports a recognised swipe this returns true, so the children get
        // ACTION_CANCEL and later events come to onTouchEvent.
        return (mGestureDetector.onTouchEvent(ev)) ? true : base;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean base = super.onTouchEvent(event);

        if(!mEnabled)
            return base;

        if(mInDismiss)
            return true;

        mGestureDetector.onTouchEvent(event);

        // Feeding the detector can trigger a fling dismissal, so the flag is checked again before
        // the release handling.
        if(mInDismiss)
            return true;

        int action = event.getAction();

        if((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            if(mInGesture && getChildCount() > 0) {
                View child = getChildAt(0);

                // A release with the child moved more than half the height, such as past 400 px in
                // an 800 px view, dismisses it; otherwise it snaps back.
                if(child.getTranslationY() > getHeight() / 2)
                    dismiss();
                else
                    child.setTranslationY(0f);
            }
        }

        return base;
    }
}
