package com.garteren.android.adacmap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.TestApp;
import com.garteren.android.adacmap.fragments.DetailViewFragment;
import com.garteren.android.adacmap.fragments.PerimeterSearchFragment;
import com.garteren.android.adacmap.fragments.RouteEntryFragment;
import com.garteren.android.adacmap.mapextensions.AddressTooltip;
import com.garteren.android.adacmap.widget.SearchBar;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * A remote-control URI in the start intent opens the view it names.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteControlJobTest {

	private ActivityController<MainActivity> controller;

	@After
	public void stopApp() {
		TestApp.stop(controller);
	}

	@Test
	public void mapViewShowsTheDestination() throws Exception {
		// Destination is longitude|latitude|label; zoomlevel 15 in the URI is expected to show as
		// view zoom 3.
		MainActivity activity = start("view", "map", "destination", "8.4044|49.0094|Marktplatz Karlsruhe", "zoomlevel", "15");

		assertEquals("Marktplatz Karlsruhe", ((AddressTooltip) activity.getVectorLayer().getOpenTooltip()).getText());
		Point destination = CoordUtil.geoDecimal2SmartUnit(new Point(8.4044 * 100000, 49.0094 * 100000));
		// Coordinates are scaled by 100000 before conversion, and the centre must lie within 1
		// unit of the result.
		assertEquals(0, CoordUtil.distanceOfSmartUnitPoints(destination, activity.getMap().getTargetView().getCenter()), 1);
		assertEquals(3.0, activity.getMap().getTargetView().getZoom(), 1e-9);
		// The map view opens no fragment on the back stack.
		assertNull(activity.getTopBackstackFragment());
	}

	@Test
	public void listViewOpensTheListWithTheCategories() throws Exception {
		// Comma-separated categories; after the list opens, the two preferences asserted below
		// must be true.
		MainActivity activity = start("view", "list", "category", "BPD1,Geschaeftsstellen");

		assertTrue(activity.getTopBackstackFragment() instanceof PerimeterSearchFragment);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("poi_super", false));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("poi_geschaeftsstellen", false));
	}

	@Test
	public void poiOpensItsDetailsOnTheMap() throws Exception {
		// The POI value is category|id; the detail URL must carry id 4001 and then lid
		// Geschaeftsstellen.
		MainActivity activity = start("POI", "Geschaeftsstellen|4001");

		DetailViewFragment details = (DetailViewFragment) activity.getTopBackstackFragment();
		String url = shadowOf((WebView) details.getView().findViewById(R.id.WebView)).getLastLoadedUrl();
		// startsWith lets further parameters follow the last ampersand.
		assertTrue(url, url.startsWith("https://maps.example/poidetails?id=4001&lid=Geschaeftsstellen&"));
		// Opened from outside: a map button instead of bookmark and route
		assertEquals(View.GONE, activity.findViewById(R.id.BookmarkButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.MapButtonRight).getVisibility());
		// Opening the POI also switches its category on.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("poi_geschaeftsstellen", false));
	}

	@Test
	public void routeViewFillsTheRouteEntry() throws Exception {
		MainActivity activity = start("view", "route", "RouteFrom", "8.4044|49.0094|Karlsruhe", "RouteTo", "8.6946|48.8922|Pforzheim");

		// One row for each place given, two here.
		assertEquals(new String[] { "Karlsruhe", "Pforzheim" }.length, rows(activity).getChildCount());
		assertEquals("Karlsruhe", ((SearchBar) rows(activity).getChildAt(0)).getSearchText());
		assertEquals("Pforzheim", ((SearchBar) rows(activity).getChildAt(1)).getSearchText());
	}

	@Test
	public void aRouteToAloneStartsAtTheCurrentLocation() throws Exception {
		MainActivity activity = start("view", "route", "RouteTo", "8.6946|48.8922|Pforzheim");

		// With no RouteFrom, the first row holds SearchBar's current-location text.
		assertEquals(SearchBar.getCurrentLocationString(), ((SearchBar) rows(activity).getChildAt(0)).getSearchText());
		assertEquals("Pforzheim", ((SearchBar) rows(activity).getChildAt(1)).getSearchText());
	}

	private static ViewGroup rows(MainActivity activity) {
		// The cast fails if a fragment other than the route entry is on top.
		return (ViewGroup) ((RouteEntryFragment) activity.getTopBackstackFragment()).getView().findViewById(R.id.RowContainer);
	}

	/** Starts the app with a remote-control URI holding these query parameters. */
	private MainActivity start(String... parameters) throws Exception {
		// Parameters alternate key and value; appendQueryParameter percent-encodes each, so the
		// pipes and commas reach the app encoded.
		Uri.Builder uri = new Uri.Builder().scheme("remote").authority("control");
		for (int i = 0; i < parameters.length; i += 2)
			uri.appendQueryParameter(parameters[i], parameters[i + 1]);
		// TestApp.start copies only this intent's data and extras onto the launcher intent, not
		// the VIEW action.
		controller = TestApp.start(new Intent(Intent.ACTION_VIEW, uri.build()));
		// The map's move to the destination ends, then its tooltip opens.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		return controller.get();
	}
}
