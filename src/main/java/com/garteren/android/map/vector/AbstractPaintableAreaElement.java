package com.garteren.android.map.vector;

import android.graphics.Canvas;

import com.garteren.android.map.geometry.Point;

/**
 * Abstract helper class to provide code to extract elements that can be painted
 * onto the canvas.
 */
public abstract class AbstractPaintableAreaElement extends AbstractAreaElement {

	public AbstractPaintableAreaElement(Point position) {
		super(position);
	}

	@Override
	public void paint(Canvas canvas, double scaleFactor, Point offset) {
		// An element built without a location is skipped silently instead of failing on the null
		// point.
		if (locationSu == null) // we're not set to a place
			return;

		double canvasWidth = canvas.getWidth();
		double canvasHeight = canvas.getHeight();

		int width = getAreaWidth();
		int height = getAreaHeight();

		// Scale to pixels and add the canvas offset, then shift the anchor to the area's left
		// edge. For example, CENTER with width 31 subtracts 15 by integer division.
		int x = (int) Math.round(locationSu.x * scaleFactor + offset.x);
		if (horizontalAlign == HorizontalAlign.RIGHT)
			x -= width;
		else if (horizontalAlign == HorizontalAlign.CENTER)
			x -= width / 2;
		x += offsetX;

		// The y axis is flipped, so a larger smart-unit y gives a smaller pixel y.
		int y = (int) Math.round(-locationSu.y * scaleFactor + offset.y);
		if (verticalAlign == VerticalAlign.BOTTOM)
			y -= height;
		else if (verticalAlign == VerticalAlign.CENTER)
			y -= height / 2;
		y += offsetY;

		// Abort if completely out of canvas
		if (!useClipping() // no need to clip
				|| (x > -1 * width && x < canvasWidth && y > -1 * height && y < canvasHeight)) { // clip

			// Reached when clipping is off or the area overlaps the canvas. x > -width means the
			// right edge still lies past column 0.
			paintArea(canvas, x, y);
		}
	}

	/**
	 * Find the current width of the rectangular drawing area in pixels. This
	 * allows taking into account varying text lengths and multi-line views.
	 * 
	 * @return The horizontal area size of the anchor area in pixels
	 */
	protected abstract int getAreaWidth();

	/**
	 * Find the current height of the rectangular drawing area in pixels. This
	 * allows taking into account varying text lengths and multi-line views.
	 * 
	 * @return The vertical area size of the anchor area in pixels
	 */
	protected abstract int getAreaHeight();

	/**
	 * Override to prevent clipping, e.g. to always draw some part of the
	 * element despite part of the anchor area beeing off-screen.
	 * 
	 * @return <code>true</code> to clip the element outside the view area
	 */
	protected boolean useClipping() {
		// Returning false paints the area even when it lies fully outside the canvas.
		return true;
	}

	/**
	 * Paint the area onto the map canvas. When implementing this method you can
	 * safely assume that the area you paint to will at least intersect the
	 * canvas visible area by at least one pixel. Therefore you need not check
	 * against the canvas dimensions yourself.
	 * 
	 * @param canvas
	 *            The canvas to paint onto
	 * @param x
	 *            Horizontal pixel position
	 * @param y
	 *            Vertical pixel position
	 */
	protected abstract void paintArea(Canvas canvas, int x, int y);
}
