/*
 * Flips all four checkboxes of the settings screen and checks their effects on the running map:
 * the scale is hidden, the screen is kept on, flexible zoom is off and the view is no longer
 * restored. These are checked right away and again after a restart. Location permission is granted
 * and GPS enabled before the start, so the location button can follow simulated fixes. fastFix
 * feeds one fix and runs the main looper until the map's animations are done.
 */
package com.garteren.android.adacmap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.TestApp;
import com.garteren.android.adacmap.activity.MainActivity;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.LocationHelperLayer;
import com.garteren.android.map.util.CoordUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * The four settings take effect and survive a restart.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsJobTest {

	/**
	 * Replaced at the simulated restart so that stopApp stops the second activity.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void stopApp() {
		TestApp.stop(controller);
	}

	@Test
	public void settingsTakeEffectAndSurviveARestart() throws Exception {
		// Reuses the details test's preset; a null category leaves all POIs off.
		Point karlsruhe = DetailViewJobTest.showOnMapWithTheme(8.4044, 49.0094, null);
		// Permission and provider must be set before the start for the location button to follow
		// fixes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		controller = TestApp.start();
		MainActivity activity = controller.get();
		// Persistent state is on at first: the stored map view is back.
		assertEquals(0, CoordUtil.distanceOfSmartUnitPoints(karlsruhe, activity.getMap().getTargetView().getCenter()), 1);
		// "Stufenloses Zoomen" is on at first: while the map follows, a fast fix zooms it to the speed.
		MapView view = activity.getMap().getTargetView();
		// Puts the map into following mode, so the next fix moves and zooms it.
		activity.findViewById(R.id.LocationButton).performClick();
		fastFix(48.8922, 8.6946);
		// 30 s at that speed fill the follow circle: level 4 (OSM zoom 14) instead of the stored 2
		assertEquals(4.0, view.getZoom(), 0.01);

		TestApp.clickDrawer(activity, "Einstellungen");
		View settings = activity.getTopBackstackFragment().getView();
		// One click toggles each box: scale, flexible zoom and persistent state go off, and the
		// idle-timer box goes on.
		for (int id : new int[] { R.id.ShowScaleCheckBox, R.id.DistableIdleTimerCheckBox, R.id.EnableFlexibleZoomCheckBox, R.id.EnablePersistentStateCheckBox })
			settings.findViewById(id).performClick();
		assertSettings(activity);
		// Off: the map still follows, the zoom stays.
		double zoom = view.getZoom();
		fastFix(52.5200, 13.4050);
		// The map still centres on the new fix, within five smart units.
		assertEquals(0, CoordUtil.distanceOfSmartUnitPoints(point(52.5200, 13.4050), view.getCenter()), 5);
		assertEquals(zoom, view.getZoom(), 0.01);

		controller.pause().stop().destroy();
		controller = TestApp.start();
		activity = controller.get();
		assertSettings(activity);
		// Without persistent state the map starts at the start view, not at the view stored on pause.
		Point start = CoordUtil.geoDecimal2SmartUnit(new Point(10.45 * 100000, 51.16 * 100000));
		assertEquals(0, CoordUtil.distanceOfSmartUnitPoints(start, activity.getMap().getTargetView().getCenter()), 1);
		TestApp.clickDrawer(activity, "Einstellungen");
		settings = activity.getTopBackstackFragment().getView();
		// Reading the boxes back after the restart shows the choices were stored.
		assertFalse(((CheckBox) settings.findViewById(R.id.ShowScaleCheckBox)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.DistableIdleTimerCheckBox)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.EnableFlexibleZoomCheckBox)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.EnablePersistentStateCheckBox)).isChecked());
	}

	/** A fresh GPS fix at 35 m/s; the map's animations end. */
	private static void fastFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// 10 m accuracy and 35 m/s (126 km/h), stamped with the current time so the fix counts as
		// fresh.
		location.setAccuracy(10);
		location.setSpeed(35);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
		// Three seconds of main-looper time let the follow animation finish before zoom and centre
		// are read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static Point point(double latitude, double longitude) {
		return CoordUtil.geoDecimal2SmartUnit(new Point(longitude * 100000, latitude * 100000));
	}

	private static void assertSettings(MainActivity activity) {
		assertEquals(View.GONE, activity.findViewById(R.id.ScaleView).getVisibility());
		// Tests the keep-screen-on bit in the window flags.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertFalse(((LocationHelperLayer) activity.getMap().getLayer("location")).getFlexibleZoomEnabled());
		assertFalse(activity.isPersistentStateEnabled());
	}
}
