package com.garteren.android.map.util;

/**
 * Entity interface to get informed from an AggregatingLocationManager
 *
 */
public interface AggregatedLocationListener {
    /**
     * An event occurred
     * @param event
     */
	public void onLocationChanged(LocationEvent event);
}
