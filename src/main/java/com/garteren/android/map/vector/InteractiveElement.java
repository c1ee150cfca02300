package com.garteren.android.map.vector;

import com.garteren.android.map.geometry.Point;

/**
 * Super interface for all elements that react to user touch interaction.
 *
 */
public interface InteractiveElement {
	/**
	 * Calculate the closest distance to the point. Needed for hit detection
	 * (= find elements that are touched by the user).
	 * 
	 * @param ptSu
	 *            Point for reference in smart units
	 * @return Square distance in smart units
	 */
	double squareDistanceFrom(Point ptSu);
}
