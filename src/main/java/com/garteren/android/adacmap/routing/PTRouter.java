package com.garteren.android.adacmap.routing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Statistics;
import com.garteren.android.adacmap.data.AddressSupport;
import com.garteren.android.adacmap.manager.RouteManager;
import com.garteren.android.asynchttp.HttpUtils;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.remote.io.JSONRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class does the complete process of requesting routing connections for public transport (like
 * train). It includes an automatic handling of the session with iTripDirector.
 */
public class PTRouter extends AbstractPTRouter {
	
	//for creating a url for the servlet call
	private static SimpleDateFormat mmDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
	/**
	 * Unlike the bus and carpool routers, the date uses dashes and a separate time is sent. Both
	 * formats use the device's default time zone.
	 */
	private static SimpleDateFormat mmTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

	/**
	 * Replaced only by a successful response. Errors leave earlier trips in place.
	 */
	private JSONArray mTrips;
	
	public PTRouter(Context context, RouteManager routeManager) {
		super(context, routeManager);
	}
	
	public JSONArray getTrips() {
		return mTrips;
	}

	/**
	 * Errors are reported to the delegate as PTRouterException.
	 */
	@Override
	public void startRequest() {
		SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(mContext);
		
		//get our parameters and save them for the routing
		String fromAddressJSONString = preferences.getString("routeEntry.routeFrom.searchResult", null);
		String toAddressJSONString = preferences.getString("routeEntry.routeTo.searchResult", null);
		
		JSONObject fromJSONObject;
		JSONObject toJSONObject;
		// Both stored search results must be valid JSON. A parse failure is thrown out of
		// startRequest() and not reported to the delegate, including when startRequest() runs
		// after a session renewal.
		try {
			fromJSONObject = new JSONObject(fromAddressJSONString);
			toJSONObject = new JSONObject(toAddressJSONString);
		} catch (JSONException e1) {
			//just a usual error that we were unable to parse the stored json (an internal error)
			throw new RuntimeException("Error parsing address for routing");
		}
		Point fromPoint = AddressSupport.mercPointOfAddress(fromJSONObject);
		Point toPoint = AddressSupport.mercPointOfAddress(toJSONObject);
		
		String from = fromJSONObject.optString("Label");
		String to = toJSONObject.optString("Label");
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
		
		String url = GlobalResources.getGlobalResources().getURLManager().getString("publictransport-service");
		if (url != null) {
			stringBuilder.append(url);
		}
		// stations is "x~y~label" for the start, then an encoded '|' (%7C), then the same for the
		// destination. Coordinates are rounded to whole units, e.g. 945123.6 becomes 945124.
		stringBuilder.append("?stations=");
		stringBuilder.append(Math.round(fromPoint.getX()));
		stringBuilder.append('~');
		stringBuilder.append(Math.round(fromPoint.getY()));
		stringBuilder.append('~');
		stringBuilder.append(HttpUtils.encodeURIComponent(from));
		stringBuilder.append("%7C");
		stringBuilder.append(Math.round(toPoint.getX()));
		stringBuilder.append('~');
		stringBuilder.append(Math.round(toPoint.getY()));
		stringBuilder.append('~');
		stringBuilder.append(HttpUtils.encodeURIComponent(to));
		// Date and time both come from the same instant, 30 minutes after the start, so they stay
		// consistent. A start at 23:45 sends the next day's date with travelTime 00:15:00.
		stringBuilder.append("&traveldate=");
		stringBuilder.append(mmDateFormat.format(adjustedDate));
		stringBuilder.append("&travelTime=");
		stringBuilder.append(mmTimeFormat.format(adjustedDate));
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
		Statistics.sendStatisticsRequest(mContext, "Route_OEPNV");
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
