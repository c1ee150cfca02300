package com.garteren.android.map.vector;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.garteren.android.map.geometry.Point;

/**
 * <p>
 * Extends the PolylineElement with clipping capabilities. If the visible square
 * of the map is completely outside the polyline, it is not drawn. This way a
 * performance improvement may be achieved, because in that case the relatively
 * expensive drawing calls are not performed.
 * </p>
 */
public class ClippingPolylineElement extends PolylineElement {

	/**
	 * The so called CanvasBox, i.e. the desktop part that is visible at the
	 * current zoom level and screen size.
	 */
	private static ThreadLocal<Rect> mmCanvasBox = new ThreadLocal<Rect>() {
		@Override
		protected Rect initialValue() {
			return new Rect();
		}
	};

	/**
	 * stores the scale factor of the last call to paint, because the bounding
	 * box must be recalculated if scale factor changes. NaN after a change of
	 * the points, width or displacement.
	 */
	private double mLastScaleFactor = Double.NaN;

	/**
	 * Bounding box of the polyline in pixels at the last scale factor.
	 */
	private Rect mBBox = new Rect();

	public ClippingPolylineElement() {
	}

	@Override
	public void onElementChanged() {
		mLastScaleFactor = Double.NaN;
		super.onElementChanged();
	}

	@Override
	public void setWidth(float width) {
		super.setWidth(width);
		mLastScaleFactor = Double.NaN;
	}

	@Override
	public void setDisplacement(double displacement) {
		super.setDisplacement(displacement);
		mLastScaleFactor = Double.NaN;
	}

	@Override
	public void paint(Canvas canvas, double scaleFactor, Point offset) {
		if (!isClipped(canvas, scaleFactor, offset)) {
			super.paint(canvas, scaleFactor, offset);
		}
	}

	/**
	 * This method is responsible for clipping. It checks, if the polyline is
	 * outside the canvas box.
	 * 
	 * @param canvas
	 *            Canvas to clip against
	 * @param scaleFactor
	 *            the current zoom level
	 * @param offset
	 *            the current offset of the desktop as seen on the screen
	 * @return true, if the polyline is completely outside the area of the
	 *         canvas.
	 */
	private boolean isClipped(Canvas canvas, double scaleFactor, Point offset) {
		// compute the bounding box.
		if (scaleFactor != mLastScaleFactor) {
			// The box excludes the offset, so panning reuses it and only a scale change or a
			// changed line triggers recalculation.
			updateBBox(scaleFactor);
			mLastScaleFactor = scaleFactor;
		}

		// get the CanvasBox
		Rect curCanvasBox = mmCanvasBox.get();
		// Visible range in the same unscrolled pixel space, since pixel = scaled + offset. For
		// example, offset.x=-500 and width 800 give 500..1300.
		curCanvasBox.left = -(int) offset.getX();
		curCanvasBox.right = curCanvasBox.left + canvas.getWidth();
		curCanvasBox.top = -(int) offset.getY();
		curCanvasBox.bottom = curCanvasBox.top + canvas.getHeight();

		// check, if rectangles intersect
		return !Rect.intersects(mBBox, curCanvasBox);
	}

	/**
	 * Calculate a bounding box for the polyline based on its coordinates and
	 * the current scale. Also take into account the displacement and line
	 * width.
	 * 
	 * @param scaleFactor
	 *            The current zoom level.
	 * @see #isClipped(Canvas, double, Point)
	 */
	private void updateBBox(double scaleFactor) {
		// The box starts inverted so the first point sets all four edges. With no points it stays
		// inverted, never intersects, and nothing is painted.
		mBBox.left = Integer.MAX_VALUE;
		mBBox.right = Integer.MIN_VALUE;
		mBBox.top = Integer.MAX_VALUE;
		mBBox.bottom = Integer.MIN_VALUE;

		for (Point point : mPoints) {
			float xx = (float) (point.getX() * scaleFactor);
			float yy = (float) (-point.getY() * scaleFactor);
			mBBox.left = (int) Math.min(xx, mBBox.left);
			mBBox.right = (int) Math.max(xx, mBBox.right);

			mBBox.top = (int) Math.min(yy, mBBox.top);
			mBBox.bottom = (int) Math.max(yy, mBBox.bottom);
		}
		// Grow by the displacement plus half the line width, rounded up. For example, displacement
		// 2 and width 5 give 5.
		int correctionTerm = (int) Math.ceil(mDisplacement + mWidth / 2.0);
		mBBox.left -= correctionTerm;
		mBBox.right += correctionTerm;
		mBBox.top -= correctionTerm;
		mBBox.bottom += correctionTerm;
	}
}
