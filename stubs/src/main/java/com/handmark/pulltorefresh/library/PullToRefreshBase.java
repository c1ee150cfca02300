package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stands in for PullToRefreshBase of the com.handmark pull-to-refresh library, which no registry
 * serves. Holds a refreshable view under a header; pulling the view down from its top far enough
 * and releasing calls the OnRefreshListener. The header shows until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public static interface OnRefreshListener<V extends View> {
        public void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final TextView mHeader;
    private final T mRefreshableView;
    private final int mTouchSlop;
    private final float mPullDistance;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing = false;
    private boolean mPulling = false;
    private float mDownY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullDistance = 64 * density;

        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setVisibility(View.GONE);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * @return true if the refreshable view is scrolled to its top
     */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Ends the refresh state and hides the header.
     */
    public void onRefreshComplete() {
        mRefreshing = false;
        mHeader.setVisibility(View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Takes over the gesture once it moves down from the top of the view.
                if (event.getY() - mDownY > mTouchSlop && isReadyForPull()) {
                    mPulling = true;
                }
                break;
            default:
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRefreshing) {
            return false;
        }
        float distance = event.getY() - mDownY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mPulling = isReadyForPull();
                return mPulling;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling) {
                    return false;
                }
                mHeader.setText(distance >= mPullDistance ? "Loslassen zum Aktualisieren" : "Zum Aktualisieren ziehen");
                mHeader.setPadding(0, (int) Math.max(0, Math.min(distance, mPullDistance) / 2), 0, 0);
                mHeader.setVisibility(distance > 0 ? View.VISIBLE : View.GONE);
                return true;
            case MotionEvent.ACTION_UP:
                if (mPulling && distance >= mPullDistance) {
                    mPulling = false;
                    startRefresh();
                    return true;
                }
                // fall through: a short pull ends without refresh
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                mHeader.setVisibility(View.GONE);
                return true;
            default:
                return mPulling;
        }
    }

    private void startRefresh() {
        // The state is set before the listener runs, which may call onRefreshComplete at once.
        mRefreshing = true;
        mHeader.setText("Wird aktualisiert…");
        mHeader.setPadding(0, 0, 0, 0);
        mHeader.setVisibility(View.VISIBLE);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }
}
