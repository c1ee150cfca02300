package com.garteren.android.map.remote.layer;

import org.json.JSONArray;

/**
 * Receives the POIs loaded from the tile service as a JSON array.
 */
public interface POIListener {
    /**
     * Is called after POIs have been loaded.
     * @param poiArray
     */
    void poisLoaded(JSONArray poiArray);
}
