/*
 * Orders lists of POI address objects by distance, name, gas price or price date. Each order is a
 * chain of comparators: a primary key first, then fallbacks that end in the distance and name
 * comparisons. Distance depends on a reference point set before sorting; while it is null, every
 * distance comparison is a tie. The price and date orders are built in the constructor because
 * they capture the context needed to recognise gas categories.
 */
package com.garteren.android.adacmap.data;

import android.content.Context;

import com.garteren.android.adacmap.Bookmarks;
import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.manager.GasManager;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class POISorting {

	public static enum SortBy {
		DISTANCE,
		NAME,
		PRICE,
		DATE
	}

	/**
	 * This point is passed to distanceOfSmartUnitPoints together with results of
	 * smartUnitPointOfAddress, so it must be in the same coordinate system. Null turns distance
	 * ordering off.
	 */
	private Point mDistanceReferencePoint = null;

	public Point getDistanceReferencePoint() {
		return mDistanceReferencePoint;
	}

	public void setDistanceReferencePoint(Point distanceReferencePoint) {
		this.mDistanceReferencePoint = distanceReferencePoint;
	}

	/**
	 * This is the last tie-breaker for names. Entries with a GasPrice object come before entries
	 * without one, and two priced entries are ordered by their GasKindId string.
	 */
	private Comparator<JSONObject> mComparePriceKindNoDistanceFallback = new Comparator<JSONObject>() {
		public int compare(JSONObject address1, JSONObject address2) {
			JSONObject gasPrice1 = address1.optJSONObject("GasPrice");
			JSONObject gasPrice2 = address2.optJSONObject("GasPrice");
			if (gasPrice1 == null)
				return (gasPrice2 == null) ? 0 : 1;
			if (gasPrice2 == null)
				return -1;
			return gasPrice1.optString("GasKindId").compareTo(
					gasPrice2.optString("GasKindId"));
		}
	};

	/**
	 * The bookmark's displayName is used when the address is bookmarked and the bookmark has one,
	 * otherwise the Label. Case is ignored, so "Main St" and "main st" tie and fall through to the
	 * gas kind.
	 */
	private Comparator<JSONObject> mCompareNameNoDistanceFallback = new Comparator<JSONObject>() {
		public int compare(JSONObject address1, JSONObject address2) {
			Bookmarks bookmarks = GlobalResources.getGlobalResources()
					.getBookmarks();

			String name1 = null;
			JSONObject bookmark1 = bookmarks.getBookmarkForAddress(address1);
			if (bookmark1 != null)
				name1 = bookmark1.optString("displayName", null);
			if (name1 == null)
				name1 = address1.optString("Label");

			String name2 = null;
			JSONObject bookmark2 = bookmarks.getBookmarkForAddress(address2);
			if (bookmark2 != null)
				name2 = bookmark2.optString("displayName", null);
			if (name2 == null)
				name2 = address2.optString("Label");

			int result = name1.compareToIgnoreCase(name2);
			if (result == 0)
				result = mComparePriceKindNoDistanceFallback.compare(address1,
						address2);
			return result;
		}
	};

	/**
	 * Nearer to the reference point sorts first. An address with missing coordinates is measured
	 * at the converted origin that mercPointOfAddress falls back to.
	 */
	private Comparator<JSONObject> mCompareDistanceNoNameFallback = new Comparator<JSONObject>() {
		public int compare(JSONObject address1, JSONObject address2) {
			if (mDistanceReferencePoint == null)
				return 0;

			Point mercPoint1 = AddressSupport.smartUnitPointOfAddress(address1);
			Point mercPoint2 = AddressSupport.smartUnitPointOfAddress(address2);

			double distance1 = CoordUtil.distanceOfSmartUnitPoints(
					mDistanceReferencePoint, mercPoint1);
			double distance2 = CoordUtil.distanceOfSmartUnitPoints(
					mDistanceReferencePoint, mercPoint2);
			if (distance1 < distance2)
				return -1;
			if (distance1 > distance2)
				return 1;
			return 0;
		}
	};

	private Comparator<JSONObject> mComparePrice;

	private Comparator<JSONObject> mComparePriceDate;

	/**
	 * Name first, then distance. Each full chain calls only the other's no-fallback comparator,
	 * which keeps a complete tie from recursing back and forth.
	 */
	private Comparator<JSONObject> mCompareName = new Comparator<JSONObject>() {
		public int compare(JSONObject address1, JSONObject address2) {
			int result = mCompareNameNoDistanceFallback.compare(address1,
					address2);
			if (result == 0)
				result = mCompareDistanceNoNameFallback
						.compare(address1, address2);
			return result;
		}
	};

	private Comparator<JSONObject> mCompareDistance = new Comparator<JSONObject>() {
		public int compare(JSONObject address1, JSONObject address2) {
			int result = mCompareDistanceNoNameFallback.compare(address1,
					address2);
			if (result == 0)
				result = mCompareNameNoDistanceFallback
						.compare(address1, address2);
			return result;
		}
	};

	public POISorting(final Context context) {
		// Priced entries come first, cheapest first, and between two unpriced entries the
		// gas-category one leads. A missing or non-numeric Price sorts after a numeric one.
		// Anything still tied, including equal prices, falls back to distance and then name.
		mComparePrice = new Comparator<JSONObject>() {
			public int compare(JSONObject address1, JSONObject address2) {
				JSONObject gasPrice1 = address1.optJSONObject("GasPrice");
				JSONObject gasPrice2 = address2.optJSONObject("GasPrice");
				if (gasPrice1 == null) {
					if (gasPrice2 != null)
						return 1;
					// both have no price... addresses without price should be put
					// to the end of list, except for gas-category-addresses
					// without price, which should be placed at the top:
					boolean isGasCategory1 = GasManager.isGasCategory(context,
							address1.optString("POICategory", null));
					boolean isGasCategory2 = GasManager.isGasCategory(context,
							address2.optString("POICategory", null));
					if (isGasCategory1) {
						if (!isGasCategory2)
							return -1;
					} else if (isGasCategory2)
						return 1;
				} else if (gasPrice2 == null)
					return -1;
				else {
					// both have gas price
					double price1 = gasPrice1.optDouble("Price");
					double price2 = gasPrice2.optDouble("Price");
					if (Double.isNaN(price1)) {
						if (!Double.isNaN(price2))
							return 1;
					} else if (Double.isNaN(price2))
						return -1;
					else if (price1 < price2)
						return -1;
					else if (price1 > price2)
						return 1;
				}
				return mCompareDistance.compare(address1, address2);
			}
		};

		// Uses the same grouping as the price order, but priced entries are ordered newest
		// PriceDate first. For dates 200 and 100, 200 goes ahead because the larger value returns
		// -1.
		mComparePriceDate = new Comparator<JSONObject>() {
			public int compare(JSONObject address1, JSONObject address2) {
				JSONObject gasPrice1 = address1.optJSONObject("GasPrice");
				JSONObject gasPrice2 = address2.optJSONObject("GasPrice");
				if (gasPrice1 == null) {
					if (gasPrice2 != null)
						return 1;
					// both have no price... addresses without price should be put
					// to the end of list, except for gas-category-addresses
					// without price, which should be placed at the top:
					boolean isGasCategory1 = GasManager.isGasCategory(context,
							address1.optString("POICategory", null));
					boolean isGasCategory2 = GasManager.isGasCategory(context,
							address2.optString("POICategory", null));
					if (isGasCategory1) {
						if (!isGasCategory2)
							return -1;
					} else if (isGasCategory2)
						return 1;
				} else if (gasPrice2 == null)
					return -1;
				else {
					// both have gas price
					double date1 = gasPrice1.optDouble("PriceDate");
					double date2 = gasPrice2.optDouble("PriceDate");
					if (Double.isNaN(date1)) {
						if (!Double.isNaN(date2))
							return 1;
					} else if (Double.isNaN(date2))
						return -1;
					else if (date1 < date2)
						return 1;
					else if (date1 > date2)
						return -1;
				}
				return mCompareDistance.compare(address1, address2);
			}
		};
	}

	/**
	 * Sorts the list in place. Any value other than NAME, PRICE or DATE, null included, uses the
	 * distance order. Collections.sort is stable, so entries the comparator treats as equal keep
	 * their current relative order.
	 */
	public void sort(List<JSONObject> addresses, SortBy sortToUse) {
		if (sortToUse == SortBy.NAME)
			Collections.sort(addresses, mCompareName);
		else if (sortToUse == SortBy.PRICE)
			Collections.sort(addresses, mComparePrice);
		else if (sortToUse == SortBy.DATE)
			Collections.sort(addresses, mComparePriceDate);
		else
			Collections.sort(addresses, mCompareDistance);

	}

}
