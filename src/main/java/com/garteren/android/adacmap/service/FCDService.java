/*
 * Collects GPS fixes while the device is driving and uploads them one at a time. A battery check
 * runs on each command, each fix, each power broadcast and every five minutes. It moves the
 * service between Sleeping (no updates, no wake lock) and Waiting (GPS updates and a partial wake
 * lock, nothing sent). A fix at 35 km/h or more turns Waiting into On, and 15 minutes of fix time
 * below 5 km/h turns it back. In On, fixes are throttled, queued up to ten entries and sent
 * through FCDRequest with the queue head in flight; outcomes are counted by starting
 * FCDHelperService.
 */
package com.garteren.android.adacmap.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.R;
import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.HttpUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * FCD transmission service.
 *
 * Location updates are requested, processed, and transmitted.
 */
public class FCDService extends Service implements LocationListener, FCDRequest.FCDRequestDelegate {

	/**
	 * When a new entry arrives with ten already queued, the oldest one is dropped and counted as
	 * an error first.
	 */
	private static final int SEND_QUEUE_SIZE                = 10;                   // Maximum size of transmission queue
	private static final int SEND_INTERVAL                  = 30000;                // Only send one message every 30 seconds
	private static final int SEND_INTERVAL_FOR_TEST_VERSION = 5000;        			// Only send one message every 5 seconds
	/**
	 * 900000 ms, measured from the last fix at or above MINIMUM_SPEED to the current fix.
	 */
	private static final int WAIT_INTERVAL                  = 15*60*1000;           // If speed falls below MINIMUM_SPEED for 15 * 60 * 1000 ms, go into waiting mode
	private static final int MINIMUM_SPEED                  = 5;                    // Minimum speed in km/h for considering the user as driving
	/**
	 * 35 km/h; leaving Waiting needs this speed, while staying On needs only 5 km/h.
	 */
	private static final int TRIGGER_SPEED                  = MINIMUM_SPEED + 30;   // Minimum speed in km/h for activating the system when in waiting mode

	private enum FCDState {
		FCDStateSleeping,
		FCDStateWaiting,
		FCDStateOn
	}

	private enum NotificationState {
		NotificationStateNone,
		NotificationStateInactive,
		NotificationStateActive
	}

	/**
	 * Transmission queue entry
	 */
	private static final class FCDEntry {

		public enum FCDEntryState {
			FCDEntryStateNone,
			FCDEntryStateQueued,
			FCDEntryStateSending,
			FCDEntryStateSent,
			FCDEntryStateError
		}

		/**
		 * The previous fix supplies the llon and llat parameters, or zeros when null.
		 */
		private Location mLocation;
		private Location mPreviousLocation;

		public FCDEntry(Location location, Location previousLocation, FCDEntryState state) {
			mLocation = location;
			mPreviousLocation = previousLocation;
		}

		public Location getLocation() {
			return mLocation;
		}

		public Location getPreviousLocation() {
			return mPreviousLocation;
		}

		public void setState(FCDEntryState state) {
		}
	}

	private Handler mHandler = null;
	private PowerManager.WakeLock mWakeLock = null;
	private String mURL;
	private String mUniqueId;
	private String mFCDNumber;
	private boolean mEnabledInBatteryMode;

	private FCDState mState = FCDState.FCDStateSleeping;

	private NotificationState mNotificationState = NotificationState.NotificationStateNone;

	private boolean mBatteryMonitoringActive = false;

	private long mLastMinimumSpeedTimestamp;
	private long mLastSentTimestamp;
	private boolean mHaveLastMinimumSpeedTimestamp = false;
	private boolean mHaveLastSentTimestamp = false;
	/**
	 * Set when requesting updates throws SecurityException; the next command with an intent
	 * retries the request.
	 */
	private boolean mLocationPermissionDenied;

	private SimpleDateFormat mDateFormat;

	private boolean mHaveGPSProvider;
	private Location mPreviousLocation = null;

	private ArrayList<FCDEntry> mSendQueue;
	/**
	 * Head of the queue while it is being sent; null when nothing is in flight.
	 */
	private FCDEntry mCurrentEntry = null;
	private FCDRequest mCurrentRequest = null;

	private LocationManager mLocationManager;
	private AsyncHttpClient mHttpClient;

	private Runnable mCheckRunnable = new Runnable() {
		@Override
		public void run() {
			checkBatteryState();
		}
	};

	private BroadcastReceiver mBatteryBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			batteryStateChanged();
		}
	};

	private IntentFilter mPowerConnectedIntentFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
	private IntentFilter mPowerDisconnectedIntentFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
	private IntentFilter mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

	private void updateNotification() {
		// The notification is rebuilt only when the sleeping/active status changes, and
		// startForeground with id 1 replaces the one shown.
		NotificationState n = (mState == FCDState.FCDStateSleeping) ? NotificationState.NotificationStateInactive : NotificationState.NotificationStateActive;
		if (mNotificationState == n)
			return;

		mNotificationState = n;

		String text = (mNotificationState == NotificationState.NotificationStateInactive) ?
				"StauScanner inaktiv" : "StauScanner aktiv";

		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.fcd_status);
		builder.setTicker(text);
		builder.setWhen(System.currentTimeMillis());

		// Android 8.0 and later require a notification channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId("services");
		}

		Intent i = new Intent();
		i.setClassName(this, "com.garteren.android.adacmap.activity.MainActivity");
		i.putExtra("com.garteren.android.adacmap.SHOW_FCD_SETTINGS", true);
		builder.setContentIntent(PendingIntent.getActivity(this, 1, i, 0));

		builder.setContentTitle("StauScanner");
		builder.setContentText(text);

		Notification notification = builder.build();
		startForeground(1, notification);
	}

	private void sleep() {
		if (mState == FCDState.FCDStateSleeping)
			return;

		mLocationManager.removeUpdates(this);
		mLocationPermissionDenied = false;
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

		mState = FCDState.FCDStateSleeping;
		updateNotification();
	}

	private void requestLocationUpdates() {
		try {
			// Minimum time 0 and minimum distance 30 metres: fixes come as often as the provider
			// gives them, but only after about 30 m of movement.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 30, this);
			mLocationPermissionDenied = false;
		} catch (SecurityException e) {
			mLocationPermissionDenied = true;
		}
	}

	private void wakeUp() {
		System.out.println("***** wakeUp");
		if (mState != FCDState.FCDStateSleeping)
			return;

		mState = FCDState.FCDStateWaiting;
		// Without a GPS provider the service still enters Waiting and holds the wake lock, but
		// receives no fixes.
		if (mHaveGPSProvider) {
			requestLocationUpdates();
		}

		updateNotification();

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off; sleep and onDestroy
		// release it.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "map");
		mWakeLock.acquire();
	}

	private void checkBatteryState() {
		boolean powered;
		// When enabled in battery mode the service is always awake and power broadcasts are not
		// needed; otherwise it is awake only while plugged in.
		if (mEnabledInBatteryMode) {
			stopMonitoringBattery();
			powered = true;
		} else {
			startMonitoringBattery();
			long t = System.currentTimeMillis();
			// A null receiver just returns the current sticky battery broadcast without
			// registering anything; EXTRA_PLUGGED 0 means running on battery.
			Intent batteryIntent = registerReceiver(null, mBatteryChangedIntentFilter);
			// Are we charging / charged?
			int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			long t2 = System.currentTimeMillis();
			System.out.println("----- Power plugged in: " + status + " (determined in " + (t2-t) + "ms)");
			powered = (status != 0);
		}

		if (powered)
			wakeUp();
		else
			sleep();

		// Check again in 5 minutes
		mHandler.removeCallbacks(mCheckRunnable);
		// Removing first keeps a single pending check although this method runs from fixes,
		// broadcasts and commands; the delay is 300000 ms.
		mHandler.postDelayed(mCheckRunnable, 1000L * 60 * 5);
	}

	private void batteryStateChanged() {
		checkBatteryState();
	}

	private void startMonitoringBattery() {
		if (mBatteryMonitoringActive)
			return;

		mBatteryMonitoringActive = true;
		registerReceiver(mBatteryBroadcastReceiver, mPowerConnectedIntentFilter);
		registerReceiver(mBatteryBroadcastReceiver, mPowerDisconnectedIntentFilter);
	}

	private void stopMonitoringBattery() {
		if (!mBatteryMonitoringActive)
			return;

		unregisterReceiver(mBatteryBroadcastReceiver);
		mBatteryMonitoringActive = false;
	}

	private void updateStatistics(String command, int amount) {
		Intent i = new Intent();
		i.setClassName(this, "com.garteren.android.adacmap.service.FCDHelperService");
		i.putExtra(FCDExtras.COMMAND, command);
		i.putExtra(FCDExtras.AMOUNT, amount);
		// Counters are changed by the helper service, which does each read-increment-write under
		// one lock.
		startService(i);
	}

	@Override
	public void onCreate() {
		mHandler = new Handler();
		// Day-first timestamp with an underscore between date and time, in UTC, for the ts
		// parameter.
		mDateFormat = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss", Locale.US);
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		mSendQueue = new ArrayList<FCDEntry>(SEND_QUEUE_SIZE);
		mHttpClient = new AsyncHttpClient("Android FCD", 1, 0);

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mHaveGPSProvider = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}

	private void handleCommand(Intent intent) {
		if (mHandler == null)
			return;

		// A null intent keeps the previous settings. A restart after the process was killed
		// redelivers the last command, since a new instance has no settings to keep.
		if (intent != null) {
			// We always get all extras with the command
			mURL = intent.getStringExtra(FCDExtras.FCD_URL);
			mUniqueId = intent.getStringExtra(FCDExtras.UNIQUE_ID);
			mFCDNumber = intent.getStringExtra(FCDExtras.FCD_NUMBER);
			mEnabledInBatteryMode = intent.getBooleanExtra(FCDExtras.ENABLED_IN_BATTERY_MODE, false);

			// If we had no location permission until now, we might get it now.
			if (mLocationPermissionDenied) {
				requestLocationUpdates();
			}
		}

		checkBatteryState();

		// Needed on first start: if the battery check leaves the service asleep, sleep returns
		// early and no notification has been posted yet.
		updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);

		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		if (mHandler == null)
			return;

		mHandler.removeCallbacks(mCheckRunnable);
		stopMonitoringBattery();
		// Same release steps as sleep, without touching the notification, which stopForeground
		// removes below.
		if (mState != FCDState.FCDStateSleeping) {
			mLocationManager.removeUpdates(this);
			mLocationPermissionDenied = false;
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
		}
		if (mCurrentRequest != null) {
			// Cancelling clears the request's pending state, so a late answer does not call back
			// into this destroyed service.
			mCurrentRequest.cancel();
			mCurrentRequest = null;
		}

		mCurrentEntry = null;

		mHttpClient.shutDown();

		stopForeground(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void createRequest() {
		Location l = mCurrentEntry.getLocation();
		Location pl = mCurrentEntry.getPreviousLocation();
		// Bearing is sent in tenths of a degree, wrapped into 0..3599: 359.97 degrees gives
		// 3599.7, rounded to 3600, then 0.
		int dir = Math.round(10*l.getBearing()) % 3600;
		if (dir < 0)
			dir += 3600;

		StringBuilder url = new StringBuilder(mURL);
		url.append("?as=").append(mUniqueId).append('_').append(mFCDNumber);
		url.append("&lon=").append(l.getLongitude());
		url.append("&lat=").append(l.getLatitude());
		url.append("&llon=").append(pl == null ? 0 : pl.getLongitude());
		url.append("&llat=").append(pl == null ? 0 : pl.getLatitude());
		url.append("&ts=").append(HttpUtils.encodeURIComponent(mDateFormat.format(new Date(l.getTime()))));
		// Speed in whole km/h from metres per second: 13.9 m/s gives 50.04, sent as 50.
		url.append("&ve=").append(Math.round(3.6 * l.getSpeed()));
		url.append("&dir=").append(dir);

		try {
			mCurrentRequest = new FCDRequest(new URI(url.toString()), mHttpClient);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Unexpected error when building FCD URI", e);
		}

		mCurrentRequest.setDelegate(this);
		mCurrentRequest.start();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Check if battery state has changed
		checkBatteryState();

		// The battery check above may have just put the service to sleep, in which case this fix
		// is dropped.
		if (mState == FCDState.FCDStateSleeping)
			return;

		// Ignore locations with no accuracy
		if (!location.hasAccuracy() || location.getAccuracy() > 500)
			return;

		// Ignore locations without direction / speed
		if (!location.hasBearing() || !location.hasSpeed())
			return;


		// Speed is determined here in km/h
		float speed = 3.6f * location.getSpeed();
		long t = location.getTime();

		// Example: last fix at 5 km/h or more at t=0 and current fix at t=900001 ms, so On falls
		// back to Waiting. The next check switches it straight back if this fix is at 35 km/h or
		// more.
		if ((mState == FCDState.FCDStateOn) && mHaveLastMinimumSpeedTimestamp && (t - mLastMinimumSpeedTimestamp > WAIT_INTERVAL))
			mState = FCDState.FCDStateWaiting;
		if ((mState == FCDState.FCDStateWaiting) && (speed >= TRIGGER_SPEED))
			mState = FCDState.FCDStateOn;

		if (mState == FCDState.FCDStateOn) {
			// Any fix in On at 5 km/h or more restarts the 15-minute window; entering On always
			// does so, since that takes 35 km/h.
			if (speed >= MINIMUM_SPEED) {
				mLastMinimumSpeedTimestamp = t;
				mHaveLastMinimumSpeedTimestamp = true;
			}

			if (mHaveLastSentTimestamp) {
				long dt = t - mLastSentTimestamp;
				int interval = Globals.isFCDTestVersion(this) ? SEND_INTERVAL_FOR_TEST_VERSION : SEND_INTERVAL;
				// Example with 30000 ms: last sent at t=80000, fix at t=100000 gives dt=20000 and
				// is dropped; a negative dt, from time going back, is sent.
				if ((dt >= 0) && (dt < interval))
					return;
			}

			mLastSentTimestamp = t;
			mHaveLastSentTimestamp = true;

			// mPreviousLocation may become null after this
			if (mPreviousLocation != null) {
				// Only a dt between 0 and 1200000 ms makes sense
				long dt = t - mPreviousLocation.getTime();
				// 1200000 ms is 20 minutes; an older or future previous fix is sent as zeros
				// instead.
				if ((dt < 0) || (dt > 1200000))
					mPreviousLocation = null;
			}

			FCDEntry entry = new FCDEntry(location, mPreviousLocation, FCDEntry.FCDEntryState.FCDEntryStateQueued);
			mPreviousLocation = location;

			// With the queue full, the head is removed and counted as an error. If it is in flight
			// its request is cancelled; otherwise it is taken as current only to be dropped.
			// Either way nothing is in flight afterwards, so the new head is sent below.
			if (mSendQueue.size() >= SEND_QUEUE_SIZE) {
				// Cancel current transmission (if it's not completed; otherwise, the callback would already have taken it out of the queue)
				if (mCurrentEntry != null) {
					if (mCurrentRequest != null) {
						mCurrentRequest.cancel();
						mCurrentRequest = null;
					}
				} else {
					mCurrentEntry = mSendQueue.get(0);
				}

				// Take queue entry out, mark it as an error
				mCurrentEntry.setState(FCDEntry.FCDEntryState.FCDEntryStateError);
				updateStatistics(FCDExtras.COMMAND_INCREMENT_ERROR, 1);
				mSendQueue.remove(0);
				mCurrentEntry = null;
			}

			// Add entry to transmission queue
			mSendQueue.add(entry);

			// Immediately start sending if we have nothing to do
			if (mCurrentEntry == null) {
				// The head of the queue is sent, which may be an older entry than the one just
				// added.
				mCurrentEntry = mSendQueue.get(0);
				mCurrentEntry.setState(FCDEntry.FCDEntryState.FCDEntryStateSending);
				createRequest();
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void processResult(FCDRequest request, Object result) {
		// On success the head is removed and counted, and the next queued entry, if any, is sent
		// at once.
		mCurrentRequest = null;
		if (mCurrentEntry != null) {
			mCurrentEntry.setState(FCDEntry.FCDEntryState.FCDEntryStateSent);
			updateStatistics(FCDExtras.COMMAND_INCREMENT_SUCCESS, 1);
			mSendQueue.remove(0);
			if (mSendQueue.size() > 0) {
				mCurrentEntry = mSendQueue.get(0);
				mCurrentEntry.setState(FCDEntry.FCDEntryState.FCDEntryStateSending);
				createRequest();
			} else {
				mCurrentEntry = null;
			}
		}
	}

	@Override
	public void processError(FCDRequest request, Exception error) {
		mCurrentRequest = null;
		// The failed entry stays at the head of the queue with nothing in flight. It is sent again
		// when a later fix is queued, unless a full queue drops it first.
		if (mCurrentEntry != null) {
			// Re-transmit the same queue entry again
			mCurrentEntry.setState(FCDEntry.FCDEntryState.FCDEntryStateQueued);
			mCurrentEntry = null;
		}
	}
}
