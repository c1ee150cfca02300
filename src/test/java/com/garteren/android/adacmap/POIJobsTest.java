/*
 * Robolectric tests that drive MainActivity through its drawer, category screens and POI list,
 * then check what the app requested, drew and stored. Each test first calls selectOnly to write
 * the chosen sub-categories into the default shared preferences, and only then starts the activity
 * through TestApp.start. Results are read in four ways: request URLs recorded by TestApp.requests;
 * POI tooltips and overlays read by reflection from the vector layer; row views built fresh from
 * the list adapter; and the "perimeterSearch" file written when the list is left. The helpers
 * below stand in for user input: clicks, dialog choices, pull gestures and GPS fixes.
 */
package com.garteren.android.adacmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garteren.android.adacmap.activity.MainActivity;
import com.garteren.android.adacmap.mapextensions.POITooltip;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.widget.RowContainer;
import com.garteren.android.adacmap.widget.SearchBar;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.GLVectorLayer;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.vectormap.VectorTileProducer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The POI jobs from MainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class POIJobsTest {

	/** Drawer groups: KARTE, LISTE, THEMEN, ... */
	private static final int DRAWER_LISTE = 1;
	/**
	 * Drawer group positions passed to clickDrawerGroup; the route test passes group 3 directly.
	 */
	private static final int DRAWER_THEMEN = 2;

	@Test
	public void themenShowsTickedCategoryOnMapAndKeepsItAfterRestart() throws Exception {
		// With no sub-category selected, the freshly started map must hold no POI tooltips.
		selectOnly();
		ActivityController<MainActivity> controller = TestApp.start();
		final MainActivity activity = controller.get();
		assertTrue(poiTooltips(activity).isEmpty());

		tickSubCategory(activity, "Service", "Geschäftsstellen");
		TestApp.waitFor(() -> !poiTooltips(activity).isEmpty());
		// The map request carries the type in URL-encoded form, so "%3D" and "%26" are the encoded
		// "=" and "&" around the category key.
		assertTrue(count(TestApp.requests(), "/MapServlet;") > 0 && count(TestApp.requests(), "POITypes%3DGeschaeftsstellen%26") > 0);
		for (POITooltip tooltip : poiTooltips(activity))
			assertTrue(tooltip.getId(), tooltip.getId().startsWith("[Geschaeftsstellen:"));
		assertTrue(tooltipTexts(activity).contains("Geschäftsstelle Karlsruhe"));

		// The whole lifecycle is torn down and a new activity is started, so the tick must survive
		// in stored state for the tooltip to come back without ticking again.
		controller.pause().stop().destroy();
		ActivityController<MainActivity> restarted = TestApp.start();
		final MainActivity again = restarted.get();
		TestApp.waitFor(() -> tooltipTexts(again).contains("Geschäftsstelle Karlsruhe"));

		// unticked in THEMEN's tab of the active ones
		clickDrawerGroup(again, DRAWER_THEMEN);
		View categories = again.getSupportFragmentManager().findFragmentByTag("POICategoriesFragment").getView();
		// The active tab lists only the categories that are ticked, so the row must be found there
		// and be checked.
		categories.findViewById(R.id.TabActive).performClick();
		CheckBox box = (CheckBox) rowOf(visibleList((ViewGroup) categories.findViewById(R.id.TabContent)), "Geschäftsstellen").findViewById(R.id.checkbox);
		assertTrue(box.isChecked());
		box.performClick();
		again.onBackPressed();
		TestApp.waitFor(() -> poiTooltips(again).isEmpty());
		restarted.pause().stop().destroy();
	}

	@Test
	public void listeListsPOIsNearestFirstAndShowsChosenRowOnMap() throws Exception {
		selectOnly("Geschaeftsstellen");
		final MainActivity activity = TestApp.start().get();
		// This point is both the search center and, further down, the reference for the distance
		// to the map center.
		ListView list = openList(activity, 8.3950, 48.9422); // Ettlingen, Rheinstraße 40
		List<String[]> rows = rows(list);
		assertEquals("Geschäftsstelle Ettlingen", rows.get(0)[0]);
		assertTrue(rows.get(0)[2], rows.get(0)[2].startsWith("Rheinstraße 60, "));
		// Each row is compared with the one before it, so distances must not decrease; meters
		// turns "850 m" or "1,2 km" into comparable numbers.
		for (int i = 1; i < rows.size(); i++)
			assertTrue(rows.get(i - 1)[1] + " <= " + rows.get(i)[1], meters(rows.get(i - 1)[1]) <= meters(rows.get(i)[1]));

		// A view built with no convertView still carries the button's listener, so clicking it
		// shows row 2 on the map.
		list.getAdapter().getView(2, null, list).findViewById(R.id.PerimeterItemInMapBtn).performClick();
		TestApp.waitFor(() -> activity.getVectorLayer().getOpenTooltip() != null);
		assertEquals(rows.get(2)[0], activity.getVectorLayer().getOpenTooltip().getText());
		Point center = activity.getMap().getTargetView().getCenter();
		// After the jump, the map center lies about as far from the search center as row 2's
		// listed distance, within a 100 m tolerance.
		assertEquals(meters(rows.get(2)[1]), CoordUtil.distanceOfSmartUnitPoints(center, at(8.3950, 48.9422)), 100);
	}

	@Test
	public void listeWithoutCategoryAsksForOne() throws Exception {
		selectOnly();
		ListView list = openList(TestApp.start().get(), 8.40, 49.0);
		// Only the single message row is present, and rows() would find no POI rows.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Keine Themen ausgewählt", text(list.getAdapter().getView(0, null, list), R.id.BigMessageText));
	}


	@Test
	public void listeSortsByNameChosenInDialog() throws Exception {
		selectOnly("Baustellen", "Geschaeftsstellen");
		MainActivity activity = TestApp.start().get();
		ListView list = openList(activity, 8.40, 49.0);
		chooseOption(activity, R.id.SortOptionsList, "Alphabetisch");
		List<String> titles = new ArrayList<String>();
		for (String[] row : rows(list))
			titles.add(row[0]);
		List<String> sorted = new ArrayList<String>(titles);
		// A case-insensitive sort of a copy must leave the shown order unchanged.
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, titles);
		assertEquals("um die Kartenmitte, alphabetisch", text(activity.getWindow().getDecorView(), R.id.PerimeterInfoBottomLabel));
	}

	@Test
	public void listeLoadsMoreAndReloadsOnPull() throws Exception {
		selectOnly("BPD1", "Baustellen", "Umweltzonen", "Geschaeftsstellen");
		MainActivity activity = TestApp.start().get();
		final ListView list = openList(activity, 8.40, 49.0);
		// The first page holds 25 POI rows; the adapter has one extra "load more" row at the last
		// position.
		assertEquals(25, rows(list).size());
		int more = list.getAdapter().getCount() - 1;
		assertEquals("Mehr laden ...", text(list.getAdapter().getView(more, null, list), R.id.BigMessageText));
		list.performItemClick(list.getAdapter().getView(more, null, list), more, more);
		// After loading more, the adapter count equals the row count, so the "load more" row is
		// gone.
		TestApp.waitFor(() -> rows(list).size() == 33);
		assertEquals(33, list.getAdapter().getCount());

		// The count is taken before the pull so the wait can tell when a new search has been sent.
		int searches = count(requests(), "/poisearch?");
		pull((PullToRefreshListView) list.getParent());
		TestApp.waitFor(() -> count(requests(), "/poisearch?") > searches);
		TestApp.waitFor(() -> rows(list).size() == 33);
		// Back on the map, the pull refreshes the map POIs too.
		int images = count(TestApp.requests(), "/MapServlet");
		activity.onBackPressed();
		TestApp.waitFor(() -> count(requests(), "/MapServlet") > images);
	}

	@Test
	public void listeBookmarksModeListsStarredPOIs() throws Exception {
		selectOnly("Geschaeftsstellen");
		MainActivity activity = TestApp.start().get();
		final ListView list = openList(activity, 8.40, 49.0);
		// Row 1 is starred, not the nearest row, so a bookmarks list with only row 0 in it would
		// fail the check.
		String starred = rows(list).get(1)[0];
		list.getAdapter().getView(1, null, list).findViewById(R.id.BookmarkButton).performClick();
		activity.findViewById(R.id.PerimeterModeBookmarks).performClick();
		TestApp.waitFor(() -> rows(list).size() == 1);
		assertTrue(rows(list).get(0)[0].startsWith(starred));
		// Bookmarked POIs are fetched through /poiinfo rather than through a perimeter search.
		assertTrue(count(TestApp.requests(), "/poiinfo?") > 0);
	}

	@Test
	public void fuelPricesShowInTooltipAndListAndSortByPrice() throws Exception {
		selectOnly("BPD1");
		final MainActivity activity = TestApp.start().get();
		TestApp.waitFor(() -> tooltipTexts(activity).contains("Aral Durlacher Allee"));
		// tooltipTexts is built from poiTooltips in the same order, so an index in one picks the
		// matching entry in the other.
		POITooltip aral = poiTooltips(activity).get(tooltipTexts(activity).indexOf("Aral Durlacher Allee"));
		activity.getVectorLayer().openTooltip(aral, false);
		TestApp.idle();
		assertEquals("Super E5", text(activity.getWindow().getDecorView(), R.id.PriceInfoTop));
		// The price is read from the view's private field, compared with a tolerance of 1e-9.
		assertEquals(1.799, price(activity.getWindow().getDecorView().findViewById(R.id.PriceView)), 1e-9);

		ListView list = openList(activity, 8.40, 49.0);
		for (String[] row : rows(list))
			assertTrue(row[2], row[2].startsWith("Super E5 am ") || row[2].equals("Tankstelle derzeit geschlossen"));
		// A recycled row is drawn anew, also for a price of the same width.
		View recycled = list.getAdapter().getView(0, null, list);
		View priceView = recycled.findViewById(R.id.PerimeterItemPriceView);
		int changed = 0;
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			double before = price(priceView);
			// The flag is cleared before each rebind so a later wasInvalidated reflects only this
			// getView call.
			shadowOf(priceView).clearWasInvalidated();
			// Only a true reuse of the view with a changed price is checked; a new view or an
			// equal price would prove nothing about redrawing.
			if (list.getAdapter().getView(i, recycled, list) == recycled && price(priceView) != before) {
				assertTrue(shadowOf(priceView).wasInvalidated());
				changed++;
			}
		}
		// At least one case must have been checked, or the loop would pass without asserting
		// anything.
		assertTrue(changed > 0);
		chooseOption(activity, R.id.SortOptionsList, "Billigste zuerst (Preis)");
		// Leaving the list writes the result file that savedResult reads.
		activity.onBackPressed();
		TestApp.idle();
		// Starting at 0 makes the first price pass, then each price must be at least the one
		// before it.
		double last = 0;
		for (JSONObject poi : savedResult(activity)) {
			double price = poi.getJSONObject("GasPrice").getDouble("Price");
			assertTrue(last + " <= " + price, last <= price);
			last = price;
		}
	}

	/** A stored sorting by date sorts by date, not by price. */
	@Test
	public void listeSortsByStoredDateSorting() throws Exception {
		selectOnly("BPD1");
		MainActivity activity = TestApp.start().get();
		// The stored value is written before the list opens; the test expects it to produce the
		// "newest first" label and descending PriceDate order.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("perimeterSearch.sortingIncludingPrice", 3).commit();
		openList(activity, 8.40, 49.0);
		assertEquals("um die Kartenmitte, aktuellste zuerst", text(activity.getWindow().getDecorView(), R.id.PerimeterInfoBottomLabel));
		activity.onBackPressed();
		TestApp.idle();
		// Starting at Long.MAX_VALUE lets the first date pass, then each date must be no later
		// than the one before it.
		long last = Long.MAX_VALUE;
		for (JSONObject poi : savedResult(activity)) {
			long date = poi.getJSONObject("GasPrice").getLong("PriceDate");
			assertTrue(last >= date);
			last = date;
		}
	}


	/** The app's System.currentTimeMillis() follows Robolectric's clock here, as on a phone it follows the handlers' clock. */
	@Test
	@Config(instrumentedPackages = "com.garteren.android")
	public void autoRefreshCategoryReloadsPOIsAfterFiveMinutes() throws Exception {
		selectOnly("Baustellen");
		final MainActivity activity = TestApp.start().get();
		TestApp.waitFor(() -> !poiTooltips(activity).isEmpty());
		final int images = count(TestApp.requests(), "/MapServlet");
		// The main looper clock advances by four minutes, and the short real sleep gives
		// background work time to finish; no new map request may appear yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		Thread.sleep(500);
		TestApp.idle();
		assertEquals(images, count(TestApp.requests(), "/MapServlet"));
		// One more minute brings the total to five, so a reload must now follow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		TestApp.waitFor(() -> count(requests(), "/MapServlet") > images);
	}

	@Test
	@Config(instrumentedPackages = "com.garteren.android")
	public void withoutAutoRefreshCategoryNothingIsReloaded() throws Exception {
		selectOnly("Geschaeftsstellen");
		final MainActivity activity = TestApp.start().get();
		TestApp.waitFor(() -> !poiTooltips(activity).isEmpty());
		int images = count(TestApp.requests(), "/MapServlet");
		// Six minutes pass, more than the five that trigger a reload for the auto-refresh
		// category, yet no map request may follow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		Thread.sleep(500);
		TestApp.idle();
		assertEquals(images, count(TestApp.requests(), "/MapServlet"));
	}


	@Test
	public void losCategoryLaysTrafficTilesOverTheMap() throws Exception {
		selectOnly();
		final MainActivity activity = TestApp.start().get();
		activity.getMap().getTargetView().setZoom(6); // OSM zoom 12, streets of Karlsruhe
		activity.getMap().getTargetView().setCenter(at(8.40, 49.0));
		TestApp.idle();
		tickSubCategory(activity, "Verkehr", "Verkehrslage");
		// The producer is switched on at once by the tick, before any tile arrives.
		assertTrue(activity.getLOSTileProducer().isEnabled());
		TestApp.waitFor(() -> losOverlayTiles(activity) > 0);
		assertTrue(count(TestApp.requests(), "/verkehr/tiles/") > 0);

		// A second tick unselects the category, and the overlays must be gone immediately, without
		// waiting.
		tickSubCategory(activity, "Verkehr", "Verkehrslage");
		assertEquals(0, losOverlayTiles(activity));
	}


	@Test
	public void greenZonesCategorySwitchesMapTheme() throws Exception {
		selectOnly();
		final MainActivity activity = TestApp.start().get();
		// The style appears only once the base map's renderer has loaded its styles.
		TestApp.waitFor(() -> greenZoneStyle(activity) != null);
		assertTrue(greenZoneStyle(activity).optBoolean("disabled"));

		tickSubCategory(activity, "Umweltzonen", "Umweltzonen");
		// Ticking the category also stores the on-map preference.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("greenZonesOnMap", false));
		assertFalse(greenZoneStyle(activity).optBoolean("disabled"));

		tickSubCategory(activity, "Umweltzonen", "Umweltzonen");
		assertTrue(greenZoneStyle(activity).optBoolean("disabled"));

		// the program action alone
		tickSubCategory(activity, "Umweltzonen", "Umweltzonen auf der Karte");
		assertFalse(greenZoneStyle(activity).optBoolean("disabled"));
		// Ticking the same row again undoes it, so the style is disabled once more.
		tickSubCategory(activity, "Umweltzonen", "Umweltzonen auf der Karte");
		assertTrue(greenZoneStyle(activity).optBoolean("disabled"));
	}


	@Test
	public void listeRouteModeListsThePOIsAlongTheRoute() throws Exception {
		selectOnly("Geschaeftsstellen", "BPD1");
		// Route POIs are enabled in the preferences before start, so the route request includes
		// POIs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("routeEntry.routePOIs", true).commit();
		final MainActivity activity = TestApp.start().get();
		clickDrawerGroup(activity, 3); // ROUTE
		View entry = activity.getTopBackstackFragment().getView();
		RowContainer rows = (RowContainer) entry.findViewById(R.id.RowContainer);
		RoutingJobsTest.type((SearchBar) rows.getChildAt(0), "Kaiserstraße 10 Karlsruhe");
		RoutingJobsTest.type((SearchBar) rows.getChildAt(1), "Bruchsal");
		entry.findViewById(R.id.CalculateRoute).performClick();
		TestApp.waitFor(() -> activity.getRouteManager().haveRoute());
		List<String> along = new ArrayList<String>();
		// Only stations carrying a POICategory are POIs along the route; their ids form the
		// expected set.
		JSONArray stations = activity.getRouteManager().getRoute().getJSONArray("stations");
		for (int i = 0; i < stations.length(); i++) {
			if (stations.getJSONObject(i).has("POICategory"))
				along.add(stations.getJSONObject(i).getString("POIID"));
		}
		assertFalse(along.isEmpty());

		final ListView list = openList(activity, 8.40, 49.0);
		// The route mode button is taken from the bottom bar shown when a route exists.
		activity.findViewById(R.id.BottomBarWithRoute).findViewById(R.id.PerimeterModeRoute).performClick();
		// The wait needs both enough rows and a /poiinfo request, since rows alone may still come
		// from the perimeter search.
		TestApp.waitFor(() -> rows(list).size() >= along.size() && count(requests(), "/poiinfo?") > 0);
		activity.onBackPressed();
		TestApp.idle();
		List<String> listed = new ArrayList<String>();
		for (JSONObject poi : savedResult(activity))
			listed.add(poi.getString("POIID"));
		// Both lists are sorted in natural order, so order does not matter but duplicates still
		// do.
		along.sort(null);
		listed.sort(null);
		assertEquals(along, listed);
	}


	@Test
	public void listeSearchesAroundTheUserMarkerChosenInDialog() throws Exception {
		selectOnly("Geschaeftsstellen");
		// The marker is stored as JSON with x and y in the map's smart units, as computed by at.
		Point stuttgart = at(9.1790, 48.7810);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("userMarker", "{\"x\":" + stuttgart.getX() + ",\"y\":" + stuttgart.getY() + "}").commit();
		// The location permission is granted before start so simulated fixes reach the app.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final MainActivity activity = TestApp.start().get();
		// The first fix is at the map center, with the current time.
		locate(8.40, 49.0, 0);
		final ListView list = openList(activity, 8.40, 49.0);
		// By default the list searches around the map center, so Karlsruhe comes first.
		assertEquals("Geschäftsstelle Karlsruhe", rows(list).get(0)[0]);
		// first around the device location, which then moves on by some 100 m, too little for a new search
		chooseOption(activity, R.id.CenterOptionsList, "Um den Standort");
		TestApp.waitFor(() -> !rows(list).isEmpty());
		// This fix lies 0.001° of latitude further, about 111 m, and is dated 10 seconds later.
		locate(8.40, 49.001, 10);
		chooseOption(activity, R.id.CenterOptionsList, "Um die Markierung");
		// Switching to the marker moves the search to Stuttgart, so its office becomes the nearest
		// row.
		TestApp.waitFor(() -> !rows(list).isEmpty() && rows(list).get(0)[0].equals("Geschäftsstelle Stuttgart"));
		assertEquals("um die Markierung, in der Nähe zuerst", text(activity.getWindow().getDecorView(), R.id.PerimeterInfoBottomLabel));
		// a pull reloads around the marker still
		int searches = count(requests(), "/poisearch?");
		pull((PullToRefreshListView) list.getParent());
		TestApp.waitFor(() -> count(requests(), "/poisearch?") > searches && !rows(list).isEmpty());
		assertEquals("Geschäftsstelle Stuttgart", rows(list).get(0)[0]);
	}

	// ---------------------------------------------------------------- helpers

	/** Selects exactly the sub-categories with these category names (the cache outlives a test). */
	static void selectOnly(String... categories) {
		// Every sub-category of every category is written, so calling this with no arguments
		// unselects them all; commit writes synchronously, before the activity starts.
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (ADACPOICategory category : POICategories.getPOICategories(context)) {
			for (ADACPOISubCategory sub : category.getSubCategories())
				sub.saveSelected(Arrays.asList(categories).contains(sub.getCategory()), editor);
		}
		editor.commit();
	}


	/** Opens the list's settings dialog, chooses the option (center or sorting) and applies it. */
	static void chooseOption(MainActivity activity, int listId, String option) {
		// The dialog is opened from the list's bottom bar and found as the latest dialog shown.
		activity.getWindow().getDecorView().findViewById(R.id.PerimeterDistanceMode).performClick();
		TestApp.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView options = (ListView) dialog.findViewById(listId);
		// Each row is assumed to be a TextView; every row whose text matches is clicked, then the
		// positive button applies the choice.
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			View row = options.getAdapter().getView(i, null, options);
			if (option.equals(((TextView) row).getText().toString()))
				options.performItemClick(row, i, i);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/** Pulls the list down from its top and lets go. */
	static void pull(PullToRefreshListView view) {
		// All events share one down time; the y position moves from 10 to 600 over 150 ms, far
		// enough to pass the pull threshold before the finger is lifted.
		long now = SystemClock.uptimeMillis();
		float x = 50;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, 600, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, 600, 0));
		TestApp.idle();
	}

	/** The device reports a GPS fix there, the given seconds from now. */
	static void locate(double lon, double lat, int seconds) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setAccuracy(10);
		// Multiplying by 1000L keeps the sum in long arithmetic; elapsed realtime is set so the
		// fix counts as current.
		fix.setTime(System.currentTimeMillis() + seconds * 1000L);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TestApp.idle();
	}

	/**
	 * Wraps the checked exception in an AssertionError so the call can be made inside the lambdas
	 * passed to TestApp.waitFor.
	 */
	static List<String> requests() {
		try {
			return TestApp.requests();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Counts requests whose URL contains the part; a request containing it twice still counts
	 * once.
	 */
	static int count(List<String> requests, String part) {
		int n = 0;
		for (String request : requests) {
			if (request.contains(part))
				n++;
		}
		return n;
	}

	/** The rows the list stored when it was left, in their order. */
	static List<JSONObject> savedResult(MainActivity activity) throws Exception {
		// The file holds the rows as the list last stored them under "resultItems".
		JSONArray items = AndroidUtil.loadJSONObjectFromFile(activity, "perimeterSearch").getJSONArray("resultItems");
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = 0; i < items.length(); i++)
			result.add(items.getJSONObject(i));
		// More than one item is required, so the order checks in the callers compare at least one
		// pair.
		assertTrue(result.size() > 1);
		return result;
	}

	static double price(View priceView) throws Exception {
		// getDeclaredField on the runtime class finds the field only if that exact class declares
		// it.
		Field field = priceView.getClass().getDeclaredField("mPrice");
		field.setAccessible(true);
		return field.getDouble(priceView);
	}


	/** Tiles of the map that carry overlays of the traffic producer. */
	@SuppressWarnings("unchecked")
	static int losOverlayTiles(MainActivity activity) {
		// The cast assumes the map uses the GL layer; the private map's keys are "z/x/y" tile
		// paths.
		GLVectorLayer layer = (GLVectorLayer) activity.getVectorLayer();
		List<String> keys;
		try {
			Field field = GLVectorLayer.class.getDeclaredField("mOverlayedTiles");
			field.setAccessible(true);
			// The keys are copied while holding the map's own monitor, so the loop below works on
			// a snapshot.
			synchronized (field.get(layer)) {
				keys = new ArrayList<String>(((Map<String, ?>) field.get(layer)).keySet());
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Counts keys whose tile has a non-empty overlay list from the traffic producer.
		int tiles = 0;
		for (String key : keys) {
			String[] zxy = key.split("/");
			// the tile seen as the left neighbour of the one to its right
			List<?> overlays = layer.getNeighborOverlays(activity.getLOSTileProducer(), Integer.parseInt(zxy[0]),
					Integer.parseInt(zxy[1]) + 1, Integer.parseInt(zxy[2]))[0][1];
			if (overlays != null && !overlays.isEmpty())
				tiles++;
		}
		return tiles;
	}


	/** The style of the base map's renderer that belongs to the green zone theme, or null. */
	static JSONObject greenZoneStyle(MainActivity activity) {
		try {
			// Two reflective steps: the activity's base map producer, then that producer's
			// renderer; field needs the declaring class, hence the explicit class arguments.
			Object renderer = field(field(activity, MainActivity.class, "mBaseMapProducer"), VectorTileProducer.class, "mExternalRenderer");
			JSONArray styles = renderer == null ? null : (JSONArray) field(renderer, renderer.getClass(), "mStyles");
			// A missing renderer or style list yields null, which callers use to wait until the
			// styles are loaded.
			for (int i = 0; styles != null && i < styles.length(); i++) {
				if ("uwz".equals(styles.getJSONObject(i).optString("theme")))
					return styles.getJSONObject(i);
			}
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Reads a private field declared directly on type; a field inherited from a superclass is not
	 * found this way.
	 */
	static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Degrees are scaled by 100000 before conversion, so 8.40 becomes 840000.
	 */
	static Point at(double lon, double lat) {
		return CoordUtil.geoDecimal2SmartUnit(new Point(lon * 100000, lat * 100000));
	}

	/** Moves the map there, opens LISTE and waits for its first rows. */
	static ListView openList(MainActivity activity, double lon, double lat) throws InterruptedException {
		activity.getMap().getTargetView().setCenter(at(lon, lat));
		TestApp.idle();
		clickDrawerGroup(activity, DRAWER_LISTE);
		final ListView list = listOf(activity);
		// Waits until the first row is no longer the loading message; a POI row has no message
		// text, so text() returns null and the wait ends as well.
		TestApp.waitFor(() -> !"Lade Informationen ...".equals(text(list.getAdapter().getView(0, null, list), R.id.BigMessageText)));
		return list;
	}

	static ListView listOf(MainActivity activity) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("PerimeterSearchFragment");
		// The pull-to-refresh view wraps the real ListView, which is returned.
		return ((PullToRefreshListView) fragment.getView().findViewById(R.id.PerimeterItemList)).getRefreshableView();
	}

	/** Title, distance and teaser (or price text) of each POI row. */
	static List<String[]> rows(ListView list) {
		// Each row is built fresh; message rows such as "load more" have another id and are
		// skipped.
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.getId() != R.id.PerimeterSearchItem)
				continue;
			// The teaser is the description when it is visible, otherwise the price line.
			String teaser = row.findViewById(R.id.PerimeterItemDescription).getVisibility() == View.VISIBLE
					? text(row, R.id.PerimeterItemDescription) : text(row, R.id.PerimeterPriceInfo);
			rows.add(new String[] { text(row, R.id.PerimeterItemTitle), text(row, R.id.PerimeterItemDistance), teaser });
		}
		return rows;
	}

	static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		// Returns null when the view has no such child, as for message rows.
		return text == null ? null : text.getText().toString();
	}

	/** "850 m" or "1.2 km" (in the default locale's format) in meters. */
	static double meters(String distance) throws java.text.ParseException {
		// The number is parsed in the default locale, so "1,2 km" in German gives 1.2, then 1200
		// meters.
		String[] parts = distance.split(" ");
		double value = java.text.NumberFormat.getInstance().parse(parts[0]).doubleValue();
		return parts[1].equals("km") ? value * 1000 : value;
	}

	/** THEMEN, the category row, the sub-category row, then back to the map. */
	static void tickSubCategory(MainActivity activity, String category, String subCategory) {
		// The first back press leaves the single-category screen and the second leaves THEMEN;
		// idling after each lets the fragment changes run.
		clickDrawerGroup(activity, DRAWER_THEMEN);
		Fragment categories = activity.getSupportFragmentManager().findFragmentByTag("POICategoriesFragment");
		ListView list = visibleList((ViewGroup) categories.getView().findViewById(R.id.TabContent));
		clickRow(list, category);
		Fragment single = activity.getSupportFragmentManager().findFragmentByTag("SinglePOICategoryFragment");
		clickRow((ListView) single.getView().findViewById(R.id.list), subCategory);
		activity.onBackPressed();
		TestApp.idle();
		activity.onBackPressed();
		TestApp.idle();
	}

	static void clickDrawerGroup(MainActivity activity, int group) {
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.DrawerList);
		// The group index is turned into its flat list position for the click; the group index is
		// passed as the row id.
		int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		drawer.performItemClick(drawer.getExpandableListAdapter().getGroupView(group, false, null, drawer), flat, group);
		TestApp.idle();
	}

	static ListView visibleList(ViewGroup parent) {
		// Returns the first visible child of the tab content as the shown list; fails if none is
		// visible.
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i).getVisibility() == View.VISIBLE)
				return (ListView) parent.getChildAt(i);
		}
		throw new AssertionError("no visible list");
	}

	/** Clicks the row whose title is the text. */
	static void clickRow(ListView list, String title) {
		// rowOf stored the adapter position in the tag, since a view built with no parent does not
		// know its position.
		View row = rowOf(list, title);
		int i = (Integer) row.getTag(R.id.title);
		list.performItemClick(row, i, list.getAdapter().getItemId(i));
		TestApp.idle();
	}

	static View rowOf(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Views are built fresh for each position until a title matches; the position is
			// tagged for clickRow.
			View row = adapter.getView(i, null, list);
			if (title.equals(text(row, R.id.title))) {
				row.setTag(R.id.title, i);
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

	@SuppressWarnings("unchecked")
	static List<POITooltip> poiTooltips(MainActivity activity) {
		try {
			// The private list is declared on VectorLayer, so the superclass is named; only POI
			// tooltips are copied into a new list.
			Field field = VectorLayer.class.getDeclaredField("mTooltips");
			field.setAccessible(true);
			List<POITooltip> result = new ArrayList<POITooltip>();
			for (Object tooltip : (List<Object>) field.get(activity.getVectorLayer())) {
				if (tooltip instanceof POITooltip)
					result.add((POITooltip) tooltip);
			}
			return result;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static List<String> tooltipTexts(MainActivity activity) {
		// Texts follow the order of poiTooltips, so indexes line up between the two lists.
		List<String> texts = new ArrayList<String>();
		for (POITooltip tooltip : poiTooltips(activity))
			texts.add(tooltip.getText());
		return texts;
	}
}
