/*
 * Builds a forward geocoding request from a free-text query and an optional geocoding mode.
 * AbstractLocator.start calls createRequest, then runs the resulting JSONRequest and hands the
 * validated result array to the delegate. The mode must be set before start, because createRequest
 * reads it only once, when the URL is built.
 */
package com.garteren.android.adacmap.locating;

import android.content.Context;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Statistics;
import com.garteren.android.asynchttp.HttpUtils;
import com.garteren.android.map.remote.io.JSONRequest;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Forward locating: Address to object(s) on map.
 *
 */
public class ForwardLocator extends AbstractLocator {

	// Query
	private String mQuery;

	// Geocoding mode
	private String mGeocodingMode = null;

	// Optional geocoding mode
	public String getGeocodingMode() {
		return this.mGeocodingMode;
	}

	public void setGeocodingMode(String pGeocodingMode) {
		this.mGeocodingMode = pGeocodingMode;
	}

	// Constructor
	public ForwardLocator(Context context, String query) {
		super(context);
		this.mQuery = query;
	}

    // Create request
    @Override
    protected void createRequest() {
        String baseUrl;
        try {
			baseUrl = GlobalResources.getGlobalResources().getURLManager()
                    .getString("geocoding-service");

            StringBuilder sb = new StringBuilder();
            if (baseUrl != null)
                sb.append(baseUrl);
            // The query is URI-component encoded so that spaces, ampersands or other reserved
            // characters cannot break the query string. A null base URL makes the URL start
            // directly with '?Ort='.
            sb.append("?Ort=").append(HttpUtils.encodeURIComponent(mQuery));
            // GeocodingMode is appended only when it is set. A null mode leaves the parameter out
            // of the request.
            if (mGeocodingMode != null)
                sb.append("&GeocodingMode=").append(
                        HttpUtils.encodeURIComponent(mGeocodingMode));

            mRequest = new JSONRequest(new URI(sb.toString()), GlobalResources
                    .getGlobalResources().getHttpClient());

		} catch (URISyntaxException e) {
			// A malformed URL surfaces as an unchecked exception from start. No request is then
			// created and the delegate is never called.
			throw new RuntimeException(e);
		}
    }

	// Send statistics request
	@Override
	protected void sendStatisticsRequest() {
		// Runs from AbstractLocator.processResult after each response, unless statistics were
		// turned off for this locator.
		Statistics.sendStatisticsRequest(mContext, "Geocode");
	}

}
