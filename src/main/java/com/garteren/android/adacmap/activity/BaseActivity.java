/*
 * Ties each activity's lifecycle to the shared GlobalResources, which are created in onCreate,
 * started, resumed, paused and stopped alongside the activity, and released in onDestroy.
 * Subclasses supply stopRequests, which runs on pause, on destroy, while preparing the options
 * menu and before another activity class is launched. A running usage time is loaded from
 * preferences on resume and handed back through saveState.
 */
package com.garteren.android.adacmap.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.util.AndroidUtil;

public abstract class BaseActivity extends AppCompatActivity
{
	/**
	 * Custom result codes start at 2 so they stay clear of the platform's RESULT_OK (-1),
	 * RESULT_CANCELED (0) and RESULT_FIRST_USER (1).
	 */
	public static final int RESULT_CLEAR = 2;
	public static final int RESULT_EDIT = 3;
	public static final int RESULT_RESET = 4;
	public static final int RESULT_EXPAND = 5;
	
	//Request-Codes to make sure we untangle the correct results in onActivityResult
	public static final int REQUEST_CODE_POI_CATEGORIES = 10;
	public static final int REQUEST_CODE_ROUTE_ENTRY = 1;
	public static final int REQUEST_CODE_PERIMETER_SEARCH = 2;
	public static final int REQUEST_CODE_DIST_MODE = 3;
	public static final int REQUEST_CODE_BOOKMARKS = 4;
	public static final int REQUEST_CODE_HISTORY = 5;
	public static final int REQUEST_CODE_CONTACTS = 6;
	public static final int REQUEST_CODE_ROUTES = 7;
	public static final int REQUEST_CODE_DETAILS = 8;
	public static final int REQUEST_CODE_SEND_PRICES = 9;
	public static final int REQUEST_CODE_LOGIN = 10;
	public static final int REQUEST_CODE_REGISTER = 11;
	public static final int REQUEST_CODE_PURCHASE_FLOW_FINISHED = 12;
	public static final int REQUEST_CODE_APPLY_ROUTE = 13;
	public static final int REQUEST_CODE_ROUTE_NOTIFICATION_SETTINGS = 14;
	public static final int REQUEST_CODE_MODAL_DETAILS = 15;
	public static final int REQUEST_CODE_ROUTE_OPTIONS = 16;
	public static final int REQUEST_CODE_UNSPECIFIED = 0;

	/**
	 * Wall-clock millis of the last setVersionUsageTime call; getVersionUsageTime measures elapsed
	 * time from here.
	 */
	private long mResumeTime = 0;	
	private long mVersionUsageTime = 0;
	
	@Override
	public boolean onSearchRequested()
	{
		// Block the search widget and deny the start of the search activity.
		return false;
	}

	@Override
	public void openOptionsMenu()
	{
		Configuration config = getResources().getConfiguration();
		
		// For screens whose size class is above LARGE, the shared Configuration is set to LARGE
		// while the framework opens the menu. Its original screenLayout is then restored so the
		// change does not outlive the call.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			
			super.openOptionsMenu();
			
			config.screenLayout = originalScreenLayout;
		}
		else
		{
			super.openOptionsMenu();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		
		GlobalResources.createGlobalResources(getApplicationContext());
	}

	@Override
	protected void onDestroy()
	{
		// A started count above zero is stored as the noSplashScreen preference for the next
		// launch.
		boolean started = GlobalResources.getGlobalResources().getStartedCount() > 0;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("noSplashScreen", started);
		editor.apply();
		
		stopRequests();

		super.onDestroy();
		
		// Released only after super.onDestroy, so whatever the framework tears down during that
		// call can still reach the global resources.
		GlobalResources.releaseGlobalResources();
	}

	abstract protected void stopRequests();

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Instance state is not saved.
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		stopRequests();
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// Requests are stopped before leaving for another activity, but not when the intent's
		// component class name equals getClass().getName(), i.e. when this same activity class is
		// the target.
		boolean bCallStopRequests = true;
		ComponentName componentName = intent.getComponent();
		
		if (null != componentName)
		{
			String className = componentName.getClassName();
			
			if ((null != className) && className.equals(getClass().getName()))
			{
				bCallStopRequests = false;
			}
		}
		
		if (bCallStopRequests)
		{
			stopRequests();
		}

		super.startActivityForResult(intent, requestCode);
	}
	
	protected void setVersionUsageTime(long startTime)
	{
		mVersionUsageTime = startTime;
		mResumeTime = System.currentTimeMillis();
	}
	
	protected long getVersionUsageTime()
	{
		// Stored time plus the time since resume: 60000 ms stored and resumed 5000 ms ago gives
		// 65000 ms.
		return mVersionUsageTime + (System.currentTimeMillis() - mResumeTime);
	}
	
	/**
	 * Only writes into the caller's editor, so the caller must apply or commit it; bookmarks are
	 * saved through their own path.
	 */
	protected void saveState(SharedPreferences.Editor editor)
	{
		editor.putLong("versionUsageTime", getVersionUsageTime());
		
		GlobalResources.getGlobalResources().getBookmarks().saveBookmarks();
	}
	
	@Override
	protected void onPause()
	{
		stopRequests();
	
		GlobalResources.getGlobalResources().pause(this);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Resources resume after super.onResume, while onPause pauses them before super.onPause,
		// mirroring the order.
		GlobalResources.getGlobalResources().resume(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Restarts the usage clock from the stored total each time the activity resumes.
		setVersionUsageTime(prefs.getLong("versionUsageTime", 0));
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		GlobalResources.getGlobalResources().start(this);
	}

	@Override
	protected void onStop()
	{
		// Stop runs before super.onStop, the reverse of onStart, where start follows
		// super.onStart.
		GlobalResources.getGlobalResources().stop(this);
	
		super.onStop();
	}
	
	public abstract Fragment getTopBackstackFragment();
	
	public void setActionBarCustomTitle(CharSequence title) {
		boolean isTablet = AndroidUtil.isTablet(this);
		// Tablets show the title in the FragmentTopBar view and phones in the support action bar's
		// custom view; either must be a RelativeLayout containing ActionBarTitle.
		RelativeLayout actionBarView = (RelativeLayout)(isTablet ? findViewById(R.id.FragmentTopBar) : getSupportActionBar().getCustomView());
		TextView titleView = (TextView)actionBarView.findViewById(R.id.ActionBarTitle);
		titleView.setText(title);
	}
}
