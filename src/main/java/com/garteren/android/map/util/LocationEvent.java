/*
 * Carries one location update: a mask of what changed, a Point position, a heading where NaN means
 * none, and the raw Android Location, all fixed at construction.
 */
package com.garteren.android.map.util;

import android.location.Location;

import com.garteren.android.map.geometry.Point;

/**
 * POJO for transporting location/heading info.
 */
public class LocationEvent {
	/**
	 * Distinct bits, so a mask of 3 holds both changes.
	 */
	public static final int LOCATION_CHANGED = 1;
	public static final int HEADING_CHANGED = 2;
	private int mChangesMask;
	private Point mLocationSu;
	private float mHeading;
	private Location mRawLocation;
	
	public LocationEvent(int biChangesMask, Point poLocationSu, float pdHeading, Location poRawLocation) {
		mChangesMask = biChangesMask;
		mLocationSu = poLocationSu;
		mHeading = pdHeading;
		mRawLocation = poRawLocation;
	}

	public boolean includes(int biMask) {
		return (mChangesMask & biMask) != 0;
	}
	public int getChangesMask() {
		return mChangesMask;
	}

	public Point getLocation() {
		return mLocationSu;
	}
	public boolean hasHeading() {
		return !Float.isNaN(mHeading);
	}
	public float getHeading() {
		// A missing heading reads as 0; hasHeading() tells it apart from a real 0.
		return Float.isNaN(mHeading) ? 0.0f : mHeading;
	}
	
	public Location getRawLocation() {
		return mRawLocation;
	}
}
