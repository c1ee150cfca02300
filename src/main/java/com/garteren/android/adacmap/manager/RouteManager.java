/*
 * Calculates a route with a Router, shows it on the map, and keeps track of which point along it
 * the user is looking at. start() clears the old route, shows a progress dialog that can be
 * cancelled, and runs the Router. The Router calls back processResult or processError.
 * processResult turns the response's "line" string and "stations" array into one GroupElement of
 * polyline, flags and tooltips, and adds it to the vector layer. Waypoints use a 1-based index
 * into stations, with 0 meaning the whole route, and listeners hear of every change. saveState
 * writes the route JSON to a file, and loadState replays that file through processResult with a
 * null router.
 */
package com.garteren.android.adacmap.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.activity.ActivityData;
import com.garteren.android.adacmap.activity.BaseActivity;
import com.garteren.android.adacmap.data.AddressSupport;
import com.garteren.android.adacmap.fragments.RoutesFragment;
import com.garteren.android.adacmap.mapextensions.AddressTooltip;
import com.garteren.android.adacmap.mapextensions.PopupTooltip;
import com.garteren.android.adacmap.mapextensions.RouteTooltip;
import com.garteren.android.adacmap.routing.RouteOptions;
import com.garteren.android.adacmap.routing.Router;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.util.RouteStore;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;
import com.garteren.android.adacmap.widget.SearchBar;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.CircleElement;
import com.garteren.android.map.vector.DrawableElement;
import com.garteren.android.map.vector.GroupElement;
import com.garteren.android.map.vector.PolylineElement;
import com.garteren.android.map.vector.TooltipElement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class manages route calculation and the display of the route on the map
 */
public class RouteManager extends ADACMapsManager implements Router.RouterDelegate, RouteTooltip.RouteTooltipListener {

	// persistence keys
	private static final String mmRouteResultKey = "routeResult";
	/**
	 * The start and destination keys are only ever removed in saveState. The route result key is
	 * also the name of the file that holds the route JSON.
	 */
	private static final String mmStartAddressKey = "routeStartAddress";
	private static final String mmDestAddressKey = "routeDestAddress";
	private static final String mmRouteCategoriesKey = "routePOICategories";
	private static final String mmRouteCategoriesNewKey = "routePOICategoriesNew";
	private static final String mmCurrentWaypointKey = "currentWaypoint";

	// listener for waypoint changes
	public interface WaypointChangedListener {
		/**
		 * Called only when the index really changes, through setCurrentWaypointIndex.
		 */
		void onWaypointChanged();
	}

	// state
	private String mSessionId;
	/**
	 * The categories the current route was calculated with. mRouteCategoriesNew holds the last
	 * categories the user was asked about, so the same change is not offered twice.
	 */
	private String mRouteCategories;
	private String mRouteCategoriesNew;
	/**
	 * Non-null only while a calculation is running; processResult, processError and cancellation
	 * reset it to null.
	 */
	private Router mRouter = null;
	private AlertDialog mProgressDialog = null;
	private JSONObject mRoute = null;
	/**
	 * True when mRoute may differ from the saved file. It starts true, so a first saveState with
	 * no route deletes any stale file.
	 */
	private boolean mRouteDirty = true;
	/**
	 * Read from the "routeEntry.routePOIs" preference each time a result is processed.
	 */
	private boolean mRoutePOIs;
	/**
	 * Holds every element of the displayed route, so removeMapElements can take all of them off
	 * the layer at once.
	 */
	private GroupElement mRouteElements = null;
	private TooltipElement mStartTooltip = null;
	private TooltipElement mDestTooltip = null;
	/**
	 * The marker and tooltip exist only while an intermediate station is selected, which is index
	 * 2 up to numStations - 1.
	 */
	private CircleElement mTemporaryMarker = null;
	private RouteTooltip mTemporaryTooltip = null;
	/**
	 * 0 means the whole route, 1 the start, and the length of stations the destination.
	 */
	private int mCurrentWaypointIndex = 0; // open tooltip, entry in stations array + 1
	/**
	 * Bounding box of the parsed polyline in smart units, rebuilt in processResult and used to fit
	 * the whole route on screen.
	 */
	private double mXMin;
	private double mXMax;
	private double mYMin;
	private double mYMax;
	/**
	 * Set only on non-tablet devices, where the summary bar is shown.
	 */
	private ViewGroup mRouteResultPanel = null;
	private WaypointChangedListener mWaypointChangedListener;
	private boolean mShowWaypointsOnSuccess = false;

	// cache
	private LayeredMap mMap;
	private VectorLayer mVectorLayer;
	private float mDensity;


	/**
	 * Caches the map, the vector layer and the screen density, so the context must already provide
	 * its map.
	 */
	public RouteManager(ADACMapsContext context) {
		super(context);
		mMap = context.getMap();
		mVectorLayer = context.getVectorLayer();
		mDensity = context.getResources().getDisplayMetrics().density;
	}


	/**
	 * With keepRoute true, only a running calculation and its dialog are stopped. With false, the
	 * summary panel, map elements and route are dropped and the waypoint index returns to 0.
	 */
	private void cancel(boolean keepRoute) {
		// cancel router
		if (mRouter != null) {
			mRouter.cancel();
			mRouter = null;
		}

		// cancel "wait" progress dialog
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}

		if (!keepRoute) {
			// remove route panel
			if (mRouteResultPanel != null) {
				mRouteResultPanel.removeAllViews();
				mRouteResultPanel.setVisibility(View.GONE);
				mRouteResultPanel = null;
				mContext.setActionBarBackground(true);
			}

			// clear route and markers
			removeMapElements();

			// clear route
			if (mRoute != null) {
				// Marking dirty only when a route existed makes the next saveState delete the
				// stored file.
				mRouteDirty = true;
			}
			mRoute = null;

			// Goes through the setter so any listener hears of the reset.
			setCurrentWaypointIndex(0);

		}
	}


	/**
	 * Both the dialog's cancel button and its cancel listener end up here. The field is nulled
	 * without calling cancel() because the dialog is already closing.
	 */
	private void progressDialogCanceled() {
		if (mRouter != null) {
			mRouter.cancel();
			mRouter = null;
		}
		mProgressDialog = null;
	}


	/**
	 * The flag is stored before the calculation runs, because processResult reads it when the
	 * result arrives.
	 */
	public void start(boolean showRouteWaypointListOnSuccess) {
		mShowWaypointsOnSuccess = showRouteWaypointListOnSuccess;
		// cancel any existing route / router and clean up
		cancel(false);

		// show "wait" progress dialog
		AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(mContext);
		dialogBuilder.setMessage("Berechne Route ...");
		dialogBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				progressDialogCanceled();
			}
		});
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				progressDialogCanceled();
			}
		});
		// The dialog is shown before the Router exists, so a cancel at any moment finds either a
		// router to stop or none.
		mProgressDialog = dialogBuilder.show();

		// start new router
		mRouter = new Router(mContext, true);
		// The delegate must be set before start(), so the result and error callbacks reach this
		// manager.
		mRouter.setDelegate(this);
		mRouter.start();
	}


	/**
	 * Unlike clearRouteOnly, this keeps the displayed route and only stops a pending calculation.
	 */
	public void stop() {
		// cancel any route and clean up
		cancel(true);
	}


	/**
	 * Besides clearing the map, this removes the stored start, destination and via-count entries
	 * that applyRoute writes.
	 */
	public void clearAll() {
		// cancel any route / router and clean up
		cancel(false);

		// remove stored route entry
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("routeEntry.storedRoute");
		editor.remove("routeEntry.routeFrom.searchText");
		editor.remove("routeEntry.routeFrom.searchResult");
		editor.remove("routeEntry.routeFrom.searchOptions");
		editor.remove("routeEntry.routeTo.searchText");
		editor.remove("routeEntry.routeTo.searchResult");
		editor.remove("routeEntry.routeTo.searchOptions");
		editor.remove("routeEntry.viaPointCount");
		editor.apply();
	}


	public void clearRouteOnly() {
		// cancel any route / router and clean up
		cancel(false);
	}


	/**
	 * Listeners are notified only on an actual change, so setting the same index twice fires once.
	 */
	private void setCurrentWaypointIndex(int index) {
		if (index != mCurrentWaypointIndex) {
			mCurrentWaypointIndex = index;
			if (mWaypointChangedListener != null) {
				mWaypointChangedListener.onWaypointChanged();
			}
		}
	}


	public int getCurrentWaypointIndex() {
		return mCurrentWaypointIndex;
	}


	public void setWaypointChangedListener(WaypointChangedListener listener) {
		mWaypointChangedListener = listener;
	}


	/**
	 * Never forces a refresh, so asking for the current index again only reopens its tooltip or
	 * moves the map.
	 */
	public void showWaypointWithIndex(int waypoint, boolean showTooltip, boolean moveMap, boolean moveAnimated) {
		showWaypointWithIndexInternal(waypoint, showTooltip, moveMap, moveAnimated, false);
	}


	/**
	 * Normalises the index to wrap around. With 5 stations, -1 becomes 5 and 6 becomes 0, the
	 * whole route. The temporary marker is rebuilt only when the index changes or forceRefresh is
	 * set.
	 */
	private void showWaypointWithIndexInternal(int waypoint, boolean showTooltip, boolean moveMap,
											   boolean moveAnimated, boolean forceRefresh) {
		final JSONObject route = mRoute;
		if (route == null) {
			return;
		}

		final JSONArray stations = route.optJSONArray("stations");
		final int numStations = stations.length();

		// use index -1 to mean last waypoint
		if (waypoint < 0) {
			// For example, previous-stop from the whole route (0 - 1 = -1) jumps to the
			// destination.
			waypoint = numStations;
		} else if (waypoint > numStations) {
			waypoint = 0;
		}

		final LayeredMap map = mMap;
		// Bulk mode groups the element and view changes; the finally block always ends it, even if
		// an exception is thrown.
		map.startBulkMode();

		try {
			if (mCurrentWaypointIndex != waypoint || forceRefresh) {

				// Removes the old marker first, so at most one temporary marker and tooltip exist
				// at a time.
				if (mTemporaryMarker != null) {
					mRouteElements.remove(mTemporaryMarker);
					mRouteElements.remove(mTemporaryTooltip);
					mTemporaryMarker = null;
					mTemporaryTooltip = null;
				}

				// Start and destination already have flag tooltips, so only intermediate stations
				// get a temporary marker.
				if (waypoint > 1 && waypoint < numStations) {
					// stations is zero-based while waypoint indices start at 1.
					final JSONObject station = stations.optJSONObject(waypoint - 1);
					final Point posMercator = new Point(station.optDouble("x"), station.optDouble("y"));
					final Point posSU = CoordUtil.mercator2SmartUnit(posMercator);

					mTemporaryMarker = new CircleElement(posSU, 13 * mDensity);
					// Semi-transparent white fill (alpha 0x7f) with a blue ring, drawn below
					// tooltips through the lower priority.
					mTemporaryMarker.setFillColor(0x7fffffff);
					mTemporaryMarker.setStrokeWidth(2 * mDensity);
					mTemporaryMarker.setStrokeColor(Color.BLUE);
					mTemporaryMarker.setPriority(30);
					mRouteElements.add(mTemporaryMarker);

					final JSONObject poi = station.has("POICategory") ? station : null;
					mTemporaryTooltip = new RouteTooltip(mContext, posSU, station, poi, waypoint);
					mTemporaryTooltip.setPriority(100);
					mTemporaryTooltip.setExtraSpaceInDIP(80);
					mTemporaryTooltip.setRouteTooltipListener(this);
					mTemporaryTooltip.setTooltipLayoutDelegate(new TooltipElement.TooltipLayoutDelegate() {
						@Override
						public int getTextViewMaxWidth(TooltipElement tooltip) {
							return mContext.getTooltipMaxWidth();
						}
					});
					mRouteElements.add(mTemporaryTooltip);
				}
			}

			if (showTooltip) {
				// When the map is going to move, any open tooltip is closed first so the new one
				// opens cleanly.
				if (moveMap) {
					mVectorLayer.closeTooltip();
				}
				if (waypoint > 1 && waypoint < numStations) {
					if (mTemporaryTooltip != null) {
						mVectorLayer.openTooltip(mTemporaryTooltip, moveMap && moveAnimated);
					}
				} else if (waypoint == 1) {
					mVectorLayer.openTooltip(mStartTooltip, moveMap && moveAnimated);
				} else if (waypoint == numStations) {
					mVectorLayer.openTooltip(mDestTooltip, moveMap && moveAnimated);
				}
			}

			// Set after the tooltips are updated, so a listener sees the new index only once the
			// map elements match it.
			setCurrentWaypointIndex(waypoint);

			if (moveMap) {
				moveMapForWaypoint(stations, waypoint, moveAnimated, true);
			}
		} finally {
			map.endBulkMode();
		}
	}


	/**
	 * Padding keeps the route clear of the top route views, a fixed bottom strip and, on tablets,
	 * the fragment host at the left.
	 */
	private void moveMapForWaypoint(JSONArray stations, int waypoint, boolean moveAnimated, boolean useInfoDialogOverlay) {
		double mapPadding = 10 * mDensity;

		double paddingLeft = mapPadding;
		if (AndroidUtil.isTablet(mContext) && useInfoDialogOverlay) {
			// keep the area covered by the fragment host free
			paddingLeft += mContext.getFragmentHostView().getRight();
		}
		double paddingRight = mapPadding;
		double paddingTop = Globals.getMapRouteTopViewsHeight(mContext) + 5 * mDensity;
		double paddingBottom = 65 * mDensity;

		// Index 0 fits the whole bounding box. This is skipped when the box is inverted (no points
		// parsed) or collapsed to a single point.
		if (waypoint == 0) {
			// full route
			if (mXMax >= mXMin && mYMax >= mYMin && (mXMax != mXMin || mYMax != mYMin)) {
				if (moveAnimated) {
					mMap.startAnimation(500);
				}

				double margin = 30 * mDensity;
				mMap.getTargetView().setRect(Rectangle.fromPoints(mXMin, mYMin, mXMax, mYMax),
						paddingLeft, paddingTop + margin, paddingRight, paddingBottom, false);
			}
		} else {
			// single waypoint
			JSONObject station = stations.optJSONObject(waypoint - 1);
			// The neighbour used to size the view is the previous station. For the start it is the
			// second station instead.
			JSONObject prevStation = stations.optJSONObject(waypoint != 1 ? waypoint - 2 : 1);

			// calculate position and rectangle
			final Point posMercator = new Point(station.optDouble("x"), station.optDouble("y"));
			final Point prevPosMercator = new Point(prevStation.optDouble("x"), prevStation.optDouble("y"));
			final Point posSU = CoordUtil.mercator2SmartUnit(posMercator);
			final Point posSUPrev = CoordUtil.mercator2SmartUnit(prevPosMercator);

			double x = posSU.getX();
			double y = posSU.getY();
			double dx = Math.ceil(Math.abs(posSUPrev.getX() - x));
			// The box is mirrored around the station. For a station at (100, 200) and a neighbour
			// at (90, 230), dx is 10 and dy is 30, giving the rectangle (90, 170)-(110, 230).
			double dy = Math.ceil(Math.abs(posSUPrev.getY() - y));

			if (moveAnimated) {
				mMap.startAnimation(500);
			}

			// A neighbour at the same spot would give an empty rectangle, so the view only centres
			// on the station.
			if (dx == 0 && dy == 0) {
				// center on the waypoint
				mMap.getTargetView().setCenter(posSU, paddingLeft, paddingTop, paddingRight, paddingBottom);
			} else {
				// use specified rectangle
				mMap.getTargetView()
						.setRect(Rectangle.fromPoints(x - dx, y - dy, x + dx, y + dy), paddingLeft, paddingTop,
								paddingRight, paddingBottom, false);
			}
		}
	}


	public boolean haveRoute() {
		return mRoute != null;
	}


	public JSONObject getRoute() {
		return mRoute;
	}


	private void setRouteAsActivityData() {
		ActivityData.setActivityData(mRoute);
	}


	/**
	 * Hands the route to ActivityData only when route POIs were enabled for it.
	 */
	public void setRouteAsActivityDataIfRoutePOIsEnabled() {
		// change the activity data object to a route, if route POIs enabled
		if (mRoute != null && mRoutePOIs) {
			setRouteAsActivityData();
		}
	}


	public String getSessionId() {
		return mSessionId;
	}


	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}


	// check if route categories have changed, if route POIs are enabled
	public boolean checkRouteCategoriesChanged(final Runnable startRunnable) {

		// Returns true only when it shows the recalculation dialog. It skips the check while a
		// calculation is still running.
		if (mRouter != null) {
			// restart not useful if already have a router going
			return false;
		}

		if (mRoute != null && mRoutePOIs) {
			final String routeCategories = Router.getSelectedRouteCategories(mContext);

			// Unchanged categories also overwrite any remembered rejected value, so switching away
			// and back does not prompt again.
			if (routeCategories.equals(mRouteCategories)) {
				// same as existing route
				if (!routeCategories.equals(mRouteCategoriesNew)) {
					mRouteCategoriesNew = routeCategories;
				}
				return false;
			}

			if (routeCategories.equals(mRouteCategoriesNew)) {
				// same as previous rejected new categories
				return false;
			}

			// Recorded before asking, so cancelling the dialog suppresses the same prompt next
			// time.
			mRouteCategoriesNew = routeCategories;

			// different to existing route and last rejected categories
			AlertDialogBuilder dialog = new AlertDialogBuilder(mContext);
			dialog.setTitle("Infos entlang der Route");
			dialog.setMessage("Die ausgewählten Infoarten haben sich geändert. Wollen Sie die Route mit der aktuellen Auswahl neu berechnen?");
			dialog.setNegativeButton("Abbrechen", null);
			dialog.setPositiveButton("Neu berechnen", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// The caller's runnable runs before the recalculation, which always starts
					// without opening the waypoint list.
					if (startRunnable != null) {
						startRunnable.run();
					}
					start(false);
				}
			});
			dialog.show();
			return true;
		}

		return false;
	}


	/**
	 * Forwards to cancel, so keepRoute decides whether the displayed route survives.
	 */
	@Override
	public void shutdown(boolean keepRoute) {
		cancel(keepRoute);
	}


	/**
	 * The route JSON goes to a file, not to the preferences. The file is rewritten only when
	 * mRouteDirty is set, while the waypoint index and categories are written on every save.
	 */
	public void saveState(SharedPreferences.Editor editor) {
		// remove route keys no longer kept in the preferences
		editor.remove(mmRouteResultKey);
		editor.remove(mmStartAddressKey);
		editor.remove(mmDestAddressKey);

		if (mRoute == null) {
			if (mRouteDirty) {
				mContext.deleteFile(mmRouteResultKey);
			}
			editor.remove(mmCurrentWaypointKey);
			editor.remove(mmRouteCategoriesKey);
			editor.remove(mmRouteCategoriesNewKey);
		} else {
			if (mRouteDirty) {
				// If the file cannot be written, the related keys are cleared so a stale index is
				// not restored. Returning early leaves mRouteDirty set, so the next save retries.
				if (!AndroidUtil.saveJSONObjectToFile(mRoute, mContext, mmRouteResultKey)) {
					editor.remove(mmCurrentWaypointKey);
					editor.remove(mmRouteCategoriesKey);
					editor.remove(mmRouteCategoriesNewKey);
					return; // do not update mRouteDirty
				}
			}
			editor.putInt(mmCurrentWaypointKey, mCurrentWaypointIndex);
			editor.putString(mmRouteCategoriesKey, mRouteCategories);
			editor.putString(mmRouteCategoriesNewKey, mRouteCategoriesNew);
		}

		mRouteDirty = false;
	}


	/**
	 * Replays the saved route through processResult with a null router. That skips the route
	 * counter, reads the categories from the preferences, and does not move the map.
	 */
	public void loadState(SharedPreferences sharedPreferences) {

		if (mContext.isPersistentStateEnabled()) {

			// load route
			JSONObject route = AndroidUtil.loadJSONObjectFromFile(mContext, mmRouteResultKey);
			if (route != null) {
				processResult(null, route);

				int currentWaypoint = sharedPreferences.getInt(mmCurrentWaypointKey, 0);
				if (currentWaypoint != mCurrentWaypointIndex) {
					// Restores the saved waypoint without opening its tooltip or moving the map.
					showWaypointWithIndex(currentWaypoint, false, false, true);
				}
			}
		}

		// Cleared after the replay, because processResult marks the route dirty even though it
		// matches the file.
		mRouteDirty = false;
	}


	public void showWaypoint(int index) {
		if (mRoute == null) {
			return;
		}

		// Forcing a refresh rebuilds the temporary marker and tooltip even when the index is
		// unchanged.
		showWaypointWithIndexInternal(index, true, true, false, true);
	}

	public void showInfoAtIndex(int index) {
		final JSONObject route = mRoute;
		if (route == null) {
			return;
		}

		final JSONArray stations = route.optJSONArray("stations");
		final int numStations = stations.length();

		// Only intermediate stations and the destination qualify. Index 0, the start and anything
		// out of range are ignored, and so are stations without a POICategory.
		if (index <= 1 || index > numStations) {
			return;
		}

		final JSONObject station = stations.optJSONObject(index - 1);
		final Point posMercator = new Point(station.optDouble("x"), station.optDouble("y"));
		final Point posSU = CoordUtil.mercator2SmartUnit(posMercator);

		final JSONObject poi = station.has("POICategory") ? station : null;
		if (poi != null) {
			final RouteTooltip tooltip = new RouteTooltip(mContext, posSU, station, poi, mCurrentWaypointIndex);
			moveMapForPopup(tooltip);
			mContext.showDetailsForAddress(tooltip, poi.toString());
		}
	}

	/**
	 * Shifts the map so the popup leaves the tooltip visible. With a map width of 1000, a popup
	 * width of 300 and density 2, centerX is 500 + 600 = 1100. The map then moves 100 px, and the
	 * tooltip lands 100 px left of the new centre.
	 */
	private void moveMapForPopup(final RouteTooltip tooltip) {
		// shift the map so that the tooltip location is not covered by the popup
		double moveScreenPx = 0;
		double mapWidth = mMap.getWidth();
		double centerOfMapX = mMap.getWidth() / 2;
		double popupWidth = mContext.getResources().getDimension(R.dimen.popup_fragment_host_width);
		double density = mContext.getResources().getDisplayMetrics().density;
		double centerX = centerOfMapX + (popupWidth * density);

		if(centerX >= mapWidth){ // if x is >= mapWidth then we have to move the map to the left
			moveScreenPx = Math.ceil(centerX - mapWidth);
		}
		if(moveScreenPx < 0) moveScreenPx = 0;
		Point rectCenter = CoordUtil.smartUnit2Pixel(tooltip.getLocation(), mMap.getTargetView().getZoom());
		Point posGeo = new Point(rectCenter.getX() + moveScreenPx, rectCenter.getY());
		mMap.getTargetView().setCenter(CoordUtil.pixel2SmartUnit(posGeo, mMap.getTargetView().getZoom()));

	}

	private void removeMapElements() {
		if (mRouteElements != null) {
			// remove elements and tooltips
			mVectorLayer.remove(mRouteElements);
			mRouteElements = null;
			mTemporaryMarker = null;
			mTemporaryTooltip = null;

			TooltipElement tooltip = mVectorLayer.getOpenTooltip();
			if (tooltip != null) {
				// Only a popup whose user info is a RouteTooltip is closed; other popups stay
				// open.
				if (tooltip instanceof PopupTooltip &&
						((PopupTooltip)tooltip).getUserInfo() instanceof RouteTooltip) {
					// close open popup showing route tooltip info
					tooltip.close();
				}
			}
		}
	}




	/**
	 * A non-negative waypoint makes a RouteTooltip at the station's mercator position. A negative
	 * one makes an AddressTooltip at the address's own position and ignores the station, which via
	 * flags pass as null.
	 */
	private TooltipElement addStationElements(GroupElement routeElements, JSONObject station, JSONObject address,
			   int flagRes, int waypoint) {

		final Point posSU;
		final TooltipElement tooltipElement;

		if (waypoint >= 0) {
			posSU = CoordUtil.mercator2SmartUnit(new Point(station.optDouble("x"), station.optDouble("y")));
			RouteTooltip tip = new RouteTooltip(mContext, posSU, station, address,  waypoint);
			tooltipElement = tip;
			tip.setRouteTooltipListener(this);
			tip.setTooltipLayoutDelegate(new TooltipElement.TooltipLayoutDelegate() {
				@Override
				public int getTextViewMaxWidth(TooltipElement tooltip) {
					return mContext.getTooltipMaxWidth();
				}
			});
		} else {
			posSU = AddressSupport.smartUnitPointOfAddress(address);
			AddressTooltip tip = new AddressTooltip(mContext, posSU, address);
			tooltipElement = tip;
		}
		tooltipElement.setPriority(100);
		// With flagRes 0 no flag is drawn and the tooltip sits on the point itself.
		if (flagRes != 0) {
			DrawableElement flagElement = new DrawableElement(mContext, flagRes, posSU);
			float density = mContext.getResources().getDisplayMetrics().density;
			// Adding or subtracting 0.5 before the int cast rounds to nearest. At density 2, 7 * 2
			// + 0.5 = 14.5 gives 14, and -17 * 2 - 0.5 = -34.5 gives -34.
			flagElement.setOffsetX((int)(7 * density + 0.5f));
			flagElement.setOffsetY((int)(-17 * density - 0.5f));
			routeElements.add(flagElement);
			tooltipElement.setOffsetX((int)(10 * density + 0.5f));
			tooltipElement.setOffsetY((int)(-24 * density - 0.5f));
			// The tooltip is moved up to the flag, yet stays clickable at the station point too.
			tooltipElement.setAlsoSensitiveAtOriginalPosition(true);
		}
		routeElements.add(tooltipElement);
		return tooltipElement;
	}


	/**
	 * A non-null router means a fresh calculation. A null router means a replay from the saved
	 * file, which changes the counter, the category source and whether the map moves.
	 */
	@Override
	public void processResult(Router router, JSONObject response) {
		// display route result
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Only freshly calculated routes increase the "routeRef" counter.
		if (router != null) {
			// increment route counter
			int counter = sharedPreferences.getInt("routeRef", 0);
			counter++;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("routeRef", counter);
			editor.apply();
		}

		final GroupElement routeElements = new GroupElement();

		// bounding box initialization
		mXMin = Double.MAX_VALUE;
		// Each min starts at MAX_VALUE and each max at -MAX_VALUE, so the box stays inverted until
		// a point is parsed. moveMapForWaypoint checks for exactly that.
		mXMax = -Double.MAX_VALUE;
		mYMin = Double.MAX_VALUE;
		mYMax = -Double.MAX_VALUE;

		// process polyline
		String line = response.optString("line", null);
		// "line" holds space-separated numbers in x y order. For "10 20 30 40" the pairs (10, 20)
		// and (30, 40) are parsed, and a trailing unpaired x is dropped.
		if (line != null) {
			int len = line.length();
			PolylineElement polyline = new PolylineElement();
			polyline.setWidth((int)(6 * mDensity + 0.5f));
			StringBuilder xStr = new StringBuilder();
			StringBuilder yStr = new StringBuilder();
			boolean isX = true;
			boolean failed = false;
			for (int i = 0; i < len; ++i) {
				char ch = line.charAt(i);
				boolean isSep = ch == ' ';
				if (!isSep) {
					if (isX) {
						xStr.append(ch);
					} else {
						yStr.append(ch);
					}
				}
				// The last character ends a token even without a following space, so the final y
				// is still parsed.
				if (isSep || i == len - 1) {
					if (isX) {
						isX = false;
					} else {
						isX = true;
						try {
							double x = Double.valueOf(xStr.toString());
							double y = Double.valueOf(yStr.toString());

							final Point posSU = CoordUtil.mercator2SmartUnit(new Point(x, y));
							polyline.addPoint(posSU);

							x = posSU.getX();
							y = posSU.getY();
							if (x < mXMin) {
								mXMin = x;
							}
							if (x > mXMax) {
								mXMax = x;
							}
							if (y < mYMin) {
								mYMin = y;
							}
							if (y > mYMax) {
								mYMax = y;
							}
						} catch(IllegalArgumentException e) {
							// Double.valueOf throws NumberFormatException, a subclass of
							// IllegalArgumentException, for example on an empty token from two
							// spaces. The whole polyline is then dropped, but the bounding box
							// keeps the points already seen.
							failed = true;
							break;
						}
						if (isSep) {
							xStr.setLength(0);
							yStr.setLength(0);
						}
					}
				}
			}
			if (!failed) {
				// note: only add polyline element on successful parse
				routeElements.add(polyline);
			}
		}

		// The first and last stations become the start and destination flags. Their addresses come
		// from the stored route entry, not from the response.
		final JSONArray stations = response.optJSONArray("stations");
		final int stationsCount = stations.length();

		JSONObject address = null;
		// A missing or unparsable stored address leaves address null for the tooltip.
		String addrStr = sharedPreferences.getString("routeEntry.routeFrom.searchResult", null);
		if (addrStr != null) {
			try {
				address = new JSONObject(addrStr);
			} catch (JSONException je) {
				// ignore invalid stored address
			}
		}
		// The start tooltip always gets waypoint index 1, and the destination gets stationsCount.
		mStartTooltip = addStationElements(routeElements, stations.optJSONObject(0), address,
				R.drawable.route_start_flag, 1);

		address = null;
		addrStr = sharedPreferences.getString("routeEntry.routeTo.searchResult", null);
		if (addrStr != null) {
			try {
				address = new JSONObject(addrStr);
			} catch (JSONException je) {
				// ignore invalid stored address
			}
		}
		mDestTooltip = addStationElements(routeElements, stations.optJSONObject(stationsCount - 1), address,
				R.drawable.route_dest_flag, stationsCount);

		// add via point flags
		int entries = sharedPreferences.getInt("routeEntry.viaPointCount", 0);
		// Via flags are read from the 1-based "routeEntry.routeViaN" keys that applyRoute writes.
		// They pass index -1, so they get AddressTooltips placed from the stored addresses.
		for (int i = 0; i < entries; ++i) {
			address = null;
			addrStr = sharedPreferences.getString("routeEntry.routeVia" + (i + 1) + ".searchResult", null);
			if (addrStr != null) {
				try {
					address = new JSONObject(addrStr);
				} catch (JSONException je) {
					// ignore invalid stored address
				}
			}
			addStationElements(routeElements, null, address, R.drawable.route_via_flag, -1);
		}

		// set route result
		mRouteDirty = true;

		mRoute = response;

		// optString returns an empty string when "routeID" is missing.
		mSessionId = response.optString("routeID");
		mRoutePOIs = sharedPreferences.getBoolean("routeEntry.routePOIs", false);
		// A replayed route takes its categories from the preferences written by saveState. A fresh
		// route takes the current selection for both values.
		if (router == null) {
			// route from persistent data; retrieve stored categories
			mRouteCategories = sharedPreferences.getString(mmRouteCategoriesKey, "");
			mRouteCategoriesNew = sharedPreferences.getString(mmRouteCategoriesNewKey, "");
		} else {
			// set categories from new route options
			mRouteCategories = Router.getSelectedRouteCategories(mContext);
			mRouteCategoriesNew = mRouteCategories;
		}

		mRouteElements = routeElements;

		// cancel "wait" progress dialog
		mRouter = null;
		// mRouter is already null here, so any cancel handling finds no router left to stop.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}

		// Phones get the summary bar; its button opens the waypoint list.
		if (!AndroidUtil.isTablet(mContext)) {
			// prepare route panel
			mRouteResultPanel = (ViewGroup)mContext.getMapOverlayView().findViewById(R.id.SecondaryBar);
			mRouteResultPanel.setVisibility(View.VISIBLE);
			LayoutInflater.from(mContext).inflate(R.layout.route_summary, mRouteResultPanel, true);

			// fill route summary
			Router.formatRouteSummary(mRoute, mRouteResultPanel.findViewById(R.id.RouteSummary));

			Button button = (Button)mRouteResultPanel.findViewById(R.id.RouteSummaryButton);
			button.setText("DETAILS");
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// open route waypoints as menu
					mContext.getRouteManager().showWayPointList();
				}
			});
			// Keeps touches on the panel from reaching the map below.
			AndroidUtil.swallowTouchEvents(mRouteResultPanel);

			mContext.setActionBarBackground(false);
		}

		// set route and center position
		final LayeredMap map = mMap;
		map.startBulkMode();

		try {
			mVectorLayer.add(routeElements);

			// After start() the index is 0, so a fresh route fits the whole route animated. A
			// replay keeps the view, since moveMap is false.
			showWaypointWithIndex(mCurrentWaypointIndex, false, router != null, true);

		} finally {
			map.endBulkMode();
		}

		// Set by start(true), for example from the route entry screen.
		if(mShowWaypointsOnSuccess)
			showWayPointList();
	}

	/**
	 * The fragment reads the route through ActivityData, so it must be set before the fragment
	 * starts.
	 */
	public void showWayPointList() {
		setRouteAsActivityData();
		RoutesFragment fragment = new RoutesFragment(this);
		mContext.startFragmentForResult(fragment, "RoutesFragment", BaseActivity.REQUEST_CODE_ROUTES, true);
	}


	/**
	 * Only the dialog and router are reset. start() already cleared any earlier route, so nothing
	 * is drawn after an error.
	 */
	@Override
	public void processError(Router router, Exception e) {
		mRouter = null;

		// cancel "wait" progress dialog
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}

		AlertDialogBuilder alert = new AlertDialogBuilder(mContext);
		alert.setTitle("Fehler bei der Routen-Berechnung");
		alert.setMessage(e.getMessage());
		alert.setPositiveButton("OK", null);
		alert.show();
	}


	/**
	 * Writes a stored route into the "routeEntry." preferences and route options without starting
	 * a calculation. Routes with fewer than two stations are dropped after the map is cleared.
	 */
	public void applyRoute(JSONObject route) {
		clearRouteOnly();

		if (route == null) {
			return;
		}

		// get stations and via point options for storing address and route options
		ArrayList<JSONObject> stations = new ArrayList<JSONObject>();
		ArrayList<JSONObject> viaPointOptions = new ArrayList<JSONObject>();
		RouteStore.extractStationsAndViaPointOptions(route, stations, viaPointOptions);
		if (stations.size() < 2) {
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();

		// store via point count
		editor.putInt("routeEntry.viaPointCount", stations.size() - 2);

		// iterate addresses and associate options
		for (int i = 0; i < stations.size(); ++i) {

			JSONObject address = stations.get(i);
			String prefKey;
			// With 4 stations the keys become routeFrom, routeVia1, routeVia2 and routeTo, and
			// viaPointCount is 2.
			if (i == 0) {
				prefKey = "routeEntry.routeFrom.";
			} else if (i == stations.size() - 1) {
				prefKey = "routeEntry.routeTo.";
			} else {
				prefKey = "routeEntry.routeVia" + i + ".";
			}
			JSONObject options = viaPointOptions.get(i);

			// save text
			String text = address.optString("Label");
			editor.putString(prefKey + "searchText", text);

			String currentLocationText = SearchBar.getCurrentLocationString();
			// A current-location entry without "Point1_X" coordinates keeps only its text, so the
			// stored search result is removed.
			if (text.equals(currentLocationText) && !address.has("Point1_X")) {
				// remove address for current location
				editor.remove(prefKey + "searchResult");
			} else {
				// save address
				editor.putString(prefKey + "searchResult", address.toString());
			}

			// save options
			editor.putString(prefKey + "searchOptions", options.toString());
		}

		// save route
		editor.putString("routeEntry.storedRoute", route.toString());
		editor.apply();

		// save the route options
		JSONObject options = route.optJSONObject("options");
		// Saved options override the user's current route options, which are then saved back.
		if (options != null) {
			RouteOptions routeOptions = RouteOptions.createFromPreferences(mContext);
			routeOptions.overrideFromJSON(options);
			routeOptions.saveToPreferences(mContext);
		}
	}


	@Override
	public void onPreviousStopClick(RouteTooltip tooltip) {
		// Moving before the start gives -1, which showWaypointWithIndexInternal wraps to the
		// destination.
		showWaypointWithIndex(tooltip.getWaypointIndex() - 1, true, true, true);
	}


	@Override
	public void onNextStopClick(RouteTooltip tooltip) {
		// Moving past the destination wraps to 0, the whole-route view.
		showWaypointWithIndex(tooltip.getWaypointIndex() + 1, true, true, true);
	}
}
