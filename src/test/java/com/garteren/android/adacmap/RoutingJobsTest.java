/*
 * Robolectric tests that drive the map activity's routing features through the drawer, the route
 * entry screen, action bar buttons and dialogs. They then check the route manager's JSON, the rows
 * the lists build and the requests the test server logged. Each test puts the running activity
 * into the shared controller field through TestApp.start, and the @After method tears it down. The
 * helpers at the end turn UI steps into calls: enterRoute fills the entry rows and calculates,
 * row, rowWith and text read adapter rows past the header views, and latestDialog and chooseOption
 * work on the newest alert dialog. Work that runs in the background is awaited with
 * TestApp.waitFor, and each click is followed by TestApp.idle.
 */
package com.garteren.android.adacmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garteren.android.adacmap.activity.MainActivity;
import com.garteren.android.adacmap.fragments.PTRouteDetailsFragment;
import com.garteren.android.adacmap.fragments.RouteEntryFragment;
import com.garteren.android.adacmap.fragments.RoutesFragment;
import com.garteren.android.adacmap.fragments.StoredRoutesFragment;
import com.garteren.android.adacmap.manager.RouteManager;
import com.garteren.android.adacmap.mapextensions.RouteTooltip;
import com.garteren.android.adacmap.routing.Router;
import com.garteren.android.adacmap.service.CloudMessagingService;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.widget.RowContainer;
import com.garteren.android.adacmap.widget.SearchBar;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The routing jobs, driven from the drawer against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoutingJobsTest {

	/**
	 * Holds the activity of the running test. It stays null if a test fails before TestApp.start
	 * returns, and stop() checks for that case.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void stop() {
		// Only the activity held at the end is torn down here. A test that restarts the activity
		// must destroy the first one itself, as alternativesListTripsAndAnExpiredSessionIsRenewed
		// does.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	@Test
	public void enteredRouteIsCalculatedShownAndListed() throws Exception {
		controller = TestApp.start();
		// Three rows mean start, one via and destination, so enterRoute clicks AddViaStopButton
		// once (3 - 2 = 1).
		enterRoute("Kaiserstraße 10 Karlsruhe", "Bruchsal", "Hauptstraße Heidelberg");
		RouteManager routes = activity().getRouteManager();
		// The route is calculated in the background, so the assertions below wait until the
		// manager reports a route.
		TestApp.waitFor(routes::haveRoute);

		// summary bar over the map
		View bar = activity().findViewById(R.id.SecondaryBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		JSONArray stations = routes.getRoute().getJSONArray("stations");
		// One station for each entered row: start, via and destination.
		assertEquals(3, stations.length());
		double km = routes.getRoute().getDouble("totalDistance");
		// Only a lower bound is checked, because the exact distance comes from the routing server.
		assertTrue(km > 50);
		// The expected line is built with the same Router formatters, so it follows their number
		// format. A toll of zero is expected.
		assertEquals(Router.formatDistance(km) + " km, Maut: " + Router.formatCurrency(0) + " €", text(bar.findViewById(R.id.RouteSummaryLine2)));

		// DETAILS lists overview, start, via and destination with the distances
		bar.findViewById(R.id.RouteSummaryButton).performClick();
		TestApp.idle();
		ListView list = waypointList();
		// When the route carries RouteHints, two extra rows come before the waypoints and every
		// index below shifts by 2. Without hints the list has 4 rows: overview, start, via and
		// destination. With hints it has 6, and the start is at index 3.
		int hints = routes.getRoute().has("RouteHints") ? 2 : 0;
		assertEquals(hints + 4, list.getAdapter().getCount());
		// The start row follows the overview row at index hints. Its description is the geocoded
		// label with the postcode, not the typed text.
		assertEquals("Kaiserstraße 10, 76133 Karlsruhe", text(row(list, hints + 1).findViewById(R.id.WaypointDescription)));
		assertTrue(text(row(list, hints + 2).findViewById(R.id.WaypointDescription)).contains("Bruchsal"));
		// The destination row shows the distance of the whole route, which is the route's
		// totalDistance.
		assertEquals(Router.formatDistance(km) + " km", text(row(list, hints + 3).findViewById(R.id.WaypointDistance)));

		// a station row shows its flag's tooltip on the map
		list.performItemClick(row(list, hints + 3), hints + 3 + list.getHeaderViewsCount(), hints + 3);
		// The click above passes hints + 3 plus the header count as position, because
		// performItemClick takes the list position including header views, while row() adds the
		// headers itself.
		TestApp.idle();
		assertTrue(activity().getVectorLayer().getOpenTooltip() instanceof RouteTooltip);
		// The waypoint index is 3 whether or not hint rows are shown, so hint rows are not counted
		// in it.
		assertEquals(3, routes.getCurrentWaypointIndex());
	}

	@Test
	public void currentLocationStartThenEditAndResetFromTheWaypointList() throws Exception {
		// Granted before TestApp.start, so the activity has location permission from the moment it
		// is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		controller = TestApp.start();
		// a fix in Bretten, away from its streets
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(49.0500);
		fix.setLongitude(8.7060);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// Both timestamps are set to now, so the simulated fix carries current times.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TestApp.idle();
		enterRoute(SearchBar.getCurrentLocationString(), "Ettlingen");
		RouteManager routes = activity().getRouteManager();
		TestApp.waitFor(routes::haveRoute);
		assertEquals("75015 Bretten", routes.getRoute().getJSONArray("stations").getJSONObject(0).getString("description"));

		// RESULT_EDIT: the entry screen opens again with the rows of the route
		openWaypointList();
		// EditRoute is in the action bar's custom view, which topbar searches.
		topbar(R.id.EditRoute).performClick();
		TestApp.idle();
		Fragment entry = activity().getTopBackstackFragment();
		assertTrue(entry instanceof RouteEntryFragment);
		RowContainer rows = (RowContainer) entry.getView().findViewById(R.id.RowContainer);
		assertEquals(2, rows.getChildCount());
		assertEquals("Ettlingen", ((SearchBar) rows.getChildAt(1)).getSearchText());
		assertTrue(routes.haveRoute());

		// RESULT_RESET: route, summary bar and entries are gone
		TestApp.clickDrawer(activity(), "ROUTE");
		// After the drawer's ROUTE item, ResetRoute is found in the action bar's custom view.
		// Resetting must also drop the destination's stored search result from the default
		// preferences.
		topbar(R.id.ResetRoute).performClick();
		TestApp.idle();
		assertFalse(routes.haveRoute());
		assertEquals(View.GONE, activity().findViewById(R.id.SecondaryBar).getVisibility());
		assertFalse(prefs().contains("routeEntry.routeTo.searchResult"));
	}

	@Test
	public void optionsReachTheRequestAndUnknownDestinationGivesTheMessage() throws Exception {
		controller = TestApp.start();
		TestApp.clickDrawer(activity(), "ROUTE");
		// Routenoptionen: on foot, summer, no motorway and no toll, tunnels over 500 m and ferries avoided
		ListView menu = (ListView) activity().getTopBackstackFragment().getView().findViewById(R.id.RouteMenuList);
		// Row 0 of the route menu opens the options list. row() adds the header count, but the
		// position passed here is 0 as it stands.
		menu.performItemClick(row(menu, 0), 0, 0);
		TestApp.idle();
		ListView options = (ListView) activity().getTopBackstackFragment().getView().findViewById(R.id.RouteOptionsList);
		// Each call opens the option row at the given position, clicks the listed items in its
		// dialog and confirms.
		chooseOption(options, 0, 1);
		chooseOption(options, 1, 1);
		// Two item clicks, so two choices in this row's dialog are set.
		chooseOption(options, 4, 0, 1);
		chooseOption(options, 5, 2);
		chooseOption(options, 6, 0);
		AlertDialog dialog = latestDialog();
		activity().onBackPressed();
		TestApp.idle();

		// a destination the geocoder does not know: the message, no route
		enterRoute("Karlsruhe", "Atlantis");
		// The error message comes in its own dialog once geocoding fails, which shows as the
		// latest dialog changing.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestDialog() != dialog);
		assertEquals("'Atlantis' konnte nicht gefunden werden.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		assertFalse(activity().getRouteManager().haveRoute());

		// the walking route takes the pedestrian's time and offers no alternatives
		enterRoute("Karlsruhe", "Ettlingen");
		RouteManager routes = activity().getRouteManager();
		TestApp.waitFor(routes::haveRoute);
		JSONObject route = routes.getRoute();
		// On foot the time is the distance at 5 km per hour, in minutes. For example, 7.5 km gives
		// 7.5 / 5 * 60 = 90.
		assertEquals(Math.round(route.getDouble("totalDistance") / 5 * 60), route.getLong("totalTime"));
		assertFalse(route.optBoolean("oepnv"));
		String request = null;
		// The loop keeps the last routing request in the log, which is the one for the walking
		// route.
		for (String line : TestApp.requests())
			if (line.startsWith("GET /routing?"))
				request = line;
		// The request line is the failure message, so a failure shows the actual query. The
		// options must appear in this order with these values.
		assertTrue(request, request.contains("&TypeOfVehicle=PEDESTRIAN&RouteType=STANDARD&TravelType=SOMMER&NoMotorway=TRUE&NoToll=TRUE&AvoidTunnels=500&avoidFerries=true&"));
	}

	@Test
	public void alternativesListTripsAndAnExpiredSessionIsRenewed() throws Exception {
		controller = TestApp.start();
		enterRoute("Kaiserstraße Karlsruhe", "Hauptstraße Heidelberg");
		TestApp.waitFor(activity().getRouteManager()::haveRoute);
		// the app comes back later with its stored route, whose session the server has forgotten
		controller.pause().stop().destroy();
		JSONObject stored = AndroidUtil.loadJSONObjectFromFile(RuntimeEnvironment.getApplication(), "routeResult");
		// Only routeID is changed, to a session the server does not know.
		stored.put("routeID", "R0-expired");
		AndroidUtil.saveJSONObjectToFile(stored, RuntimeEnvironment.getApplication(), "routeResult");
		controller = TestApp.start();
		RouteManager routes = activity().getRouteManager();
		// The restarted manager takes its session id from the stored routeID.
		assertEquals("R0-expired", routes.getSessionId());

		TestApp.clickDrawer(activity(), "ROUTE");
		Fragment routesFragment = activity().getSupportFragmentManager().findFragmentByTag("RoutesFragment");
		routesFragment.getView().findViewById(R.id.PTRoutesButton).performClick();
		ListView trips = tabList(routesFragment, "PTRoutesFragment");
		// rowWith returns null until a row with a DetailTextView exists, which is once the trips
		// have loaded.
		TestApp.waitFor(() -> rowWith(trips, R.id.DetailTextView) != null);
		assertFalse(routes.getSessionId().equals("R0-expired"));
		assertTrue(text(row(trips, 0).findViewById(R.id.DetailTextView)).length() > 0);

		// a trip's legs: walk, ride, walk
		trips.performItemClick(row(trips, 0), trips.getHeaderViewsCount(), 0);
		// Opening trip 0 pushes the details fragment. Its leg rows are read from RoutesList.
		TestApp.idle();
		Fragment details = activity().getTopBackstackFragment();
		assertTrue(details instanceof PTRouteDetailsFragment);
		ListView legs = (ListView) details.getView().findViewById(R.id.RoutesList);
		assertTrue(text(row(legs, 0).findViewById(R.id.DescTextView)).startsWith("Fußweg"));
		assertTrue(text(row(legs, 1).findViewById(R.id.StartTextView)).startsWith("Karlsruhe"));
		activity().onBackPressed();
		TestApp.idle();

		// Each tab's list is looked up by its child fragment tag in tabList, after one idle so the
		// tab has been created.
		routesFragment.getView().findViewById(R.id.BusRoutesButton).performClick();
		ListView buses = tabList(routesFragment, "BusRoutesFragment");
		TestApp.waitFor(() -> rowWith(buses, R.id.PriceTextView) != null);
		// A bus row's price text ends in the euro sign.
		assertTrue(text(rowWith(buses, R.id.PriceTextView)).endsWith("€"));

		routesFragment.getView().findViewById(R.id.CarPoolRoutesButton).performClick();
		ListView rides = tabList(routesFragment, "CarPoolRoutesFragment");
		TestApp.waitFor(() -> rowWith(rides, R.id.CapacityTextView) != null);
		assertTrue(text(rowWith(rides, R.id.DescTextView)).startsWith("Karlsruhe"));
	}

	@Test
	public void savedRouteIsListedAppliedAndDeleted() throws Exception {
		controller = TestApp.start();
		enterRoute("Kaiserstraße Karlsruhe", "Bruchsal", "Hauptstraße Heidelberg");
		RouteManager routes = activity().getRouteManager();
		TestApp.waitFor(routes::haveRoute);

		// saving asks for the login first, then for the name
		openWaypointList();
		// Saving without a login first brings up the login dialog, which login() fills.
		topbar(R.id.SaveRoute).performClick();
		TestApp.idle();
		login("mustermann", "Geheim123");
		// The name dialog is recognised by its RouteName field. It replaces the login dialog only
		// after the login request returns.
		TestApp.waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.RouteName) != null);
		AlertDialog name = latestDialog();
		((EditText) name.findViewById(R.id.RouteName)).setText("Zur Uni");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A dialog titled "Route gespeichert" confirms the save.
		TestApp.waitFor(() -> "Route gespeichert".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));

		// cleared route; the stored one is listed and applied to the entry screen
		topbar(R.id.ResetRoute).performClick();
		// The route was reset above, so the entry screen shows only what applying the stored route
		// puts there.
		TestApp.idle();
		// A wait for a title row is needed because the stored list comes from the server.
		ListView stored = openStoredRoutes();
		TestApp.waitFor(() -> rowWith(stored, R.id.RouteTitleView) != null);
		assertEquals("Zur Uni", text(rowWith(stored, R.id.RouteTitleView)));
		stored.performItemClick(row(stored, 0), 0, 0);
		TestApp.idle();
		RowContainer rows = (RowContainer) activity().getTopBackstackFragment().getView().findViewById(R.id.RowContainer);
		// The stored route fills all three rows again: start, via and destination.
		assertEquals(3, rows.getChildCount());
		assertTrue(((SearchBar) rows.getChildAt(2)).getSearchResult().getString("Label").contains("Heidelberg"));

		// deleted in edit mode, on the server too
		ListView again = openStoredRoutesFromEntry();
		// findViewById finds DeleteButton whatever its visibility, so this wait only means a route
		// row has loaded. Edit mode is switched on next.
		TestApp.waitFor(() -> rowWith(again, R.id.DeleteButton) != null);
		activity().getSupportActionBar().getCustomView().findViewById(R.id.EditButton).performClick();
		TestApp.idle();
		row(again, 0).findViewById(R.id.DeleteButton).performClick();
		// Confirms the deletion in the dialog the delete button opens.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// The list is empty once the adapter holds nothing beyond header and footer views.
		TestApp.waitFor(() -> again.getAdapter().getCount() == again.getHeaderViewsCount() + again.getFooterViewsCount());
		activity().onBackPressed();
		TestApp.idle();
		// Reopening loads the list from the server again. Item view type 3 at the first row after
		// the headers is the empty row, which shows the deletion reached the server.
		ListView reloaded = openStoredRoutesFromEntry();
		// the empty row (type 3) once the server's list has come
		TestApp.waitFor(() -> reloaded.getAdapter().getItemViewType(reloaded.getHeaderViewsCount()) == 3);
	}

	@Test
	public void stauAlarmStoresTimesAndWeekdaysWithRouteIdAndPushId() throws Exception {
		controller = TestApp.start();
		TestApp.clickDrawer(activity(), "Stau-Alarm");
		// The first Stau-Alarm click asks for a login. The token that login stores under
		// "loginToken" in the default preferences is then used to call the service directly.
		login("erika", "Sommer2024");
		String token = prefs().getString("loginToken", null);
		// a route stored from another device
		JSONObject route = new JSONObject().put("name", "Pendeln").put("options", new JSONObject())
				.put("stations", new JSONArray().put(station("Karlsruhe", 8.4044, 49.0094, 1)).put(station("Pforzheim", 8.6946, 48.8922, 2)));
		// The route is added through the service directly, not through the app, using the token
		// the app got.
		assertEquals("OK", storedRoutes(token, "ADD", route.toString()).getString("status"));

		// Opening Stau-Alarm again loads the list that now holds the added route.
		TestApp.clickDrawer(activity(), "Stau-Alarm");
		ListView list = (ListView) activity().getTopBackstackFragment().getView().findViewById(R.id.ListView);
		TestApp.waitFor(() -> rowWith(list, R.id.NotificationCheckBox) != null);
		assertEquals("Pendeln", text(rowWith(list, R.id.RouteTitleView)));
		// Checking the notification box opens the settings fragment read below.
		rowWith(list, R.id.NotificationCheckBox).performClick();
		TestApp.idle();

		// only the weekdays row has the arrow; it opens the weekday dialog
		Fragment settings = activity().getTopBackstackFragment();
		// Its options are an ExpandableListView whose group views are built directly from the
		// adapter.
		ExpandableListView options = (ExpandableListView) settings.getView().findViewById(R.id.ListView);
		ExpandableListAdapter adapter = options.getExpandableListAdapter();
		// Group 0 shows no arrow, while group 2, the weekdays, shows one.
		assertEquals(View.GONE, adapter.getGroupView(0, false, null, options).findViewById(R.id.RightArrow).getVisibility());
		View weekdays = adapter.getGroupView(2, false, null, options);
		assertEquals(View.VISIBLE, weekdays.findViewById(R.id.RightArrow).getVisibility());
		// The flat list position of group 2 is worked out from its packed position, because
		// performItemClick takes flat positions.
		options.performItemClick(weekdays, options.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 0);
		AlertDialog dialog = latestDialog();
		assertEquals("Wochentage", String.valueOf(shadowOf(dialog).getTitle()));
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(4);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// Saving alone does not store the alarm; the stored record is checked only after a
		// messaging token arrives.
		settings.getView().findViewById(R.id.SaveButton).performClick();
		TestApp.idle();

		// stored once the messaging token is known
		String pushId = "push-" + System.nanoTime();
		receiveToken(pushId);
		TestApp.waitFor(() -> text(rowWith(list, R.id.NotificationText)).contains("Mo Fr: "));
		TestApp.waitFor(() -> storedRoute(token).has("notification"));
		JSONObject notification = storedRoute(token).getJSONObject("notification");
		assertEquals(pushId, notification.getString("PushID"));
		assertTrue(notification.getString("RouteID").startsWith("R"));
		// Days not chosen are left out of the record rather than stored as false.
		assertTrue(notification.getBoolean("montag") && notification.getBoolean("freitag") && !notification.has("dienstag"));
		// The start time must be a full hour in HH:00 form.
		assertTrue(notification.getString("timestart").matches("\\d\\d:00"));
	}

	@Test
	public void pushMessageOpensTheAppWithTitleAndBody() throws Exception {
		controller = TestApp.start();
		Bundle data = new Bundle();
		data.putString("gcm.n.e", "1");
		data.putString("gcm.n.title", "Stau auf der A5");
		data.putString("gcm.n.body", "Ihre Route Pendeln: 20 min Verzögerung");
		data.putString("RouteID", "R42");
		// A fresh service instance handles the message directly. The activity it starts is read
		// from the application's started-activity queue.
		Robolectric.buildService(CloudMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("R42", intent.getStringExtra("RouteID"));

		// The intent goes to the running activity, which shows title and body in a dialog.
		controller.newIntent(intent);
		TestApp.idle();
		AlertDialog dialog = latestDialog();
		assertEquals("Stau auf der A5", String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals("Ihre Route Pendeln: 20 min Verzögerung", String.valueOf(shadowOf(dialog).getMessage()));
	}

	// ---------------------------------------------------------------- steps

	private MainActivity activity() {
		// The activity of the current controller. It changes when a test restarts the app.
		return controller.get();
	}

	static SharedPreferences prefs() {
		// The app's default preferences, where the login token and the route entries are kept.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Opens the route entry from the drawer, types the rows (start, vias, destination) and calculates. */
	private void enterRoute(String... rows) {
		// The drawer's ROUTE item must lead to the entry screen, which is asserted next.
		TestApp.clickDrawer(activity(), "ROUTE");
		Fragment top = activity().getTopBackstackFragment();
		assertTrue(top instanceof RouteEntryFragment);
		View view = top.getView();
		RowContainer container = (RowContainer) view.findViewById(R.id.RowContainer);
		// The entry screen starts with two rows, and each AddViaStopButton click adds one. For
		// example, 4 rows need 2 clicks.
		for (int i = 2; i < rows.length; i++) {
			view.findViewById(R.id.AddViaStopButton).performClick();
			TestApp.idle();
		}
		// Row i gets text i, so the start comes first and the destination last.
		for (int i = 0; i < rows.length; i++)
			type((SearchBar) container.getChildAt(i), rows[i]);
		// The calculation finishes in the background, so callers wait on haveRoute.
		view.findViewById(R.id.CalculateRoute).performClick();
		TestApp.idle();
	}

	static void type(SearchBar bar, String text) {
		EditText field = (EditText) bar.findViewById(R.id.TextView);
		// The field takes focus first, then IME_ACTION_NEXT ends the entry as the keyboard's next
		// key would. idle lets whatever the bar starts run.
		field.requestFocus();
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		TestApp.idle();
	}

	private void openWaypointList() {
		activity().findViewById(R.id.SecondaryBar).findViewById(R.id.RouteSummaryButton).performClick();
		TestApp.idle();
	}

	/** A button of the RoutesFragment's bar in the action bar. */
	private View topbar(int id) {
		// The buttons live in the action bar's custom view, not in the fragment's own view.
		return activity().getSupportActionBar().getCustomView().findViewById(id);
	}

	/**
	 * Idles first so the tab's child fragment exists before it is looked up by tag.
	 */
	private ListView tabList(Fragment routesFragment, String tag) {
		TestApp.idle();
		Fragment tab = routesFragment.getChildFragmentManager().findFragmentByTag(tag);
		View list = tab.getView().findViewById(R.id.RoutesList);
		// A PullToRefreshListView wraps the real ListView, and the rows belong to its refreshable
		// view.
		return list instanceof PullToRefreshListView ? ((PullToRefreshListView) list).getRefreshableView() : (ListView) list;
	}

	/** The first row that has a view with this id. */
	static View rowWith(ListView list, int id) {
		// The bound leaves out the header count, because row() adds it back. For example, 2
		// headers and 5 items give i from 0 to 2.
		for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount(); i++) {
			View view = row(list, i).findViewById(id);
			if (view != null)
				return view;
		}
		// null when no row has the view yet, which waitFor callers use as "not loaded".
		return null;
	}

	/** A new messaging token for the project's sender: the messaging library stores it, then tells the app's service. */
	private static void receiveToken(String token) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Puts the token into the messaging library's preference store, keyed by the sender id
		// from resources, before onNewToken tells the app's service.
		context.getSharedPreferences("com.google.android.gms.appid", 0).edit()
				.putString("|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*", new JSONObject().put("token", token).put("appVersion", "1")
						.put("timestamp", System.currentTimeMillis()).toString()).commit();
		// A fresh service instance gets the new token, and idle lets what it starts run.
		Robolectric.buildService(CloudMessagingService.class).create().get().onNewToken(token);
		TestApp.idle();
	}

	private static JSONObject station(String town, double lon, double lat, int nr) throws Exception {
		// Degrees are scaled by 100000 into geo decimal units before conversion to Mercator. For
		// example, 8.4044 becomes 840440.
		Point mercator = CoordUtil.geoDecimal2Mercator(new Point(lon * 100000, lat * 100000));
		// The station number is stored as a string.
		return new JSONObject().put("Label", town).put("Town", town).put("Point1_X", mercator.getX()).put("Point1_Y", mercator.getY()).put("nr", "" + nr);
	}

	/** The stored-routes service as another device of the user calls it. */
	private static JSONObject storedRoutes(String token, String op, String body) throws Exception {
		// The operation and the URL-encoded token go in the query string.
		HttpURLConnection connection = (HttpURLConnection) new URL("https://maps.example/storedroutes?token="
				+ URLEncoder.encode(token, "UTF-8") + "&op=" + op).openConnection();
		// Only a request with a body writes output. GET passes null, so no body is sent.
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// The whole response is read as UTF-8 and parsed as one JSON object.
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The first route stored on the server for this token. */
	private static JSONObject storedRoute(String token) {
		// Any failure, including an empty "routen" array, becomes an IllegalStateException.
		try {
			return storedRoutes(token, "GET", null).getJSONArray("routen").getJSONObject(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens an option row's dialog, picks the items and confirms. */
	private static void chooseOption(ListView options, int position, int... items) {
		// The dialog the click opens is then the latest one.
		options.performItemClick(row(options, position), position, position);
		AlertDialog dialog = latestDialog();
		// Each item is clicked once, so in a multi-choice dialog each listed item is toggled.
		for (int item : items)
			shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Logs in through the login dialog that is up. */
	private void login(String user, String password) throws InterruptedException {
		// The login form sits three levels down: the host dialog, its RootFragment and then the
		// LoginFragment.
		Fragment host = activity().getSupportFragmentManager().findFragmentByTag("FragmentHostDialogFragment");
		assertNotNull(host);
		Fragment container = host.getChildFragmentManager().findFragmentByTag("RootFragment");
		View login = container.getChildFragmentManager().findFragmentByTag("LoginFragment").getView();
		((EditText) login.findViewById(R.id.login_fragment_edittext_username)).setText(user);
		((EditText) login.findViewById(R.id.login_fragment_edittext_password)).setText(password);
		login.findViewById(R.id.login_fragment_button_login).performClick();
		// The login is finished once the host dialog has gone from the fragment manager.
		TestApp.waitFor(() -> activity().getSupportFragmentManager().findFragmentByTag("FragmentHostDialogFragment") == null);
	}

	/** "Gespeicherte Routen" from a fresh route entry screen. */
	private ListView openStoredRoutes() {
		// Goes through the drawer so that the entry screen is on top before its menu is used.
		TestApp.clickDrawer(activity(), "ROUTE");
		return openStoredRoutesFromEntry();
	}

	private ListView openStoredRoutesFromEntry() {
		ListView menu = (ListView) activity().getTopBackstackFragment().getView().findViewById(R.id.RouteMenuList);
		// Row 1 of the route menu opens the stored routes.
		menu.performItemClick(row(menu, 1), 1, 1);
		TestApp.idle();
		Fragment top = activity().getTopBackstackFragment();
		assertTrue(top instanceof StoredRoutesFragment);
		return (ListView) top.getView().findViewById(R.id.ListView);
	}

	private ListView waypointList() {
		Fragment routes = activity().getSupportFragmentManager().findFragmentByTag("RoutesFragment");
		assertTrue(routes instanceof RoutesFragment);
		Fragment waypoints = routes.getChildFragmentManager().findFragmentByTag("WaypointsFragment");
		// The waypoints are in a child fragment of RoutesFragment, inside a pull-to-refresh
		// wrapper.
		return ((PullToRefreshListView) waypoints.getView().findViewById(R.id.WaypointList)).getRefreshableView();
	}

	static View row(ListView list, int position) {
		// The position is shifted past the header views. With 1 header, row 0 is adapter position
		// 1. A null convertView builds a new view on each call, so the text reflects the current
		// data.
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	static String text(View view) {
		// Throws ClassCastException if the view is not a TextView.
		return ((TextView) view).getText().toString();
	}
}
