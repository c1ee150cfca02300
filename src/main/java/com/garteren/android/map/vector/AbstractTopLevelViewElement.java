package com.garteren.android.map.vector;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.garteren.android.map.core.AbsoluteLayout;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.VectorLayer;

/**
 * Abstract class for vector elements that display standard Android views in
 * front of the map.
 */
public abstract class AbstractTopLevelViewElement extends AbstractAreaElement
		implements TopLevelViewHandler {
	/**
	 * The view that will be rendered and placed at the position.
	 */
	protected View mTopLevelView;
	/**
	 * When set, positionTopLevelView measures this view instead of mTopLevelView to get size and
	 * alignment.
	 */
	protected View mMeasurementView = null;

	public AbstractTopLevelViewElement() {
	}

	public AbstractTopLevelViewElement(Point location) {
		super(location);
	}

	/**
	 * Set the view to measure in {@link #positionTopLevelView()}
	 * 
	 * @param measurementView
	 *            view to measure instead of the top level view
	 */
	public void setMeasurementView(View measurementView) {
		mMeasurementView = measurementView;
	}

	/**
	 * Position the top level view. Return true if mTopLevelView has been
	 * layouted.
	 */
	@Override
	public boolean positionTopLevelView() {
		// True tells the caller a layout pass is needed. Only a moved AbsoluteLayout position sets
		// it.
		boolean requestLayout = false;
		View view = mTopLevelView;
		LayeredMap map;

		// Without a view, layer or map there is nothing to place, so this returns false.
		if (view == null || vectorLayer == null
				|| (map = vectorLayer.getMap()) == null)
			return requestLayout;

		/**
		 * Use the rendered view if it is valid, otherwise the visible view.
		 */
		final Point viewPoint = (map.isRenderedViewValid() ? map.getRenderedView() : map.getVisibleView())
				.smartUnits2ViewPix(locationSu);

		double x = viewPoint.getX();
		double y = viewPoint.getY();

		// Clamp to +/-2,000,000 pixels so far-off locations stay within int range after rounding
		// and adding offsets.
		final double maximumPositionRange = 2000000;
		if (x < -maximumPositionRange) {
			x = -maximumPositionRange;
		} else if (x > maximumPositionRange) {
			x = maximumPositionRange;
		}

		if (y < -maximumPositionRange) {
			y = -maximumPositionRange;

		} else if (y > maximumPositionRange) {
			y = maximumPositionRange;
		}
		
		View measureView = mMeasurementView == null ? mTopLevelView : mMeasurementView;
		// measure(0, 0) passes UNSPECIFIED on both axes, so the view reports its natural size.
		measureView.measure(0, 0);

		int width = measureView.getMeasuredWidth();
		int height = measureView.getMeasuredHeight();

		double dx = offsetX;
		double dy = offsetY;

		// The shift is kept in double so CENTER keeps half pixels. For example, width 31 gives dx
		// = offsetX - 15.5.
		if (horizontalAlign == HorizontalAlign.RIGHT)
			dx -= width;
		else if (horizontalAlign == HorizontalAlign.CENTER)
			dx -= width / 2.0;

		if (verticalAlign == VerticalAlign.BOTTOM)
			dy -= height;
		else if (verticalAlign == VerticalAlign.CENTER)
			dy -= height / 2.0;

		// Anchor and shift are rounded separately, and the +/-0.001 nudges break .5 ties in
		// opposite directions. For example, x=10.5 and dx=-15.5 give round(10.501)=11 and
		// round(-15.501)=-16, so newX=-5.
		int newX = (int) Math.round(x + 0.001) + (int) Math.round(dx - 0.001);
		int newY = (int) Math.round(y + 0.001) + (int) Math.round(dy - 0.001);

		// Subclasses get the aligned, rounded position and their offsets are added last.
		ExtraOffsets offsets = getExtraOffsets(newX, newY, width, height);
		newX += offsets.offsetX;
		newY += offsets.offsetY;

		int sdk = Build.VERSION.SDK_INT;
		// Before Honeycomb the view is placed through AbsoluteLayout params, which needs a layout
		// pass. Later versions only set a translation.
		if (sdk < Build.VERSION_CODES.HONEYCOMB) {
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) view
					.getLayoutParams();

			// First placement creates params at the position and reports false. Only a changed
			// position on existing params asks for a layout.
			if (layoutParams == null) {
				layoutParams = new AbsoluteLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, newX, newY);

				view.setLayoutParams(layoutParams);
				requestLayout = false;
			} else if (newX != layoutParams.x || newY != layoutParams.y) {
				layoutParams.x = newX;

				layoutParams.y = newY;
				requestLayout = true;
			}
		} else {
			// Position via translation to avoid requestLayout()
			view.setTranslationX(newX);
			view.setTranslationY(newY);
			requestLayout = false;
		}

		return requestLayout;
	}

	protected static class ExtraOffsets {
		public int offsetX;
		public int offsetY;

		public ExtraOffsets(int offsetX, int offsetY) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}

	/**
	 * Override to provide additional offsets under certain conditions
	 * 
	 * @param x
	 *            preliminarily calculated view x position (not including these
	 *            offsets!)
	 * @param y
	 *            preliminarily calculated view y position (not including these
	 *            offsets!)
	 * @param width
	 *            element width in pixels
	 * @param height
	 *            element height in pixels
	 * @return offsets for view
	 */
	protected ExtraOffsets getExtraOffsets(int x, int y, int width, int height) {
		return new ExtraOffsets(0, 0);
	}

	@Override
	public void setVectorLayer(VectorLayer layer) {
		// Captured before the super call so the view can be moved from the old map to the new one.
		VectorLayer old = vectorLayer;
		super.setVectorLayer(layer);
		if (mTopLevelView == null)
			return;

		// A disabled element keeps its view off the map (see setEnabled), so there is nothing to
		// move.
		if (!isEnabled())
			return;

		if (old != null) {
			LayeredMap oldMap = old.getMap();
			if (oldMap != null) {
				oldMap.removeTopLevelView(mTopLevelView);
			}
		}

		if (layer != null) {
			LayeredMap newMap = layer.getMap();
			if (newMap != null) {
				newMap.addTopLevelView(mTopLevelView, getPriority());
				positionTopLevelView();
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Acts only on a real state change, so the view is never added or removed twice.
		// super.setEnabled runs last.
		if (enabled != isEnabled()) {
			if (mTopLevelView != null) {
				LayeredMap map = getMap();
				if (map != null) {
					if (enabled) {
						map.addTopLevelView(mTopLevelView, getPriority());
						positionTopLevelView();
					} else {
						map.removeTopLevelView(mTopLevelView);
					}
				}
			}
		}

		super.setEnabled(enabled);
	}

	@Override
	public void onElementChanged() {
		super.onElementChanged();
		// Every change repositions the view. A layout is requested only when the position was
		// applied through layout params.
		if (positionTopLevelView()) {
			// positionTopLevelView indicates that a new layout is required
			LayeredMap map = getMap();
			if (map != null) {
				map.requestTopLevelViewLayout();
			}
		}
	}

	public int getMeasuredWidth() {
		if (mTopLevelView != null) {
			return mTopLevelView.getMeasuredWidth();
		}
		return 0;
	}

	public int getMeasuredHeight() {
		if (mTopLevelView != null) {
			return mTopLevelView.getMeasuredHeight();
		}
		return 0;
	}

	/**
	 * Only valid after call to {@link #positionTopLevelView}
	 * 
	 * @return bounds of the top level view in pixels
	 */
	public Rect getBounds() {
		// The position comes from AbsoluteLayout params, plus the view's translation from Honeycomb
		// on. If neither is set, the rect starts at 0,0 with the measured size.
		int w = 0, h = 0;
		int left = 0;
		int top = 0;
		if (mTopLevelView != null) {
			w = mTopLevelView.getMeasuredWidth();
			h = mTopLevelView.getMeasuredHeight();

			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) mTopLevelView
					.getLayoutParams();
			if (layoutParams != null) {
				left = layoutParams.x;
				top = layoutParams.y;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				left += Math.round(mTopLevelView.getTranslationX());
				top += Math.round(mTopLevelView.getTranslationY());
			}
		}
		return new Rect(left, top, left + w, top + h);
	}

	/**
	 * Sets a new view to be displayed as the top level map overlay.
	 * 
	 * @param view
	 *            The new view to display.
	 * @param makeOnlyTopLevelView
	 *            If <code>true</code> {@link Integer#MAX_VALUE} is chosen as
	 *            z-index so it is placed on top of all others. If
	 *            <code>false</code> the priority value of this element is used
	 *            as z-index.
	 * @see #getPriority
	 */
	protected void setTopLevelView(View view, boolean makeOnlyTopLevelView) {
		View oldView = mTopLevelView;
		mTopLevelView = view;
		// The field is updated even while detached or disabled, so a later setVectorLayer or
		// setEnabled adds the new view.
		if (vectorLayer == null || !isEnabled())
			return;

		LayeredMap map = vectorLayer.getMap();
		if (map == null)
			return;

		// Passing the same view again only repositions it. It is not re-added, and
		// makeOnlyTopLevelView has no effect.
		if (oldView != mTopLevelView) {
			// Remove old view if necessary
			if (oldView != null) {
				map.removeTopLevelView(oldView);
			}

			// Add new view
			if (mTopLevelView != null) {

				int priority = makeOnlyTopLevelView ? Integer.MAX_VALUE
						: getPriority();

				map.addTopLevelView(mTopLevelView, priority);
				positionTopLevelView();
			}
		} else if (mTopLevelView != null) {
			positionTopLevelView();
		}
	}

	@Override
	public boolean usesCanvas() {
		return false;
	}
}
