/*
 * Builds a map marker as a group of two elements anchored at one point: the circle_blue_16
 * drawable with priority 3 and an AddressTooltip with priority 103, given null as its third
 * argument.
 */
package com.garteren.android.adacmap.mapextensions;

import android.app.Activity;

import com.garteren.android.adacmap.R;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.vector.DrawableElement;
import com.garteren.android.map.vector.GroupElement;

public class LocationMarker extends GroupElement {
	
	public LocationMarker(Activity context, Point locationSu) {
		DrawableElement markerIcon = new DrawableElement(context, R.drawable.circle_blue_16, locationSu);
		markerIcon.setPriority(3);
		add(markerIcon);
		
		AddressTooltip tooltip = new AddressTooltip(context, locationSu, null);
		tooltip.setPriority(103);
		add(tooltip);
	}
	
}
