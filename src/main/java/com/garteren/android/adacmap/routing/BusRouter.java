package com.garteren.android.adacmap.routing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Statistics;
import com.garteren.android.adacmap.manager.RouteManager;
import com.garteren.android.asynchttp.HttpUtils;
import com.garteren.android.map.remote.io.JSONRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class does the complete process of requesting long-distance bus connections. It includes an
 * automatic handling of the session with iTripDirector.
 */
public class BusRouter extends AbstractPTRouter {
	
	//for creating a url for the servlet call
	private static SimpleDateFormat mmDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
	
	/**
	 * Replaced only by a successful response. Errors leave earlier results in place.
	 */
	private JSONArray mTrips;
	private JSONObject mInfobox;
	
	
	public BusRouter(Context context, RouteManager routeManager) {
		super(context, routeManager);
	}
	
	public JSONArray getTrips() {
		return mTrips;
	}
	
	public JSONObject getInfobox() {
		return mInfobox;
	}

	/**
	 * Errors are reported to the delegate as PTRouterException.
	 */
	@Override
	public void startRequest() {
		SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(mContext);
		
		JSONObject route = mRouteManager.getRoute();
		
		//get our parameters and save them for the routing
		String from = route.optString("fernbusStart");
		String to = route.optString("fernbusZiel");
		int periodMode = preferences.getInt("routeEntry.routeDateMode", RouteOptions.DATE_MODE_NOW);
		// Only the modes now and date/time are kept. Any other stored value falls back to now,
		// which uses the current time.
		if (periodMode == RouteOptions.DATE_MODE_NOW || periodMode == RouteOptions.DATE_MODE_DATE_TIME) {
		} else {
			periodMode = RouteOptions.DATE_MODE_NOW;
		}
		
		
		long startDate;
		
		if (periodMode == RouteOptions.DATE_MODE_DATE_TIME) {
			// If no start date is stored, this yields 0, the epoch.
			startDate = preferences.getLong("routeEntry.routeStartDate", 0);
		} else {
			startDate = System.currentTimeMillis();
		}
		
		//delay for 30mins
		Date adjustedDate = new Date(startDate+1800000);
		
		
		//create a URL to call the servlet with our preference entries
		StringBuilder stringBuilder = new StringBuilder();
		
		String url = GlobalResources.getGlobalResources().getURLManager().getString("bus-service");
		if (url != null) {
			stringBuilder.append(url);
		}
		
		stringBuilder.append("?from=");
		stringBuilder.append(HttpUtils.encodeURIComponent(from));
		stringBuilder.append("&to=");
		stringBuilder.append(HttpUtils.encodeURIComponent(to));
		// Only the day is sent. The 30-minute offset (1,800,000 ms) changes it only when the start
		// is after 23:30, e.g. 23:40 sends the following day.
		stringBuilder.append("&traveldate=");
		stringBuilder.append(mmDateFormat.format(adjustedDate));
		// SecSID is always present, and empty when no session id is stored.
		stringBuilder.append("&SecSID=");
		String sessionID = mRouteManager.getSessionId();
		if (sessionID != null) {
			stringBuilder.append(HttpUtils.encodeURIComponent(sessionID));
		}
		stringBuilder.append("&OutputFormat=JSON");
		
		startRequest(stringBuilder.toString());
	}
	
	// JSONRequestDelegate:

	@Override
	public void processResult(JSONRequest request, Object requestResult) {
		// Counted for every response, including ones that end in an error.
		Statistics.sendStatisticsRequest(mContext, "Route_Fernbus");
		PTRouterException myError;
		
		//our requestResult should be a JSONObject
		if (requestResult instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) requestResult;
			
			//error
			String errorString = jsonObject.optString("error", null);
			// A server "error" keeps its message, so the base class can spot a "Session" prefix
			// and renew the session. A missing Trips array or a non-object result carries no
			// message and is reported without a retry.
			if (errorString == null) {
				myError = null;
				
				//parse the requestResult
				JSONArray trips = jsonObject.optJSONArray("Trips");
				if (trips != null) {
					mTrips = trips;

					JSONObject infobox = jsonObject.optJSONObject("infobox");
					// Replaced only when present, so an infobox from an earlier response can
					// remain next to new trips.
					if (infobox != null) {
						mInfobox = infobox;
					}
				} else {
					myError = new PTRouterException();
				}
			} else {
				myError = new PTRouterException(errorString);
			}
		} else {
			myError = new PTRouterException();
		}
		
		if (myError == null) {
			//Everything is fine, inform our super class about the success
			super.processResult(request, requestResult);
		} else {
			//forward processError() so we have at least one place where we care about restarting the session
			processError(request, myError);
		}
	}

}
