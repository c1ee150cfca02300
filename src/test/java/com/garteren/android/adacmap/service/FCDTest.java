/*
 * Exercises the background position-upload service and its settings screen. switchOn opens the app
 * on those settings and ticks the send box; drive feeds GPS fixes. The tests then read the
 * requests recorded through TestApp, the sent and error counters in the default shared
 * preferences, the service's foreground notification and any alert dialogs. They cover upload
 * throttling, a full failure queue, restart after the process is killed, unplugging the power, and
 * the offer shown on every fifth start. startAndGetOffer calls tearDown itself to simulate each
 * new start.
 */
package com.garteren.android.adacmap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.TestApp;
import com.garteren.android.adacmap.activity.MainActivity;
import com.garteren.android.adacmap.fragments.FCDSettingsFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FCDTest {

	private Application app;
	private LocationManager locationManager;
	private ActivityController<MainActivity> controller;
	/**
	 * Always the activity of the latest controller, replaced by switchOn and startAndGetOffer.
	 */
	private MainActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Location permission is granted before any start, so the service can receive the
		// simulated fixes.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void tearDown() {
		// The controller is null when a test failed before starting the app.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Starts the app on the StauScanner settings, as its notification does, and ticks the send-position box. */
	private void switchOn() throws Exception {
		// The extra makes the activity open straight on the upload settings.
		controller = TestApp.start(new Intent().putExtra(MainActivity.EXTRA_SHOW_FCD_SETTINGS, true));
		activity = controller.get();
		// One click ticks the box, which asks for the upload service to be started.
		activity.findViewById(R.id.SendPositionCheckBox).performClick();
	}

	@Test
	public void sendPositionUploadsDrivingFixesCountsThemAndNotificationOpensSettings() throws Exception {
		// Index into the recorded requests, so that only requests made after this point count.
		int mark = TestApp.requests().size();
		switchOn();
		// Runs the service start that the checkbox requested.
		TestApp.runServices();
		long t = 1700000000000L;
		// Walking pace does not wake the scanner; 72 km/h does; within 30 s of the last upload nothing is sent.
		drive(49.00, 8.40, 1.5f, t);
		drive(49.00, 8.41, 20, t + 60000);
		drive(49.00, 8.42, 20, t + 70000);
		drive(49.00, 8.43, 20, t + 100000);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// waitFor keeps running services until the sent counter reaches 2.
		TestApp.waitFor(() -> TestApp.runServices() && prefs.getInt("fcdSentCount", 0) == 2);

		List<String> uploads = new ArrayList<String>();
		for (String request : requestsSince(mark))
			if (request.startsWith("POST /fcd?"))
				uploads.add(request.substring(request.indexOf("&lon=")));
		assertEquals(2, uploads.size());
		// The first upload has no previous position (0.0). The second carries the last upload's
		// 8.41, not the suppressed 8.42. ve is 20 m/s × 3.6 = 72 km/h.
		assertEquals("&lon=8.41&lat=49.0&llon=0.0&llat=0.0&ts=14.11.2023_22%3A14%3A20&ve=72&dir=900", uploads.get(0));
		assertEquals("&lon=8.43&lat=49.0&llon=8.41&llat=49.0&ts=14.11.2023_22%3A15%3A00&ve=72&dir=900", uploads.get(1));
		// Switching on reports an enable statistics request.
		TestApp.waitFor(() -> requestsSince(mark).contains("GET /statistics?source=AndroidForMembers&transactionName=EnableFCD"));

		activity.findViewById(R.id.FCDStatisticsButton).performClick();
		TestApp.idle();
		assertEquals("Gesendete Positionen: 2", ((TextView) activity.findViewById(R.id.FCDStatisticsTextView)).getText().toString());

		Notification notification = shadowOf(TestApp.service(FCDService.class)).getLastForegroundNotification();
		assertEquals("StauScanner aktiv", notification.extras.getString(Notification.EXTRA_TEXT));
		// Passes the notification's saved intent to the activity, as tapping the notification
		// would.
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		TestApp.idle();
		assertTrue(activity.getTopBackstackFragment() instanceof FCDSettingsFragment);

		activity.findViewById(R.id.SendPositionCheckBox).performClick();
		TestApp.runServices();
		// Unticking the box stops the service, so no instance is left.
		assertNull(TestApp.service(FCDService.class));
		TestApp.waitFor(() -> requestsSince(mark).contains("GET /statistics?source=AndroidForMembers&transactionName=DisableFCD"));
	}

	@Test
	public void failedUploadsQueueAndTheOldestIsCountedAsFailedWhenTheQueueIsFull() throws Exception {
		switchOn();
		// The upload server refuses everything.
		Intent start = startedFCDService();
		start.putExtra(FCDExtras.FCD_URL, "https://maps.example/fcd-unavailable");
		app.startService(start);
		TestApp.runServices();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		long t = 1700000000000L;
		// Ten failed fixes, 30 s apart, are all queued without any error being counted.
		for (int i = 0; i < 10; i++) {
			drive(49.00, 8.40 + i * 0.01, 20, t + i * 30000);
			TestApp.runServices();
		}
		assertEquals(0, prefs.getInt("fcdErrorCount", 0));
		// The eleventh failure pushes out the oldest entry, which is the one counted as failed;
		// nothing is ever counted as sent.
		drive(49.00, 8.50, 20, t + 300000);
		TestApp.waitFor(() -> TestApp.runServices() && prefs.getInt("fcdErrorCount", 0) == 1);
		assertEquals(0, prefs.getInt("fcdSentCount", 0));
	}

	/** The process is killed while the scanner runs; the system starts a new instance as the last start asked. */
	@Test
	public void scannerRestartedAfterTheProcessWasKilledStillUploads() throws Exception {
		int mark = TestApp.requests().size();
		switchOn();
		Intent start = startedFCDService();
		// A separate instance receives the start and reports the restart mode it asks for.
		ServiceController<FCDService> killed = Robolectric.buildService(FCDService.class, start).create();
		int mode = killed.get().onStartCommand(start, 0, 1);
		// Destroying it plays the killed process.
		killed.destroy();
		FCDService restarted = Robolectric.buildService(FCDService.class).create().get();
		// The new instance gets the original intent back only if START_REDELIVER_INTENT was asked
		// for; otherwise it gets null, as the system would pass.
		restarted.onStartCommand(mode == Service.START_REDELIVER_INTENT ? start : null, Service.START_FLAG_REDELIVERY, 1);
		drive(49.00, 8.41, 20, 1700000000000L);
		// Any upload request after the mark proves the restarted instance works.
		TestApp.waitFor(() -> requestsSince(mark).stream().anyMatch(request -> request.startsWith("POST /fcd?")));
	}

	@Test
	public void powerDisconnectSleepsScannerAndAlertsUnlessBatteryModeIsOn() throws Exception {
		switchOn();
		TestApp.runServices();
		assertEquals("StauScanner aktiv", fcdNotificationText());

		// On the settings screen the alert waits; the scanner sleeps at once.
		setPlugged(0);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		TestApp.idle();
		assertEquals("StauScanner inaktiv", fcdNotificationText());
		// While the settings are shown, no alert appears, yet the notification already says
		// inactive.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Leaving the settings brings up the waiting alert.
		activity.onBackPressed();
		TestApp.idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("StauScanner inaktiv", shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// The alert's positive button reopens the app on the upload settings.
		assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(MainActivity.EXTRA_SHOW_FCD_SETTINGS, false));

		// Sending on battery too: the scanner wakes up and no alert comes.
		controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_SHOW_FCD_SETTINGS, true));
		TestApp.idle();
		// Unticking "only with power" lets the scanner send on battery, so it becomes active
		// again.
		activity.findViewById(R.id.OnlySendWithPowerCheckBox).performClick();
		TestApp.runServices();
		assertEquals("StauScanner aktiv", fcdNotificationText());
		activity.onBackPressed();
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		TestApp.idle();
		// The latest dialog is the earlier, dismissed alert, so no new alert was shown.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void stauScannerOfferShowsOnEveryFifthStartUntilTheUserHasDecided() throws Exception {
		// Starts one to four show no offer.
		for (int start = 1; start <= 4; start++)
			assertNull(startAndGetOffer());
		AlertDialog offer = startAndGetOffer();
		// Declining on the fifth start only postpones the offer.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		assertFalse(offer.isShowing());
		// Starts six to nine show none again.
		for (int start = 6; start <= 9; start++)
			assertNull(startAndGetOffer());
		// The tenth start shows the offer; accepting it opens the upload settings.
		startAndGetOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue(activity.getTopBackstackFragment() instanceof FCDSettingsFragment);
		// decided: on, then off again
		activity.findViewById(R.id.SendPositionCheckBox).performClick();
		activity.findViewById(R.id.SendPositionCheckBox).performClick();
		// After the decision, even the fifteenth start offers nothing.
		for (int start = 11; start <= 15; start++)
			assertNull(startAndGetOffer());
	}

	/** Starts the app anew by its launcher intent; the StauScanner offer once the URL list has loaded, or null. */
	private AlertDialog startAndGetOffer() throws Exception {
		// Ends the previous activity first, as a fresh launch would.
		tearDown();
		// The dialog found before the start lets identity tell a new offer from an old one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		controller = TestApp.start();
		activity = controller.get();
		TestApp.idle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The same object means no dialog was shown on this start.
		if (offer == before)
			return null;
		assertEquals("StauScanner", shadowOf(offer).getTitle().toString());
		return offer;
	}

	/** The next start command the app sent to the StauScanner service. */
	private Intent startedFCDService() {
		Intent start;
		// Skips start commands for other services until one for the upload service turns up.
		do
			start = shadowOf(app).getNextStartedService();
		while (!start.getComponent().getClassName().equals(FCDService.class.getName()));
		return start;
	}

	private static List<String> requestsSince(int mark) {
		List<String> requests = TestApp.requests();
		// The returned sublist is a view of the recorded list from the mark on.
		return requests.subList(mark, requests.size());
	}

	private String fcdNotificationText() {
		return shadowOf(TestApp.service(FCDService.class)).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
	}

	private void setPlugged(int plugged) {
		// 0 as the plugged extra means running on battery.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	/** A GPS fix heading east at the given speed (m/s). */
	private void drive(double lat, double lon, float speed, long time) {
		// Position and time come from TrafficWarningsTest.fix; speed and bearing are added here.
		Location location = TrafficWarningsTest.fix(lat, lon, time);
		location.setSpeed(speed);
		// Bearing 90 degrees points east.
		location.setBearing(90);
		shadowOf(locationManager).simulateLocation(location);
		// Idling lets the service handle the fix before the next one comes.
		TestApp.idle();
	}
}
