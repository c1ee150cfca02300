/*
 * Merges location fixes from the GPS and network providers and compass readings into one current
 * position and heading, and passes each change on to registered listeners. Fixes arrive through
 * onNewLocation from the constructor's last-known lookups and from the framework listener. A fix
 * is accepted only if isBetterLocation prefers it and it has moved more than the minimum distance.
 * Compass readings go through onNewCompassHeading, which corrects them with the declination of the
 * last accepted fix. startUpdatingLocation and stopUpdatingLocation register and unregister the
 * framework and sensor listeners, and the mListeningForUpdates flag makes repeated calls do
 * nothing.
 */
package com.garteren.android.map.util;

import android.content.ContentResolver;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.garteren.android.map.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a global LocationManager. It listens to the LocationManager from 
 * the Android framework and provides all LocationEvents to all of its listeners.
 */
public class AggregatingLocationManager {
	/**
	 * Measured in milliseconds (120000), because it is compared against the difference of two
	 * Location.getTime() values.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Used both as the framework's minimum update distance and as the threshold for
	 * distanceOfSmartUnitPoints, which also yields meters.
	 */
	private static final double NEW_LOCATION_MIN_DIST = 3; // meters
	/**
	 * Minimum heading change in degrees before a new compass heading is stored and fired.
	 */
	private static final double NEW_LOCATION_MIN_TURN = 5;

	private ArrayList<AggregatedLocationListener> mLstList = new ArrayList<AggregatedLocationListener>();
	private ArrayList<LocationStatusChangedListener> mStatusLstList = new ArrayList<LocationStatusChangedListener>();

	private ContentResolver mContentResolver; 
	private LocationManager mLocationManager;
	/**
	 * The accepted raw fix; mCurrentBestSu always holds the same fix in smart units, and both are
	 * assigned together in onNewLocation.
	 */
	private Location mCurrentBestLocation = null;
	private Point mCurrentBestSu = null;
	
	/**
	 * Rebuilt for every accepted fix; it stays null until the first one, and until then compass
	 * headings are left uncorrected.
	 */
	private GeomagneticField mGeomagneticField = null;
	private SensorManager mSensorManager;
	private boolean mHaveGPSProvider; 
	private boolean mHaveNetworkProvider;
	/**
	 * Set by the first compass reading and never cleared, so from then on GPS bearings no longer
	 * set the heading.
	 */
	private boolean mHasCompass = false;
	/**
	 * NaN means no heading is known yet.
	 */
	private float mCurrentBestHeading = Float.NaN;
	private SensorEventListener mSensorEventListener;
	private LocationListener mLocationListener;
	private boolean mListeningForUpdates;
	private boolean mCompassEnabled = true;
    private boolean mLocationPermissionDenied;
	

    /**
     * Constructor
     * @param context
     */
	public AggregatingLocationManager (Context context)
	{
		mContentResolver = context.getContentResolver();
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		List<String> providers = mLocationManager.getAllProviders();
		mHaveGPSProvider = providers.contains(LocationManager.GPS_PROVIDER);
		mHaveNetworkProvider = providers.contains(LocationManager.NETWORK_PROVIDER);
		
		// The GPS fix is applied first, so the network fix only replaces it if isBetterLocation
		// prefers it. Listeners are still empty here, so nothing is fired.
		try {
		    if (mHaveGPSProvider)
		        onNewLocation(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		    if (mHaveNetworkProvider)
		        onNewLocation(mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		}
		catch (SecurityException e) {
		    // ignore location permission error for last known locations
        }
		
		mSensorEventListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				// For the orientation sensor, values[0] is the azimuth in degrees.
				onNewCompassHeading(event.values[0]);
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {	
			}};
			
		mLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				AggregatingLocationManager.this.onNewLocation(location);
			}

			public void onProviderDisabled(String provider) {
			    // Status listeners are told about any enabled or disabled provider, with no detail
			    // about which one.
			    AggregatingLocationManager.this.fireLocationStatusChanged();
			}

			public void onProviderEnabled(String provider) {
			    AggregatingLocationManager.this.fireLocationStatusChanged();
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
				// ignore
			}
		}; 

		mListeningForUpdates = false;
	}
	
	@SuppressWarnings("deprecation")
	private void addCompassListener() {
		Sensor oriSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		mSensorManager.registerListener(mSensorEventListener, oriSensor,  
				SensorManager.SENSOR_DELAY_NORMAL); 		
	}

	private void removeCompassListener() {
		mSensorManager.unregisterListener(mSensorEventListener);
	}
	
	public boolean getCompassEnabled() {
		return mCompassEnabled;
	}
	
	public void setCompassEnabled(boolean value) {
		// The sensor listener is only added or removed while updates are running; otherwise
		// startUpdatingLocation picks up the new value.
		if (mCompassEnabled != value) {
			mCompassEnabled = value;
			if (mListeningForUpdates) {
				if (mCompassEnabled)
					addCompassListener();
				else
					removeCompassListener();
			}
		}
	}
	
	private void requestLocationUpdates() {
        try {
            if (mHaveGPSProvider)
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, (float)NEW_LOCATION_MIN_DIST, mLocationListener);
            if (mHaveNetworkProvider)
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, (float)NEW_LOCATION_MIN_DIST, mLocationListener);
            mLocationPermissionDenied = false;
        }
        catch (SecurityException e) {
            // just ignore location as compass can still work
            mLocationPermissionDenied = true;
            // If the GPS registration succeeded and the network one threw, this removes the
            // partial registration. The flag lets onLocationPermissionGranted retry later.
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

	public void startUpdatingLocation() {
		if (!mListeningForUpdates) {
			mListeningForUpdates = true;
			if (mCompassEnabled)
				addCompassListener();
			requestLocationUpdates();
		}	
	}
	
	public void stopUpdatingLocation() {
		if (mListeningForUpdates) {
			mListeningForUpdates = false;
			// Removal mirrors the condition in startUpdatingLocation, which added the compass
			// listener only when it was enabled.
			if (mCompassEnabled)
				removeCompassListener();
			mLocationManager.removeUpdates(mLocationListener);
			// Cleared so that a later permission grant does not restart updates while stopped.
			mLocationPermissionDenied = false;
		}
	}

	public void onLocationPermissionGranted() {
        if (mLocationPermissionDenied)
            requestLocationUpdates();
    }

	public void requestLocationUpdates(AggregatedLocationListener lst) {
		mLstList.add(lst);
		
		// A newly added listener gets the current state at once instead of waiting for the next
		// change.
		if (mCurrentBestLocation != null) {
			// Heading is only flagged when one is known; a listener added before the first fix
			// gets its first event from fireNewLocation instead.
			int type = LocationEvent.LOCATION_CHANGED;
			if (!Float.isNaN(mCurrentBestHeading))
				type |= LocationEvent.HEADING_CHANGED;
			lst.onLocationChanged(new LocationEvent(type, this.mCurrentBestSu, this.mCurrentBestHeading, this.mCurrentBestLocation));
		}
	}
	
	public void removeUpdates(AggregatedLocationListener lst) {
		mLstList.remove(lst);
	}
	
	public void requestLocationStatusUpdates(LocationStatusChangedListener lst) {
		this.mStatusLstList.add(lst);
	}
	
	public void removeLocationStatusUpdates(LocationStatusChangedListener lst) {
		this.mStatusLstList.remove(lst);
	}
	
	@SuppressWarnings("deprecation")
	public boolean isLocatingEnabled() {
        // With airplane mode on, this reports that locating is off whatever the provider settings
        // are.
        boolean airplaneMode = Settings.System.getInt(mContentResolver, 
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		return !airplaneMode
				&& (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
				|| mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	@SuppressWarnings("deprecation")
	public boolean isAirplaneMode() {
        boolean airplaneMode = Settings.System.getInt(mContentResolver, 
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		return airplaneMode;
	}
	
	public Location getRawLocation() {
		return mCurrentBestLocation;
	}
	
	public Point getLocation() {
		return mCurrentBestSu;
	}
	
	public float getAccuracy() {
		// -1 marks that no fix has been accepted yet.
		if (mCurrentBestLocation == null)
			return -1;
		else 
			return mCurrentBestLocation.getAccuracy();
	}
	
	public boolean hasHeading() {
		return !Float.isNaN(mCurrentBestHeading);
	}
	
	public float getHeading() {
		// Falls back to 0 when no heading is known or there is no fix, so callers that need to
		// tell these cases apart use hasHeading.
		if (Float.isNaN(mCurrentBestHeading) || mCurrentBestLocation == null)
			return 0;
		return mCurrentBestHeading;
	}
	
	private void onNewCompassHeading(float heading) {
		// Converts the magnetic heading to true north and wraps it into [0, 360). For example, 359
		// plus a declination of 3 gives 362, which becomes 2.
		if (mGeomagneticField != null) {
			heading += mGeomagneticField.getDeclination(); 
			if (heading >= 360.0f)
				heading = heading - 360.0f;
			else if (heading < 0.0f)
				heading = 360.0f + heading;
		}

		mHasCompass = true;
		
		float headingTmp = mCurrentBestHeading - heading;
		// Takes the shortest angular difference. For example, a stored 358 and a new 2 give 356,
		// which becomes -4, so diff is 4; that is below 5, so the heading is not updated.
		float diff = Math.abs(headingTmp > 180 ? headingTmp-360 : (headingTmp < -180 ? headingTmp+360 : headingTmp));
		if (Float.isNaN(mCurrentBestHeading) || diff > NEW_LOCATION_MIN_TURN) {
			mCurrentBestHeading = heading;
			// Heading alone is not fired before there is a fix, because events always carry the
			// location.
			if (mCurrentBestLocation != null) {
				fireNewLocation(LocationEvent.HEADING_CHANGED);
			}
		}
	}
	
	private void onNewLocation(Location location) {
		if (isBetterLocation(location, mCurrentBestLocation)) {
			// check if it is in the defined location epsilon
			Point newBestSu = CoordUtil.geoDecimal2SmartUnit(new Point(location.getLongitude()*100000.0, location.getLatitude()*100000.0));
			// A better fix within 3 meters of the current one is dropped entirely, so the stored
			// fix, its accuracy and the declination field stay unchanged.
			boolean doFire = mCurrentBestLocation == null 
					|| CoordUtil.distanceOfSmartUnitPoints(newBestSu, mCurrentBestSu) > NEW_LOCATION_MIN_DIST;
			if (doFire) {
				int type = LocationEvent.LOCATION_CHANGED;
				// On the first fix, a compass heading may already be stored but was never fired,
				// so it is announced together with the location.
				if (mCurrentBestLocation == null && mHasCompass)
					type |= LocationEvent.HEADING_CHANGED;
				mCurrentBestLocation = location;
				mCurrentBestSu = newBestSu;
				// Uses the current time rather than the fix time for the field model.
				mGeomagneticField = new GeomagneticField((float)mCurrentBestLocation.getLatitude(), (float)mCurrentBestLocation.getLongitude(),
						(float)mCurrentBestLocation.getAltitude(), System.currentTimeMillis());
				
				// Without a compass, a bearing from the fix becomes the heading, and it replaces
				// any earlier value regardless of NEW_LOCATION_MIN_TURN.
				if (!mHasCompass && location.hasBearing()) {
					mCurrentBestHeading = location.getBearing();
					type |= LocationEvent.HEADING_CHANGED;
				}
				fireNewLocation(type);
			}
		}
	}
	
	private void fireNewLocation(int type) {
		// One event instance is built and handed to every listener.
		LocationEvent evt = new LocationEvent(type, this.mCurrentBestSu, this.mCurrentBestHeading, this.mCurrentBestLocation);
		for (AggregatedLocationListener lst : mLstList) {
			lst.onLocationChanged(evt);
		}
	}
	
	private void fireLocationStatusChanged() {
        for (LocationStatusChangedListener lst : mStatusLstList) {
            lst.onLocationStatusChanged();
        }
    }
	
	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
	    if (location == null) {
	        return false;
	    }

	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return true;
	    }

	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    // Time alone decides when the fixes are more than two minutes apart; accuracy is only
	    // weighed within that window.
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;
	    
	    if (isSignificantlyNewer)
	    	return true;
	    if (isSignificantlyOlder)
	    	return false;

	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

	    // Determine location quality using a combination of timeliness and accuracy
	    if (isMoreAccurate) {
	        return true;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        return true;
	    }
	    return false;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same provider.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
}
