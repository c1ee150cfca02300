/*
 * Builds a polyline from a slice of two coordinate arrays and strokes it, with an optional halo
 * drawn underneath. Points too close to the last kept point are dropped, and the line can be
 * shifted sideways by a fixed displacement. Each vertex is emitted one step late, once the next
 * kept point is known, so its offset can use both adjacent segment directions.
 */
package com.garteren.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.garteren.android.map.util.CoordUtil;

public class LineOverlay extends Overlay {

	protected Paint mLinePaint;
	protected Paint mHaloPaint;

	protected Paint mLineInterpolatedPaint;
	protected Paint mHaloInterpolatedPaint;

	protected float[] mX;
	protected float[] mY;
	protected int mOffset;
	protected int mLength;
	protected float mDisplacement;

	public LineOverlay(Paint linePaint, Paint haloPaint, float[] xs, float[] ys,
			int offset, int length, float displacement) {
		this(null, linePaint, haloPaint, xs, ys, offset, length, displacement);
	}

	public LineOverlay(RectF bbox, Paint linePaint, Paint haloPaint,
			float[] xs, float[] ys, int offset, int length, float displacement) {
		super(bbox);
		mLinePaint = linePaint;
		mHaloPaint = haloPaint;
		mX = xs;
		mY = ys;
		mOffset = offset;
		mLength = length;
		mDisplacement = displacement;
	}

	public void paint(Canvas canvas, float zoomExc) {
		// The thinning distance is the larger of TILE_WIDTH/256 and zoomExc, squared so it can be
		// compared with squared distances. For example, if zoomExc is 3 and the larger of the two,
		// points under 3 units from the last kept point (squared distance below 9) are dropped.
		float minDist = CoordUtil.TILE_WIDTH / 256.0f;
		if (zoomExc > minDist) {
			minDist = zoomExc;
		}
		minDist *= minDist;
		Path path = new Path();
		boolean first = true;
		float displPointX = 0, displPointY = 0;
		float displDirX = 0, displDirY = 0;
		// Runs one step past the last point; that extra step emits the final kept point, offset
		// along the last segment's normal.
		for (int i = 0, length = mLength; i <= length; ++i) {
			boolean drawIt = false;
			float pointX = 0, pointY = 0;
			if (i == length) {
				if (!first) {
					pointX = displPointX + mDisplacement * displDirX;
					pointY = displPointY + mDisplacement * displDirY;
					drawIt = true;
				}
			} else {
				float currX = mX[i + mOffset];
				float currY = mY[i + mOffset];
				if (i == 0) {
					pointX = displPointX = currX;
					pointY = displPointY = currY;
				} else {
					float diffX = currX - displPointX;
					float diffY = currY - displPointY;
					float diffDistSq = diffX * diffX + diffY * diffY;
					// The second and next-to-last points are dropped only when nearly coincident,
					// so the end segments survive even when short.
					boolean isCorner = i == 1 || i == length - 1;
					if (isCorner ? (diffDistSq < 0.1f)
							: (diffDistSq < minDist)) {
						continue;
					}
					if (mDisplacement != 0) {
						// Computes the unit normal of the new segment. The previous point is
						// shifted along the normalized sum of its incoming and outgoing normals;
						// for the first point the stored direction is still zero, so only the
						// outgoing normal counts.
						float diffDist = (float) Math.sqrt(diffDistSq);
						float currDirX = -diffY / diffDist;
						float currDirY = diffX / diffDist;
						float avgDirX = displDirX + currDirX;
						float avgDirY = displDirY + currDirY;
						float avgDist = (float) Math.sqrt(avgDirX * avgDirX
								+ avgDirY * avgDirY);
						if (avgDist != 0) {
							avgDirX /= avgDist;
							avgDirY /= avgDist;
						}
						displPointX += avgDirX * mDisplacement;
						displPointY += avgDirY * mDisplacement;
						displDirX = currDirX;
						displDirY = currDirY;
					}
					drawIt = true;
				}
				// Passes the previous kept point to the path and remembers the current one; at i
				// zero drawIt stays false, so nothing is emitted yet.
				pointX = displPointX;
				pointY = displPointY;
				displPointX = currX;
				displPointY = currY;
			}
			if (drawIt) {
				if (first) {
					path.moveTo(pointX, pointY);
					first = false;
				} else {
					path.lineTo(pointX, pointY);
				}
			}
		}
		if (mHaloPaint != null) {
			if (zoomExc == 0) {
				if (mHaloInterpolatedPaint == null) {
					mHaloInterpolatedPaint = new Paint(mHaloPaint);
					mHaloInterpolatedPaint
							.setAlpha((int) (mHaloInterpolatedPaint.getAlpha() * 0.3f));
				}
				canvas.drawPath(path, mHaloInterpolatedPaint);
			} else {
				canvas.drawPath(path, mHaloPaint);
			}
		}
		if (zoomExc == 0) {
			if (mLineInterpolatedPaint == null) {
				mLineInterpolatedPaint = new Paint(mLinePaint);
				mLineInterpolatedPaint.setAlpha((int) (mLineInterpolatedPaint
						.getAlpha() * 0.3f));
			}
			canvas.drawPath(path, mLineInterpolatedPaint);
		} else {
			canvas.drawPath(path, mLinePaint);
		}
	}
}
