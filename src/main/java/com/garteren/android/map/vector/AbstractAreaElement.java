package com.garteren.android.map.vector;

import com.garteren.android.map.geometry.Point;

/**
 * Superclass for elements, which are anchored to a spot and cover a
 * two-dimensional area starting from there.
 */
public abstract class AbstractAreaElement extends VectorElement {
	/**
	 * Position the element left, center or right of the anchor (default is
	 * center).
	 */
	public enum HorizontalAlign {
		LEFT, CENTER, RIGHT
	}

	/**
	 * Position the element top, center or bottom of the anchor (default is
	 * center).
	 */
	public enum VerticalAlign {
		TOP, CENTER, BOTTOM
	}

	/**
	 * Location of the element in smart units
	 */
	protected Point locationSu;

	/**
	 * Area alignment
	 */
	protected HorizontalAlign horizontalAlign = HorizontalAlign.CENTER;
	protected VerticalAlign verticalAlign = VerticalAlign.CENTER;

	/**
	 * Offset of the view to the point location
	 */
	protected int offsetX = 0;

	/**
	 * Offset of the view to the point location
	 */
	protected int offsetY = 0;

	/**
	 * Default constructor - does not set a location!
	 */
	public AbstractAreaElement() {
	}

	/**
	 * Constructor
	 * 
	 * @param location
	 *            Location in smart units.
	 */
	public AbstractAreaElement(Point location) {
		// Unlike setLocation, the constructor stores the location without calling
		// onElementChanged, so no change notification fires during construction.
		locationSu = location;
	}

	/**
	 * @return Location in smart units of the element
	 */
	public Point getLocation() {
		return locationSu;
	}

	/**
	 * @param locationSu
	 *            Location of the element in smart units
	 */
	public void setLocation(Point locationSu) {
		// Every setter calls onElementChanged so subclasses can reposition or repaint. Assigning
		// the protected fields directly skips that notification.
		this.locationSu = locationSu;
		onElementChanged();
	}

	/**
	 * @return Horizontal alignment as enum
	 * 
	 * @see HorizontalAlign
	 */
	public HorizontalAlign getHorizontalAlign() {
		return horizontalAlign;
	}

	/**
	 * Set element alignment to left, center or right.
	 * 
	 * @param horizontalAlign
	 *            alignment
	 */
	public void setHorizontalAlign(HorizontalAlign horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
		onElementChanged();
	}

	/**
	 * @return Vertical alignment as enum
	 * 
	 * @see VerticalAlign
	 */
	public VerticalAlign getVerticalAlign() {
		return this.verticalAlign;
	}

	/**
	 * Set element alignment to top, center or bottom.
	 * 
	 * @param verticalAlign
	 *            alignment
	 */
	public void setVerticalAlign(VerticalAlign verticalAlign) {
		this.verticalAlign = verticalAlign;
		onElementChanged();
	}

	/**
	 * @return Horizontal offset in pixels to apply when drawing the area
	 *         relative to its anchor point
	 */
	public int getOffsetX() {
		return offsetX;
	}

	/**
	 * Set (negative or positive) horizontal offset for drawing the area
	 * relative to its anchor point
	 * 
	 * @param offsetX
	 *            The horizontal pixel offset
	 */
	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
		onElementChanged();
	}

	/**
	 * @return Vertical offset in pixels to apply when drawing the area relative
	 *         to its anchor point
	 */
	public int getOffsetY() {
		return offsetY;
	}

	/**
	 * Set (negative or positive) vertical offset for drawing the area relative
	 * to its anchor point
	 * 
	 * @param offsetY
	 *            The vertical pixel offset
	 */
	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
		onElementChanged();
	}

}
