package com.garteren.android.adacmap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.TestApp;
import com.garteren.android.adacmap.activity.MainActivity;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.LocationHelperLayer;
import com.garteren.android.map.util.CoordUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * Issue 9 item 7: the four settings take effect and survive a restart.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsJobTest {

	private ActivityController<MainActivity> controller;

	@After
	public void stopApp() {
		TestApp.stop(controller);
	}

	@Test
	public void settingsTakeEffectAndSurviveARestart() throws Exception {
		Point karlsruhe = DetailViewJobTest.showOnMapWithTheme(8.4044, 49.0094, null);
		controller = TestApp.start();
		MainActivity activity = controller.get();
		// Persistent state is on at first: the stored map view is back.
		assertEquals(0, CoordUtil.distanceOfSmartUnitPoints(karlsruhe, activity.getMap().getTargetView().getCenter()), 1);

		TestApp.clickDrawer(activity, "Einstellungen");
		View settings = activity.getTopBackstackFragment().getView();
		for (int id : new int[] { R.id.ShowScaleCheckBox, R.id.DistableIdleTimerCheckBox, R.id.EnableFlexibleZoomCheckBox, R.id.EnablePersistentStateCheckBox })
			settings.findViewById(id).performClick();
		assertSettings(activity);

		controller.pause().stop().destroy();
		controller = TestApp.start();
		activity = controller.get();
		assertSettings(activity);
		// Without persistent state the map starts at the start view, not at the view stored on pause.
		Point start = CoordUtil.geoDecimal2SmartUnit(new Point(10.45 * 100000, 51.16 * 100000));
		assertEquals(0, CoordUtil.distanceOfSmartUnitPoints(start, activity.getMap().getTargetView().getCenter()), 1);
		TestApp.clickDrawer(activity, "Einstellungen");
		settings = activity.getTopBackstackFragment().getView();
		assertFalse(((CheckBox) settings.findViewById(R.id.ShowScaleCheckBox)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.DistableIdleTimerCheckBox)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.EnableFlexibleZoomCheckBox)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.EnablePersistentStateCheckBox)).isChecked());
	}

	private static void assertSettings(MainActivity activity) {
		assertEquals(View.GONE, activity.findViewById(R.id.ScaleView).getVisibility());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertFalse(((LocationHelperLayer) activity.getMap().getLayer("location")).getFlexibleZoomEnabled());
		assertFalse(activity.isPersistentStateEnabled());
	}
}
