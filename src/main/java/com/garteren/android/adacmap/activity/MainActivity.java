/*
 * Hosts the map screen and everything around it. onCreate builds the view tree, a layered map
 * whose GL texture layer draws base-map vector tiles, traffic tiles, a remote POI image and vector
 * elements in that order, and the location, POI, route and traffic-warning managers. It then
 * restores the stored view and markers, wires the action bar, drawer and map controls, and acts on
 * the launch intent last. Menu choices, intents and map events open fragments in one container;
 * whether that back stack is empty decides if the map bar and drawer indicator show. Fragment
 * results return through onFragmentResult keyed by request code, and state goes to default shared
 * preferences on every pause and is read back at the next create. The style filter reads the
 * shared fields mMapTheme and mProgramActionThemes each time the base map filters its styles.
 */
package com.garteren.android.adacmap.activity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.garteren.android.adacmap.ADACPOICategory;
import com.garteren.android.adacmap.ADACPOISubCategory;
import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.POICategories;
import com.garteren.android.adacmap.POIRefresh;
import com.garteren.android.adacmap.ProgramActionDispatcher;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.data.AddressSupport;
import com.garteren.android.adacmap.dialogfragments.BaseDialogFragment;
import com.garteren.android.adacmap.dialogfragments.FragmentHostDialogFragment;
import com.garteren.android.adacmap.fragments.AboutViewFragment;
import com.garteren.android.adacmap.fragments.BaseFragment;
import com.garteren.android.adacmap.fragments.DetailViewFragment;
import com.garteren.android.adacmap.fragments.FCDSettingsFragment;
import com.garteren.android.adacmap.fragments.LoginContainerFragment;
import com.garteren.android.adacmap.fragments.POICategoriesFragment;
import com.garteren.android.adacmap.fragments.PerimeterSearchFragment;
import com.garteren.android.adacmap.fragments.RouteEntryFragment;
import com.garteren.android.adacmap.fragments.SettingsFragment;
import com.garteren.android.adacmap.fragments.StoredRoutesNotificationFragment;
import com.garteren.android.adacmap.fragments.TrafficWarningSettingsFragment;
import com.garteren.android.adacmap.manager.ADACMapsLocationManager;
import com.garteren.android.adacmap.manager.POIManager;
import com.garteren.android.adacmap.manager.RouteManager;
import com.garteren.android.adacmap.manager.TrafficWarningManager;
import com.garteren.android.adacmap.manager.URLManager;
import com.garteren.android.adacmap.mapextensions.ADACMapsRequestBuilder;
import com.garteren.android.adacmap.mapextensions.ADACMapsServerSettings;
import com.garteren.android.adacmap.mapextensions.AddressTooltip;
import com.garteren.android.adacmap.mapextensions.InrixLOSTileProducer;
import com.garteren.android.adacmap.mapextensions.ScaleView;
import com.garteren.android.adacmap.mapextensions.SearchMarker;
import com.garteren.android.adacmap.mapextensions.UserMarker;
import com.garteren.android.adacmap.service.TrafficWarningHelperService;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.util.FragmentBackStackMaintainer;
import com.garteren.android.adacmap.util.MembershipUtil;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;
import com.garteren.android.adacmap.widget.CheckableImageButton;
import com.garteren.android.adacmap.widget.FragmentContainerBorder;
import com.garteren.android.adacmap.widget.SearchBar;
import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.LayeredMapView;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.core.TouchEvent;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.GLTextureLayer;
import com.garteren.android.map.layer.GLVectorLayer;
import com.garteren.android.map.layer.LocationHelperLayer;
import com.garteren.android.map.layer.MapMoveLayer;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.remote.io.MapRPCClient;
import com.garteren.android.map.remote.layer.GLRemoteMapLayer;
import com.garteren.android.map.remote.layer.RemoteMapLayer;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.TooltipElement;
import com.garteren.android.vectormap.StylesFilter;
import com.garteren.android.vectormap.VectorTileProducer;
import com.google.firebase.FirebaseApp;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The program's start: the map with its layers and managers, the navigation drawer, the fragment
 * back stack and the handling of the intents the app and its services send here.
 */
public class MainActivity extends ADACMapsContext implements POIRefresh, MainMenuItemSelectionListener,
		SearchBar.SearchBarDelegate, ProgramActionDispatcher.OnProgramActionActivatedListener, URLManager.URLsChangedListener
{
	/**
	 * Boolean extras read by handleIntent in this order, and only the first one set is acted on;
	 * an intent carrying both the FCD and the traffic-warning settings flags opens only the FCD
	 * settings.
	 */
	public static final String EXTRA_SHOW_FCD_SETTINGS = "com.garteren.android.adacmap.SHOW_FCD_SETTINGS";
	public static final String EXTRA_SHOW_TRAFFICWARNING_SETTINGS = "com.garteren.android.adacmap.SHOW_TRAFFICWARNING_SETTINGS";
	public static final String EXTRA_SHOW_TRAFFICWARNINGS = "com.garteren.android.adacmap.SHOW_TRAFFICWARNINGS";
	/**
	 * If either the title or the body extra is present, handleIntent shows a dialog. Any non-null
	 * sound extra plays the default notification sound, whatever its value, and a missing title
	 * falls back to a fixed one.
	 */
	public static final String EXTRA_MESSAGE_TITLE = "com.garteren.android.adacmap.MESSAGE_TITLE";
	public static final String EXTRA_MESSAGE_BODY = "com.garteren.android.adacmap.MESSAGE_BODY";
	public static final String EXTRA_MESSAGE_SOUND = "com.garteren.android.adacmap.MESSAGE_SOUND";

	/**
	 * Fragment argument keys: the label and asset id go to AboutViewFragment, the POI id and
	 * address to DetailViewFragment. A POI id built from a remote-control URI has the form
	 * "[category:id]".
	 */
	private static final String EXTRA_LABEL = "com.garteren.android.adacmap.LABEL";
	private static final String EXTRA_ASSETID = "com.garteren.android.adacmap.ASSETID";
	private static final String EXTRA_POIID = "com.garteren.android.adacmap.POIID";
	private static final String EXTRA_ADDRESS = "com.garteren.android.adacmap.ADDRESS";

	/** Notification channels the services post to (FCDService, TrafficWarning*Service). */
	public static final String CHANNEL_SERVICES = "services";
	/**
	 * Created with high importance, while CHANNEL_SERVICES is created with low importance.
	 */
	public static final String CHANNEL_NOTIFICATIONS = "notifications";

	/** OSM zoom range of the vector tiles; internal level L is OSM zoom (18 - L). */
	private static final int MIN_OSM_ZOOM = 4;
	/**
	 * With this range, internal level 0 is OSM zoom 18 and level 14 is OSM zoom 4;
	 * applyRemoteControl converts the other way with the same subtraction.
	 */
	private static final int MAX_OSM_ZOOM = 18;
	/** Start view without stored state: Germany. */
	private static final double START_LONGITUDE = 10.45;
	/**
	 * Degrees. restoreMapState multiplies both by 100000 before converting, so 10.45 becomes
	 * 1045000 and 51.16 becomes 5116000.
	 */
	private static final double START_LATITUDE = 51.16;
	/**
	 * An internal level, also used as the fallback when a stored view has no zoom; by the 18 - L
	 * rule it shows OSM zoom 6.
	 */
	private static final double START_ZOOM = 12.0;

	/** The StauScanner offer is shown on every this many starts until the user has decided. */
	private static final int FCD_DIALOG_INTERVAL = 5;

	/**
	 * The map view from the layout; createMap attaches every layer and producer below to it.
	 */
	private LayeredMapView mMap;
	/**
	 * Both are built from one server URL. The RPC client is shared by the map view and the
	 * foreground layer's request builder.
	 */
	private MapRPCClient mRPCClient;
	private ADACMapsServerSettings mServerSettings;
	/**
	 * The texture layer owns the four producers; the filter on mBaseMapProducer is installed again
	 * whenever the set of active themes changes.
	 */
	private GLTextureLayer mTextureLayer;
	private VectorTileProducer mBaseMapProducer;
	private InrixLOSTileProducer mLOSTileProducer;
	private GLRemoteMapLayer mForegroundLayer;
	private GLVectorLayer mVectorLayer;
	private LocationHelperLayer mLocationHelperLayer;

	/**
	 * Created once in createManagers. The POI, route and location managers are shut down in
	 * onDestroy, and the getters at the end hand all of them out through ADACMapsContext.
	 */
	private ADACMapsLocationManager mLocationManager;
	private POIManager mPOIManager;
	private RouteManager mRouteManager;
	private TrafficWarningManager mTrafficWarningManager;
	private ProgramActionDispatcher mProgramActionDispatcher;

	private DrawerLayout mDrawerLayout;
	private ExpandableListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private MainMenu mMainMenu;
	/**
	 * Tracks the fragment back stack; its first-installed and last-removed callbacks show and hide
	 * mFragmentHost.
	 */
	private FragmentBackStackMaintainer mMaintainer;

	private ViewGroup mFragmentHost;
	private ViewGroup mMapOverlay;
	/**
	 * A custom action bar view that setupActionBarAndDrawer takes out of the layout; it holds the
	 * map search bar looked up in setupMapControls.
	 */
	private View mMapBar;
	private SearchBar mMapSearchBar;
	private ScaleView mScaleView;
	private View mActionBarShadow;
	/** The theme's action bar background */
	private Drawable mActionBarBackground;
	private CheckableImageButton mLocationButton;

	/**
	 * At most one of each exists; placing a new one first removes the old one from mVectorLayer.
	 * saveMapState persists the search and user markers, but not the perimeter tooltip.
	 */
	private SearchMarker mSearchMarker;
	private UserMarker mUserMarker;
	private AddressTooltip mPerimeterTooltip;

	/**
	 * Set once a stored view has been restored or the first center is chosen, and never reset
	 * here, so the initial centering happens once per activity instance.
	 */
	private boolean mInitialCenterSet = false;
	/**
	 * These mirror the main.* preferences: onCreate loads them and the setters at the end of the
	 * class write them back.
	 */
	private boolean mScaleViewVisible;
	private boolean mFlexibleZoomEnabled;
	private boolean mIdleTimerDisabled;
	private boolean mPersistentStateEnabled;
	private boolean mFullscreen = false;
	/**
	 * Listeners are notified on each real fullscreen change; setFullscreen iterates over a copy,
	 * so a listener may remove itself from inside its callback.
	 */
	private ArrayList<FullscreenToggleListener> mFullscreenToggleListeners = new ArrayList<FullscreenToggleListener>();

	/** The theme POIManager asks for, plus the categories of the active program actions. */
	private String mMapTheme = null;
	/**
	 * Each category is held once, so onProgramActionActivatedListener rebuilds the filter only
	 * when add or remove actually changes the set.
	 */
	private HashSet<String> mProgramActionThemes = new HashSet<String>();

	/** Runs once the login dialog reports RESULT_OK (request code 10). */
	private Runnable mPendingLoginAction = null;
	/**
	 * Set in onCreate when this start's count is a multiple of FCD_DIALOG_INTERVAL, and cleared
	 * once the offer has been shown.
	 */
	private boolean mOfferFCDDialog = false;
	/** True while the StauScanner offer is up; ResetDontShowDialogListener clears it. */
	boolean mDontShowDialogOnResume = false;

	/**
	 * Created with the constructing thread's looper. Follow-up screens are posted here so they run
	 * after the current callback has returned.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The default FirebaseApp from the project's google-services values (on a phone the
		// FirebaseInitProvider does it), before GlobalResources' RouteStore asks it for the token.
		FirebaseApp.initializeApp(this);
		// Firebase has to be initialized first, and super.onCreate follows only after that.
		super.onCreate(savedInstanceState);

		// Channels must exist before a service posts to them. Creating an existing channel id
		// again does not add a second channel, so repeating this on every create is harmless.
		createNotificationChannels();

		setContentView(R.layout.activity_main);

		// These flags are read before createMap and setupMapControls, because those methods use
		// mFlexibleZoomEnabled, mScaleViewVisible and mPersistentStateEnabled.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mScaleViewVisible = prefs.getBoolean("main.scaleViewVisible", true);
		mFlexibleZoomEnabled = prefs.getBoolean("main.flexibleZoomEnabled", true);
		mIdleTimerDisabled = prefs.getBoolean("main.idleTimerDisabled", false);
		mPersistentStateEnabled = prefs.getBoolean("main.persistentStateEnabled", true);

		mFragmentHost = (ViewGroup) findViewById(R.id.FragmentHost);
		mMapOverlay = (ViewGroup) findViewById(R.id.MapOverlay);
		mActionBarShadow = findViewById(R.id.ActionBarShadow);
		// Gives the shadow strip a vertical gradient from translucent black at the top to fully
		// transparent; setActionbarShadowEnabledOnPhone shows or hides it.
		mActionBarShadow.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0x40000000, 0x00000000 }));
		setupFragmentHost();

		// The order matters. The managers are given the finished map, and restoreMapState places
		// markers on mVectorLayer and uses mPersistentStateEnabled. Only after that can the action
		// bar and controls ask the route and location managers for their state.
		createMap();
		createManagers(prefs);
		restoreMapState(prefs);

		setupActionBarAndDrawer();
		setupMapControls();

		// Applies the stored flag to the window; the setter also writes the same value back to
		// preferences.
		setIdleTimerDisabled(mIdleTimerDisabled);

		// Only counts this start; the offer itself waits for onResume or for the URL list to
		// arrive.
		countFCDDialogStart(prefs);
		// Removed again in onDestroy. While registered, a change to the URL list can bring up an
		// offer that is already due.
		GlobalResources.getGlobalResources().getURLManager().addURLsChangedListener(this);

		// Runs last because the intent may open fragments, place markers or change the zoom, and
		// all of that needs the map, the managers and the back-stack maintainer to exist.
		handleIntent(getIntent());
	}

	private void createNotificationChannels()
	{
		// Notification channels exist only from API 26 on; on older versions nothing is created.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_SERVICES, "Dienste", NotificationManager.IMPORTANCE_LOW));
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_NOTIFICATIONS, "Verkehrswarnungen", NotificationManager.IMPORTANCE_HIGH));
		}
	}

	/**
	 * Phones show fragments over the whole map; tablets in a panel on the left with its own top bar.
	 */
	private void setupFragmentHost()
	{
		// Sizes below are dp converted to pixels. At a density of 2.0 the tablet panel is 800 px
		// wide with 16 px of padding.
		float density = getResources().getDisplayMetrics().density;
		FragmentContainerBorder border = new FragmentContainerBorder(this);
		if (AndroidUtil.isTablet(this)) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mFragmentHost.getLayoutParams();
			params.width = (int) (400 * density);
			params.gravity = Gravity.LEFT;
			mFragmentHost.setLayoutParams(params);
			// Only tablets make the panel's own top bar visible; on phones it keeps the visibility
			// the layout gives it.
			findViewById(R.id.FragmentTopBar).setVisibility(View.VISIBLE);
			border.setPadding((int) (8 * density));
			mFragmentHost.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
		}
		// Both form factors use the border drawable as the background, but only the tablet panel
		// gets padding.
		mFragmentHost.setBackgroundDrawable(border);
		AndroidUtil.swallowTouchEvents(mFragmentHost);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Map assembly
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Move layer (gestures, long press) at the bottom, above it one GL texture layer holding the base
	 * map, the traffic overlays, the POI image and the vector layer, and the location helper on top.
	 */
	private void createMap()
	{
		GlobalResources globalResources = GlobalResources.getGlobalResources();
		AsyncHttpClient httpClient = globalResources.getHttpClient();

		// Sets the zoom range before the map view and the producers below are created and used.
		CoordUtil.useOSMZoomLevels(MIN_OSM_ZOOM, MAX_OSM_ZOOM);

		mMap = (LayeredMapView) findViewById(R.id.Map);

		// A malformed constant URL cannot be recovered from at runtime. It is rethrown unchecked,
		// which ends onCreate.
		try {
			// The dynamic (session, RPC) and the static map image server are one server here.
			mServerSettings = new ADACMapsServerSettings(Globals.ADAC_MAPS_MAP_SERVER_URL, Globals.ADAC_MAPS_MAP_SERVER_URL);
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Invalid map server URL", e);
		}
		mRPCClient = new MapRPCClient(mServerSettings, httpClient);
		mMap.setRPCClient(mRPCClient);

		// A long press that has a non-null touch point array converts its first point from view
		// pixels to map units, drops the user marker there and consumes the event. Every other
		// event gets the default move handling.
		mMap.addLayer(new MapMoveLayer(this) {
			@Override
			public boolean onTouchEvent(TouchEvent event)
			{
				if (event.getAction() == TouchEvent.ACTION_LONGPRESS && event.getTouchPoints() != null) {
					Point point = map.getVisibleView().viewPix2SmartUnits(event.getTouchPoints()[0]);
					placeUserMarker(point);
					return true;
				}
				return super.onTouchEvent(event);
			}
		}, "move");

		// The vector layer is created before the producers because both tile producers are
		// constructed with it.
		mVectorLayer = new GLVectorLayer(mMap);
		mBaseMapProducer = new VectorTileProducer(this, httpClient, Globals.ADAC_MAPS_VECTOR_TILE_SERVER_URL, mVectorLayer, 0);
		// Installed once with false at creation; later changes to the theme set install a fresh
		// filter with true.
		mBaseMapProducer.setStylesFilter(new MapThemeFilter(), false);
		mLOSTileProducer = new InrixLOSTileProducer(httpClient, mVectorLayer, 50);
		mForegroundLayer = new GLRemoteMapLayer(new ADACMapsRequestBuilder(mServerSettings, true, mRPCClient, this), httpClient);

		// Producer order is drawing order: base map, traffic, POI image, markers and labels.
		mTextureLayer = new GLTextureLayer();
		// The texture layer is added to the map before it is given its producers.
		mMap.addLayer(mTextureLayer, "gl");
		mTextureLayer.addProducer(mBaseMapProducer);
		mTextureLayer.addProducer(mLOSTileProducer);
		mTextureLayer.addProducer(mForegroundLayer);
		mTextureLayer.addProducer(mVectorLayer);

		// Added after the texture layer, so it comes above it in the map's layer order.
		mLocationHelperLayer = new LocationHelperLayer();
		mMap.addLayer(mLocationHelperLayer, "location");
		mLocationHelperLayer.setFlexibleZoomEnabled(mFlexibleZoomEnabled);
		// ADACMapsLocationManager enables it while the map follows the location.
		mLocationHelperLayer.setEnabled(false);
	}

	private void createManagers(SharedPreferences prefs)
	{
		mLocationManager = new ADACMapsLocationManager(this);
		mPOIManager = new POIManager(this);
		mRouteManager = new RouteManager(this);
		mTrafficWarningManager = new TrafficWarningManager(this);
		// The dispatcher reports activation changes back to onProgramActionActivatedListener; the
		// listener is cleared again in onDestroy.
		mProgramActionDispatcher = new ProgramActionDispatcher(this);
		mProgramActionDispatcher.setOnProgramActionActivationStateChangedListener(this);
		// Seeds mProgramActionThemes from the program actions that are already selected, so their
		// styles are not disabled when the filter first runs.
		for (ADACPOISubCategory action : POICategories.getProgramActionCategories(this)) {
			if (action.getSelected())
				mProgramActionThemes.add(action.getCategory());
		}

		// Stored state is loaded only after all managers exist. This updatePOICategories call
		// passes true, while later calls from the categories screens pass false.
		mLocationManager.loadState(prefs);
		mRouteManager.loadState(prefs);
		mPOIManager.updatePOICategories(prefs, true);
	}

	/**
	 * Restores map view and markers from the keys PerimeterSearchFragment also reads, or shows
	 * the start view.
	 */
	private void restoreMapState(SharedPreferences prefs)
	{
		MapView targetView = mMap.getTargetView();
		// With persistence off, any stored view is ignored and the start view is shown, even if a
		// view exists in preferences.
		JSONObject mapView = mPersistentStateEnabled ? AndroidUtil.getJSONObjectFromPrefs(prefs, "mapView", null) : null;
		JSONObject center = mapView != null ? mapView.optJSONObject("center") : null;
		// Bulk mode brackets the zoom, heading and center changes, and the finally block ends it
		// even if one of the setters throws.
		targetView.startBulkMode();
		try {
			// A stored view counts only if its center has numeric x and y. optDouble gives NaN for
			// a missing key, so a view without center coordinates falls back to the start view.
			if (center != null && !Double.isNaN(center.optDouble("x")) && !Double.isNaN(center.optDouble("y"))) {
				// A missing zoom uses START_ZOOM and a missing heading uses 0.
				targetView.setZoom(mapView.optDouble("zoom", START_ZOOM));
				targetView.setHeading(mapView.optDouble("heading", 0));
				targetView.setCenter(new Point(center.optDouble("x"), center.optDouble("y")));
				// The stored view wins over the first location fix.
				setInitialCenterSet();
			} else {
				targetView.setZoom(START_ZOOM);
				// The start center is given in degrees scaled by 100000, then converted into map
				// units.
				targetView.setCenter(CoordUtil.geoDecimal2SmartUnit(new Point(START_LONGITUDE * 100000, START_LATITUDE * 100000)));
			}
		} finally {
			targetView.endBulkMode();
		}

		// Markers are restored only with persistence on, matching the stored-view check above.
		if (!mPersistentStateEnabled)
			return;
		JSONObject searchMarker = AndroidUtil.getJSONObjectFromPrefs(prefs, "searchMarker", null);
		// A stored search marker is restored only together with its address object. It is placed
		// without opening its tooltip and without moving the map.
		if (searchMarker != null && searchMarker.optJSONObject("address") != null) {
			placeSearchMarker(new Point(searchMarker.optDouble("x"), searchMarker.optDouble("y")), searchMarker.optJSONObject("address"), false);
		}
		JSONObject userMarker = AndroidUtil.getJSONObjectFromPrefs(prefs, "userMarker", null);
		// A user marker needs both coordinates. Unlike placeUserMarker, this adds it without
		// opening its tooltip.
		if (userMarker != null && !Double.isNaN(userMarker.optDouble("x")) && !Double.isNaN(userMarker.optDouble("y"))) {
			mUserMarker = new UserMarker(this, new Point(userMarker.optDouble("x"), userMarker.optDouble("y")));
			mVectorLayer.add(mUserMarker, 80);
		}
	}

	/**
	 * Map view, markers, the managers' state and BaseActivity's usage time, written on every pause.
	 */
	private void saveAllState()
	{
		// All parts go into one editor; apply commits it asynchronously, so onPause does not wait
		// for the disk write.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		saveState(editor);
		mLocationManager.saveState(editor);
		mRouteManager.saveState(editor);
		// The prefix map.searchBar. matches the one loadState uses in setupMapControls; the two
		// must stay the same for the search text to come back.
		mMapSearchBar.saveState(editor, "map.searchBar.");
		saveMapState(editor);
		editor.apply();
	}

	/**
	 * The map view and the markers, in the keys PerimeterSearchFragment reads.
	 */
	private void saveMapState(SharedPreferences.Editor editor)
	{
		// Writes on every call, whatever mPersistentStateEnabled says; only the reading side
		// honours that flag.
		try {
			MapView targetView = mMap.getTargetView();
			JSONObject center = new JSONObject();
			center.put("x", targetView.getCenter().getX());
			center.put("y", targetView.getCenter().getY());
			JSONObject mapView = new JSONObject();
			mapView.put("center", center);
			mapView.put("zoom", targetView.getZoom());
			mapView.put("heading", targetView.getHeading());
			editor.putString("mapView", mapView.toString());
			// When a marker is absent its key is removed, so the next restore cannot bring back a
			// marker from an older session.
			if (mSearchMarker != null) {
				JSONObject marker = pointToJSON(mSearchMarker.getLocation());
				marker.put("address", mSearchMarker.getAddress());
				editor.putString("searchMarker", marker.toString());
			} else {
				editor.remove("searchMarker");
			}
			// A JSONException skips only what follows it; anything already put into the editor,
			// such as mapView, is kept.
			if (mUserMarker != null)
				editor.putString("userMarker", pointToJSON(mUserMarker.getLocation()).toString());
			else
				editor.remove("userMarker");
		} catch (JSONException e) {
			Log.e("map", "Storing map state failed", e);
		}
	}

	/**
	 * Builds the {x, y} object that restoreMapState reads back. put throws JSONException for NaN
	 * or infinite values, and saveMapState catches it.
	 */
	private static JSONObject pointToJSON(Point point) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("x", point.getX());
		json.put("y", point.getY());
		return json;
	}

	/**
	 * Green zones and program actions switch vector styles that carry a "theme" key; styles of
	 * other themes are disabled.
	 */
	private class MapThemeFilter implements StylesFilter
	{
		@Override
		public void filterStyles(JSONObject styles)
		{
			// Styles are held in the array under "s"; without that array nothing is filtered.
			JSONArray list = styles.optJSONArray("s");
			if (list == null)
				return;
			for (int i = 0; i < list.length(); i++) {
				JSONObject style = list.optJSONObject(i);
				// Styles without a theme are never touched. With mMapTheme "a" and program themes
				// {"b"}, a style of theme "c" is disabled while "a" and "b" stay as they are. This
				// pass only sets disabled; it never clears it.
				String theme = style != null ? style.optString("theme", null) : null;
				if (theme != null && !theme.equals(mMapTheme) && !mProgramActionThemes.contains(theme)) {
					try {
						style.put("disabled", true);
					} catch (JSONException e) {
						// cannot happen for a boolean
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Action bar, drawer, map controls
	////////////////////////////////////////////////////////////////////////////////

	private void setupActionBarAndDrawer()
	{
		ActionBar actionBar = getSupportActionBar();
		// Reads the drawable of the theme's action bar style so setActionBarBackground can put it
		// back later; the typed array is recycled once the drawable has been taken.
		TypedArray barStyle = obtainStyledAttributes(null, androidx.appcompat.R.styleable.ActionBar, androidx.appcompat.R.attr.actionBarStyle, 0);
		mActionBarBackground = barStyle.getDrawable(androidx.appcompat.R.styleable.ActionBar_background);
		barStyle.recycle();
		// The title is off and the custom view is on, because the custom view area holds the map
		// bar or a fragment's title.
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_action_menue);

		mMapBar = findViewById(R.id.MapBar);
		((ViewGroup) mMapBar.getParent()).removeView(mMapBar);
		mMapBar.setVisibility(View.VISIBLE);
		// At this point mMaintainer is still null, so getTopBackstackFragment returns null and the
		// map bar is always installed.
		showMapActionBar();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
		mDrawerList = (ExpandableListView) findViewById(R.id.DrawerList);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_action_menue,
				R.string.main_drawer_open, R.string.main_drawer_close);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		mMainMenu = new MainMenu(mDrawerList, this);
		mMainMenu.setNavigationState(MainMenu.NAVIGATION_STATE_MAP);

		// Created after the drawer toggle, which it is given, and before the listeners below are
		// attached.
		mMaintainer = new FragmentBackStackMaintainer(getSupportFragmentManager(), this, mDrawerToggle, false, false);
		// Fragment titles are routed to setActionBarCustomTitle instead of the default title.
		mMaintainer.setActionBarTitleDelegate(new FragmentBackStackMaintainer.ActionBarTitleDelegate() {
			@Override
			public void setActionBarTitle(CharSequence title)
			{
				setActionBarCustomTitle(title);
			}
		});
		// The host is shown when the first fragment arrives. When the last one goes, the host is
		// hidden and the menu state, the drawer indicator, the home icon and the map bar are all
		// reset.
		mMaintainer.setOnFirstFragmentInstalledListener(new FragmentBackStackMaintainer.OnFirstFragmentInstalledListener() {
			@Override
			public void onFirstFragmentInstalled(Fragment fragment)
			{
				mFragmentHost.setVisibility(View.VISIBLE);
			}
		});
		mMaintainer.setOnLastFragmentRemovedListener(new FragmentBackStackMaintainer.OnLastFragmentRemovedListener() {
			@Override
			public void onLastFragmentRemoved(Fragment fragment)
			{
				// Back on the map screen
				mFragmentHost.setVisibility(View.GONE);
				mMainMenu.setNavigationState(MainMenu.NAVIGATION_STATE_MAP);
				mDrawerToggle.setDrawerIndicatorEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_menue);
				showMapActionBar();
			}
		});
	}

	private void showMapActionBar()
	{
		// On a tablet with a fragment on the back stack, the map bar is left off. In every other
		// case it fills the whole custom area.
		if (AndroidUtil.isTablet(this) && getTopBackstackFragment() != null)
			return;
		getSupportActionBar().setCustomView(mMapBar, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		// The themed background shows unless a phone has a route: a phone with a route gets the
		// plain white background, while a tablet always gets the themed one.
		setActionBarBackground(mRouteManager == null || !mRouteManager.haveRoute() || AndroidUtil.isTablet(this));
	}

	private void setupMapControls()
	{
		mMapSearchBar = (SearchBar) mMapBar.findViewById(R.id.MapSearchBar);
		mMapSearchBar.setADACMapsContext(this);
		mMapSearchBar.setDelegate(this);
		mMapSearchBar.setDisplayResultInTextView(true);
		// The saved search text is loaded only with persistence on.
		if (mPersistentStateEnabled)
			mMapSearchBar.loadState(PreferenceManager.getDefaultSharedPreferences(this), "map.searchBar.");

		mScaleView = (ScaleView) findViewById(R.id.ScaleView);
		// The scale view follows mMap until onDestroy detaches it.
		mScaleView.setSource(mMap);
		mScaleView.setVisibility(mScaleViewVisible ? View.VISIBLE : View.GONE);

		mLocationButton = (CheckableImageButton) findViewById(R.id.LocationButton);
		mLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onLocationButtonClicked();
			}
		});
		// Gives the button its first look from the location manager's restored state.
		onLocatingStateChanged();

		findViewById(R.id.FullscreenButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				setFullscreen(!mFullscreen);
			}
		});
	}

	/**
	 * Off, follow, follow with heading, off again.
	 */
	private void onLocationButtonClicked()
	{
		// Permission is requested first. If checkLocationStatus then returns false, the mode stays
		// unchanged and the button is not updated.
		GlobalResources.getGlobalResources().requestLocationPermission();
		if (!mLocationManager.checkLocationStatus())
			return;
		// From off, the first press turns on follow, the second adds heading, and the third turns
		// off heading and then follow, which brings the mode back to off.
		if (!mLocationManager.getFollow()) {
			mLocationManager.setFollow(true);
		} else if (!mLocationManager.getUpdateHeading()) {
			mLocationManager.setUpdateHeading(true);
		} else {
			mLocationManager.setUpdateHeading(false);
			mLocationManager.setFollow(false);
		}
		onLocatingStateChanged();
	}

	@Override
	public void onLocatingStateChanged()
	{
		// This can run before setupMapControls has set the button; in that case nothing happens.
		if (mLocationButton == null)
			return;
		boolean follow = mLocationManager.getFollow();
		boolean heading = mLocationManager.getUpdateHeading();
		mLocationButton.setChecked(follow);
		// Heading mode and plain follow get different opaque tints. Heading is checked first, so
		// it wins when both are on.
		if (heading)
			mLocationButton.setColorFilter(0xFF00A000, PorterDuff.Mode.SRC_ATOP);
		else if (follow)
			mLocationButton.setColorFilter(0xFF0060FF, PorterDuff.Mode.SRC_ATOP);
		else
			mLocationButton.clearColorFilter();
	}

	private void setFullscreen(boolean fullscreen)
	{
		// A call with the current value does nothing and notifies no listener.
		if (mFullscreen == fullscreen)
			return;
		mFullscreen = fullscreen;
		if (fullscreen) {
			getSupportActionBar().hide();
			// Only a visible host is hidden, and it is hidden as INVISIBLE. That lets leaving
			// fullscreen tell it apart from a host that is GONE because no fragment is open.
			if (mFragmentHost.getVisibility() == View.VISIBLE)
				AndroidUtil.hideViewAnimated(mFragmentHost, View.INVISIBLE);
			AndroidUtil.hideViewAnimated(mLocationButton, View.INVISIBLE);
		} else {
			getSupportActionBar().show();
			if (mFragmentHost.getVisibility() == View.INVISIBLE)
				AndroidUtil.showViewAnimated(mFragmentHost);
			AndroidUtil.showViewAnimated(mLocationButton);
		}
		for (FullscreenToggleListener listener : new ArrayList<FullscreenToggleListener>(mFullscreenToggleListeners)) {
			if (fullscreen)
				listener.onEnterFullscreen();
			else
				listener.onLeaveFullscreen();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			// The home button opens or closes the drawer while the drawer indicator shows, and
			// works as back once the indicator has been turned off.
			if (mDrawerToggle.isDrawerIndicatorEnabled()) {
				if (mDrawerLayout.isDrawerOpen(mDrawerList))
					mDrawerLayout.closeDrawer(mDrawerList);
				else
					mDrawerLayout.openDrawer(mDrawerList);
			} else {
				onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Back deals with the first thing it finds in this order: the drawer, the search-bar
		// popup, fullscreen, then a tooltip open on the bare map. Only after all of those does the
		// default handling run.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else if (SearchBar.isActiveSearchBarSpecialOptionsPopupVisible(this)) {
			SearchBar.dismissActiveSearchBarSpecialOptionsPopup(this);
		} else if (mFullscreen) {
			setFullscreen(false);
		} else if (getSupportFragmentManager().getBackStackEntryCount() == 0 && mVectorLayer.getOpenTooltip() != null) {
			mVectorLayer.closeTooltip();
		} else {
			super.onBackPressed();
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Lifecycle
	////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent keeps getIntent current; handleIntent then replaces it with a plain intent.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mTrafficWarningManager.onResume();
		// Runs on every resume, but the offer shows at most once per start because
		// showFCDDialogIfDue clears mOfferFCDDialog.
		showFCDDialogIfDue();
	}

	@Override
	protected void onPause()
	{
		// State is saved on every pause, not only when finishing, and before the traffic-warning
		// manager pauses and super runs.
		saveAllState();
		mTrafficWarningManager.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Removes the listeners registered in onCreate so the destroyed activity is no longer
		// called back. The shutdown flags differ: true for the POI and route managers, false for
		// the location manager.
		mMainMenu.onDestroy();
		mDrawerLayout.removeDrawerListener(mDrawerToggle);
		mProgramActionDispatcher.setOnProgramActionActivationStateChangedListener(null);
		GlobalResources.getGlobalResources().getURLManager().removeURLsChangedListener(this);
		mScaleView.setSource((LayeredMap) null);
		mPOIManager.shutdown(true);
		mRouteManager.shutdown(true);
		mLocationManager.shutdown(false);
		super.onDestroy();
	}

	@Override
	protected void stopRequests()
	{
		// The route manager may still be null here; then only the active search is cancelled.
		if (mRouteManager != null)
			mRouteManager.stop();
		SearchBar activeSearchBar = SearchBar.getActiveSearchBar(this);
		if (activeSearchBar != null)
			activeSearchBar.cancelSearch();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 0 is treated as the location request. Only a granted first result is passed
		// on; a denial or an empty result array does nothing.
		if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			GlobalResources.getGlobalResources().onLocationPermissionGranted();
	}

	////////////////////////////////////////////////////////////////////////////////
	// Intents
	////////////////////////////////////////////////////////////////////////////////

	private void handleIntent(Intent intent)
	{
		if (intent == null)
			return;
		// Only the first of these three flags is acted on. The message and the data URI are
		// handled independently, so one intent can open settings and also show a message.
		if (intent.getBooleanExtra(EXTRA_SHOW_FCD_SETTINGS, false)) {
			startFCDSettings();
		} else if (intent.getBooleanExtra(EXTRA_SHOW_TRAFFICWARNING_SETTINGS, false)) {
			// The traffic-warning settings replace the whole back stack and open without a result.
			clearFragmentBackStack();
			startMenuFragment(new TrafficWarningSettingsFragment(), "TrafficWarningSettingsFragment", -1);
		} else if (intent.getBooleanExtra(EXTRA_SHOW_TRAFFICWARNINGS, false)) {
			TrafficWarningHelperService.refreshTrafficWarnings(this, false, true);
		}

		if (intent.hasExtra(EXTRA_MESSAGE_TITLE) || intent.hasExtra(EXTRA_MESSAGE_BODY))
			showPushMessage(intent);

		// Any data URI is treated as a remote-control URI.
		if (intent.getData() != null)
			applyRemoteControl(intent.getData());

		// Handled once: a recreated activity must not act on it again.
		setIntent(new Intent(this, MainActivity.class));
	}

	private void showPushMessage(Intent intent)
	{
		// The sound extra is used only as a switch; its value does not pick the sound.
		String sound = intent.getStringExtra(EXTRA_MESSAGE_SOUND);
		if (sound != null) {
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// Nothing plays when there is no default notification URI or no ringtone for it.
			if (soundUri != null && RingtoneManager.getRingtone(this, soundUri) != null)
				RingtoneManager.getRingtone(this, soundUri).play();
		}
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		String title = intent.getStringExtra(EXTRA_MESSAGE_TITLE);
		builder.setTitle(title != null ? title : "Stau-Alarm");
		builder.setMessage(intent.getStringExtra(EXTRA_MESSAGE_BODY));
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	/**
	 * A navigator remote-control URI: POI categories, a destination, a POI, a route and the view
	 * to open. Its coordinates are degrees; addresses here are in app Mercator.
	 */
	private void applyRemoteControl(Uri uri)
	{
		RemoteControlOptions options;
		// An invalid URI is logged and ignored, and nothing on the map changes.
		try {
			options = new RemoteControlOptions(uri);
		} catch (IllegalStateException e) {
			Log.e("map", "Invalid remote control URI " + uri, e);
			return;
		}

		String[] categories = options.getPOICategories();
		// The named categories are only added to the selection; categories the URI does not name
		// keep their current state.
		if (categories != null)
			selectPOICategories(Arrays.asList(categories));

		// The destination's degrees are converted in place before its point is taken.
		JSONObject destination = degreesToMercator(options.getDestination());
		if (destination != null) {
			Point point = AddressSupport.smartUnitPointOfAddress(destination);
			placeSearchMarker(point, destination, true);
			// A negative zoom means none was given. A zoom of 15 becomes internal level 3; results
			// outside 0 through CoordUtil.MAX_ZOOM_LEVEL are clamped, so 20 gives -2 and then 0.
			if (options.getDestinationZoom() >= 0)
				mMap.getTargetView().setZoom(Math.max(0, Math.min(CoordUtil.MAX_ZOOM_LEVEL, MAX_OSM_ZOOM - options.getDestinationZoom())));
		}

		JSONObject poiData = options.getPOIData();
		// A POI opens a modal detail view and handling stops here, so the route and view parts of
		// the same URI are ignored.
		if (poiData != null) {
			DetailViewFragment fragment = new DetailViewFragment();
			Bundle args = new Bundle();
			// Category "x" with id "7" gives "[x:7]"; optString turns missing values into empty
			// strings.
			args.putString(EXTRA_POIID, "[" + poiData.optString("category") + ":" + poiData.optString("id") + "]");
			fragment.setArguments(args);
			fragment.setModal(true, true);
			startMenuFragment(fragment, "DetailViewFragment", REQUEST_CODE_MODAL_DETAILS);
			return;
		}

		JSONObject route = options.getRoute();
		switch (options.getView()) {
		case LIST:
			onMainMenuItemSelected(R.id.perimetersearch);
			break;
		case ROUTE:
			// Each station is converted in place before the route is applied. Stations without
			// Point1_X are left as they are.
			if (route != null) {
				JSONArray stations = route.optJSONArray("stations");
				for (int i = 0; stations != null && i < stations.length(); i++)
					degreesToMercator(stations.optJSONObject(i));
				getRouteManager().applyRoute(route);
				// The entry screen geocodes rows without coordinates, such as the current location.
				clearFragmentBackStack();
				startMenuFragment(new RouteEntryFragment(), "RouteEntryFragment", REQUEST_CODE_ROUTE_ENTRY);
			} else {
				// Without a route, this falls back to the routing menu entry, which shows either
				// the waypoint list or an empty entry screen.
				onMainMenuItemSelected(R.id.routing);
			}
			break;
		// Any other view closes all fragments and leaves the map showing.
		default:
			clearFragmentBackStack();
			break;
		}
	}

	private static JSONObject degreesToMercator(JSONObject address)
	{
		// Null input, or an address without Point1_X, is returned unchanged. Otherwise the object
		// is changed in place and also returned.
		if (address == null || !address.has("Point1_X"))
			return address;
		// Degrees are scaled by 100000, as for the start view, before the conversion to Mercator.
		Point mercator = CoordUtil.geoDecimal2Mercator(new Point(address.optDouble("Point1_X") * 100000, address.optDouble("Point1_Y") * 100000));
		try {
			address.put("Point1_X", mercator.getX());
			address.put("Point1_Y", mercator.getY());
		} catch (JSONException e) {
			throw new IllegalStateException("Unexpected JSONException", e);
		}
		return address;
	}

	/**
	 * Selects the sub-categories with these category names; categories for members stay off
	 * while use is restricted.
	 */
	private void selectPOICategories(List<String> categories)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Read once before the loop. While it is false, restricted sub-categories are selected
		// like any other.
		boolean restricted = GlobalResources.getGlobalResources().getMembershipUtil().isUseRestricted();
		for (ADACPOICategory category : POICategories.getPOICategories(this)) {
			for (ADACPOISubCategory subCategory : category.getSubCategories()) {
				if (categories.contains(subCategory.getCategory()) && !(restricted && subCategory.getRestricted()))
					subCategory.saveSelected(true, editor);
			}
		}
		// The selection is saved first; the POI manager then reads the categories back from
		// preferences.
		editor.apply();
		getPOIManager().updatePOICategories(prefs, false);
	}

	////////////////////////////////////////////////////////////////////////////////
	// StauScanner offer
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * fcdDialogCount counts the starts; FCDSettingsFragment sets -1 once the user has decided.
	 */
	private void countFCDDialogStart(SharedPreferences prefs)
	{
		// With a stored count of 4, this start stores 5, and because 5 is a multiple of
		// FCD_DIALOG_INTERVAL the offer becomes due; counts 6 to 9 do not make it due. A negative
		// count, or FCD already enabled, stops the counting, so no offer is made.
		int count = prefs.getInt("fcdDialogCount", 0);
		if (count < 0 || GlobalResources.isFCDEnabled(this))
			return;
		count++;
		prefs.edit().putInt("fcdDialogCount", count).apply();
		mOfferFCDDialog = count % FCD_DIALOG_INTERVAL == 0;
	}

	private void showFCDDialogIfDue()
	{
		// Due at most once per start, and not while an earlier offer is still open.
		if (!mOfferFCDDialog || mDontShowDialogOnResume)
			return;
		// Without the fcd-service URL the offer waits; onURLsChanged tries again when the list
		// arrives.
		if (GlobalResources.getGlobalResources().getURLManager().getString("fcd-service") == null)
			return;
		// Both flags are set before show, so a resume or a URL update while the dialog is open
		// does not show a second one.
		mOfferFCDDialog = false;
		mDontShowDialogOnResume = true;
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setTitle("StauScanner");
		builder.setMessage("Helfen Sie mit, Staus schneller zu erkennen: Der StauScanner übermittelt Ihre Position anonym. Sie können ihn in den Einstellungen einschalten.");
		builder.setPositiveButton("Einstellungen", new FcdSettingsClickListener(this));
		builder.setNegativeButton("Später", null);
		builder.setOnDismissListener(new ResetDontShowDialogListener(this));
		builder.show();
	}

	/** The URL list arrives after the start; only then can a due offer show. */
	@Override
	public void onURLsChanged(JSONObject URLs)
	{
		showFCDDialogIfDue();
	}

	void startFCDSettings()
	{
		// Also reached from handleIntent. The stack is cleared so the settings open as the only
		// fragment, without a result.
		clearFragmentBackStack();
		startMenuFragment(new FCDSettingsFragment(), "FCDSettingsFragment", -1);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Drawer entries
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onMainMenuItemSelected(int entryId)
	{
		// The drawer closes for every entry, including ids that end up returning false.
		mDrawerLayout.closeDrawer(mDrawerList);
		final MembershipUtil membershipUtil = GlobalResources.getGlobalResources().getMembershipUtil();

		if (entryId == R.id.map) {
			clearFragmentBackStack();
		} else if (entryId == R.id.perimetersearch) {
			clearFragmentBackStack();
			// The list starts from the map's current center and markers.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// commit, not apply, writes synchronously, so the preferences already hold the current
			// map state when PerimeterSearchFragment reads them.
			saveMapState(editor);
			editor.commit();
			getRouteManager().setRouteAsActivityDataIfRoutePOIsEnabled();
			startMenuFragment(new PerimeterSearchFragment(), "PerimeterSearchFragment", REQUEST_CODE_PERIMETER_SEARCH);
			mMainMenu.setNavigationState(MainMenu.NAVIGATION_STATE_PERIMETER_SEARCH);
		} else if (entryId == R.id.selection) {
			clearFragmentBackStack();
			// A pending login action is dropped, because the categories screen's result goes
			// through the same case in onFragmentResult that runs that action.
			mPendingLoginAction = null;
			startMenuFragment(new POICategoriesFragment(), "POICategoriesFragment", REQUEST_CODE_POI_CATEGORIES);
			mMainMenu.setNavigationState(MainMenu.NAVIGATION_STATE_POI_OPTIONS);
		} else if (entryId == R.id.routing) {
			clearFragmentBackStack();
			// With a route, the waypoint list is shown instead of an empty entry screen.
			if (getRouteManager().haveRoute())
				getRouteManager().showWayPointList();
			else
				startMenuFragment(new RouteEntryFragment(), "RouteEntryFragment", REQUEST_CODE_ROUTE_ENTRY);
			mMainMenu.setNavigationState(MainMenu.NAVIGATION_STATE_ROUTE);
		} else if (entryId == R.id.route_notifications) {
			// Opens at once or, while use is restricted, only after a successful login through
			// mPendingLoginAction.
			Runnable openRouteNotifications = new Runnable() {
				@Override
				public void run()
				{
					clearFragmentBackStack();
					startMenuFragment(new StoredRoutesNotificationFragment(), "StoredRoutesNotificationFragment", -1);
				}
			};
			if (membershipUtil.isUseRestricted())
				showLoginScreen(openRouteNotifications);
			else
				openRouteNotifications.run();
		} else if (entryId == R.id.help) {
			startAboutView("Hilfe", "help");
		} else if (entryId == R.id.privacy) {
			startAboutView("Datenschutzhinweis", "privacy");
		} else if (entryId == R.id.about) {
			startAboutView(Globals.isGasPriceVersion(this) ? "Über ADAC Spritpreise" : "Über ADAC Maps", "about");
		} else if (entryId == R.id.more_offerings) {
			startAboutView("Weitere mobile Angebote", "more-offerings");
		} else if (entryId == R.id.emergency_numbers) {
			startAboutView("Notrufnummern", "emergency-numbers");
		} else if (entryId == R.id.contact) {
			startAboutView("Feedback", "feedback");
		} else if (entryId == R.id.settings) {
			clearFragmentBackStack();
			startMenuFragment(new SettingsFragment(), "SettingsFragment", -1);
		} else if (entryId == R.id.login) {
			// The same entry logs in or logs out, depending on isUseRestricted.
			if (membershipUtil.isUseRestricted())
				showLoginScreen(null);
			else
				membershipUtil.logout();
		} else {
			// Unknown ids return false and open nothing.
			return false;
		}
		return true;
	}

	private void startAboutView(String label, String assetId)
	{
		AboutViewFragment fragment = new AboutViewFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_LABEL, label);
		args.putString(EXTRA_ASSETID, assetId);
		fragment.setArguments(args);
		// Each about page replaces the whole stack and opens without a result.
		clearFragmentBackStack();
		startMenuFragment(fragment, "AboutViewFragment", -1);
	}

	/**
	 * A root fragment opened from the menu keeps the drawer indicator. A negative request code
	 * starts it without a result.
	 */
	private void startMenuFragment(BaseFragment fragment, String tag, int requestCode)
	{
		fragment.setMenuInvoked(true);
		// The perimeter search passes its request code and gets a result back; settings pass -1
		// and get none.
		if (requestCode >= 0)
			startFragmentForResult(fragment, tag, requestCode, true);
		else
			startFragment(fragment, tag, true);
	}

	/**
	 * The login runs in a dialog, as in LoginHandlingFragment; the action follows a successful
	 * login only.
	 */
	private void showLoginScreen(Runnable onSuccess)
	{
		// A new call replaces any earlier pending action; null means nothing follows the login.
		mPendingLoginAction = onSuccess;
		LoginContainerFragment fragment = new LoginContainerFragment();
		// The login code is set on the inner fragment, while the wrapper dialog is started with
		// REQUEST_CODE_UNSPECIFIED.
		fragment.setRequestCode(REQUEST_CODE_LOGIN);
		fragment.setStartForResult(true);
		startDialogFragmentForResult(new FragmentHostDialogFragment(fragment), "FragmentHostDialogFragment", REQUEST_CODE_UNSPECIFIED);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Fragments and results
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public void startFragment(BaseFragment fragment, String tag, boolean canAddToBackstack)
	{
		// All fragments share one container. add, not replace, keeps the fragments underneath in
		// place.
		fragment.setHostViewId(R.id.FragmentContainer);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.FragmentContainer, fragment, tag);
		// A fragment added without a back stack entry would stay through clearFragmentBackStack,
		// which only pops entries; every call in this class passes true.
		if (canAddToBackstack)
			transaction.addToBackStack(tag);
		transaction.commit();
	}

	@Override
	public void startFragmentForResult(BaseFragment fragment, String tagSuffix, int requestCode, boolean canAddToBackstack)
	{
		// The request code and result flag are set before the transaction is committed.
		fragment.setRequestCode(requestCode);
		fragment.setStartForResult(true);
		// The back stack entry is named after the tag (RoutesFragment looks for its own name).
		startFragment(fragment, tagSuffix, canAddToBackstack);
	}

	@Override
	public void startDialogFragmentForResult(BaseDialogFragment fragment, String tag, int requestCode)
	{
		fragment.setRequestCode(requestCode);
		fragment.show(getSupportFragmentManager(), tag);
	}

	public void clearFragmentBackStack()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Pops every entry including the first, and leaves an empty stack alone. The pop is
		// asynchronous, but pending operations run in order, so a fragment committed right after
		// still lands on a cleared stack.
		if (fragmentManager.getBackStackEntryCount() > 0)
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public Fragment getTopBackstackFragment()
	{
		// Null until setupActionBarAndDrawer has created the maintainer.
		return mMaintainer != null ? mMaintainer.getTopBackstackFragment() : null;
	}

	@Override
	public Fragment getTopMostFragment()
	{
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// Walks back from the most recently added fragment, skipping null entries and fragments
		// that are being removed. Shown dialog fragments are in this list too.
		for (int i = fragments.size() - 1; i >= 0; i--) {
			Fragment fragment = fragments.get(i);
			if (fragment != null && fragment.isAdded() && !fragment.isRemoving())
				return fragment;
		}
		return null;
	}

	/**
	 * Results of fragments and dialogs started here with no fragment of their own to report to.
	 * Follow-up screens are opened after the reporting fragment has left.
	 */
	public void onFragmentResult(int requestCode, int resultCode)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		switch (requestCode) {
		case REQUEST_CODE_ROUTE_ENTRY:
			// The route starts only on OK, with the tablet check passed as its flag.
			if (resultCode == Activity.RESULT_OK)
				getRouteManager().start(AndroidUtil.isTablet(this));
			break;
		case REQUEST_CODE_PERIMETER_SEARCH:
			// Runs for every result code, so the chosen row and the refresh flag are handled
			// whatever result the list returned.
			showPerimeterPOI(prefs);
			if (prefs.getBoolean("perimeterSearch.globalPOIRefreshNeeded", false)) {
				prefs.edit().remove("perimeterSearch.globalPOIRefreshNeeded").apply();
				// The minimum refresh time is set to now before the global refresh is requested.
				GlobalResources.getGlobalResources().setMinRequiredPOIRefreshTime(System.currentTimeMillis());
				GlobalResources.getGlobalResources().refreshPOIs();
			}
			if (resultCode == Activity.RESULT_OK)
				postRouteEntry();
			break;
		case REQUEST_CODE_ROUTES:
			// RESULT_EDIT reopens the route entry, and RESULT_RESET clears every route.
			if (resultCode == RESULT_EDIT)
				postRouteEntry();
			else if (resultCode == RESULT_RESET)
				getRouteManager().clearAll();
			break;
		case REQUEST_CODE_DETAILS:
			if (resultCode == Activity.RESULT_OK)
				postRouteEntry();
			break;
		case REQUEST_CODE_POI_CATEGORIES: // also REQUEST_CODE_LOGIN
			// The pending action is taken and cleared before the checks, so it runs at most once.
			// It runs only on OK and only if use is no longer restricted.
			Runnable loginAction = mPendingLoginAction;
			mPendingLoginAction = null;
			if (loginAction != null && resultCode == Activity.RESULT_OK
					&& !GlobalResources.getGlobalResources().getMembershipUtil().isUseRestricted())
				mHandler.post(loginAction);
			// The categories are read again on every result with this code, whether or not a login
			// took place.
			getPOIManager().updatePOICategories(prefs, false);
			break;
		case REQUEST_CODE_BOOKMARKS:
		case REQUEST_CODE_HISTORY:
			if (resultCode == Activity.RESULT_OK) {
				// The chosen entry is taken from ActivityData and reset there. It goes to the
				// active search bar, or to the map bar when none is active.
				JSONObject entry = (JSONObject) ActivityData.getAndResetActivityData();
				SearchBar searchBar = SearchBar.getActiveSearchBar(this);
				(searchBar != null ? searchBar : mMapSearchBar).persistentEntryChosen(entry);
			}
			break;
		default:
			break;
		}
	}

	private void postRouteEntry()
	{
		// When the detail view returns OK, the route entry opens on a later turn of the message
		// loop and replaces the whole stack.
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				clearFragmentBackStack();
				startMenuFragment(new RouteEntryFragment(), "RouteEntryFragment", REQUEST_CODE_ROUTE_ENTRY);
				mMainMenu.setNavigationState(MainMenu.NAVIGATION_STATE_ROUTE);
			}
		});
	}

	/**
	 * The row chosen in the list is shown on the map once, with its gas price if it has one.
	 */
	private void showPerimeterPOI(SharedPreferences prefs)
	{
		JSONObject poi = AndroidUtil.getJSONObjectFromPrefs(prefs, "perimeterPoi", null);
		if (poi == null)
			return;
		// The stored row is removed before validation, so an invalid row is dropped as well.
		prefs.edit().remove("perimeterPoi").apply();
		if (!AddressSupport.isAddressValid(poi))
			return;
		// A previous perimeter tooltip is replaced, so only one is ever on the layer.
		if (mPerimeterTooltip != null)
			mVectorLayer.remove(mPerimeterTooltip);
		Point point = AddressSupport.smartUnitPointOfAddress(poi);
		mPerimeterTooltip = new AddressTooltip(this, point, poi);
		mPerimeterTooltip.setTemporary(true);
		mVectorLayer.add(mPerimeterTooltip, 102);
		// The deferred tooltip opens once the move has ended.
		mMap.startAnimation();
		mMap.getTargetView().setCenter(point);
		mVectorLayer.openTooltip(mPerimeterTooltip, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on an OK result of the contacts request that carries a data URI.
		if (requestCode != REQUEST_CODE_CONTACTS || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;
		// The contact picker returns one postal address; it becomes the text of a new search.
		String address = null;
		// Queries the formatted postal address column and uses only the first row; the cursor is
		// closed whether or not reading succeeds.
		Cursor cursor = getContentResolver().query(data.getData(),
				new String[] { ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					address = cursor.getString(0);
			} finally {
				cursor.close();
			}
		}
		SearchBar searchBar = SearchBar.getActiveSearchBar(this);
		// Line breaks become spaces, so "Street 1\nTown" is searched as "Street 1 Town". Without
		// an active search bar, or when no address was read, nothing is searched.
		if (address != null && searchBar != null)
			searchBar.startSearch(address.replace('\n', ' '));
	}

	////////////////////////////////////////////////////////////////////////////////
	// Markers, details
	////////////////////////////////////////////////////////////////////////////////

	private void placeSearchMarker(Point point, JSONObject address, boolean openTooltip)
	{
		// Replaces any earlier search marker.
		if (mSearchMarker != null)
			mVectorLayer.remove(mSearchMarker);
		mSearchMarker = new SearchMarker(this, point, address);
		mVectorLayer.add(mSearchMarker, 90);
		// With openTooltip, the map animates to the point and the tooltip opens. restoreMapState
		// passes false, so a restart does not move the map.
		if (openTooltip) {
			mMap.startAnimation();
			mMap.getTargetView().setCenter(point);
			mSearchMarker.openTooltip(true);
		}
	}

	private void placeUserMarker(Point point)
	{
		// Replaces any earlier user marker and opens its tooltip, but does not move the map.
		if (mUserMarker != null)
			mVectorLayer.remove(mUserMarker);
		mUserMarker = new UserMarker(this, point);
		mVectorLayer.add(mUserMarker, 80);
		mUserMarker.openTooltip();
	}

	@Override
	public void showDetailsForPOI(TooltipElement tooltipElement, String poiId)
	{
		DetailViewFragment fragment = new DetailViewFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_POIID, poiId);
		fragment.setArguments(args);
		// Both detail entry points use REQUEST_CODE_DETAILS, so an OK from either of them opens
		// the route entry.
		startFragmentForResult(fragment, "DetailViewFragment", REQUEST_CODE_DETAILS, true);
	}

	@Override
	public void showDetailsForAddress(TooltipElement tooltipElement, String address)
	{
		DetailViewFragment fragment = new DetailViewFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_ADDRESS, address);
		fragment.setArguments(args);
		startFragmentForResult(fragment, "DetailViewFragment", REQUEST_CODE_DETAILS, true);
	}

	////////////////////////////////////////////////////////////////////////////////
	// SearchBarDelegate (map search bar)
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean shouldStartSearch(SearchBar searchBar)
	{
		// The map bar allows every search.
		return true;
	}

	@Override
	public void searchResultAvailable(SearchBar searchBar)
	{
		JSONObject result = searchBar.getSearchResult();
		// An invalid result leaves the map as it is. A valid one closes all fragments and places
		// the marker with an animated move and an open tooltip.
		if (!AddressSupport.isAddressValid(result))
			return;
		clearFragmentBackStack();
		placeSearchMarker(AddressSupport.smartUnitPointOfAddress(result), result, true);
	}

	/**
	 * Focus changes, taps, the action key and text changes need nothing from the map.
	 */
	@Override
	public void onTextViewFocusChange(SearchBar searchBar, boolean hasFocus)
	{
	}

	@Override
	public void onSearchBarTapped(SearchBar searchBar)
	{
	}

	@Override
	public void actionKeyPressed(SearchBar searchBar)
	{
	}

	@Override
	public void searchTextChanged(SearchBar searchBar)
	{
	}

	////////////////////////////////////////////////////////////////////////////////
	// POIRefresh, program actions
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public void refreshPOIs()
	{
		// Forces a new POI image and refreshes the traffic tiles only when they are enabled. The
		// refresh is also passed on to the perimeter list when it is the top back-stack fragment.
		mForegroundLayer.forceUpdate();
		if (mLOSTileProducer.isEnabled())
			mLOSTileProducer.refresh();
		Fragment top = getTopBackstackFragment();
		if (top instanceof PerimeterSearchFragment)
			((POIRefresh) top).refreshPOIs();
	}

	@Override
	public long getLastPOIRefresh()
	{
		// The older time wins: an image at 1000 and traffic at 800 give 800. With traffic off,
		// only the image time counts.
		long last = mForegroundLayer.getLastRequestTime();
		if (mLOSTileProducer.isEnabled())
			last = Math.min(last, mLOSTileProducer.getLastRefreshTime());
		return last;
	}

	@Override
	public void onProgramActionActivatedListener(String category, String id, boolean activated)
	{
		// add and remove report whether the set changed, so the filter is installed again only on
		// a real change; activating a category that is already active does nothing.
		if (activated ? mProgramActionThemes.add(category) : mProgramActionThemes.remove(category))
			mBaseMapProducer.setStylesFilter(new MapThemeFilter(), true);
	}

	////////////////////////////////////////////////////////////////////////////////
	// ADACMapsContext
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean isInitialCenterSet()
	{
		return mInitialCenterSet;
	}

	@Override
	public void setInitialCenterSet()
	{
		// One-way: once set, it stays true for the life of this activity.
		mInitialCenterSet = true;
	}

	@Override
	public InrixLOSTileProducer getLOSTileProducer()
	{
		return mLOSTileProducer;
	}

	@Override
	public ViewGroup getFragmentHostView()
	{
		return mFragmentHost;
	}

	@Override
	public ViewGroup getMapOverlayView()
	{
		return mMapOverlay;
	}

	@Override
	public View getContextMenuAnchor()
	{
		// Valid only after setupActionBarAndDrawer has created the maintainer.
		return mMaintainer.getContextMenuAnchor();
	}

	@Override
	public int getTooltipMaxWidth()
	{
		// Two thirds of the map, at most 320 dp
		int maxWidth = (int) (320 * getResources().getDisplayMetrics().density);
		// Two thirds of the map width, capped: at density 2 the cap is 640 px, so a 900 px map
		// gives 600. A map not yet laid out has width 0 and gets the cap.
		int mapWidth = mMap.getWidth() * 2 / 3;
		return mapWidth > 0 ? Math.min(maxWidth, mapWidth) : maxWidth;
	}

	@Override
	public void setScaleViewVisible(boolean visible)
	{
		// Updates the field, applies it to the view and persists it under the key onCreate reads.
		mScaleViewVisible = visible;
		mScaleView.setVisibility(visible ? View.VISIBLE : View.GONE);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("main.scaleViewVisible", visible).apply();
	}

	@Override
	public boolean isScaleViewVisible()
	{
		return mScaleViewVisible;
	}

	@Override
	public void setFlexibleZoomEnabled(boolean enabled)
	{
		mFlexibleZoomEnabled = enabled;
		mLocationHelperLayer.setFlexibleZoomEnabled(enabled);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("main.flexibleZoomEnabled", enabled).apply();
	}

	@Override
	public boolean isFlexibleZoomEnabled()
	{
		return mFlexibleZoomEnabled;
	}

	@Override
	public void setIdleTimerDisabled(boolean disabled)
	{
		mIdleTimerDisabled = disabled;
		// Keeping the screen on is a window flag, so it holds only while this activity's window is
		// shown.
		if (disabled)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("main.idleTimerDisabled", disabled).apply();
	}

	@Override
	public boolean isIdleTimerDisabled()
	{
		return mIdleTimerDisabled;
	}

	@Override
	public void setPersistentStateEnabled(boolean enabled)
	{
		// Only the flag and its preference change. Reading follows it at the next create, while
		// saveMapState keeps writing in either case.
		mPersistentStateEnabled = enabled;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("main.persistentStateEnabled", enabled).apply();
	}

	@Override
	public boolean isPersistentStateEnabled()
	{
		return mPersistentStateEnabled;
	}

	@Override
	public void setActionbarShadowEnabledOnPhone(boolean enabled)
	{
		// Tablets never show the shadow, whatever is passed.
		mActionBarShadow.setVisibility(enabled && !AndroidUtil.isTablet(this) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Without a background the action bar takes the colour of the route summary below it.
	 */
	@Override
	public void setActionBarBackground(boolean showBackground)
	{
		ActionBar actionBar = getSupportActionBar();
		// Falls back to white also when the theme gave no drawable. The elevation is 4 dp, which
		// is 8 px at density 2, or none without a background.
		actionBar.setBackgroundDrawable(showBackground && mActionBarBackground != null ? mActionBarBackground : new ColorDrawable(Color.WHITE));
		actionBar.setElevation(showBackground ? 4 * getResources().getDisplayMetrics().density : 0);
	}

	@Override
	public void setMapTheme(String theme)
	{
		// Comparison that handles null: two nulls or two equal strings return early, so the base
		// map is restyled only on a real change.
		if (theme == null ? mMapTheme == null : theme.equals(mMapTheme))
			return;
		mMapTheme = theme;
		mBaseMapProducer.setStylesFilter(new MapThemeFilter(), true);
	}

	@Override
	public void addFullscreenToggleListener(FullscreenToggleListener listener)
	{
		// Duplicates are not checked. A listener added twice is called twice and needs two
		// removals.
		mFullscreenToggleListeners.add(listener);
	}

	@Override
	public void removeFullscreenToggleListener(FullscreenToggleListener listener)
	{
		mFullscreenToggleListeners.remove(listener);
	}

	/**
	 * These getters hand out the objects built in onCreate, so they return null if called before
	 * onCreate has created them.
	 */
	@Override
	public LayeredMap getMap()
	{
		return mMap;
	}

	@Override
	public VectorLayer getVectorLayer()
	{
		return mVectorLayer;
	}

	@Override
	public ADACMapsLocationManager getADACMapsLocationManager()
	{
		return mLocationManager;
	}

	@Override
	public TrafficWarningManager getTrafficWarningManager()
	{
		return mTrafficWarningManager;
	}

	@Override
	public POIManager getPOIManager()
	{
		return mPOIManager;
	}

	@Override
	public RouteManager getRouteManager()
	{
		return mRouteManager;
	}

	@Override
	public RemoteMapLayer getForegroundLayer()
	{
		return mForegroundLayer;
	}
}
