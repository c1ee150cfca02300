/*
 * Declares a call that triggers a POI refresh and one returning a long for the last refresh.
 */
package com.garteren.android.adacmap;

public interface POIRefresh {
	public void refreshPOIs();
	public long getLastPOIRefresh();
}
