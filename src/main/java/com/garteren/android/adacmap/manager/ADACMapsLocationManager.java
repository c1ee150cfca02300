/*
 * Keeps the map in step with the device position and compass by registering with the shared
 * aggregating location manager, drawing a location marker on the vector layer, and driving the
 * location helper layer and map heading from the follow and update-heading flags. Each location
 * event rebuilds the marker. When following, the event moves the helper layer; otherwise it
 * centers and zooms the map once, on the first fix. Status changes and the helper layer's
 * follow-radius callback either recenter or switch both flags off. saveState and loadState persist
 * the flags, and shutdown undoes the registrations made in the constructor.
 */
package com.garteren.android.adacmap.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Statistics;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.mapextensions.LocationMarker;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.LocationHelperLayer;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.util.AggregatedLocationListener;
import com.garteren.android.map.util.AggregatingLocationManager;
import com.garteren.android.map.util.LocationEvent;
import com.garteren.android.map.util.LocationStatusChangedListener;

public class ADACMapsLocationManager extends ADACMapsManager implements AggregatedLocationListener, LocationStatusChangedListener, LocationHelperLayer.LocationHelperLayerListener {

	/**
	 * Receives the raw platform Location together with the map Point for each position change;
	 * only one listener is held at a time.
	 */
	public interface OnLocationChangedListener {
		public void onLocationChangedListener(Location location, Point point);
	}

	/**
	 * Assigned only inside setFollow, so it stays paired with enabling and disabling the helper
	 * layer.
	 */
	private boolean mFollow = false;
	private boolean mUpdateHeading = false;

	private OnLocationChangedListener mOnLocationChangedListener = null;

	private AggregatingLocationManager mLocationManager;

	/**
	 * Map point where the current marker was placed; it is cleared with the marker, and setFollow
	 * and onFollowRadiusExceeded skip moving the layer while it is null.
	 */
	private Point mCurrentVisibleLocationSu = null;
	private LocationMarker mLocationMarker = null;

	private VectorLayer mVectorLayer;
	private LocationHelperLayer mLocationHelperLayer;
	private LayeredMap mMap;
	
	/**
	 * Set when following is switched on by a user call and consumed by the first setLocation that
	 * succeeds, so the "Locate" statistic goes out once per activation.
	 */
	private boolean mNeedToSendStatisticsRequest = false;

	/**
	 * The map must already hold a layer named "location" of type LocationHelperLayer. Callbacks
	 * can arrive as soon as the registrations below run, before any listener or flag has been set.
	 */
	public ADACMapsLocationManager(ADACMapsContext context) {
		super(context);

		mMap = context.getMap();
		mLocationHelperLayer = (LocationHelperLayer) mMap.getLayer("location");
		mLocationHelperLayer.addListener(this);

		mVectorLayer = context.getVectorLayer();

		mLocationManager = GlobalResources.getGlobalResources().getLocationManager();
		mLocationManager.requestLocationUpdates(this);
		mLocationManager.requestLocationStatusUpdates(this);
	}

	@Override
	public void shutdown(boolean keepLayer) {
		mLocationManager.removeUpdates(this);
		mLocationManager.removeLocationStatusUpdates(this);
		mLocationManager.setCompassEnabled(false);

		destroyLocationMarker();

		if (!keepLayer) {
			mLocationHelperLayer.removeListener(this);
			mLocationHelperLayer.setEnabled(false);
		}
	}
	
	/**
	 * Forwards the marker point, the optional raw location and the two flags to the helper layer.
	 * When the layer returns false, a pending statistic stays pending for a later call.
	 */
	private void setLocation(boolean removeDelta, Location location, boolean smooth) {
		if (mLocationHelperLayer.setLocation(mCurrentVisibleLocationSu, removeDelta, location, smooth)) {
			if (mNeedToSendStatisticsRequest) {
				mNeedToSendStatisticsRequest = false;
				Statistics.sendStatisticsRequest(mContext, "Locate");
			}
		}
	}
	
	public boolean getFollow() {
		return mFollow;
	}

	/**
	 * Acts only on a real change, so repeating the same value neither re-enables the layer nor
	 * re-arms the statistic. Enabling runs in one bulk update so that turning the layer on and
	 * jumping to the marker (removeDelta true) are applied together; without a marker the layer is
	 * only enabled.
	 */
	private void setFollow(boolean follow, boolean sendStatistics) {
		final boolean oldFollow = mFollow;
		mFollow = follow;
		
		if (mFollow != oldFollow) {
			if (mFollow) {
				if (sendStatistics) {
					// do the statisitcs request later, in setLocation, when the location marker has been added to the map;
					// this prevents the lag that appears between the stat request and the location popping up
					mNeedToSendStatisticsRequest = true;
				}
				
				mMap.startBulkMode();
				try {
					mLocationHelperLayer.setEnabled(true);
					if (mCurrentVisibleLocationSu != null)
						setLocation(true, null, true);
				} finally {
					mMap.endBulkMode();
				}
			}
			else {
				mLocationHelperLayer.setEnabled(false);
			}
		}
	}

	/**
	 * Entry point for user actions: the statistic is always marked to be sent when following turns
	 * on.
	 */
	public void setFollow(boolean follow) {
		setFollow(follow, true);
	}

	public boolean getUpdateHeading() {
		return mUpdateHeading;
	}

	/**
	 * The compass runs only while heading updates are wanted; setMapHeading then either follows
	 * the compass or returns the map to heading 0.
	 */
	public void setUpdateHeading(boolean updateHeading) {
		final boolean oldUpdateHeading = mUpdateHeading;
		mUpdateHeading = updateHeading;
		if (mUpdateHeading != oldUpdateHeading) {
			mLocationManager.setCompassEnabled(mUpdateHeading);
			
			setMapHeading();
		}
	}

	public void setOnLocationChangedListener(OnLocationChangedListener listener) {
		mOnLocationChangedListener = listener;
	}

	public Point getLocationSu() {
		return mLocationManager.getLocation();
	}

	public Location getRawLocation() {
		return mLocationManager.getRawLocation();
	}

	/**
	 * Handles one aggregated event that may carry a position change, a heading change or both.
	 * Everything runs in one bulk update so that the marker swap, the layer move and the heading
	 * change land together.
	 */
	@Override
	public void onLocationChanged(LocationEvent event) {
		mMap.startBulkMode();
		try {
			// 1: location changed
			if (event.includes(LocationEvent.LOCATION_CHANGED)) {
				if (mOnLocationChangedListener != null)
					mOnLocationChangedListener.onLocationChangedListener(mLocationManager.getRawLocation(), mLocationManager.getLocation());
	
				// The marker is rebuilt on every fix rather than moved, which also refreshes
				// mCurrentVisibleLocationSu before setLocation reads it.
				createLocationMarker();
	
				if (mFollow) {
					// While following, removeDelta is false and the raw location is passed, unlike
					// the removeDelta-true call made when following is first switched on.
					setLocation(false, mLocationManager.getRawLocation(), true);
				} else {
					// Without following, only the first fix after start moves the map, to zoom 4.0
					// centered on the position, guarded by the context's initial-center flag.
					if (!mContext.isInitialCenterSet()) {
						mContext.setInitialCenterSet();
	
						// on the first fix, when the app is just started, zoom the map at once, so that the user is not irritated
						// by flipping zoom levels
						mMap.startAnimation();
						MapView view = mMap.getTargetView();
						// The target view is batched separately so that zoom and center are set as
						// one animated step.
						view.startBulkMode();
	
						view.setZoom(4.0);
						view.setCenter(mLocationManager.getLocation());
	
						view.endBulkMode();
					}
				}
			}
			// 2: heading changed
			if (event.includes(LocationEvent.HEADING_CHANGED)) {
				setMapHeading();
			}
		} finally {
			mMap.endBulkMode();
		}
	}

	/**
	 * Airplane mode is excluded from the disabled case. Follow and heading are cleared and the
	 * marker removed only when locating is off outside airplane mode. Otherwise a marker is
	 * created when locating works, none exists yet and a position is known.
	 */
	@Override
	public void onLocationStatusChanged() {
		boolean enabled = mLocationManager.isLocatingEnabled();

		if (!enabled && !mLocationManager.isAirplaneMode()) {
			if (mFollow || mUpdateHeading) {
				mMap.startBulkMode();
				try {
					setFollow(false);
					setUpdateHeading(false);
				} finally {
					mMap.endBulkMode();
				}
	
				// The context is told only when follow or heading was actually on.
				mContext.onLocatingStateChanged();
			}
			destroyLocationMarker();
		} else {
			if (enabled && mLocationMarker == null && mLocationManager.getLocation() != null)
				createLocationMarker();
		}
	}

	/**
	 * Clearing the point together with the marker keeps the point from outliving it.
	 */
	private void destroyLocationMarker() {
		if (mLocationMarker != null) {
			mVectorLayer.remove(mLocationMarker);
			mLocationMarker = null;
			mCurrentVisibleLocationSu = null;
		}
	}

	/**
	 * Any existing marker is removed first, so at most one LocationMarker sits on the vector
	 * layer.
	 */
	private void createLocationMarker() {
		destroyLocationMarker();

		mCurrentVisibleLocationSu = mLocationManager.getLocation();
		mLocationMarker = new LocationMarker(mContext, mCurrentVisibleLocationSu);
		mVectorLayer.add(mLocationMarker);
	}

	/**
	 * The target is the compass heading while heading updates are on, otherwise 0.0. For example,
	 * a valid compass reading of 0.0 becomes 0.000001, and with updates off the map animates back
	 * to 0.0 only if it was rotated.
	 */
	private void setMapHeading() {
		MapView view = mMap.getTargetView();

		double oldHeading = view.getHeading();
		
		// due to bad measurements, the compass might have a bearing of exactly 0.0 for a short time;
		// in this case, take a heading of 0.000001 instead which is ok for the map but forces the smooth animation to work
		double newHeading = 0.0;
		if (mUpdateHeading) {
			newHeading = mLocationManager.getHeading();
			if (mLocationManager.hasHeading() && newHeading == 0.0) {
				newHeading = 0.000001;
			}
		}

		if (newHeading != oldHeading) {
			mMap.startAnimation();
			view.setHeading(newHeading);
		}
	}

	/**
	 * Reaching the edge while following with a marker present recenters smoothly on the marker
	 * without a new raw location. Any other report, including reachedEdge while not following,
	 * turns following and heading off and notifies the context.
	 */
	@Override
	public void onFollowRadiusExceeded(boolean reachedEdge) {
		if (reachedEdge && mFollow && mCurrentVisibleLocationSu != null) {
			mMap.startBulkMode();
			try {
				setLocation(false, null, true);
			} finally {
				mMap.endBulkMode();
			}
		}
		else {
			mMap.startBulkMode();
			try {
				setFollow(false);
				setUpdateHeading(false);
			} finally {
				mMap.endBulkMode();
			}
			mContext.onLocatingStateChanged();
		}
	}

	/**
	 * Returns false and shows a dialog, whose positive button opens the system location-source
	 * settings, when locating is off outside airplane mode; otherwise returns true with no UI.
	 */
	public boolean checkLocationStatus() {
		if (!mLocationManager.isLocatingEnabled() && !mLocationManager.isAirplaneMode()) {
			AlertDialogBuilder builder = new AlertDialogBuilder(mContext);
			builder.setTitle("Ortungsdienste deaktiviert");
			builder.setMessage("Aktivieren Sie die Ortungsdienste in den Einstellungen.");
			builder.setPositiveButton("Einstellungen", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					mContext.startActivity(intent);
				}
			});
			builder.setNegativeButton("OK", null);
			builder.create().show();

			return false;
		}
		return true;
	}

	/**
	 * These keys must match the ones read in loadState.
	 */
	public void saveState(SharedPreferences.Editor editor) {
		editor.putBoolean("locating.follow", mFollow);
		editor.putBoolean("locating.updateHeading", mUpdateHeading);
	}

	/**
	 * Does nothing unless the context enables persistent state. Stored flags are forced off while
	 * locating is disabled outside airplane mode, so restoring never re-enables them then.
	 */
	public void loadState(SharedPreferences prefs) {
		if (mContext.isPersistentStateEnabled()) {
			boolean follow = prefs.getBoolean("locating.follow", false);
			boolean updateHeading = prefs.getBoolean("locating.updateHeading", false);

			if (!mLocationManager.isLocatingEnabled() && !mLocationManager.isAirplaneMode()) {
				follow = false;
				updateHeading = false;
			}

			// don't send a statistics request - it's not a good behavior for the app to "on" this option at startup instead of at user request
			setFollow(follow, false);
			setUpdateHeading(updateHeading);
		}
	}
}
