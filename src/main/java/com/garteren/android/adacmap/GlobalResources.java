/*
 * Keeps one reference-counted shared instance that owns the app-wide HTTP client, URL manager,
 * membership helper, location manager, bookmarks and account transaction manager, and drives them
 * from activity lifecycle calls. createGlobalResources builds it on the first call and
 * releaseGlobalResources shuts it down when the count returns to zero. In between, start/stop and
 * resume/pause keep separate counters of started and running activities, waking the helpers and
 * putting them to sleep 10 seconds after the last pause. It also starts the FCD foreground service
 * from preferences and the fetched URLs, warns when power is unplugged while FCD may not run on
 * battery, and reschedules POI refreshes on a Handler.
 */
package com.garteren.android.adacmap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.activity.MainActivity;
import com.garteren.android.adacmap.fragments.FCDSettingsFragment;
import com.garteren.android.adacmap.manager.AccountTransactionManager;
import com.garteren.android.adacmap.manager.URLManager;
import com.garteren.android.adacmap.service.TrafficWarningHelperService;
import com.garteren.android.adacmap.util.MembershipUtil;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;
import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.FileCache;
import com.garteren.android.map.util.AggregatingLocationManager;

import java.util.UUID;

import org.json.JSONObject;

public class GlobalResources implements URLManager.URLsChangedListener {

	/**
	 * Number of createGlobalResources calls not yet matched by a release; mmGlobalResources is
	 * non-null exactly while this is above zero.
	 */
	private static int mmReferenceCount = 0;
	private static GlobalResources mmGlobalResources = null;
	
	private Context mApplicationContext;
	private Bookmarks mBookmarks;
	/**
	 * Activities between start() and stop(); reaching zero in stop() sleeps the helpers at once
	 * and clears mCurrentActivity.
	 */
	private int mStartedCount = 0;
	/**
	 * Activities between resume() and pause(); showFCDBatteryAlert acts only while this is above
	 * zero, and pause() schedules the delayed sleep when it drops to zero.
	 */
	private int mRunningCount = 0;
	private Activity mCurrentActivity = null;
	/**
	 * Set once the expiry dialog is shown so repeated resumes of MainActivity don't stack dialogs;
	 * only that dialog's own handlers reset it, right before killing the process.
	 */
	private boolean mTimeLimitDialogShown = false;
	/**
	 * Epoch millis; refreshPOIs treats a last refresh older than this as overdue regardless of the
	 * interval.
	 */
	private long mMinRequiredPOIRefreshTime = 0;
	/**
	 * Non-null while the battery dialog is up; blocks a second dialog and is cleared by each
	 * button, by cancel and by dismissFCDBatteryAlert.
	 */
	private AlertDialog mFCDBatteryAlert = null;
	private AsyncHttpClient mHttpClient;
	private URLManager mURLManager;
	private MembershipUtil mMembershipUtil;
	private AggregatingLocationManager mLocationManager;
	private AccountTransactionManager mAccountTransactionManager;
	
	/**
	 * Used with a null receiver to read the sticky battery-state intent without registering
	 * anything.
	 */
	private IntentFilter mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	
	/** Runs in main thread */
	private BroadcastReceiver mBatteryDisconnectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered for power-disconnected in the constructor; showFCDBatteryAlert decides
			// itself whether a dialog is needed.
			showFCDBatteryAlert();
		}
	};
	
	/** Runs in main thread */
	private BroadcastReceiver mBatteryConnectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dismissFCDBatteryAlert();
		}
	};
	
	/**
	 * Posted 10 seconds after the last pause; create, start and resume cancel it, so quick
	 * switches between activities don't stop location updates.
	 */
	private Runnable mSleepRunnable = new Runnable() {
		@Override
		public void run() {
			sleep();
		}
	};
	
	/**
	 * refreshPOIs posts this again each time it runs, forming a repeating timer that pause()
	 * cancels.
	 */
	private Runnable mPOIRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshPOIs();
		}
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread constructing this object, which is
	 * where both runnables then run.
	 */
	private Handler mHandler = new Handler();

	public GlobalResources(Context context) {
		mAccountTransactionManager = new AccountTransactionManager();
		
		mApplicationContext = context;
		
		mBookmarks = new Bookmarks(context);
		mHttpClient = new AsyncHttpClient("Android Map", 6, 2);
		// A cache setup failure is only logged so construction carries on without this FileCache
		// set.
		try {
			mHttpClient.setCache(new FileCache(context));
		} catch (Throwable t) {
			Log.e("map", "Initializing cache failed", t);
		}
		
		mURLManager = new URLManager(context);
		// Lets onURLsChanged start or stop FCD when the fcd-service URL changes; removed again in
		// shutdown().
		mURLManager.addURLsChangedListener(this);
		
		mMembershipUtil = new MembershipUtil(context, mURLManager, mAccountTransactionManager);
		mLocationManager = new AggregatingLocationManager(context);
		
		mLocationManager.setCompassEnabled(false);
		
		// Both receivers stay registered for the instance's whole lifetime and are unregistered
		// only in shutdown().
		mApplicationContext.registerReceiver(mBatteryDisconnectedReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
		mApplicationContext.registerReceiver(mBatteryConnectedReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
	}
	
	/** Is currently running on main thread */
	private void showFCDBatteryAlert() {
		// Don't show battery alert, if user is currently in FCD settings
		boolean isShowingFCDSettings = (mCurrentActivity instanceof ADACMapsContext && ((ADACMapsContext) mCurrentActivity).getTopBackstackFragment() instanceof FCDSettingsFragment);
		// Needs a resumed activity to host the dialog, no dialog already up, FCD settings not on
		// top, FCD enabled, and FCD not permitted on battery.
		if (mRunningCount > 0 && mFCDBatteryAlert == null && !isShowingFCDSettings && isFCDEnabled(mApplicationContext) && !isBatteryOnlyFCDEnabled(mApplicationContext)) {
			// With a null receiver this returns the last sticky ACTION_BATTERY_CHANGED intent;
			// EXTRA_PLUGGED is 0 on battery, so the dialog appears only when no power source is
			// connected.
			Intent result = mApplicationContext.registerReceiver(null, mBatteryChangedIntentFilter);
			int plugged = result.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		    if (plugged == 0) {
				AlertDialogBuilder builder = new AlertDialogBuilder(mCurrentActivity);
				builder.setTitle("StauScanner inaktiv");
				builder.setMessage("Automatische Aktivierung bei Anschluss einer Stromquelle oder Einstellungen ändern");
				builder.setPositiveButton("Einstellungen", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens MainActivity with an extra asking for FCD settings; the alert
						// field is cleared whether or not an activity was available.
						if (mCurrentActivity != null) {
							Intent intent = new Intent();
							intent.setClassName(mApplicationContext, "com.garteren.android.adacmap.activity.MainActivity");
							intent.putExtra("com.garteren.android.adacmap.SHOW_FCD_SETTINGS", true);
							mCurrentActivity.startActivity(intent);
						}
						mFCDBatteryAlert = null;
					}
				});
				builder.setNegativeButton("OK", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mFCDBatteryAlert = null;
					}
				});
				builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mFCDBatteryAlert = null;
					}
				});
				// Keeping the shown dialog lets the power-connected receiver and the last stop()
				// dismiss it.
				mFCDBatteryAlert = builder.show();
		    }
		}
	}
	
	/** Is currently running on main thread */
	private void dismissFCDBatteryAlert() {
		if (mFCDBatteryAlert != null) {
			mFCDBatteryAlert.dismiss();
			mFCDBatteryAlert = null;
		}
	}

	/**
	 * Every call increments the count and runs create(), so a second caller also restarts
	 * services; e.g. two creates and one release leave the count at 1 and the instance alive.
	 */
	public static void createGlobalResources(Context context) {
		if (mmReferenceCount == 0) {
			mmGlobalResources = new GlobalResources(context);
		}
		mmReferenceCount++;
		mmGlobalResources.create();
	}

	/**
	 * Must pair with createGlobalResources; only the last release shuts down, after which
	 * getGlobalResources throws until the next create.
	 */
	public static void releaseGlobalResources() {
		if (mmReferenceCount == 0)
			throw new IllegalStateException("GlobalResources over-released");
		mmReferenceCount--;
		if (mmReferenceCount == 0) {
			mmGlobalResources.shutdown();
			mmGlobalResources = null;
		}
	}

	public static GlobalResources getGlobalResources() {
		if (mmGlobalResources == null)
			throw new IllegalStateException("GlobalResources not created");
		return mmGlobalResources;
	}

	/**
	 * Only acts on API 23+ with a current activity; onLocationPermissionGranted is the matching
	 * entry point that resumes location and services.
	 */
	public void requestLocationPermission() {
		if (Build.VERSION.SDK_INT >= 23 && mCurrentActivity != null) {
			if (mCurrentActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				mCurrentActivity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
			}
		}
	}
	
	public void onLocationPermissionGranted() {
		mLocationManager.onLocationPermissionGranted();
		startServices();
	}
	
	/**
	 * Called from create, start, resume and onLocationPermissionGranted, so startFCD may issue its
	 * start intent many times.
	 */
	private void startServices() {
		if (isFCDEnabled())
			startFCD();
		if (TrafficWarningHelperService.trafficWarningsEnabled(mApplicationContext))
			TrafficWarningHelperService.startTrafficWarnings(mApplicationContext, false);
	}
	
	public static boolean isFCDEnabled(Context context)
	{
		// A missing preference defaults to true only in FCD test package builds; the battery-mode
		// flag below uses the same default.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fcdEnabled", Globals.isFCDTestVersion(context));
	}
	
	public static boolean isBatteryOnlyFCDEnabled(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fcdEnabledInBatteryMode", Globals.isFCDTestVersion(context));		
	}

	/**
	 * Only writes into the editor; the caller must apply or commit it.
	 */
	public static void setFCDEnabled(SharedPreferences.Editor editor, boolean enabled)
	{
		editor.putBoolean("fcdEnabled", enabled);
	}
	
	public static void setBatteryOnlyFCDEnabled(SharedPreferences.Editor editor, boolean enabled)
	{
		editor.putBoolean("fcdEnabledInBatteryMode", enabled);		
	}
	
	private boolean isFCDEnabled()
	{
		return isFCDEnabled(mApplicationContext);
	}

	private Intent createFCDIntent() {
		Intent intent = new Intent();
		intent.setClassName(mApplicationContext, "com.garteren.android.adacmap.service.FCDService");
		return intent;
	}

	/**
	 * Returns without starting when the URL manager has no fcd-service endpoint; onURLsChanged
	 * starts it once the URLs change to include one.
	 */
	public void startFCD() {
		String fcdEndpoint = mURLManager.getString("fcd-service");
		if (fcdEndpoint == null)
			return;

		Intent intent = createFCDIntent();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
		String uniqueId = prefs.getString("fcdUniqueId", null);
		// A random UUID with dashes removed, created once and persisted so every FCD start sends
		// the same id.
		if (uniqueId == null)
		{
			uniqueId = UUID.randomUUID().toString().replaceAll("-", "");
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("fcdUniqueId", uniqueId);
			prefsEditor.apply();
		}
		
		intent.putExtra("com.garteren.android.adacmap.FCD_URL", fcdEndpoint);
		intent.putExtra("com.garteren.android.adacmap.UNIQUE_ID", uniqueId);
		intent.putExtra("com.garteren.android.adacmap.ENABLED_IN_BATTERY_MODE", isBatteryOnlyFCDEnabled(mApplicationContext));

		intent.putExtra("com.garteren.android.adacmap.FCD_NUMBER", "");
		
		// Picks startForegroundService or startService by SDK level.
		Globals.startForegroundService(mApplicationContext, intent);
	}

	public void stopFCD() {
		mApplicationContext.stopService(createFCDIntent());
	}
	
	public void fcdSettingsChanged()
	{
		if (isFCDEnabled())
			startFCD();
	}
	
	/**
	 * Run by mSleepRunnable; unlike the last stop() it leaves the battery alert and
	 * mCurrentActivity untouched.
	 */
	private void sleep() {
		mURLManager.sleep();
		mMembershipUtil.sleep();
		mLocationManager.stopUpdatingLocation();
	}
	
	/**
	 * Same wake-up steps as start() but without a permission request or changing the current
	 * activity.
	 */
	private void create() {
		mHandler.removeCallbacks(mSleepRunnable);
		
		// Start services
		startServices();
		
		mLocationManager.startUpdatingLocation();
		mURLManager.wakeUp();
		mMembershipUtil.wakeUp();
	}

	/**
	 * mCurrentActivity is set before requestLocationPermission because that method needs an
	 * activity to ask from.
	 */
	public void start(Activity activity) {
		mStartedCount++;
		mCurrentActivity = activity;
		
		mHandler.removeCallbacks(mSleepRunnable);
		
		requestLocationPermission();
		
		// Start services
		startServices();
		
		mLocationManager.startUpdatingLocation();
		mURLManager.wakeUp();
		mMembershipUtil.wakeUp();
	}
	
	/**
	 * Only the last stop sleeps the helpers immediately and dismisses the battery alert, since no
	 * activity remains to host it.
	 */
	public void stop(Activity activity) {
		if (mStartedCount == 0)
			throw new IllegalStateException("Unbalanced stop() call");
		mStartedCount--;
		if (mStartedCount == 0) {
			mHandler.removeCallbacks(mSleepRunnable);
			
			mURLManager.sleep();
			mMembershipUtil.sleep();
			mLocationManager.stopUpdatingLocation();
			
			dismissFCDBatteryAlert();
			
			mCurrentActivity = null;
		}
	}

	public void startFragment(Fragment fragment) {
	}
	
	/**
	 * Leaving FCD settings re-runs the check that suppressed the alert while that fragment was on
	 * top.
	 */
	public void stopFragment(Fragment fragment) {
		// When leaving FCD settings, the battery dialog should reappear
		if (fragment instanceof FCDSettingsFragment)
			showFCDBatteryAlert();
	}

	/**
	 * The POI timer stops on every pause; sleep is deferred 10000 ms, so a resume within that
	 * window cancels it and location keeps running.
	 */
	public void pause(Activity activity) {
		if (mRunningCount == 0) {
			throw new IllegalStateException("Unbalanced pause() call");
		}
		mRunningCount--;
		if (mRunningCount == 0) {
			mHandler.postDelayed(mSleepRunnable, 10000);
		}
		mHandler.removeCallbacks(mPOIRefreshRunnable);
	}

	public void resume(Activity activity) {
		mRunningCount++;
		mCurrentActivity = activity;
		
		mHandler.removeCallbacks(mSleepRunnable);
		
		// For an expired time-limited build, MainActivity turns FCD off and shows a dialog whose
		// OK or cancel kills the process, while any other activity just finishes.
		Globals.TimeLimitState timeLimitState = Globals.checkTimeLimit(mApplicationContext);
		if (timeLimitState != Globals.TimeLimitState.TimeLimitStateOK) {
			if (activity instanceof MainActivity) {
				if (isFCDEnabled()) {
					stopFCD();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					// SharedPreferences.apply updates the in-memory value at once, so
					// startServices further down already sees FCD as disabled.
					setFCDEnabled(prefsEditor, false);
					prefsEditor.apply();
				}
				
				if (!mTimeLimitDialogShown) {
					AlertDialogBuilder builder = new AlertDialogBuilder(activity);
					builder.setTitle("Hinweis");
					builder.setMessage(Html.fromHtml("Die Nutzungsdauer dieser ADAC Maps Version ist am " + Globals.getTimeLimitString(mApplicationContext) + " abgelaufen." +
							"<br/><br/>Wenn Sie ADAC-Mitglied sind, können Sie sich <a href='http://play.google.com/store/apps/details?id=com.garteren.android.adacmapformembers'>ADAC Maps für Mitglieder</a> im Play Store kostenfrei herunterladen. " +
							"Als Nicht-Mitglied steht Ihnen die in der Basisversion ebenfalls kostenfreie Version von <a href='http://play.google.com/store/apps/details?id=com.garteren.android.adacmap'>ADAC Maps</a> zur Verfügung."));
					
					builder.setPositiveButton("OK", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mTimeLimitDialogShown = false;
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
					builder.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mTimeLimitDialogShown = false;
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					// The message view exists only after show(); LinkMovementMethod makes the HTML
					// anchors in it clickable.
					TextView textView = (TextView) dialog.findViewById(android.R.id.message);
					textView.setMovementMethod(LinkMovementMethod.getInstance());
					textView.setTextColor(new ColorStateList(
							new int[][] {
									new int[] { android.R.attr.state_pressed },
									new int[] { } },
							new int[] {
									0xfffffffe,
									0xffffffff
							}));
					textView.setLinkTextColor(0xff66ccff);
					textView.setHighlightColor(0xff666666);
					mTimeLimitDialogShown = true;
				}
			} else {
				activity.finish();
			}
		}
		
		// Start services
		startServices();
		
		mLocationManager.startUpdatingLocation();
		mURLManager.wakeUp();
		mMembershipUtil.wakeUp();
		
		// Starts the POI timer for the activity just resumed.
		refreshPOIs();
	}

	/**
	 * Runs only from the final releaseGlobalResources and undoes the constructor's registrations.
	 */
	private void shutdown() {
		mMembershipUtil.shutdown();
		mLocationManager.stopUpdatingLocation();
		
		mURLManager.removeURLsChangedListener(this);
		mURLManager.shutdown();
		
		mApplicationContext.unregisterReceiver(mBatteryDisconnectedReceiver);
		mApplicationContext.unregisterReceiver(mBatteryConnectedReceiver);
		
		mHttpClient.shutDown();
	}
	
	public void refreshPOIs() {
		mHandler.removeCallbacks(mPOIRefreshRunnable);
		
		// Only activities implementing POIRefresh take part; for others the timer stays cancelled.
		if (!(mCurrentActivity instanceof POIRefresh))
			return;
		
		POIRefresh poiRefresh = (POIRefresh) mCurrentActivity;
		
		if (!POICategories.isPOIAutoRefreshCategorySelected(mApplicationContext))
			return;
		
		long now = System.currentTimeMillis();
		long lastPOIRefresh = poiRefresh.getLastPOIRefresh();
		long delay;
		// With the 300000 ms interval, a refresh 120000 ms ago gives a delay of 180000; a
		// never-refreshed value of 0 counts as overdue but skips the immediate refresh; a last
		// refresh in the future also counts as overdue.
		if (now - lastPOIRefresh >= Globals.POI_AUTO_REFRESH_INTERVAL || now - lastPOIRefresh < 0 || lastPOIRefresh < mMinRequiredPOIRefreshTime) {
			// Overdue
			delay = Globals.POI_AUTO_REFRESH_INTERVAL;
			
			// Adjust min. required POI refresh time if it lies in the future
			if (mMinRequiredPOIRefreshTime > now)
				mMinRequiredPOIRefreshTime = now;
			
			// Refresh immediately unless never refreshed before
			if (lastPOIRefresh != 0)
				poiRefresh.refreshPOIs();
		} else {
			delay = Globals.POI_AUTO_REFRESH_INTERVAL - (now - lastPOIRefresh);
		}
		// Exactly one refresh stays pending because the method removed any earlier one at its
		// start.
		mHandler.postDelayed(mPOIRefreshRunnable, delay);
	}
	
	/**
	 * A value in the future is clamped to the current time by the next overdue refreshPOIs.
	 */
	public void setMinRequiredPOIRefreshTime(long minRequiredPOIRefreshTime)
	{
		mMinRequiredPOIRefreshTime = minRequiredPOIRefreshTime;
	}
	
	public AccountTransactionManager getAccountTransactionManager() {
		return mAccountTransactionManager;
	}
	
	public Bookmarks getBookmarks()
	{
		return mBookmarks;
	}
	
	public AsyncHttpClient getHttpClient() {
		return mHttpClient;
	}

	public URLManager getURLManager() {
		return mURLManager;
	}

	public AggregatingLocationManager getLocationManager() {
		return mLocationManager;
	}

	public MembershipUtil getMembershipUtil() {
		return mMembershipUtil;
	}

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}
	
	public int getStartedCount() {
		return mStartedCount;
	}

	/**
	 * Only reacts when the change includes fcd-service and FCD is enabled, and then follows the
	 * manager's current value, not the JSON.
	 */
	@Override
	public void onURLsChanged(JSONObject urls) {
		if (urls.has("fcd-service") && isFCDEnabled()) {
			if (mURLManager.getString("fcd-service") != null)
				startFCD();
			else
				stopFCD();
		}
	}
}
