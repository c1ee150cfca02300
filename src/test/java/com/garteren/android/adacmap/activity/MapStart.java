package com.garteren.android.adacmap.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The program's start on the host: starts the stand-in server, launches the app by its launcher
 * intent, lets the main looper run until the map has loaded and writes a PNG of the screen
 * (-Dstart.png, default target/start.png). Not a test: run on its own with -Dtest=MapStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
// JSSE on both ends: with Robolectric's Conscrypt provider the JDK's TLS server cannot start.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MapStart {
	private static final long TIMEOUT_MS = 120000;
	/** The map counts as loaded when the screen has not changed for this long. */
	private static final long STABLE_MS = 3000;
	private static final long STEP_MS = 250;

	@Test
	public void start() throws Exception {
		StandInServer.start();

		Context context = RuntimeEnvironment.getApplication();
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activityClass = Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launchIntent).setup();
		View screen = controller.get().getWindow().getDecorView();
		View map = controller.get().findViewById(com.garteren.android.adacmap.R.id.Map);

		shadowOf(Looper.getMainLooper()).idle();
		int blank = dominantColor(draw(map));
		Bitmap last = null;
		long stableSince = 0;
		boolean loaded = false;
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline) {
			// The app's requests run on real threads; their results are posted to the main looper.
			Thread.sleep(STEP_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			Bitmap shot = draw(map);
			long now = System.currentTimeMillis();
			if (last == null || !shot.sameAs(last) || share(shot, blank) > 0.5) {
				stableSince = now;
			} else if (now - stableSince >= STABLE_MS) {
				loaded = true;
				break;
			}
			last = shot;
		}

		File png = new File(System.getProperty("start.png", "target/start.png"));
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			draw(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[start] " + (loaded ? "map loaded" : "map not loaded within " + TIMEOUT_MS / 1000 + " s") + ", screen written to " + png.getAbsolutePath());

		controller.pause().stop().destroy();
		assertTrue("the map did not load", loaded);
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static int dominantColor(Bitmap bitmap) {
		HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (int y = 0; y < bitmap.getHeight(); y += 8)
			for (int x = 0; x < bitmap.getWidth(); x += 8)
				counts.merge(bitmap.getPixel(x, y), 1, Integer::sum);
		return Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
	}

	/** Share of the pixels (sampled) that still show the empty map's colour. */
	private static double share(Bitmap bitmap, int color) {
		int same = 0, all = 0;
		for (int y = 0; y < bitmap.getHeight(); y += 8) {
			for (int x = 0; x < bitmap.getWidth(); x += 8) {
				all++;
				if (bitmap.getPixel(x, y) == color)
					same++;
			}
		}
		return (double) same / all;
	}
}
