package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal scroll view with exactly one view visible at any time.
 * This is essentially a {@link android.widget.HorizontalScrollView} with some
 * extensions to support a single view at a time (e.g. when the scroll view is
 * used as an image gallery).
 */
public class PagedHorizontalScrollView extends HorizontalScrollView {
    /**
     * Delegate interface
     */
    public interface PagedHorizontalScrollViewDelegate {
        /**
         * Notify delegate that view position changed.
         * @param oldPosition Old view position
         * @param newPosition New view position
         */
        public void positionChanged(int oldPosition, int newPosition);

        /**
         * Notify delegate that user tapped a sub view
         */
        public void viewTapped();
    }

    /**
     * Default margin between two sub view (in DP)
     */
    private static int DEFAULT_MARGIN = 10;

    /**
     * Minimal velocity in a fling gesture (used to switch views, see
     * onFling), in DP/s
     */
    private static int FLING_MIN_VELOCITY = 300;

    /**
     * Width of a single view
     */
    private int mWidth = 0;

    /**
     * Height of a single view
     */
    private int mHeight = 0;

    /**
     * Margin between two views
     */
    private int mMargin;

    /**
     * Minimal velocity used to switch view in a fling gesture,
     * in screen pixels/s
     */
    private int mFlingMinVelocity;

    /**
     * All sub views
     */
    private View[] mViews;

    /**
     * Layout containing all views
     */
    private LinearLayout mContentsView = null;

    /**
     * Gesture detector
     */
    private GestureDetector mGestureDetector;

    /**
     * Position of view (index in {@link #mViews}), that is almost centered
     * ("current") in the visible area
     */
    private int mCurrentPosition = -1;

    /**
     * Last position passed to delegate's
     * {@link PagedHorizontalScrollViewDelegate#positionChanged(int, int)}
     * method.
     */
    private int mDelegatePosition = 0;

    /**
     * During smooth scrolling we remember the position and require this when the
     * scroll finished, so that we do no erroneously change the current position.
     */
    private int mWaitingForScrollPosition = -1;

    /**
     * Delegate
     */
    private PagedHorizontalScrollViewDelegate mDelegate = null;
    
    /**
     * Construct a PagedHorizontalScrollView and initialize members.
     * 
     * @param context Application context
     * @param attrs Attrs
     */
    public PagedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
    }
    
    /**
     * Construct an {@link PagedHorizontalScrollView} using default attributes
     * and {@link #init()}.
     * @param context Application context
     */
    public PagedHorizontalScrollView(Context context) {
        this(context, null);

        init();
    }

    /**
     * Initialize view.
     */
    private void init() {
        float scaleFactor = getResources().getDisplayMetrics().density;
        // DP to pixels, rounded to the nearest pixel. At density 1.5 the margin becomes (int)(15.0
        // + 0.5) = 15 px and the fling threshold becomes 450 px/s.
        mMargin = (int)(DEFAULT_MARGIN * scaleFactor + 0.5f);
        mFlingMinVelocity = (int)(FLING_MIN_VELOCITY * scaleFactor + 0.5f);
        
        setHorizontalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(false);
        
        mGestureDetector = new GestureDetector(getContext(),
                                               new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                // No page has been settled yet because the contents are not built. The fling is
                // left to the default handling.
                if (mCurrentPosition == -1)
                    return false;

                // A negative x velocity means the finger moved left, so the next page to the right
                // should come into view.
                if (velocityX <= -mFlingMinVelocity) {
                    // fling to the left, try to show next view

                    int currentPosition = mWaitingForScrollPosition >= 0
                                        ? mWaitingForScrollPosition /
                                                        (mWidth + mMargin)
                                        : mCurrentPosition;

                    // While a smooth scroll is still running, its target offset decides the page.
                    // With width 300 and margin 15, a target of 630 means page 2. If the view has
                    // not passed that page's offset, the fling only snaps back to
                    // mCurrentPosition.
                    if (getScrollX() <=
                        currentPosition * (mWidth + mMargin)) {
                        if (scrollToPosition(mCurrentPosition, true))
                            updateCurrentPosition();

                        return true;
                    }

                    // On the last page nothing scrolls, and false lets the ACTION_UP snap handle
                    // it.
                    int position = currentPosition + 1;
                    if (position < mViews.length) {
                        if (scrollToPosition(position, true))
                            updateCurrentPosition();

                        return true;
                    }
                } else if (velocityX >= mFlingMinVelocity) {
                    // fling to the right, try to show previous view

                    int currentPosition = mWaitingForScrollPosition >= 0
                                        ? mWaitingForScrollPosition /
                                                        (mWidth + mMargin)
                                        : mCurrentPosition;

                    // Mirror of the left fling: if the view is at or right of the page offset, it
                    // only snaps back.
                    if (getScrollX() >=
                        currentPosition * (mWidth + mMargin)) {
                        if (scrollToPosition(mCurrentPosition, true))
                            updateCurrentPosition();

                        return true;
                    }

                    int position = currentPosition - 1;
                    if (position >= 0) {
                        if (scrollToPosition(position, true))
                            updateCurrentPosition();
                        
                        return true;
                    }
                }
                
                // Slow flings, and flings past the first or last page, return false so that
                // onTouchEvent snaps to the nearest page on ACTION_UP.
                return false;
            }
            
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mCurrentPosition == -1)
                    return false;

                // A tap also re-snaps a half-scrolled page before the delegate is told.
                if (scrollToPosition(mCurrentPosition, true))
                    updateCurrentPosition();

                if (mDelegate != null)
                    mDelegate.viewTapped();

                return true;
            }
        });
    }

    /**
     * Get scroll view delegate.
     * @return Delegate
     */
    public PagedHorizontalScrollViewDelegate getRemoteImageGalleryDelegate() {
        return mDelegate;
    }

    /**
     * Set scroll view delegate.
     * @param delegate New delegate
     */
    public void setDelegate(PagedHorizontalScrollViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Set views.
     * @param views Sub views
     * @param margin Margin between two views
     */
    public void setViews(View[] views, int margin) {
        // Views can be set only once. A null array is ignored and does not block a later call.
        if (mViews != null)
            throw new IllegalStateException(
                        "Views can only be set once in PagedHorizontalScrollView");

        if (views == null)
            return;

        mViews = views;
        // This margin is used as pixels directly, unlike DEFAULT_MARGIN, which is scaled from DP.
        mMargin = margin;

        // Does nothing until a non-zero size is known. In that case createOrAdjustViews builds the
        // contents later.
        createContents();
    }
    
    /**
     * Set views using default margin.
     * @param views Sub views
     */
    public void setViews(View[] views) {
       // mMargin holds the density-scaled default unless a margin was passed before.
       setViews(views, mMargin);
    }

    /**
     * Scroll to arbitrary position.
     * @param position Position of view
     */
    public void scrollToPosition(int position) {
        // Calls before setViews and out-of-range positions are ignored.
        if (mViews == null || position < 0 || position >= mViews.length)
            return;

        if (scrollToPosition(position, true))
            updateCurrentPosition();
    }

    /**
     * Get position of nearest view.
     * @return Position of nearest view (index in
     *         {@link #setViews(android.view.View[], int)})
     */
    protected int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Create all views, resize views if necessary.
     */
    private void createOrAdjustViews() {
        int oldWidth = mWidth;
        int oldHeight = mHeight;
        int width = getWidth();
        int height = getHeight();
        
        // check if both width and height have non-zero values.
        // Otherwise LinearLayout causes IllegalArgumentExceptions.
        if (width <= 0 || height <= 0)
            return;
        
        mWidth = width;
        mHeight = height;

        // The first call with a real size builds the contents. Later calls only resize, and only
        // when the size changed.
        if (mContentsView == null) {
            createContents();
        } else if (width != oldWidth || height != oldHeight) {
            int count = mViews.length;
            // The contents are n pages plus n-1 gaps. Three 300 px views with 15 px margins give
            // 930 px. No views gives -1, which fills the parent.
            int contentsWidth = count > 0 ? count == 1
                                          ? mWidth
                                          : mWidth * count + (count - 1) * mMargin
                                          : -1;
            mContentsView.setLayoutParams(
                    new FrameLayout.LayoutParams(contentsWidth,
                            FrameLayout.LayoutParams.FILL_PARENT));

            for (int i = 0; i < count; i++) {
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(mWidth,
                        FrameLayout.LayoutParams.FILL_PARENT);
                // Only views after the first get a left margin, so gaps sit between pages only.
                if (i != 0)
                    viewParams.setMargins(mMargin, 0, 0, 0);

                mViews[i].setLayoutParams(viewParams);
            }
            
            // A pending target is in the old page stride and would never match again.
            mWaitingForScrollPosition = -1;

            // Re-aligns the current page to the new stride after this call returns, without
            // animation.
            post(new Runnable() {
                public void run() {
                    if (mCurrentPosition == -1)
                        return;

                    if (scrollToPosition(mCurrentPosition, false))
                        updateCurrentPosition();
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Posted so that child layout params are not changed from inside the layout pass that
        // reported the new size.
        post(new Runnable() {
            public void run() {
                createOrAdjustViews();
            }
        });
    }
    
    /**
     * Called when the current position changed due to scrolling. To be
     * overwritten by subclasses.
     */
    protected void currentPositionChanged() {
    }
    
    /**
     * Update current position and call
     * {@link #currentPositionChanged}
     */
    private void updateCurrentPosition() {
        if (mContentsView == null)
            return;

        if (mViews.length == 0)
            return;

        int scrollX = getScrollX();
        // Only an exact page offset counts. With stride 315, scrollX 630 gives page 2, while 640
        // is mid-scroll and leaves the position unchanged.
        int newCurrentPosition = scrollX / (mWidth + mMargin);
        if (newCurrentPosition * (mWidth + mMargin) != scrollX)
            return;

        if (newCurrentPosition == mCurrentPosition)
            return;

        mCurrentPosition = newCurrentPosition;

        currentPositionChanged();
    }

    /**
     * Scroll to position (tries to hide some part of two adjacent views if
     * necessary).
     * @param position Position of view to scroll to
     * @param smooth <code>true</code> to do a smooth scroll
     * @return <code>true</code> if position {@link #getScrollX} matches
     *         expected value immediately after function returns.
     */
    private boolean scrollToPosition(int position, boolean smooth) {
        // The delegate hears about the target page when the scroll starts, not when it lands.
        // Because mDelegatePosition starts at 0, a first scroll to page 0 reports nothing.
        if (position != mDelegatePosition) {
            int oldPosition = mDelegatePosition;

            mDelegatePosition = position;
            
            if (mDelegate != null)
                mDelegate.positionChanged(oldPosition, mDelegatePosition);
        }
        
        mWaitingForScrollPosition = -1;

        int x = (position * (mWidth + mMargin));
        
        if (smooth) {
            smoothScrollTo(x, 0);
            
            // smoothScrollTo may still be animating. The target is kept so that onScrollChanged
            // can update the position once it is reached.
            if (getScrollX() != x)
                mWaitingForScrollPosition = x;
        } else {
            scrollTo(x, 0);
        }

        // True means the offset is already final, so the caller may update the current position
        // immediately.
        return mWaitingForScrollPosition == -1;
    }

    /**
     * Empty on purpose: built-in momentum scrolling is disabled, so paging happens only through
     * onFling and the ACTION_UP snap.
     */
    @Override
    public void fling(int velocityX) {
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        
        // Only reaching the stored target completes a smooth scroll. Intermediate offsets are
        // ignored.
        if (l == mWaitingForScrollPosition) {
            mWaitingForScrollPosition = -1;
            
            updateCurrentPosition();
        }
    }

    /**
     * Add sub views.
     */
    private void createContents() {
        // Builds the contents once only, and only after both a measured size and the views exist.
        if (mContentsView != null || mWidth == 0 || mHeight == 0 || mViews == null)
            return;
        
        mContentsView = new LinearLayout(getContext());

        int count = mViews.length;
        int contentsWidth = count > 0 ? count == 1
                                      ? mWidth
                                      : mWidth * count + (count - 1) * mMargin
                                      : -1;
        mContentsView.setLayoutParams(
                new FrameLayout.LayoutParams(contentsWidth,
                        FrameLayout.LayoutParams.FILL_PARENT));

        mContentsView.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < count; i++) {
            View view = mViews[i];
            
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(mWidth,
                    FrameLayout.LayoutParams.FILL_PARENT);
            if (i != 0)
                viewParams.setMargins(mMargin, 0, 0, 0);

            view.setLayoutParams(viewParams);

            mContentsView.addView(view);
        }

        addView(mContentsView);
        
        // Sets the first current position. This moves it off -1 and enables gesture handling.
        updateCurrentPosition();
   }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        
        // Paging needs built contents and at least two views.
        if (mCurrentPosition == -1)
            return handled;

        int count = mViews.length;

        if (count < 2)
            return handled;

        // A fling or tap used by the detector has already scrolled.
        if (mGestureDetector.onTouchEvent(ev))
            return handled;
        
        final int action = ev.getAction();

        if (action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_CANCEL) {
            // Snaps to the nearest page, clamped to valid indices. With stride 315, scrollX 500
            // gives round(1.59) = 2.
            int position = (int)Math.round(getScrollX() /
                                           (double)(mWidth + mMargin));
            
            if (position < 0)
                position = 0;
            else if (position >= count)
                position = count - 1;
            
            if (scrollToPosition(position, true))
                updateCurrentPosition();
        }

        return handled;
    }
}
