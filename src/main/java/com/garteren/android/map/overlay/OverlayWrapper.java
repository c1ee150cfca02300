/*
 * Places another overlay at a scale and offset, mapping a point p to offset + scale * p for both
 * its bounding box and its drawing. Loose-intersection factors are copied from the inner overlay
 * at construction.
 */
package com.garteren.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.garteren.android.map.util.CoordUtil;

public class OverlayWrapper extends Overlay {

	protected float mScaleFactor;
	protected float mOffsetX;
	protected float mOffsetY;
	protected Overlay mOverlay;

	public OverlayWrapper(Overlay overlay, float scaleFactor, float offsetX,
			float offsetY, boolean tryReduceNesting) {
		// Folds one wrapper level into this one. For example, scale 2 and offset 10 around a
		// wrapper with scale 3 and offset 5 gives scale 6 and offset 20.
		if (overlay instanceof OverlayWrapper && tryReduceNesting) {
			OverlayWrapper ow = (OverlayWrapper) overlay;
			offsetX += scaleFactor * ow.mOffsetX;
			offsetY += scaleFactor * ow.mOffsetY;
			scaleFactor *= ow.mScaleFactor;
			overlay = ow.mOverlay;
		}
		if (overlay.mBBox != null) {
			mBBox = new RectF(offsetX + scaleFactor * overlay.mBBox.left,
					offsetY + scaleFactor * overlay.mBBox.top, offsetX
							+ scaleFactor * overlay.mBBox.right, offsetY
							+ scaleFactor * overlay.mBBox.bottom);
		}
		mLooseIntersectionWidthFactor = overlay.mLooseIntersectionWidthFactor;
		mLooseIntersectionHeightFactor = overlay.mLooseIntersectionHeightFactor;
		mOverlay = overlay;
		mScaleFactor = scaleFactor;
		mOffsetX = offsetX;
		mOffsetY = offsetY;
	}

	public Overlay getWrappedOverlay() {
		return mOverlay;
	}

	public void paint(Canvas canvas, float zoomExc) {
		canvas.save();
		canvas.translate(mOffsetX, mOffsetY);
		canvas.scale(mScaleFactor, mScaleFactor);
		// When shrinking, drawing is clipped to one tile square in the inner overlay's
		// coordinates.
		if (mScaleFactor < 1) {
			canvas.clipRect(0, 0, CoordUtil.TILE_WIDTH, CoordUtil.TILE_WIDTH);
		}
		// zoomExc is divided by the scale, so 2 at scale 0.5 becomes 4; zero stays zero.
		mOverlay.paint(canvas, zoomExc / mScaleFactor);
		canvas.restore();
	}

}
