/*
 * Holds app-wide constants and static helpers: build-variant checks by package name prefix, layout
 * heights from density-scaled dp, a persisted usage time limit, and a service start that picks the
 * API by SDK level. getTimeLimit keeps the limit both in default preferences and in a file on
 * external storage, reconciles the two, and caps it at ABSOLUTE_TIME_LIMIT. checkTimeLimit and
 * getTimeLimitString both build on it.
 */
package com.garteren.android.adacmap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.garteren.android.adacmap.activity.ADACMapsContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class Globals {

	/**
	 * Set this to true to use vector based maps.
	 */
	public static final boolean USE_VECTORMAPS = true;

	public static final String ADAC_MAPS_BOOTSTRAP_URL = "https://maps.example/pages/iphone/urls.ashx";

	/**
	 * Base of the map image and JSON-RPC server (POI layer); relative URLs are resolved against it,
	 * so it ends with a slash.
	 */
	public static final String ADAC_MAPS_MAP_SERVER_URL = "https://maps.example/mapserver/";

	/**
	 * Base of the vector tile server (base map); the producer appends "/styles.json" and "/tile/...".
	 */
	public static final String ADAC_MAPS_VECTOR_TILE_SERVER_URL = "https://maps.example/vectortiles";

	public static final String ACCOUNT_API_CLIENT_ID = "YOUR_ACCOUNT_API_CLIENT_ID";
	
	private static final DateFormat mmTimeLimitDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
	/**
	 * Upper cap applied by getTimeLimit whatever value is stored.
	 */
	private static final Date ABSOLUTE_TIME_LIMIT = new GregorianCalendar(2015, Calendar.APRIL, 1).getTime();
	
	/**
	 * 300000 ms, five minutes; refreshPOIs uses it both as the period and as the overdue
	 * threshold.
	 */
	public static final long POI_AUTO_REFRESH_INTERVAL = 5 * 60000;
	public static final int MAP_BUTTON_BAR_HEIGHT = 60;
	
	/**
	 * Gas price builds get the SP prefix and all others AM; versioned adds a trailing V.
	 */
	public static String getCallerParameter(Context context, boolean versioned) {
		if (Globals.isGasPriceVersion(context))
			return (versioned ? "SPandroidV" : "SPandroid");
		else
			return (versioned ? "AMandroidV" : "AMandroid");
	}

	/**
	 * Prefix matching also covers suffixed variants; gas price builds count as members builds too,
	 * so both checks can be true together.
	 */
	public static boolean isMembersVersion(Context context) {
		String packageName = context.getPackageName();
		return packageName.startsWith("com.garteren.android.adacmapformembers") ||
			   packageName.startsWith("com.garteren.android.adacmapfcd") ||
			   packageName.startsWith("com.garteren.android.adacgasprices");
	}

	public static boolean isGasPriceVersion(Context context) {
		String packageName = context.getPackageName();
		return packageName.startsWith("com.garteren.android.adacgasprices");
	}

	/**
	 * Only builds matching these prefixes make checkTimeLimit read the stored limit.
	 */
	public static boolean isTimeLimitedVersion(Context context) {
		String packageName = context.getPackageName();
		return packageName.startsWith("com.garteren.android.adacmapfcd") ||
			   packageName.startsWith("com.garteren.android.adacmapforsamsung");
	}

	public static boolean isFCDTestVersion(Context context) {
		String packageName = context.getPackageName();
		return packageName.startsWith("com.garteren.android.adacmapfcd");
	}

	public static boolean isPreInstalledVersion(Context context) {
		return context.getPackageName().startsWith("com.garteren.android.adacmapforsamsung");
	}

	public static int getMapTopViewsHeight(ADACMapsContext activity) {
		int actionBarHeight = activity.getSupportActionBar().getHeight();
        // 26 dp converted to pixels and truncated; at density 2.0 that adds 52 px to the action
        // bar height.
        int customButtonBarHeight = (int) (26 * activity.getResources().getDisplayMetrics().density);
        return actionBarHeight + customButtonBarHeight;
	}
	
	public static int getMapRouteTopViewsHeight(ADACMapsContext activity) {
		// Adds 50 dp, e.g. 75 px at density 1.5.
		int routeBarHeight = (int) (50 * activity.getResources().getDisplayMetrics().density);
		return getMapTopViewsHeight(activity) + routeBarHeight;
	}
	
	public static Date getTimeLimit(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		File file = null;
		
		// The file is used only if external storage is mounted and the directory exists or can be
		// created; otherwise preferences alone hold the limit.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String dir = "/Android/data/com.garteren.android.adacmapcache";			
			File cacheDir = new File(Environment.getExternalStorageDirectory(), dir);
			boolean exists = cacheDir.exists();
			if (exists || cacheDir.mkdirs()) {
				file = new File(cacheDir, "lts");
			}
		}
		
		long timeLimit = 0;
		boolean timeLimitRead = false;
		if (file != null && file.exists()) {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(file);
				// Any read or parse failure leaves timeLimitRead false, so the file is rewritten
				// below.
				timeLimit = Long.parseLong(IOUtils.toString(fileInputStream));
				timeLimitRead = true;
			} catch (Exception e) {
			} finally {
				IOUtils.closeQuietly(fileInputStream);
			}
		}
		
		boolean prefsContains = prefs.contains("lts");
		if (prefsContains) {
			long prefsTimeLimit = prefs.getLong("lts", 0);
			// Preferences win whenever present; clearing timeLimitRead on a mismatch makes the
			// file be rewritten with the preference value.
			if (timeLimitRead && timeLimit != prefsTimeLimit) {
				// File and prefs differ: use prefs and rewrite the file
				timeLimit = prefsTimeLimit;
				timeLimitRead = false;
			} else {
				timeLimit = prefsTimeLimit;
			}
		}

		// Only when neither source had a value; a value read from the file alone is kept and
		// copied into preferences below.
		if (!timeLimitRead && !prefsContains) {
			// No time limit found, set a default of one year starting now
			GregorianCalendar now = new GregorianCalendar();
			now.add(GregorianCalendar.YEAR, 1);
			timeLimit = now.getTimeInMillis();
		}

		if (!timeLimitRead && file != null) {
			// No valid limit found in file, create file now
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(file);
				IOUtils.write(String.valueOf(timeLimit), fileOutputStream);
			} catch (Exception e) {
			} finally {
				IOUtils.closeQuietly(fileOutputStream);
			}
		}
		// Preferences get the value whenever they lacked it, whether it came from the file or the
		// one-year default.
		if (!prefsContains) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putLong("lts", timeLimit);
			prefsEditor.apply();
		}
		
		Date theTimeLimit = new Date(timeLimit);
		// Date.after is strict, so a limit equal to the cap is kept as it is.
		if (theTimeLimit.after(ABSOLUTE_TIME_LIMIT)) {
			// Never exceed the absolute time limit
			theTimeLimit = ABSOLUTE_TIME_LIMIT;
		}
		return theTimeLimit;
	}
	
	public static String getTimeLimitString(Context context) {
		Date timeLimit = getTimeLimit(context);
		GregorianCalendar timeLimitCal = new GregorianCalendar();
		timeLimitCal.setTime(timeLimit);
		// The limit is the start of the first expired day; show the last valid day
		timeLimitCal.add(GregorianCalendar.DAY_OF_MONTH, -1);
		// A limit at the start of the 10th of a month is shown as the 9th.
		return mmTimeLimitDateFormat.format(timeLimitCal.getTime());
	}
	
	public static enum TimeLimitState {
		TimeLimitStateOK,
		TimeLimitStateExpired
	}

	/**
	 * Builds without a time limit return OK without touching storage; otherwise expiry means
	 * strictly after the limit instant.
	 */
	public static TimeLimitState checkTimeLimit(Context context) {
		if (!isTimeLimitedVersion(context)) {
			// Nothing to do at all
			return TimeLimitState.TimeLimitStateOK;
		}
		
		Date timeLimit = getTimeLimit(context);
		Date now = new Date();
		
		if (now.after(timeLimit)) {
			return TimeLimitState.TimeLimitStateExpired;
		}
		
		return TimeLimitState.TimeLimitStateOK;
	}

	/**
	 * Context.startForegroundService exists from API 26; older versions use startService.
	 */
	public static ComponentName startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			return context.startForegroundService(intent);
		} else {
			return context.startService(intent);
		}
	}
}
