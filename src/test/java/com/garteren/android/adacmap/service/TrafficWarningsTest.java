/*
 * Drives the traffic-warning feature end to end under Robolectric. A granted location permission
 * and a last known GPS fix are set up before MainActivity starts, and in the first test so is a
 * media entry for the alarm sound. Each test then polls with TestApp.waitFor, running
 * TestApp.runServices() on every round, until the warning manager presents warnings or a
 * notification with tag "trafficwarning" and id 1 exists. The first test covers switching on from
 * the settings screen, the dialog in front, the notification in the background with its intent,
 * and switching off. The second covers a stored enabled setting and a speed-dependent radius.
 */
package com.garteren.android.adacmap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.TestApp;
import com.garteren.android.adacmap.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrafficWarningsTest {

	@Test
	public void switchedOnWarningsNearbyShowInFrontOrAsNotificationAndOffStops() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity starts, so any permission check made on start already sees
		// it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The phone can play the alarm sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/warnton")),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// One base time for all fixes; the later fix adds 180000 ms (3 minutes), so it is newer
		// than the last known one.
		long now = System.currentTimeMillis();
		// Near Pforzheim: of the stand-in's warnings only the roadworks (502) lie within 15 km.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.90, 8.66, now));

		// The extra opens MainActivity on the traffic-warning settings, where the check box found
		// below lives.
		ActivityController<MainActivity> controller = TestApp.start(new Intent().putExtra(MainActivity.EXTRA_SHOW_TRAFFICWARNING_SETTINGS, true));
		MainActivity activity = controller.get();

		CheckBox enable = (CheckBox) activity.findViewById(R.id.ActivateTrafficWarningsCheckBox);
		enable.performClick();
		// Switching on shows an alert dialog, which the test confirms with its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Because of &&, isPresentingWarnings() is only asked in a round where runServices()
		// returned true.
		TestApp.waitFor(() -> TestApp.runServices() && activity.getTrafficWarningManager().isPresentingWarnings());
		// The recorded request lines show that the warnings were fetched with GET
		// /trafficwarnings.
		assertTrue(TestApp.requests().contains("GET /trafficwarnings"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// texts() walks the whole window, so a second warning header would show up in the list and
		// fail the check.
		assertEquals(Arrays.asList("Achtung baustelle"), texts(dialog.getWindow().getDecorView(), R.id.WarningHeader));
		dialog.findViewById(R.id.Close).performClick();

		// Not in front: a warning that comes near (the accident north of Bruchsal) becomes a notification.
		controller.pause();
		shadowOf(locationManager).simulateLocation(fix(49.15, 8.60, now + 180000));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are looked up by tag and id; the loop ends once one with tag
		// "trafficwarning" and id 1 exists.
		TestApp.waitFor(() -> TestApp.runServices() && shadowOf(notifications).getNotification("trafficwarning", 1) != null);
		Notification notification = shadowOf(notifications).getNotification("trafficwarning", 1);
		assertEquals("Achtung unfall", notification.extras.getString(Notification.EXTRA_TITLE));

		// The notification opens MainActivity, which lists the warnings around.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification's saved content intent must target MainActivity.
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// Delivering that intent and resuming brings the activity back to the front, so the near
		// warning must now appear as a dialog rather than a notification.
		controller.newIntent(open).resume();
		TestApp.waitFor(() -> TestApp.runServices() && activity.getTrafficWarningManager().isPresentingWarnings());
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Achtung unfall"), texts(dialog.getWindow().getDecorView(), R.id.WarningHeader));
		dialog.findViewById(R.id.Close).performClick();
		// The main looper is idled and services run once more, so the dialog's close is handled
		// before warnings are switched off.
		TestApp.idle();
		TestApp.runServices();

		// A second click unchecks the box; after one more service run neither warning service may
		// be left.
		enable.performClick();
		TestApp.runServices();
		assertNull(TestApp.service(TrafficWarningService.class));
		assertNull(TestApp.service(TrafficWarningHelperService.class));

		// Torn down in lifecycle order.
		controller.pause().stop().destroy();
	}

	@Test
	public void switchedOnSurvivesRestartAndTheWarningRadiusGrowsWithSpeed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Stored as enabled before the activity starts, as after a restart, so no check box or
		// confirmation dialog is involved.
		TrafficWarningHelperService.setTrafficWarningsEnabled(app, true);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		long now = System.currentTimeMillis();
		// 15.5 km east of the roadworks (502), the nearest warning: beyond the 15 km radius when standing.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.92, 8.822, now));
		ActivityController<MainActivity> controller = TestApp.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The stored last-update time only turns nonzero once warnings were fetched, which shows
		// the stored setting alone started the service.
		TestApp.waitFor(() -> TestApp.runServices() && prefs.getLong("trafficWarningsLastUpdateTime", 0) > 0);
		// Paused, so a warning that comes near must become a notification.
		controller.pause();

		// 2 km further north at 108 km/h: the radius is the 9 minutes' way, 16.2 km.
		Location fast = fix(48.938, 8.822, now + 180000);
		// setSpeed takes metres per second: 30 m/s is 108 km/h, and 30 m/s × 540 s gives the 16
		// 200 m radius.
		fast.setSpeed(30);
		shadowOf(locationManager).simulateLocation(fast);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestApp.waitFor(() -> TestApp.runServices() && shadowOf(notifications).getNotification("trafficwarning", 1) != null);
		// The title names the roadworks, which lay beyond the radius while standing.
		assertEquals("Achtung baustelle", shadowOf(notifications).getNotification("trafficwarning", 1).extras.getString(Notification.EXTRA_TITLE));
		controller.stop().destroy();
	}

	/**
	 * Builds a GPS fix with 10 m accuracy and no speed; the second test sets the speed itself.
	 */
	static Location fix(double lat, double lon, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10);
		location.setTime(time);
		return location;
	}

	/** The texts of the views with this id, in layout order. */
	static List<String> texts(View view, int id) {
		// Depth first: a view's own text comes before its children's, and the children follow in
		// index order. A view with the id that is not a TextView throws ClassCastException.
		List<String> texts = new ArrayList<String>();
		if (view.getId() == id)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
		return texts;
	}
}
