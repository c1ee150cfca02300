/*
 * Launches the app without the TestApp helper and checks what setup builds. The activity class
 * comes from the package's launcher intent, and no server is started. It then checks the drawer's
 * rows, the map's named layers, and that the tile producers are registered. The drawer rows are
 * read straight from the adapter, group views first and then each group's children. The expected
 * list is therefore all group titles followed by all sub-entries.
 */
package com.garteren.android.adacmap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garteren.android.adacmap.R;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.layer.GLTextureLayer;
import com.garteren.android.map.layer.LocationHelperLayer;
import com.garteren.android.map.layer.MapMoveLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	@Test
	public void launcherIntentStartsMapWithDrawerAndLayers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Resolved from the launcher component's name, so the test follows the manifest's
		// launcher; the cast to MainActivity below fails if that becomes another activity.
		Class<? extends Activity> activityClass = Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launchIntent).setup();
		MainActivity activity = (MainActivity) controller.get();

		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.DrawerList);
		// Group titles come first, then the children of every group, as drawerTexts collects them;
		// this is not the on-screen order of an expanded drawer.
		assertEquals(Arrays.asList("KARTE", "LISTE", "THEMEN", "ROUTE", "Stau-Alarm", "Info & Hilfe", "Service",
				"Einstellungen", "Feedback", "Login",
				"Hilfe", "Datenschutzhinweis", "Über ADAC Maps", "Weitere mobile Angebote", "Notrufnummern"),
				drawerTexts(drawer));

		LayeredMap map = activity.getMap();
		// Layers are looked up by name; instanceof is false for null, so each check also proves
		// the layer exists.
		assertTrue(map.getLayer("move") instanceof MapMoveLayer);
		assertTrue(map.getLayer("gl") instanceof GLTextureLayer);
		assertTrue(map.getLayer("location") instanceof LocationHelperLayer);
		// The tile layer's producers hold their index while they are part of it.
		assertTrue(((GLTextureLayer.TileProducer) activity.getVectorLayer()).getProducerIndex() >= 0);
		assertTrue(((GLTextureLayer.TileProducer) activity.getForegroundLayer()).getProducerIndex() >= 0);
		assertTrue(activity.getLOSTileProducer().getProducerIndex() >= 0);

		// Reached only when every assertion passed.
		controller.pause().stop().destroy();
	}

	/** The group titles in order, then the children of every group. */
	private static List<String> drawerTexts(ExpandableListView drawer) {
		ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
		List<String> texts = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			texts.add(text(adapter.getGroupView(g, false, null, drawer)));
		// Children are read from the adapter directly, so they are collected whether or not their
		// group is expanded.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				texts.add(text(adapter.getChildView(g, c, false, null, drawer)));
		return texts;
	}

	private static String text(android.view.View row) {
		// Group and child rows both hold their text in DrawerItemText.
		return ((TextView) row.findViewById(R.id.DrawerItemText)).getText().toString();
	}
}
