/*
 * Runs as a foreground service that polls a traffic-warning URL, with a 60 s pause after each
 * response, and reports the warnings near the device's position. onStartCommand fills the warning
 * map from intent extras on the first start, takes the wake lock, posts the notification and
 * starts location updates; a changed URL starts the poll chain. In that chain the runnable starts
 * a JSONRequest whose processResult or processError posts the next poll. Results update the shared
 * map keyed by warning id. Location fixes that move far enough call refresh, which marks warnings
 * in range and hands the map to TrafficWarningHelperService; onDestroy undoes all of this.
 */
package com.garteren.android.adacmap.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.trafficwarnings.TrafficWarning;
import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.remote.io.JSONRequest;
import com.garteren.android.map.util.AggregatingLocationManager;
import com.garteren.android.map.util.CoordUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficWarningService
        extends Service
        implements LocationListener, JSONRequest.JSONRequestDelegate {

    /**
     * Delay between a finished or failed request and the next poll.
     */
    private static final int REQUEST_RELOAD_INTERVAL = 60000;      // [ms]
    /**
     * Lower bound for the radius returned by getTrafficWarningRadius.
     */
    private static final double SMALLEST_WARNING_RADIUS = 15000.0; // [m]
    /**
     * How far the position must move from the last refresh point before onLocationChanged calls
     * refresh again.
     */
    private static final int MOVEMENT_DISTANCE = 2000;             // [m]

    /**
     * Two hours; once the last successful load is older than this, refresh does nothing.
     */
    private static final int WARNING_EXPIRATION_TIME = 7200000; // [ms]

    private String mURL;
    private Handler mHandler;
    /**
     * Best fix so far; a new fix replaces it only when AggregatingLocationManager.isBetterLocation
     * prefers the new one.
     */
    private Location mCurrentLocation;
    /**
     * Converted position at which refresh last ran; null until the first fix, and cleared in
     * onDestroy.
     */
    private Point mRefreshLocation;
    private float mCurrentSpeed;
    /**
     * Warnings keyed by id; null until the first start intent, which onStartCommand uses to tell
     * the first start from later ones.
     */
    private HashMap<Long, TrafficWarning> mTrafficWarnings;
    /**
     * Wall-clock time of the last server response, or 0 when none is known.
     */
    private long mLastUpdateTime;
    private LocationManager mLocationManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * When true, refresh treats every warning as within range.
     */
    private boolean mIgnoreDistance;
    /**
     * Set when registering for location updates threw SecurityException, so the next
     * onStartCommand tries again.
     */
    private boolean mLocationPermissionDenied;

    /**
     * Request in flight; null between polls, so a URL change or onDestroy only cancels a running
     * one.
     */
    private JSONRequest mRequest;
    private AsyncHttpClient mHttpClient;

    /**
     * Builds the ongoing notification and moves the service to the foreground with id 2; tapping
     * it opens MainActivity with the extra that asks for the traffic-warning settings.
     */
    private void updateNotification() {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.trafficwarnings_status);
        builder.setTicker("Gefahrenmeldungen aktiv");
        builder.setWhen(System.currentTimeMillis());
        // Notification channels exist from Android O on, so the channel id is set only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("services");
        }

        Intent notificationIntent = new Intent();
        notificationIntent.setClassName(this, "com.garteren.android.adacmap.activity.MainActivity");
        notificationIntent.putExtra("com.garteren.android.adacmap.SHOW_TRAFFICWARNING_SETTINGS", true);

        PendingIntent pi = PendingIntent.getActivity(this, 2, notificationIntent, 0);

        builder.setContentIntent(pi);
        builder.setContentTitle("Gefahrenmeldungen");
        builder.setContentText("Gefahrenmeldungen aktiv");

        Notification notification = builder.build();

        startForeground(2, notification);
    }

    @SuppressWarnings("ResourceType")
    private void requestLocationUpdates() {
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 30, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 30, this);

            mLocationPermissionDenied = false;

            Location bestLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (AggregatingLocationManager.isBetterLocation(networkLocation, bestLastLocation)) {
                bestLastLocation = networkLocation;
            }

            if (bestLastLocation != null) {
                onLocationChanged(bestLastLocation);
            }
        } catch (SecurityException e) {
            mLocationPermissionDenied = true;
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onCreate() {
        mHandler = new Handler();
        mHttpClient = new AsyncHttpClient("Android Traffic Warnings", 1, 0);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // A sticky restart after the process was killed delivers a null intent, and nothing is set
        // up in that case.
        if (startIntent == null) {
            return START_STICKY;
        }

        String oldURL = mURL;
        mURL = startIntent.getStringExtra("com.garteren.android.adacmap.TRAFFICWARNINGS_URL");

        // A new URL restarts polling at once. Cancelling the running request and removing the
        // pending runnable first keeps a single poll chain.
        if (mURL != null && !mURL.equals(oldURL)) {
            if (mRequest != null) {
                mRequest.cancel();
                mRequest = null;
            }
            mHandler.removeCallbacks(mPollTrafficWarningsRunnable);
            mHandler.post(mPollTrafficWarningsRunnable);
        }

        // A non-null map means a later start command: it may force a refresh, and it retries
        // location updates if permission was missing before.
        if (mTrafficWarnings != null) {
            if (startIntent.getBooleanExtra("com.garteren.android.adacmap.REFRESH", false)) {
                // Reset shown-Information
                for (TrafficWarning warning : mTrafficWarnings.values()) {
                    // Clearing both flags makes refresh see every warning as changed, so the
                    // helper is called again with sound allowed.
                    warning.shownInBackground = false;
                    warning.shown = false;
                }

                refresh(
                        startIntent.getBooleanExtra("com.garteren.android.adacmap.PLAY_SOUND", false),
                        startIntent.getBooleanExtra("com.garteren.android.adacmap.PRESENT_EMPTY_LIST", false));
            }

            if (mLocationPermissionDenied) {
                requestLocationUpdates();
            }
        } else {
            // Erster Start: Warnings aus dem Intent übernehmen, sofern vorhanden
            String warnings = startIntent.getStringExtra("com.garteren.android.adacmap.TRAFFICWARNINGS");
            if (warnings != null) {
                mTrafficWarnings = TrafficWarningHelperService.deserializeWarnings(warnings);
            } else {
                mTrafficWarnings = new HashMap<>();
            }
            // A missing extra leaves 0, which trafficWarningsOutdated treats as never outdated.
            mLastUpdateTime = startIntent.getLongExtra("com.garteren.android.adacmap.LAST_UPDATE_TIME", 0);

            updateNotification();

            // The partial wake lock is taken only on the first start and held until onDestroy,
            // keeping the CPU running for polling and location callbacks.
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "trafficwarnings");
            mWakeLock.acquire();

            requestLocationUpdates();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops location callbacks and cancels the request and the pending poll so no callback
        // runs afterwards; the map is nulled so a new start counts as the first again.
        mLocationManager.removeUpdates(this);
        mLocationPermissionDenied = false;

        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        mHandler.removeCallbacks(mPollTrafficWarningsRunnable);

        mCurrentLocation = null;
        mRefreshLocation = null;
        mCurrentSpeed = 0.0f;
        mTrafficWarnings = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that are not better than the current one are ignored.
        if (!AggregatingLocationManager.isBetterLocation(location, mCurrentLocation)) {
            return;
        }

        mCurrentLocation = location;

        // The position is scaled by 100000 and converted the same way TrafficWarning converts its
        // plain coordinates, so distances compare like with like.
        Point loc = new Point(location.getLongitude() * 100000.0, location.getLatitude() * 100000.0);
        loc = CoordUtil.geoDecimal2SmartUnit(loc);

        mCurrentSpeed = location.getSpeed();

        // Example: a distance of 1500 from the last refresh point changes nothing, while 2000 or
        // more moves the point and runs refresh with sound allowed.
        if (mRefreshLocation == null || CoordUtil.distanceOfSmartUnitPoints(mRefreshLocation, loc) >= MOVEMENT_DISTANCE) {
            mRefreshLocation = loc;
            refresh(true, false);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Returns false when no update time is known (0 or less); otherwise true once more than
     * 7200000 ms have passed since the last load.
     */
    private boolean trafficWarningsOutdated() {
        if (mLastUpdateTime <= 0)  {
            return false;
        }

        return (System.currentTimeMillis() - mLastUpdateTime) > WARNING_EXPIRATION_TIME;
    }

    /**
     * Marks a warning as shown when any of its points lies within the speed-dependent radius of
     * the refresh point. The helper is called when a warning newly came into range, a warning is
     * seen for the first time, or showList forces it. Does nothing before the first fix, before
     * the first start, or when the data is outdated.
     */
    private void refresh(boolean playSound, boolean showList) {
        if (mRefreshLocation == null || mTrafficWarnings == null || trafficWarningsOutdated()) {
            return;
        }

        double radius = getTrafficWarningRadius();
        boolean listChanged = false;

        for (TrafficWarning w : mTrafficWarnings.values()) {
            boolean shown = false;

            for (int i = 0; i < w.coordinatesSu.length; ++i) {
                if (CoordUtil.distanceOfSmartUnitPoints(mRefreshLocation, w.coordinatesSu[i]) < radius ||
                    mIgnoreDistance) {
                    shown = true;
                    break;
                }
            }

            if (shown) {
                if (!w.shown) {
                    listChanged = true;
                    w.shown = true;
                }
            } else {
                // Leaving range clears the flag without counting as a change, so a warning that
                // comes back into range is reported again.
                w.shown = false;
            }

            // Every warning is flagged on its first pass whatever its distance, so each new
            // warning triggers one helper call.
            if (!w.shownInBackground) {
                listChanged = true;
                w.shownInBackground = true;
            }
        }

        if (listChanged || showList) {
            TrafficWarningHelperService.processTrafficWarnings(
                    this, mTrafficWarnings, mLastUpdateTime, playSound, showList);
        }
    }

    /**
     * Grows with speed: 30 m/s is 108 km/h and gives 3.6*30*0.15*1000 = 16200, while 20 m/s gives
     * 10800, which is raised to 15000.
     */
    private double getTrafficWarningRadius() {
        // m/s to km/h, scaled to a radius in metres
        double radius = 3.6 * mCurrentSpeed * 0.15 * 1000;

        if (radius < SMALLEST_WARNING_RADIUS) {
            radius = SMALLEST_WARNING_RADIUS;
        }

        return radius;
    }

    /**
     * Removes every map entry whose id is missing from the new response. Array entries without a
     * readable id protect nothing, so an empty array clears the whole map.
     */
    private void houseKeepTrafficWarnings(JSONArray warningsJSON) {
        // Alle IDs, die im neuen Array nicht mehr enthalten sind, vorher aus der Liste löschen
        ArrayList<Long> oldKeys = new ArrayList<>();
        for (int i = 0; i < warningsJSON.length(); ++i) {
            JSONObject warningJSON = warningsJSON.optJSONObject(i);
            if (warningJSON == null) {
                continue;
            }

            try {
                oldKeys.add(warningJSON.getLong("id"));
            } catch (JSONException ignored) {
            }
        }
        ArrayList<Long> keysToRemove = new ArrayList<>();
        for (Long key : mTrafficWarnings.keySet()) {
            if (!oldKeys.contains(key)) {
                keysToRemove.add(key);
            }
        }
        mTrafficWarnings.keySet().removeAll(keysToRemove);
    }

    @Override
    public void processResult(JSONRequest request, Object result) {
        // Any response, even one without warnings, counts as an update and restarts the expiry
        // clock.
        mLastUpdateTime = System.currentTimeMillis();

        boolean newWarnings = false;

        if (result instanceof JSONObject) {
            JSONObject viaMessages = ((JSONObject)result).optJSONObject("viamessages");
            if (viaMessages != null) {
                JSONArray warningsJSON = viaMessages.optJSONArray("viamessage");
                if (warningsJSON != null) {
                    // Pruning runs first, so ids kept from earlier polls keep their shown flags
                    // and only unseen ids are added below.
                    houseKeepTrafficWarnings(warningsJSON);

                    int count = warningsJSON.length();
                    for (int i = 0; i < count; ++i) {
                        try {
                            // An entry that fails to parse, for example one without coordinates,
                            // is skipped.
                            TrafficWarning w = new TrafficWarning(warningsJSON.getJSONObject(i));

                            if (!mTrafficWarnings.containsKey(w.id)) {
                                mTrafficWarnings.put(w.id, w);
                                newWarnings = true;
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
        }

        // New warnings go through refresh, which passes the update time on with the map; otherwise
        // only the time is handed to the helper.
        if (newWarnings) {
            refresh(true, false);
        } else {
            TrafficWarningHelperService.setLastUpdateTime(this, mLastUpdateTime);
        }

        // Clearing the request and posting the next poll leaves a single pending poll.
        mRequest = null;
        mHandler.postDelayed(mPollTrafficWarningsRunnable, REQUEST_RELOAD_INTERVAL);
    }

    @Override
    public void processError(JSONRequest request, Exception ex) {
        // Failures are retried after the same interval, and the stored warnings stay as they are.
        mRequest = null;
        mHandler.postDelayed(mPollTrafficWarningsRunnable, REQUEST_RELOAD_INTERVAL);
    }

    /**
     * Starts one request against the current URL with this service as delegate. With a null URL no
     * request starts and nothing is rescheduled, so polling stops until onStartCommand posts the
     * runnable again.
     */
    private Runnable mPollTrafficWarningsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mURL != null) {
                    mRequest = new JSONRequest(new URI(mURL), mHttpClient);
                    mRequest.setDelegate(TrafficWarningService.this);
                    mRequest.setUseEncodingFromResponseHeader(true);
                    mRequest.start();
                }
            } catch (URISyntaxException e) {
                // A URL that does not parse becomes an unchecked exception thrown on the handler's
                // thread.
                throw new IllegalStateException("Unexpected URISyntaxException", e);
            }
        }
    };
}
