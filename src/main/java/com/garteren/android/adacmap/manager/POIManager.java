/*
 * Keeps the map's point-of-interest display in step with the categories the user has selected.
 * updatePOICategories reads the selection flags and compares them with the previously active set.
 * It sends on/off statistics and then calls updateMapPOIs, which swaps the category request on the
 * foreground remote layer and forces a reload. When the layer delivers results, poisLoaded
 * replaces the previous batch of POI tooltips on the vector layer and keeps an open tooltip or
 * popup attached to its matching new entry. The listener registered in the constructor is removed
 * again in shutdown.
 */
package com.garteren.android.adacmap.manager;

import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.garteren.android.adacmap.ADACPOICategory;
import com.garteren.android.adacmap.ADACPOISubCategory;
import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.POICategories;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.Statistics;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.fragments.DetailViewFragment;
import com.garteren.android.adacmap.mapextensions.AddressTooltip;
import com.garteren.android.adacmap.mapextensions.POITooltip;
import com.garteren.android.adacmap.mapextensions.PopupTooltip;
import com.garteren.android.asynchttp.HttpUtils;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.remote.io.RequestBuilder;
import com.garteren.android.map.remote.layer.POIListener;
import com.garteren.android.map.remote.layer.RemoteMapLayer;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.DrawableElement;
import com.garteren.android.map.vector.TooltipElement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class POIManager extends ADACMapsManager implements POIListener {

	/**
	 * Provider key under which this manager's category request is added to and removed from the
	 * request builder.
	 */
	private static final String POI_PROVIDER = "xmapLayers";

	/**
	 * Selected category ids from the last applied update, and null before the first one.
	 * updateMapPOIs reads it without a null check, so updatePOICategories must have run first.
	 */
	private ArrayList<String> mActivePOICategories = null;
	/**
	 * Full service URL last passed to addPOICategory, kept so that exactly this string can be
	 * removed before the next one is added.
	 */
	private String mActivePOICategoriesString = null;
	/**
	 * Tooltips added by the last poisLoaded call; they are removed from the vector layer once the
	 * next batch has been added.
	 */
	private ArrayList<POITooltip> mCurrentTooltips = new ArrayList<POITooltip>();
	
	// Test stuff
	private DrawableElement mPictureTestMarker = null;
	private POITooltip mPictureTestTooltip = null;

	public POIManager(ADACMapsContext context) {
		super(context);
		// Registers for loaded POI batches; shutdown removes this registration.
		context.getForegroundLayer().addPOIListener(this);
	}
	
	/**
	 * With collapseBpd, every id starting with the BPD prefix is written once, as the bare prefix,
	 * at the position of the first such id. For example, [A, prefix+x, B, prefix+y] with "!" gives
	 * "A!prefix!B". An empty list gives "".
	 */
	public static String buildPOICategoryString(ArrayList<String> categories, String delimiter, boolean collapseBpd) {
		if (categories.size() == 0) {
			return "";
		}
		StringBuilder poiCategories = new StringBuilder();
		// All BPD sub categories are merged into a single BPD entry
		boolean bpdAppended = false;
		for (String categoryId : categories) {
			boolean isBpd = collapseBpd && categoryId.startsWith(POICategories.BPD_CATEGORY);
			if (isBpd && bpdAppended) {
				continue;
			}
			// The delimiter goes only between entries, so the result has no leading or trailing
			// separator.
			if (poiCategories.length() != 0) {
				poiCategories.append(delimiter);
			}
			if (isBpd) {
				poiCategories.append(POICategories.BPD_CATEGORY);
				bpdAppended = true;
			} else {
				poiCategories.append(categoryId);
			}
		}
		return poiCategories.toString();
	}

	public void updatePOICategories(SharedPreferences preferences, boolean suppressNotification) {
		ArrayList<String> newCategories = new ArrayList<String>();
		boolean hasPictureTest = false;
		boolean categoryTurnedOn = false;
		ArrayList<String> turnedOnCategories = null;
		ArrayList<String> turnedOffCategories = null;
		for (ADACPOICategory poiCategory : POICategories.getPOICategories(mContext)) {
			for (ADACPOISubCategory poiSubCategory : poiCategory.getSubCategories()) {
				String categoryId = poiSubCategory.getCategory();
				if (poiSubCategory.getSelected()) {
					// PictureTest is kept out of newCategories; it is shown through the separate
					// test marker below.
					if ("PictureTest".equals(categoryId)) {
						// Handle later outside of loops
						hasPictureTest = true;
						continue;
					}
					newCategories.add(categoryId);
					
					// Keep track of new categories
					if (!suppressNotification && mActivePOICategories != null && !mActivePOICategories.contains(categoryId)) {
						if (turnedOnCategories == null) {
							turnedOnCategories = new ArrayList<String>();
						}
						turnedOnCategories.add(categoryId);
						
						// Special case: If one of the GreenZone POIs is switched on, also switch on the visibility of the green zones on the map
						if (categoryId.equals("Umweltzonen") && !preferences.getBoolean("greenZonesOnMap", false)) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("greenZonesOnMap", true);
							editor.apply();
						}
						categoryTurnedOn = true;
					}
				} else {
					if ("PictureTest".equals(categoryId)) {
						continue;
					}
					if (!suppressNotification && mActivePOICategories != null && mActivePOICategories.contains(categoryId)) {
						if (turnedOffCategories == null) {
							turnedOffCategories = new ArrayList<String>();
						}
						turnedOffCategories.add(categoryId);
					}
				}
			}
		}

		// The first call (null set) always gets past this check and applies the categories.
		if (mActivePOICategories != null && turnedOnCategories == null && turnedOffCategories == null) {
			// No change: do nothing
			return;
		}

		mActivePOICategories = newCategories;

		if (hasPictureTest && mPictureTestMarker == null) {
			// Add test picture marker
			Point pictureLocation = new Point(934550.0, 6270150.0);
			// The fixed position is given in Mercator metres and converted to the map's smart
			// units, as poisLoaded does for server coordinates.
			pictureLocation = CoordUtil.mercator2SmartUnit(pictureLocation);
			mPictureTestMarker = new DrawableElement(mContext, R.drawable.picture_marker, pictureLocation);
			VectorLayer vectorLayer = mContext.getVectorLayer();
			vectorLayer.add(mPictureTestMarker);
			mPictureTestTooltip = new POITooltip(mContext, pictureLocation, "#Schloss Karlsruhe#PictureTest");
			vectorLayer.add(mPictureTestTooltip);
		} else if (!hasPictureTest && mPictureTestMarker != null) {
			// Remove test picture marker
			VectorLayer vectorLayer = mContext.getVectorLayer();
			vectorLayer.remove(mPictureTestMarker);
			vectorLayer.remove(mPictureTestTooltip);
			mPictureTestMarker = null;
			mPictureTestTooltip = null;
		}
		
		// Statistics
		if (categoryTurnedOn) {
			Statistics.sendStatisticsRequest(mContext, "POI");
		}
		// Statistic payload: turned-on ids joined by '~', then '!', then turned-off ids. For
		// example, A and B on and C off gives "A~B!C", and only C off gives "!C".
		if (turnedOnCategories != null || turnedOffCategories != null) {
			StringBuilder poiTypes = new StringBuilder();
			boolean first;
			if (turnedOnCategories != null) {
				first = true;
				for (String categoryId : turnedOnCategories) {
					if (first) {
						first = false;
					} else {
						poiTypes.append('~');
					}
					poiTypes.append(categoryId);
				}
			}
			poiTypes.append('!');
			if (turnedOffCategories != null) {
				first = true;
				for (String categoryId : turnedOffCategories) {
					if (first) {
						first = false;
					} else {
						poiTypes.append('~');
					}
					poiTypes.append(categoryId);
				}
			}
			Statistics.sendStatisticsRequest(mContext, "POIOnOff", poiTypes.toString());
		}

		// Passes false so the LOS producer, the map theme and the temporary tooltip are all
		// updated.
		updateMapPOIs(preferences, false);
		GlobalResources.getGlobalResources().refreshPOIs();
	}

	public void updateMapPOIs(SharedPreferences preferences, boolean suppressNotification) {
		// LOS is not sent to the POI service. It switches a separate tile producer and is removed
		// only from a copy, so mActivePOICategories keeps it for the next comparison.
		boolean hasLOS = mActivePOICategories.contains("LOS");
		if (!suppressNotification) {
			mContext.getLOSTileProducer().setEnabled(hasLOS);
		}

		ArrayList<String> mapPOICategories = mActivePOICategories;
		if (hasLOS) {
			mapPOICategories = new ArrayList<String>(mActivePOICategories);
			mapPOICategories.remove("LOS");
		}

		// Check if map theme has green zones
		if (!suppressNotification) {
			// The uwz theme is used only when the green zone category is active and the preference
			// is set; otherwise the theme is reset to null.
			boolean greenZonesOnMap = mapPOICategories.contains("Umweltzonen") && preferences.getBoolean("greenZonesOnMap", false);
			mContext.setMapTheme(greenZonesOnMap ? "uwz" : null);
		}

		// Encode the category list as a URI component
		String poiCategoriesString = buildPOICategoryString(mapPOICategories, "!", true);
		String newPOICategoriesString =
			HttpUtils.encodeURIComponent(poiCategoriesString);
		newPOICategoriesString =
			GlobalResources.getGlobalResources().getURLManager().getString("mapcategories-service") +
			"?POITypes=" + newPOICategoriesString;

		if (!suppressNotification) {
			// Close a temporary address tooltip
			VectorLayer vectorLayer = mContext.getVectorLayer();
			TooltipElement popup = vectorLayer.getOpenTooltip();
			if (popup instanceof AddressTooltip && ((AddressTooltip)popup).isTemporary()) {
				vectorLayer.closeTooltip();
			}
		}
		
		RemoteMapLayer foregroundLayer = mContext.getForegroundLayer();
		RequestBuilder requestBuilder = foregroundLayer.getRequestBuilder();
		// The old request is removed before the new one is added, so the builder holds at most one
		// request from this manager.
		if (mActivePOICategoriesString != null) {
			requestBuilder.removePOICategory(POI_PROVIDER, mActivePOICategoriesString);
		}
		mActivePOICategoriesString = newPOICategoriesString;
		requestBuilder.addPOICategory(POI_PROVIDER, mActivePOICategoriesString);

		// The forced update reloads the layer, and its results arrive through poisLoaded.
		foregroundLayer.forceUpdate();
	}

	@Override
	public void poisLoaded(JSONArray pois) {

		LayeredMap map = mContext.getMap();
		VectorLayer vectorLayer = mContext.getVectorLayer();
		ArrayList<POITooltip> currentTooltips = new ArrayList<POITooltip>();
		
		TooltipElement tooltipOnTop = vectorLayer.getOpenTooltip();
		POITooltip poiTooltipOnTop = null;
		if (tooltipOnTop instanceof POITooltip) {
			poiTooltipOnTop = (POITooltip)tooltipOnTop;
		}
		// True when the open element is a popup that belongs to a POI tooltip; it stays true only
		// while no new tooltip matches that POI.
		boolean poiTooltipOnTopIsChild = tooltipOnTop instanceof PopupTooltip && ((PopupTooltip)tooltipOnTop).getUserInfo() instanceof POITooltip;
		
		boolean popupUserInfoUpdated = false;

		// Bulk mode wraps all adds and removes, and the finally block ends it even if building a
		// tooltip throws.
		map.startBulkMode();
		POITooltip retainedZoomTooltip = null;
		try {
			int count = pois.length();
			for (int i = 0; i < count; i++) {
				JSONObject poi = pois.optJSONObject(i);
				if (poi != null) {
					String description = poi.optString("description");
					if (description != null) {
						double x = poi.optDouble("x", 0.0);
						double y = poi.optDouble("y", 0.0);
						Point mercPoint = new Point(x, y);
						Point smartPoint = CoordUtil.mercator2SmartUnit(mercPoint);
						
						POITooltip tooltip = new POITooltip(mContext, smartPoint, description);
						// Skip tooltips without an id
						if (tooltip.getId() != null) {
						tooltip.setPriority(100);
						currentTooltips.add(tooltip);
						vectorLayer.add(tooltip);
						// The first new tooltip that matches the open POI tooltip, ignoring price,
						// is reopened in place of the old one after the removal below.
						if (retainedZoomTooltip == null && poiTooltipOnTop != null && poiTooltipOnTop.equalsIgnoringPrice(tooltip)) {
							retainedZoomTooltip = tooltip;
						} else if (tooltipOnTop instanceof PopupTooltip && poiTooltipOnTopIsChild) {
							PopupTooltip popup = (PopupTooltip)tooltipOnTop;
							if (popup.getUserInfo() instanceof POITooltip) {
								POITooltip oldPoi = (POITooltip)popup.getUserInfo();
								if (oldPoi.equalsIgnoringPrice(tooltip)) {
									popup.setUserInfo(tooltip);
									// The reload flag is set only when the match still differs
									// once price is taken into account.
									if (!oldPoi.equals(tooltip)) {
										popupUserInfoUpdated = true;
									}
									// Cleared so that the popup is kept open instead of being
									// closed below.
									poiTooltipOnTopIsChild = false;
								}
							}
						}
						}
					}
				}
			}
			
			// Delete old tooltips
			for (POITooltip oldTooltip : mCurrentTooltips) {
				// Old tooltips are removed only after the new ones are added, so the open tooltip
				// can be carried over.
				vectorLayer.remove(oldTooltip);
			}
			
			if (retainedZoomTooltip != null) {
				vectorLayer.openTooltip(retainedZoomTooltip, false);
			} else if (tooltipOnTop instanceof PopupTooltip) {
				// A popup whose POI is missing from the new batch is closed. A popup whose POI
				// changed has an open detail view on top reloaded.
				if (poiTooltipOnTopIsChild) {
					tooltipOnTop.close();
				} else if (popupUserInfoUpdated) {
					Fragment topFragment = mContext.getTopBackstackFragment();
					if (topFragment instanceof DetailViewFragment) {
						((DetailViewFragment)topFragment).reload();
					}
				}
			}
		} finally {
			map.endBulkMode();
		}
		
		mCurrentTooltips = currentTooltips;
	}

	@Override
	public void shutdown(boolean suppressNotification) {
		// The listener is removed only when notification is not suppressed.
		if (!suppressNotification) {
			RemoteMapLayer foregroundLayer = mContext.getForegroundLayer();
			foregroundLayer.removePOIListener(this);
		}
	}
}
