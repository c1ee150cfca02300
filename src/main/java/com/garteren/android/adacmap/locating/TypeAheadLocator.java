/*
 * Runs a type-ahead address search limited to the area the map currently shows, then reshapes each
 * raw suggestion into a label plus one or two points. createRequest reads the map through the
 * ADACMapsContext, computes the visible rectangle in Mercator, and sends it with the search term
 * and zoom level. processResult replaces the base handling: it has no 20-entry cap and no address
 * validation, and it skips bad entries instead of failing the whole search.
 */
package com.garteren.android.adacmap.locating;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.asynchttp.HttpUtils;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.remote.io.JSONRequest;
import com.garteren.android.map.util.CoordUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Type ahead forward locating: Address to object(s) on map.
 *
 */
public class TypeAheadLocator extends AbstractLocator {

	// Query
	private String mQuery;
	
	public String getQuery() {
		return this.mQuery;
	}

	// Constructor
	public TypeAheadLocator(ADACMapsContext context, String query) {
		// The context must be an ADACMapsContext, because createRequest casts mContext back to
		// that type to reach the map.
		super(context);
		this.mQuery = query;
	}

    // Create request
    @Override
    protected void createRequest() {

		try {

			// Get parameters
			LayeredMap layeredMap = ((ADACMapsContext) this.mContext).getMap();
			int drawWidth = layeredMap.getDrawWidth();
			// Half the draw size in pixels is the distance from the center to each edge, e.g. a
			// 1080x1920 view gives 540 and 960.
			double width = 0.5 * drawWidth;
			int drawHeight = layeredMap.getDrawHeight();
			double height = 0.5 * drawHeight;
			MapView targetView = layeredMap.getTargetView();
			// Zoom is truncated to an int, so a fractional zoom such as 12.7 is treated as level
			// 12, both for the pixel math and in the request.
			int zoomLevel = (int) targetView.getZoom();
			Point center = targetView.getCenter();
			Point centerPx = CoordUtil.smartUnit2Pixel(center, zoomLevel);
			// Corners are found in pixel space around the center and only then converted back, so
			// the rectangle matches what is drawn at this zoom level.
			Point pointTopLeftPx = new Point(centerPx.x - width, centerPx.y - height);
			Point pointBottomRightPx = new Point(centerPx.x + width, 
					centerPx.y + height);
			Point pointTopLeftSU = CoordUtil.pixel2SmartUnit(pointTopLeftPx, zoomLevel);
			Point pointBottomRightSU = CoordUtil.pixel2SmartUnit(pointBottomRightPx, 
					zoomLevel);
			Point pointTopLeftMC = CoordUtil.smartUnit2Mercator(pointTopLeftSU);
			Point pointBottomRightMC = CoordUtil.smartUnit2Mercator(pointBottomRightSU);
	        String baseUrl = GlobalResources.getGlobalResources()
	        		.getURLManager().getString("typeahead-service");

	        StringBuilder sb = new StringBuilder();
	        if (baseUrl != null) 
	        	sb.append(baseUrl);
	        // The fixed context value and the rect separators are already percent-encoded (%7C is
	        // '|', %2C is ','), and only the user term goes through the encoder. The rect lists
	        // top-left x, top-left y, bottom-right x and bottom-right y, all in Mercator.
	        sb.append("?context=1%7C1&term=")
	        		.append(HttpUtils.encodeURIComponent(this.mQuery))
	        		.append("&zoomLevel=").append(zoomLevel)
	        		.append("&rect=").append(pointTopLeftMC.x).append("%2C")
	        		.append(pointTopLeftMC.y).append("%2C")
	        		.append(pointBottomRightMC.x).append("%2C")
	        		.append(pointBottomRightMC.y);
			
			mRequest = new JSONRequest(new URI(sb.toString()), 
					GlobalResources.getGlobalResources().getHttpClient());
            
		} catch (URISyntaxException e) {
			// URL errors escape start as unchecked exceptions.
			throw new RuntimeException(e);
		}
    }

	// No statistics request for type ahead search
	@Override
	protected void sendStatisticsRequest() {
	}

	// Process JSON request result
	@Override
	public void processResult(JSONRequest request, 
			Object result) {
		
		// Process JSON response
		if (result instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) result;
			ArrayList<JSONObject> array = new ArrayList<JSONObject>();
			
			// Entries that are not objects are skipped silently, and every remaining entry is
			// kept.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.optJSONObject(i);
				if (jsonObj != null) {
					String resultDisplay = jsonObj.optString("ResultDisplay");
					if (resultDisplay == null) {
						continue;
					}
					
					// Results without location name or marked as street get an empty street
					String street = null;
	    			// An entry gets an empty Street when LocName is missing or JSON null, or when
	    			// the display text ends in the '|S' marker. Otherwise street stays null and no
	    			// Street key is written.
	    			if (jsonObj.optString("LocName", null) == null || 
							JSONObject.NULL.equals(jsonObj.opt("LocName")) ||
		    				resultDisplay.endsWith("|S")) 
	    				street = "";
					
	    			// Everything from the first '|' onward is dropped, e.g. 'Main
	    			// <strong>St</strong>|S' becomes 'Main <strong>St</strong>'. That trimmed
	    			// text, still with its tags, becomes DisplayHTML, and the tag-free copy
	    			// becomes Label.
	    			int pipePos = resultDisplay.indexOf('|');
	    			if (pipePos != -1)
	    				resultDisplay = resultDisplay.substring(0, pipePos);
					String label = resultDisplay
							.replace("<strong>", "")
							.replace("</strong>", "");
					
					// Each coordinate is first read as a number. A NaN result triggers a second
					// attempt that parses it from a string, and if X1 or Y1 still cannot be read,
					// the entry is skipped.
					double p1x = jsonObj.optDouble("X1"); 
					if (Double.isNaN(p1x)) {
						try {
							// A missing key hands parseDouble a null, which throws and is caught
							// like any malformed number.
							p1x = Double.parseDouble(jsonObj.optString("X1", null));
						} catch (Exception e) {
							// skip entry without valid first point
							continue;
						}
					}
					double p1y = jsonObj.optDouble("Y1");
					if (Double.isNaN(p1y)) {
						try {
							p1y = Double.parseDouble(jsonObj.optString("Y1", null));
						} catch (Exception e) {
							// skip entry without valid first point
							continue; 
						}
					}
					// For the second point a failed read leaves NaN in place, and the Point2 keys
					// are written only if both X2 and Y2 are numbers.
					double p2x = jsonObj.optDouble("X2");
					if (Double.isNaN(p2x)) {
						try {
							p2x = Double.parseDouble(jsonObj.optString("X2", null));
						} catch (Exception e) {
							// second point is optional
						}
					}
					double p2y = jsonObj.optDouble("Y2");
					if (Double.isNaN(p2y)) {
						try {
							p2y = Double.parseDouble(jsonObj.optString("Y2", null));
						} catch (Exception e) {
							// second point is optional
						}
					}
					
					Integer population = null;
					// PopulationClass is copied only when the key exists. optInt gives 0 for a
					// value that is not a number.
					if (jsonObj.has("PopulationClass")) {
						population = jsonObj.optInt("PopulationClass");
					}
					
					JSONObject jo = new JSONObject(); 
					try {
						jo.put("Label", label);
						jo.put("DisplayHTML", resultDisplay);
						if (street != null) {
							jo.put("Street", "");
						}
						// Keys are renamed to the names the delegate receives, e.g. X1 becomes
						// Point1_X.
						jo.put("Point1_X", p1x);
						jo.put("Point1_Y", p1y);
						if (!Double.isNaN(p2x) && !Double.isNaN(p2y)) {
							jo.put("Point2_X", p2x);
							jo.put("Point2_Y", p2y);
						}
						if (population != null) {
							jo.put("Population", population);
						}
						
					} catch (JSONException e) {
						throw new IllegalStateException("Unexpected JSONException", e);
					}
					
					array.add(jo);
				}
			}
			
			// Clearing mRequest before notifying marks the search as finished, so isRunning
			// returns false and start may be called again from inside the delegate callback.
			this.mRequest = null;
			if (this.mLocatorDelegate != null) {
				this.mLocatorDelegate.processResult(this, array.toArray(new JSONObject[array.size()]));
			}
			
		} else {
			// Any non-array response goes through the base processError, which clears the request
			// and informs the delegate.
			this.processError(request, new AbstractLocator.LocatorException(
					"Server response is not an array"));
		}

	}

}
