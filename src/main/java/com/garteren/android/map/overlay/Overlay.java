/*
 * Base type for drawable map items with an optional bounding box, tested against other items or
 * against a rectangle; an item with no box never intersects anything. Loose tests enlarge the
 * query rectangle by factors that start at 1 and are multiplied in place.
 */
package com.garteren.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class Overlay {
	protected RectF mBBox;

	protected float mLooseIntersectionWidthFactor;
	protected float mLooseIntersectionHeightFactor;

	public Overlay() {
		this(null);
	}

	public Overlay(RectF bbox) {
		mBBox = bbox;
		mLooseIntersectionWidthFactor = 1;
		mLooseIntersectionHeightFactor = 1;
	}

	public boolean intersects(Overlay other) {
		if (mBBox == null || other == null || other.mBBox == null) {
			return false;
		} else {
			return RectF.intersects(mBBox, other.mBBox);
		}
	}

	public boolean intersects(float left, float top, float right, float bottom) {
		if (mBBox == null) {
			return false;
		} else {
			return mBBox.intersects(left, top, right, bottom);
		}
	}

	public boolean intersectsLoosely(float left, float top, float right,
			float bottom) {
		if (mBBox == null) {
			return false;
		} else {
			// Each side moves out by half the extra fraction of the box size. For example, a box
			// 100 wide with factor 1.5 widens the query left and right by 25 each.
			float xExtension = mBBox.width()
					* (mLooseIntersectionWidthFactor - 1) / 2;
			float yExtension = mBBox.height()
					* (mLooseIntersectionHeightFactor - 1) / 2;
			return mBBox.intersects(left - xExtension, top - yExtension, right
					+ xExtension, bottom + yExtension);
		}
	}

	public void multiplyWidthFactorForLooseIntersection(float f) {
		mLooseIntersectionWidthFactor *= f;
	}

	public void multiplyHeightFactorForLooseIntersection(float f) {
		mLooseIntersectionHeightFactor *= f;
	}

	public Overlay getWrappedOverlay() {
		return this;
	}

	public abstract void paint(Canvas canvas, float zoomExc);
}
