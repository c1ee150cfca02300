package com.garteren.android.adacmap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garteren.android.adacmap.activity.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Starts the app the way its users do: the stand-in server, then MainActivity by the launcher intent.
 */
public final class TestApp {

	private TestApp() {
	}

	public static ActivityController<MainActivity> start() throws Exception {
		return start(null);
	}

	/** Starts MainActivity by its launcher intent, with the given data URI or extras added by the caller. */
	public static ActivityController<MainActivity> start(Intent extras) throws Exception {
		StandInServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (extras != null) {
			intent.setData(extras.getData());
			if (extras.getExtras() != null)
				intent.putExtras(extras.getExtras());
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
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
}
