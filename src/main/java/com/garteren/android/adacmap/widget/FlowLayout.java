package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garteren.android.adacmap.R;

/**
 * Places children left to right and starts a new row when the next child would pass the available
 * width. Each child is centred vertically in its row.
 */
public class FlowLayout extends ViewGroup {

	private enum Mode {
		MODE_MEASURE, MODE_LAYOUT,
	};

	private int mSpacingX, mSpacingY;


	public FlowLayout(Context context) {
		super(context);
	}


	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.FlowLayout, 0, 0);
		try {
			// Indices 0 and 1 follow the attribute order of the FlowLayout styleable. The
			// one-argument constructor leaves both spacings at 0.
			mSpacingX = a.getDimensionPixelSize(0, 0);
			mSpacingY = a.getDimensionPixelSize(1, 0);
		} finally {
			a.recycle();
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring and layout share one routine so that both passes find the same row breaks.
		layout(widthMeasureSpec, heightMeasureSpec, 0, 0, 0, 0, Mode.MODE_MEASURE);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layout(0, 0, l, t, r, b, Mode.MODE_LAYOUT);
	}


	private void layout(int widthMeasureSpec, int heightMeasureSpec, int l, int t, int r, int b,
			Mode mode) {
		int width;
		if (mode == Mode.MODE_MEASURE) {
			// The width comes from the spec only, never from the children.
			width = resolveSize(0, widthMeasureSpec);
		} else {
			width = r - l;
		}

		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int availableWidth = width - paddingX;
		final int paddingY = getPaddingTop() + getPaddingBottom();

		int x = 0; // Keeps track of x, the current distance filled in the current row.
		int y = 0; // Keeps track of y, the distance filled by the completed rows.
		int rowHeight = 0; // Keeps track of the current row's height.
		int i = 0; // The first child of the current row in this loop.
		int rowEnd = 0; // The child following the current row once the row is complete.
		final int childCount = getChildCount();
		// x positions are recorded as children join a row and applied when the row closes, because
		// the row height needed for centring is known only then.
		int childXs[] = (mode == Mode.MODE_LAYOUT) ? new int[childCount] : null;

		for (int childIndex = 0; childIndex < childCount; childIndex++) {

			View child = getChildAt(childIndex);

			if (mode == Mode.MODE_MEASURE) {
				LayoutParams childParams = child.getLayoutParams();
				int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, paddingX,
						childParams.width);
				int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, paddingY,
						childParams.height);
				child.measure(childWidthSpec, childHeightSpec);
			}

			// Get the demands made by this child.
			final int childWidth = child.getMeasuredWidth();
			final int childHeight = child.getMeasuredHeight();

			// The first child of a row gets no leading spacing.
			final int spaceX = (i == childIndex) ? 0 : mSpacingX;
			final int childX = x + spaceX;
			boolean startNewRow = (childX + childWidth) > availableWidth;

			// The i != childIndex check gives an oversized child a row of its own, so the loop
			// always moves forward.
			if (i != childIndex && startNewRow) {
				// The child doesn't fit into the current row. Complete the row and
				// handle the child again as the first one of the next row.
				rowEnd = childIndex;
				// Decrementing makes the loop handle this child again as the first child of the
				// next row.
				childIndex--;
			} else {
				// Just add this child to the current row's demands. If the child
				// itself is too large for the row, it gets a row of its own.
				if (mode == Mode.MODE_LAYOUT) {
					childXs[childIndex] = getPaddingLeft() + childX;
				}
				x += spaceX + childWidth;
				rowHeight = Math.max(rowHeight, childHeight);

				// startNewRow can be true here only for a row's first child that is too wide; its
				// row closes at once.
				if (childIndex == childCount - 1 || startNewRow) {
					rowEnd = childIndex + 1;
				}
			}

			if (rowEnd > i) {
				if (i > 0) {
					y += mSpacingY;
				}

				if (mode == Mode.MODE_LAYOUT) {
					for (; i < rowEnd; ++i) {
						child = getChildAt(i);
						int cw = child.getMeasuredWidth();
						int ch = child.getMeasuredHeight();

						// Centralize vertically: top padding plus offset.
						int cy = y + (rowHeight - ch) / 2 + getPaddingTop();
						child.layout(childXs[i], cy, childXs[i] + cw, cy + ch);
					}
				}

				// Recalculate values.
				y += rowHeight;
				i = rowEnd;
				rowHeight = 0;
				x = 0;
			}
		}

		if (mode == Mode.MODE_MEASURE) {
			setMeasuredDimension(width, resolveSize(y + paddingY, heightMeasureSpec));
		}
	}

}
