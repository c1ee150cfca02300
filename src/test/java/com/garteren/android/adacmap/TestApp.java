package com.garteren.android.adacmap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;

import com.garteren.android.adacmap.activity.MainActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Starts the app the way its users do: the stand-in server, then MainActivity by the launcher intent.
 */
public final class TestApp {

	private TestApp() {
	}

	private static Context startedContext;

	public static ActivityController<MainActivity> start() throws Exception {
		return start(null);
	}

	/** Starts MainActivity by its launcher intent, with the given data URI or extras added by the caller. */
	public static ActivityController<MainActivity> start(Intent extras) throws Exception {
		StandInServer.start();
		// A new process reads the stored theme selection; the cached categories outlive Robolectric's reset.
		POICategories.reloadPOISettings(RuntimeEnvironment.getApplication());
		Context context = RuntimeEnvironment.getApplication();
		if (startedContext != context) {
			// A new test is a new process: forget the shared state that never-destroyed activities of an earlier test left.
			ReflectionHelpers.setStaticField(GlobalResources.class, "mmGlobalResources", null);
			ReflectionHelpers.setStaticField(GlobalResources.class, "mmReferenceCount", 0);
			for (FirebaseApp app : FirebaseApp.getApps(context))
				app.delete();
			FirebaseInstanceId.clearInstancesForTest();
			startedContext = context;
		}
		// A phone always has a battery state (sticky); here it is on mains power unless the test set one.
		if (context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) == null)
			context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (extras != null) {
			intent.setData(extras.getData());
			if (extras.getExtras() != null)
				intent.putExtras(extras.getExtras());
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		// As for a user, the app is ready once the service URLs have come from the server.
		waitFor(() -> GlobalResources.getGlobalResources().getURLManager().getString("geocoding-service") != null);
		return controller;
	}

	/** Ends the app also when a test failed, so that the next test starts a new one. */
	public static void stop(ActivityController<MainActivity> controller) {
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
	}

	/** Runs the main looper until the condition holds; requests run on real threads meanwhile. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not reached in time", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Taps the drawer entry with this text, a group or an entry inside one (its group is opened first). */
	public static void clickDrawer(MainActivity activity, String text) {
		android.widget.ExpandableListView drawer = (android.widget.ExpandableListView) activity.findViewById(R.id.DrawerList);
		android.widget.ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = -1; c < adapter.getChildrenCount(g); c++) {
				android.view.View row = c < 0 ? adapter.getGroupView(g, false, null, drawer) : adapter.getChildView(g, c, false, null, drawer);
				if (!text.equals(((android.widget.TextView) row.findViewById(R.id.DrawerItemText)).getText().toString()))
					continue;
				if (c >= 0)
					drawer.expandGroup(g);
				long packed = c < 0 ? android.widget.ExpandableListView.getPackedPositionForGroup(g)
						: android.widget.ExpandableListView.getPackedPositionForChild(g, c);
				drawer.performItemClick(row, drawer.getFlatListPosition(packed), 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer entry " + text);
	}

	/** Service instances by class name, as the system keeps one per service. */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static Context servicesContext;
	private static int startId;

	/**
	 * Delivers the service stops and starts the app asked for (also those the services ask for), as the
	 * system would: created on the first start, destroyed on a stop. Returns true, for use in waitFor.
	 */
	public static boolean runServices() {
		if (servicesContext != RuntimeEnvironment.getApplication())
			services.clear();  // a new test
		servicesContext = RuntimeEnvironment.getApplication();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (;;) {
			Intent stopped = app.getNextStoppedService();
			if (stopped != null) {
				ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
				if (controller != null)
					controller.destroy();
				continue;
			}
			Intent started = app.getNextStartedService();
			if (started == null)
				return true;
			String name = started.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				try {
					controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, controller);
			}
			controller.withIntent(started).startCommand(0, ++startId);
		}
	}

	/** The running instance of a service, or null. */
	public static <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		return controller == null ? null : serviceClass.cast(controller.get());
	}

	/** The requests the stand-in has answered so far, "METHOD path?query", oldest first. */
	public static List<String> requests() {
		try {
			StandInServer.start();
			try (InputStream in = new URL("https://maps.example/requests").openStream()) {
				return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
