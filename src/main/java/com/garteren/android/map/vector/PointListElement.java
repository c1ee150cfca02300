package com.garteren.android.map.vector;

import android.graphics.Canvas;
import android.graphics.Path;

import com.garteren.android.map.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract superclass for all points list related vector elements.
 */
public abstract class PointListElement extends VectorElement {
	/**
	 * A List with Points of the MultiPath
	 */
	protected ArrayList<Point> mPoints;

	/**
	 * Optimize points, if they are very near together on the canvas (see
	 * {@link #paint(Canvas, double, Point)})
	 */
	protected boolean mOptimizePoints = true;

	/**
	 * Constructor
	 */
	public PointListElement() {
		mPoints = new ArrayList<Point>();
	}

	/**
	 * Add the point to the end of the list. There is no restriction on
	 * duplicates, but better avoid that.
	 * 
	 * @param point
	 *            Point in smart units
	 */
	public void addPoint(Point point) {
		mPoints.add(point);
		onElementChanged();
	}

	/**
	 * Clears all points from the vector object
	 */
	public void clearPoints() {
		mPoints.clear();
		onElementChanged();
	}

	/**
	 * Replaces the points of this instance with new points from the input list.
	 * 
	 * @param points
	 *            A list with points
	 */
	public void setPoints(List<Point> points) {
		mPoints.clear();
		// A null list clears all points.
		if(points != null) {
			for (Point pt : points) {
				mPoints.add(pt);
			}
		}
		onElementChanged();
	}

	@Override
	public void paint(Canvas canvas, double scaleFactor, Point offset) {
		// A new Path on every paint. An empty list paints an empty path.
		Path path = new Path();

		Point previousPointSu = null;

		int size = mPoints.size();
		for (int i = 0; i < size; i++) {
			// For each Point draw the corresponding Line
			Point pt = new Point(mPoints.get(i).getX() * scaleFactor + offset.getX(), -mPoints.get(i).getY() * scaleFactor + offset.getY());

			// The first point starts the path. previousPointSu holds the last drawn point in
			// pixels.
			if (previousPointSu == null) {
				path.moveTo((float)pt.getX(), (float)pt.getY());
			} else {
				// Points within 1 pixel of the last drawn point on both axes are skipped, but the
				// last point is always drawn. For example, x 10.0 then 10.8 is skipped, while 11.2
				// is drawn.
				boolean isLastPoint = i == size - 1;
				if (!mOptimizePoints
						|| (isLastPoint)
						|| // don't optimize last point => 1-pixel bug
						(Math.abs(pt.getX() - previousPointSu.getX()) > 1)
						|| (Math.abs(pt.getY() - previousPointSu.getY()) > 1)) {
					/**
					 * only draw, if points are not really near together
					 */

					path.lineTo((float)pt.getX(), (float)pt.getY());
				} else {
					// skipped points do not become the previous point
					continue;
				}
			}
			previousPointSu = pt;
		}
		paintPath(canvas, path);
	}

	/**
	 * Paints the path constructed by
	 * {@link #paint(Canvas, double, Point)} onto the canvas. Add the protected
	 * members of the superclass as required.
	 * 
	 * @param canvas
	 *            Map canvas
	 * @param path
	 *            Calculated path
	 */
	protected abstract void paintPath(Canvas canvas, Path path);

	/**
	 * Provide a textual view of the object like
	 * "com.garteren.android.map.vector.PolygonElement [0.00000, 0.50000, 0.50000, 0.50000, 0.50000, 0.00000]"
	 * 
	 * @return String representation
	 * 
	 * @see com.garteren.android.map.geometry.Point#toStringRounded()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(this.getClass().getName());
		sb.append(" [");

		boolean first = true;
		for (Point pt : mPoints) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");
			}
			sb.append(pt.toStringRounded());
		}
		sb.append("]");
		return sb.toString();
	}
}
