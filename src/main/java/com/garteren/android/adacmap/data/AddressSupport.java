/*
 * Reads the display label and map position out of address JSON objects. An address has a first
 * point and may have a second. Validation requires both coordinates of each point that is present
 * to be numeric. The position helpers use the midpoint of the two points when both exist.
 */
package com.garteren.android.adacmap.data;

import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

import org.json.JSONObject;

public class AddressSupport {

	public static String formatAddressOnOneLine(JSONObject address) {
		return address.optString("Label");
	}

	public static boolean isAddressValid(JSONObject address) {
		if (address == null)
			return false;
		if (Double.isNaN(address.optDouble("Point1_X")))
			return false;
		if (Double.isNaN(address.optDouble("Point1_Y")))
			return false;
		if (address.has("Point2_X")) {
			if (Double.isNaN(address.optDouble("Point2_X")))
				return false;
			if (Double.isNaN(address.optDouble("Point2_Y")))
				return false;
		} else if (address.has("Point2_Y"))
			return false;
		return true;
	}

	/**
	 * optDouble returns NaN for missing or non-numeric fields, and that case yields the origin.
	 * With Point1 (10, 20) and Point2 (30, 40) the result is (20, 30).
	 */
	public static Point mercPointOfAddress(JSONObject address) {
		double x = address.optDouble("Point1_X");
		double y = address.optDouble("Point1_Y");
		if (Double.isNaN(x) || Double.isNaN(y))
			return new Point(0., 0.);
		if (address.has("Point2_X")) {
			double x2 = address.optDouble("Point2_X");
			double y2 = address.optDouble("Point2_Y");
			if (Double.isNaN(x2) || Double.isNaN(y2))
				return new Point(0., 0.);
			x = (x + x2) / 2;
			y = (y + y2) / 2;
		}
		return new Point(x, y);
	}

	public static Point smartUnitPointOfAddress(JSONObject address) {
		return CoordUtil.mercator2SmartUnit(mercPointOfAddress(address));
	}

}
