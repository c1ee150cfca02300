/*
 * Drives the location button through its three taps on a started app, with fine location granted
 * and GPS enabled in Robolectric's location shadow before each test. Fixes arrive through
 * ShadowLocationManager and compass readings through the sensor shadow. After each one the main
 * looper runs for three seconds, so that map animations end before the centre or heading is read.
 * Positions are compared in the map's smart units, within 5 m. The second test switches both
 * providers off first and expects a settings prompt with the button left off.
 */
package com.garteren.android.adacmap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.TestApp;
import com.garteren.android.adacmap.widget.CheckableImageButton;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * The location button switches follow and heading; the map follows the fixes.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LocationJobTest {

	/**
	 * Kept in a field so that stopApp can end the app after a failed assertion; TestApp.stop
	 * accepts null if start threw.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void stopApp() {
		TestApp.stop(controller);
	}
	/**
	 * Shadow of the system LocationManager, set in grantLocation and used by fix to deliver
	 * positions.
	 */
	private ShadowLocationManager mLocation;

	@Before
	public void grantLocation() {
		Context context = RuntimeEnvironment.getApplication();
		// Granted before the app is built, since each test starts MainActivity only after this
		// runs.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		mLocation = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// Enabled here as the default; the second test switches the providers off again before
		// starting the app.
		mLocation.setLocationEnabled(true);
		mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void locationButtonSwitchesFollowAndHeadingAndTheMapFollowsTheFix() throws Exception {
		controller = TestApp.start();
		MainActivity activity = controller.get();
		CheckableImageButton button = (CheckableImageButton) activity.findViewById(R.id.LocationButton);
		MapView view = activity.getMap().getTargetView();

		button.performClick();
		assertTrue(button.isChecked());
		assertTrue(activity.getADACMapsLocationManager().getFollow());
		fix(49.0094, 8.4044, 90f);
		assertNear(point(49.0094, 8.4044), view.getCenter());
		// A fix inside the follow circle leaves the map; one that leaves the circle moves the map along.
		fix(49.0274, 8.4044, 90f);
		// 49.0274 is 0.018 degrees north of the first fix, about 2 km, so the centre must stay at
		// the first fix.
		assertNear(point(49.0094, 8.4044), view.getCenter());
		// Hundreds of kilometres away, so the centre must move to this fix.
		fix(52.5200, 13.4050, 90f);
		assertNear(point(52.5200, 13.4050), view.getCenter());

		// Second tap: the map turns to the heading of the fix (its bearing, with no compass).
		button.performClick();
		settle();
		assertTrue(activity.getADACMapsLocationManager().getUpdateHeading());
		// 90 is the bearing passed to fix, so with no compass reading the heading equals the fix's
		// direction of travel.
		assertEquals(90.0, view.getHeading(), 0.01);
		// The compass then wins; from 2 degrees east of north a turn to 1 degree west is too small to
		// follow. Its readings are magnetic, the app adds the declination at the fix.
		float declination = new GeomagneticField(52.52f, 13.405f, 0, System.currentTimeMillis()).getDeclination();
		// Adding the declination turns this into 362 degrees true, which must wrap to the heading
		// of 2 checked below.
		compass(362 - declination);
		assertEquals(2.0, view.getHeading(), 0.01);
		// 359 true is 1 degree west of north, a 3-degree turn across north from 2, so the heading
		// must stay at 2.
		compass(359 - declination);
		assertEquals(2.0, view.getHeading(), 0.01);

		// Third tap: both off, north up again.
		button.performClick();
		settle();
		assertFalse(button.isChecked());
		assertFalse(activity.getADACMapsLocationManager().getFollow());
		// A heading of 0 shows that north-up is back once heading updates end.
		assertEquals(0.0, view.getHeading(), 0.01);
	}

	@Test
	public void withLocatingOffTheButtonOffersTheSettingsAndStaysOff() throws Exception {
		// Both providers are off before the start, so the first tap already finds locating
		// disabled.
		mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		mLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		controller = TestApp.start();
		MainActivity activity = controller.get();

		activity.findViewById(R.id.LocationButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Aktivieren Sie die Ortungsdienste in den Einstellungen.",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(activity.getADACMapsLocationManager().getFollow());
		assertFalse(((CheckableImageButton) activity.findViewById(R.id.LocationButton)).isChecked());
	}

	/**
	 * Builds a GPS fix with the current time, 10 m accuracy and the given bearing, delivers it
	 * through the shadow, then lets animations end.
	 */
	private void fix(double latitude, double longitude, float bearing) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setBearing(bearing);
		location.setTime(System.currentTimeMillis());
		mLocation.simulateLocation(location);
		settle();
	}

	/** A reading of the orientation sensor in degrees from magnetic north. */
	private static void compass(float degrees) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// For an orientation event values[0] is the azimuth; the other two axes stay 0.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)).setValues(new float[] { degrees, 0, 0 }).build());
		settle();
	}

	/** Lets the map's animations end. */
	private static void settle() {
		// Advances the main looper's clock by 3 s and runs everything due in that time.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private static Point point(double latitude, double longitude) {
		// Degrees are scaled by 100000 before conversion, with x as longitude: 8.4044 becomes
		// 840440.
		return CoordUtil.geoDecimal2SmartUnit(new Point(longitude * 100000, latitude * 100000));
	}

	private static void assertNear(Point expected, Point actual) {
		// within 5 m
		assertTrue(expected + " " + actual, CoordUtil.distanceOfSmartUnitPoints(expected, actual) < 5);
	}
}
