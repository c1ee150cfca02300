/*
 * Stacks its children as equal-height rows and lets the user reorder them by dragging the grabber
 * strip at each row's right edge. Rows are placed by RelativeLayout top margins, and the container
 * height is reset to row count times row height after each add or remove. During a drag the row is
 * moved to the end of the child list, and the other rows shift to open a gap at the target slot.
 * On release the row is reinserted at that slot and the delegate is told the outcome.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garteren.android.adacmap.R;

public class RowContainer extends RelativeLayout {
	public interface RowContainerDelegate {
		public void dragStarted(int position);
		public void dragEnded(int startPosition, int endPosition);
		public void dragCancelled(int startPosition);
	}

	private int mRowHeight;
	private int mGrabStartY;
	private int mGrabberWidth;
	private int mDragViewIndex;
	private int mDragViewNewIndex;
	private View mDragView = null;
	private RowContainerDelegate mDelegate;

	public RowContainer(Context context) {
		super(context);
	}

	public RowContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RowContainer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RowContainerDelegate getDelegate() {
		return mDelegate;
	}

	public void setDelegate(RowContainerDelegate delegate) {
		mDelegate = delegate;
	}

	private void adjustSize() {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = getChildCount() * mRowHeight;
		setLayoutParams(params);
		setMargins();
	}

	public void addRow(View view, int index) {
		addView(view, index);
		adjustSize();
	}

	public void addRow(View view) {
		addView(view);
		adjustSize();
	}

	public void removeRow(View view) {
		removeView(view);
		adjustSize();
	}

	public boolean isChildAnimationRunning() {
		int count = getChildCount();

		for(int i = 0; i < count; i++) {
			if(getChildAt(i).getAnimation() != null)
				return true;
		}

		return false;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		float scale = getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding, so at density 2.0 the grabber is 90 px wide and a
		// row is 100 px high; row sizing and hit testing use these values, which are set only
		// here.
		mGrabberWidth = (int) (45 * scale + 0.5f);
		mRowHeight = (int) (50 * scale + 0.5f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int top;
		int action = event.getAction();

		if(mDragView == null) {
			int count = getChildCount();

			if(action == MotionEvent.ACTION_DOWN && !isChildAnimationRunning()) {
				int x = (int) (event.getX() + 0.5f);
				int y = (int) (event.getY() + 0.5f);

				// drags only start on the grabber area at the right edge of a row
				if(y >= 0 && y < count * mRowHeight && x >= (getWidth() - mGrabberWidth)) {
					// Picks the row under the finger by integer division: with 100 px rows, y =
					// 250 selects index 2.
					mDragViewIndex = mDragViewNewIndex = y / mRowHeight;
					mDragView = getChildAt(mDragViewIndex);
					mDragView.setBackgroundResource(R.drawable.list_selector_background_pressed);
					mGrabStartY = y;

					if(mDelegate != null)
						mDelegate.dragStarted(mDragViewIndex);

					// move the dragged row to the end so it is drawn on top
					removeView(mDragView);
					// Until release the dragged view is the last child, and offsetChildren and
					// setMargins skip it by counting one child fewer.
					addView(mDragView);
					return true;
				}
			}

			return super.onTouchEvent(event);
		} else {
			if(action == MotionEvent.ACTION_MOVE) {
				// The row top follows the finger relative to where it was grabbed. Grabbed at y =
				// 250 in row 2 and moved to y = 130, it gives 130 - 250 + 200 = 80, clamped
				// between 0 and the last row's top.
				top = ((int) (event.getY() + 0.5f)) - mGrabStartY + mDragViewIndex * mRowHeight;

				int maxTop = (getChildCount() - 1) * mRowHeight;

				if(top < 0)
					top = 0;
				else if(top > maxTop)
					top = maxTop;

				mDragView.offsetTopAndBottom(top - mDragView.getTop());
				// Rounds to the nearest slot by the row's midpoint: top 80 gives (80 + 50) / 100 =
				// 1.
				mDragViewNewIndex = (top + mRowHeight / 2) / mRowHeight;
				offsetChildren();
			} else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				if(action == MotionEvent.ACTION_CANCEL)
					mDragViewNewIndex = mDragViewIndex;

				removeView(mDragView);
				addView(mDragView, mDragViewNewIndex);
				mDragView.setBackgroundResource(0);

				// Cleared before setMargins so every child, including the reinserted row, gets a
				// margin with no gap left open.
				mDragView = null;

				setMargins();

				if(mDelegate != null) {
					if(mDragViewIndex == mDragViewNewIndex)
						mDelegate.dragCancelled(mDragViewIndex);
					else
						mDelegate.dragEnded(mDragViewIndex, mDragViewNewIndex);
				}
			}
		}

		return true;
	}

	/**
	 * Moves rows visually without a layout pass and skips one row height at mDragViewNewIndex.
	 * With four rows and target slot 1, the three rows other than the dragged one land at 0, 2 and
	 * 3 row heights.
	 */
	private void offsetChildren() {
		int count = getChildCount() - ((mDragView == null) ? 0 : 1);
		int top = 0;

		for(int i = 0; i < count; i++) {
			if(mDragView != null && i == mDragViewNewIndex)
				top += mRowHeight;

			View view = getChildAt(i);
			view.offsetTopAndBottom(top - view.getTop());

			top += mRowHeight;
		}
	}

	/**
	 * Does the same placement as offsetChildren but stores it in top margins, so the order holds
	 * after the next layout pass.
	 */
	private void setMargins() {
		int count = getChildCount() - ((mDragView == null) ? 0 : 1);
		int top = 0;
		RelativeLayout.LayoutParams rlp;

		for(int i = 0; i < count; i++) {
			if(mDragView != null && i == mDragViewNewIndex)
				top += mRowHeight;

			View view = getChildAt(i);
			rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			rlp.topMargin = top;
			view.setLayoutParams(rlp);
			top += mRowHeight;
		}
	}
}
