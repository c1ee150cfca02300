/*
 * Builds a reverse geocoding request for one map point. The point, held in smart units, is
 * converted to Mercator and sent as whole-number X and Y parameters to the same geocoding service
 * that forward search uses. AbstractLocator drives the request, caps the results and validates the
 * returned array.
 */
package com.garteren.android.adacmap.locating;

import android.content.Context;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Statistics;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.remote.io.JSONRequest;
import com.garteren.android.map.util.CoordUtil;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Reverse locating: Location on map to objects (POIs, etc.)
 *
 */
public class ReverseLocator extends AbstractLocator {

	// Location to search at
	private Point mLocationSu;

	// Constructor
	public ReverseLocator(Context context, Point locationSu) {
		super(context);
		this.mLocationSu = locationSu;
	}

    // Create request
    @Override
    protected void createRequest() {
        // Conversion happens at start time, so the stored point stays in smart units. Math.round
        // below turns each Mercator value into a whole number, e.g. 1234.6 becomes 1235 and 1234.4
        // becomes 1234.
        Point mc = CoordUtil.smartUnit2Mercator(mLocationSu);

        StringBuilder sb;
        try {
            sb = new StringBuilder();
			String baseUrl = GlobalResources
                    .getGlobalResources().getURLManager()
                    .getString("geocoding-service");
            if (baseUrl != null)
                sb.append(baseUrl);
            sb.append("?X=").append(Math.round(mc.getX())).append("&Y=")
                    .append(Math.round(mc.getY()));

            mRequest = new JSONRequest(new URI(sb.toString()), GlobalResources
                    .getGlobalResources().getHttpClient());

		} catch (URISyntaxException e) {
			// A malformed base URL surfaces as an unchecked exception from start.
			throw new RuntimeException(e);
		}
    }

	// Send statistics request
	@Override
	protected void sendStatisticsRequest() {
		// Called after each response unless statistics sending is disabled for this locator.
		Statistics.sendStatisticsRequest(mContext, "ReverseGeocode");
	}
	
}
