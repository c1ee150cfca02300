package com.garteren.android.map.vector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.garteren.android.map.geometry.Point;

import java.util.Iterator;

/**
 * Polyline element for drawing into a vector layer. Smart units are used.
 */
public class PolylineElement extends PointListElement {
	/**
	 * Color of the polyline. Default: Color.BLUE.
	 */
	protected int mColor = Color.BLUE;

	/**
	 * Alpha value (0-255) of the polyline. Default: 125.
	 */
	protected int mAlpha = 125;

	/**
	 * Width of the polyline in pixels. Default: 6.
	 */
	protected float mWidth = 6;

	/**
	 * Displacement of the polyline from the actual polyline in pixels,
	 * applied along the normal of the segments.
	 * Default: 0, meaning that no displacement is applied.
	 */
	protected double mDisplacement = 0;

	/**
	 * Normal vector of the last handled segment, used when calculating displacements.
	 */
	private double nx, ny;

	/**
	 * Clearing the cached paint makes paintPath build a new one with the changed color.
	 */
	public void setColor(int color) {
		mColor = color;
		mPaint = null;
	}

	public void setAlpha(int alpha) {
		mAlpha = alpha;
		mPaint = null;
	}

	public void setWidth(float width) {
		mWidth = width;
		mPaint = null;
	}

	/**
	 * Set the displacement of the polyline along the normal of its segments.
	 * @param displacement displacement distance in pixels
	 */
	public void setDisplacement(double displacement) {
		mDisplacement = displacement;
	}

	/**
	 * Paints the polyline.
	 */
	@Override
	public void paint(Canvas canvas, double mapSuPerViewPix, Point mapOriginInVP) {
		Path path = new Path();

		Point last = null;
		// Zero normal so the first vertex is displaced only by the normal of its own segment.
		nx = ny = 0.0;
		boolean atBegin = true;
		Iterator<Point> it = mPoints.iterator();
		while( it.hasNext() ) {
			Point p = it.next();
			// Converts smart units to view pixels; y is negated because the two y axes point in
			// opposite directions.
			Point pt = new Point( (p.getX() * mapSuPerViewPix) + mapOriginInVP.getX(),
					(-p.getY() * mapSuPerViewPix) + mapOriginInVP.getY() );
			if( last != null ) {
				// Drops points less than 1 pixel from the last kept point, but never the final
				// point, so the line still ends at the right place.
				if( pt.squareDistanceFrom(last) < 1.0 && mOptimizePoints && it.hasNext() )
					continue;

				if( mDisplacement != 0.0 ) {
					last = displace(pt, last);
				}

				// Each step emits the previous point; its displacement needs the segment that
				// follows it.
				float x = (float)last.getX();
				float y = (float)last.getY();
				if( atBegin ) {
					path.moveTo( x, y );
				} else {
					path.lineTo( x, y );
				}
				atBegin = false;
			}
			last = pt;
		}

		if( last != null && !atBegin ) {
			if( mDisplacement != 0.0 ) {
				// The end vertex has only one segment; nx/ny still hold that segment's normal from
				// displace().
				last = new Point( last.getX() + nx * mDisplacement, last.getY() + ny * mDisplacement );
			}
			path.lineTo( (float)last.getX(), (float)last.getY() );
		}

		paintPath(canvas, path);
	}

	private Point displace(Point pt, Point last) {
		// direction from last point to current point
		double dx = pt.getX() - last.getX();
		double dy = pt.getY() - last.getY();
		double d = Math.sqrt( (dx*dx) + (dy*dy) );
		// Coincident points give a zero normal instead of dividing by zero.
		if( d == 0.0 )
			d = 1.0;

		// normal vector to this segment
		double nxn = -dy / d;
		double nyn = dx / d;

		// normal vector to this vertex is a combination of the normal vector
		// of this segment and of the previous segment
		nx += nxn;
		ny += nyn;
		double nn = Math.sqrt( (nx*nx) + (ny*ny) );
		// nn is 0 when the line doubles back on itself; the vertex is then not displaced.
		if( nn != 0.0 ) {
			nx /= nn;
			ny /= nn;
		}

		Point displaced = new Point(
				last.getX() + (nx * mDisplacement),
				last.getY() + (ny * mDisplacement) );

		// Keep this segment's normal to blend into the next vertex.
		nx = nxn;
		ny = nyn;

		return displaced;
	}

	/**
	 * Reused paint object for paintPath.
	 */
	private Paint mPaint;

	/**
	 * Paint the current path onto the canvas.
	 */
	@Override
	protected void paintPath(Canvas canvas, Path path) {
		Paint paint = mPaint;
		if( paint == null ) {
			paint = new Paint( Paint.ANTI_ALIAS_FLAG );
			paint.setStyle( Paint.Style.STROKE );
			paint.setStrokeJoin( Paint.Join.ROUND );
			paint.setStrokeCap( Paint.Cap.ROUND );
			paint.setColor( mColor );
			paint.setAlpha( mAlpha );
			paint.setStrokeWidth( mWidth );

			mPaint = paint;
		}

		canvas.drawPath(path, paint);
	}
}
