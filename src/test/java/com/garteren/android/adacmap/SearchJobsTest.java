/*
 * Robolectric tests of searching from the map screen. They cover text searches, type-ahead
 * suggestions, the special options (current location, favourites, history, contacts), long press
 * on the map and the search field's drawables. Each test calls start(), which fills controller and
 * activity, and tearDown destroys the activity afterwards. A result is checked through the vector
 * layer's open tooltip, whose text and location assertMarker compares. Requests are counted in the
 * log TestApp keeps. List rows are read by building each adapter view fresh, so the texts reflect
 * the adapter's current data.
 */
package com.garteren.android.adacmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.android.adacmap.activity.MainActivity;
import com.garteren.android.adacmap.dialogfragments.BaseDialogFragment;
import com.garteren.android.adacmap.dialogfragments.FragmentHostDialogFragment;
import com.garteren.android.adacmap.fragments.SearchViewFragment;
import com.garteren.android.adacmap.widget.SearchBar;
import com.garteren.android.map.core.LayeredMapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.TooltipElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Searching from the map screen, and the search bar's right drawable. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	/**
	 * The four special rows, in the order the list shows them while fewer than two letters are
	 * typed.
	 */
	private static final List<String> SPECIAL_OPTIONS = Arrays.asList("Aktueller Standort", "Favoriten", "Zuletzt gesucht", "Kontakte");

	private ActivityController<MainActivity> controller;
	/**
	 * Set by start(), and null before it.
	 */
	private MainActivity activity;

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private void start() throws Exception {
		controller = TestApp.start();
		activity = controller.get();
	}

	@Test
	public void placeNameGivesMarkerAndTooltipAtGeocodedPoint() throws Exception {
		start();
		search(openSearchView(), "Speyer");
		assertMarker("67346 Speyer", 8.4412, 49.3173);
		// The search view has closed and the map's bar shows the result.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentHostDialogFragment"));
		// The search view has closed, so the host dialog is gone, and the map's own bar carries
		// the result's label.
		SearchBar mapBar = (SearchBar) activity.findViewById(R.id.MapSearchBar);
		assertEquals("67346 Speyer", ((TextView) mapBar.findViewById(R.id.TextView)).getText().toString());
	}

	@Test
	public void unknownNameShowsNothingFoundAndEmptyTextStartsNoSearch() throws Exception {
		start();
		SearchViewFragment searchView = openSearchView();
		search(searchView, "Atlantis");
		// The message dialog appears only after the geocoding request has failed.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("'Atlantis' konnte nicht gefunden werden.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowAlertDialog.reset();

		// Geocoding requests are counted before the empty search, so any new one would raise the
		// count.
		int geocodings = count(TestApp.requests(), "GET /geocoding?");
		assertTrue(geocodings > 0);
		search(searchView, "");
		// The sleep and the idle give a delayed request time to be logged. An unchanged count
		// means an empty text starts no search.
		Thread.sleep(500);
		TestApp.idle();
		assertEquals(geocodings, count(TestApp.requests(), "GET /geocoding?"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(activity.getVectorLayer().getOpenTooltip());
	}

	@Test
	public void typeAheadListsSuggestionsFromTwoLettersAndChoosingOneMovesMap() throws Exception {
		start();
		SearchViewFragment searchView = openSearchView();
		ListView list = list(searchView);
		field(searchView).setText("K");
		// Advances 400 ms in small steps, so a delayed one-letter type-ahead request would have
		// been made by now.
		idle(400);
		assertEquals(0, count(TestApp.requests(), "GET /MVC/TypeAhead/GetLokationen?context=1%7C1&term=K&"));
		assertEquals(SPECIAL_OPTIONS, rows(list, R.id.SpecialOptionsTextView));

		field(searchView).setText("Ka");
		// From two letters, suggestions replace the special rows.
		TestApp.waitFor(() -> !rows(list, R.id.SpecialOptionsTextView).equals(SPECIAL_OPTIONS));
		// textId 0 reads each row view itself as the text.
		List<String> suggestions = rows(list, 0);
		assertEquals("Karlsruhe", suggestions.get(0));
		assertTrue(count(TestApp.requests(), "GET /MVC/TypeAhead/GetLokationen?context=1%7C1&term=Ka&") > 0);
		assertTrue(suggestions.contains("Kaiserstraße, Karlsruhe"));
		choose(list, 0, "Karlsruhe");
		assertMarker("Karlsruhe", 8.4044, 49.0094);
		// The map centre is turned from smart units into geo decimal units, which are degrees
		// times 1e5.
		Point center = CoordUtil.smartUnit2GeoDecimal(activity.getMap().getTargetView().getCenter());
		assertEquals(8.4044, center.x / 1e5, 0.001);
		assertEquals(49.0094, center.y / 1e5, 0.001);
	}

	@Test
	public void currentLocationIsReverseGeocoded() throws Exception {
		// Granted before start so the activity has location permission from the beginning.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		start();
		// A fix 1.5 km north of Bretten's centre, away from its streets: the town is the only result.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(49.0500);
		fix.setLongitude(8.7060);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TestApp.idle();

		choose(list(openSearchView()), R.id.SpecialOptionsTextView, "Aktueller Standort");
		// The marker stands at the reverse-geocoded town's point, not at the fix.
		assertMarker("75015 Bretten", 8.7061, 49.0364);
		assertEquals("75015 Bretten", ((SearchBar) activity.findViewById(R.id.MapSearchBar)).getSearchText());
	}

	@Test
	public void currentLocationNeedsLocatingOnAndAFix() throws Exception {
		start();
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With location off, choosing the current location gives the disabled-services dialog.
		shadowOf(locationManager).setLocationEnabled(false);
		ListView list = list(openSearchView());
		choose(list, R.id.SpecialOptionsTextView, "Aktueller Standort");
		assertEquals("Ortungsdienste deaktiviert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		shadowOf(locationManager).setLocationEnabled(true);
		// With location on but no fix simulated, the message says the position cannot be found,
		// and no tooltip opens.
		choose(list, R.id.SpecialOptionsTextView, "Aktueller Standort");
		assertEquals("Aktueller Standort kann nicht festgestellt werden.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(activity.getVectorLayer().getOpenTooltip());
	}

	@Test
	public void bookmarkChosenInFavoritenIsSearched() throws Exception {
		start();
		JSONObject address = new JSONObject().put("Label", "Maximilianstraße 5, 67346 Speyer")
				.put("Point1_X", 939701.0).put("Point1_Y", 6330860.0);
		GlobalResources.getGlobalResources().getBookmarks().addBookmark("Dom", address);
		// The copy made through toString gives the second bookmark its own object, so changing its
		// label leaves the first one alone.
		GlobalResources.getGlobalResources().getBookmarks().addBookmark("Büro", new JSONObject(address.toString()).put("Label", "Büro"));

		choose(list(openSearchView()), R.id.SpecialOptionsTextView, "Favoriten");
		ListView bookmarks = dialogList("BookmarksDialogFragment");
		// Büro is expected before Dom, which is the reverse of the order they were added in.
		assertEquals(Arrays.asList("Büro", "Dom"), rows(bookmarks, R.id.BookmarkName));
		choose(bookmarks, R.id.BookmarkName, "Dom");
		assertMarker("Maximilianstraße 5, 67346 Speyer", 939701.0, 6330860.0);
	}

	@Test
	public void historyListsPastSearchesNewestFirstAndChoosingOneSearchesIt() throws Exception {
		start();
		search(openSearchView(), "Speyer");
		assertMarker("67346 Speyer", 8.4412, 49.3173);
		search(openSearchView(), "Bretten");
		assertMarker("75015 Bretten", 8.7061, 49.0364);

		choose(list(openSearchView()), R.id.SpecialOptionsTextView, "Zuletzt gesucht");
		ListView history = dialogList("HistoryDialogFragment");
		// The history shows the newest search first.
		assertEquals(Arrays.asList("75015 Bretten", "67346 Speyer"), rows(history, R.id.HistoryEntryName));
		choose(history, R.id.HistoryEntryName, "67346 Speyer");
		assertMarker("67346 Speyer", 8.4412, 49.3173);
	}

	@Test
	public void pickedContactAddressIsSearched() throws Exception {
		// Registers Postals under the contacts authority, so the app's query for the picked
		// contact's URI reaches it.
		Robolectric.buildContentProvider(Postals.class).create(ContactsContract.AUTHORITY);
		start();
		choose(list(openSearchView()), R.id.SpecialOptionsTextView, "Kontakte");
		// Choosing Kontakte starts a pick for postal addresses and waits for a result.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE, pick.getType());

		// The returned URI ends in 7, the only segment for which Postals returns an address.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
		TestApp.waitFor(() -> activity.getVectorLayer().getOpenTooltip() != null);
		// The tooltip begins with the geocoded label, not with the contact's two-line text.
		assertTrue(activity.getVectorLayer().getOpenTooltip().getText().startsWith("Maximilianstraße 5, 67346 Speyer"));
	}

	/** The contacts' postal addresses: row 7 is one. */
	public static class Postals extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The cursor has the caller's projection as columns. Any URI not ending in 7 gets an
			// empty cursor.
			MatrixCursor cursor = new MatrixCursor(projection);
			if ("7".equals(uri.getLastPathSegment()))
				cursor.addRow(new Object[] { "Maximilianstraße 5\n67346 Speyer" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void longPressPlacesUserMarkerWithReverseGeocodedAddress() throws Exception {
		start();
		LayeredMapView map = (LayeredMapView) activity.getMap();
		// The centre is given in geo decimal units, which are degrees times 1e5, and converted to
		// smart units.
		map.getTargetView().setCenter(CoordUtil.geoDecimal2SmartUnit(new Point(8.4030e5, 49.0096e5)));
		map.getTargetView().setZoom(15);
		TestApp.idle();

		// The middle of the view is the centre set above.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The press is held for 600 ms while the looper keeps running, so long-press detection can
		// fire before the up event.
		idle(600);
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// The first tooltip may open before reverse geocoding ends, so the wait is for the address
		// text with the postcode.
		TestApp.waitFor(() -> activity.getVectorLayer().getOpenTooltip() != null
				&& activity.getVectorLayer().getOpenTooltip().getText().endsWith(", 76133 Karlsruhe"));

		TooltipElement tooltip = activity.getVectorLayer().getOpenTooltip();
		assertTrue(tooltip.getText(), tooltip.getText().startsWith("Kaiserstraße "));
		Point geo = CoordUtil.smartUnit2GeoDecimal(tooltip.getLocation());
		// The marker must lie within 0.0005 degrees of the pressed point.
		assertEquals(8.4030, geo.x / 1e5, 0.0005);
		assertEquals(49.0096, geo.y / 1e5, 0.0005);
	}

	/** The search view's bar shows its search icon on the right. */
	@Test
	public void searchBarShowsItsRightDrawableOnTheRight() throws Exception {
		start();
		Drawable[] drawables = field(openSearchView()).getCompoundDrawables();
		// Index 0 of the compound drawables is the left one and index 2 the right one.
		assertNull(drawables[0]);
		assertNotNull(drawables[2]);
	}

	// ------------------------------------------------------------------ helpers

	/** Taps the map's search bar and returns the search view it opens. */
	private SearchViewFragment openSearchView() {
		SearchBar mapBar = (SearchBar) activity.findViewById(R.id.MapSearchBar);
		// Tapping the text of the map's bar opens the search in a host dialog fragment.
		mapBar.findViewById(R.id.TextView).performClick();
		TestApp.idle();
		FragmentHostDialogFragment host = (FragmentHostDialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("FragmentHostDialogFragment");
		// The search view is the host's top fragment.
		return (SearchViewFragment) host.getTopBackstackFragment();
	}

	private static EditText field(SearchViewFragment searchView) {
		// The search field sits in the fragment's action bar custom view, not in its content view.
		return (EditText) searchView.getActionBarCustomView().findViewById(R.id.TextView);
	}

	private static ListView list(SearchViewFragment searchView) {
		return (ListView) searchView.getView().findViewById(R.id.ListView);
	}

	/** Types the text and presses the keyboard's search key. */
	private static void search(SearchViewFragment searchView, String text) {
		EditText field = field(searchView);
		field.setText(text);
		// No idle follows, so callers wait for the result themselves.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private ListView dialogList(String tag) {
		TestApp.idle();
		// Idles first so that the dialog fragment exists before it is looked up by tag.
		BaseDialogFragment dialog = (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return (ListView) dialog.getView().findViewById(R.id.ListView);
	}

	/** The texts of the list's rows; textId 0 means the row is the text view. */
	private static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Adapter positions are used as they stand, including any header views.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView text = (TextView) (textId == 0 ? row : row.findViewById(textId));
			// A row without the view gives null, which keeps the indexes equal to adapter
			// positions.
			texts.add(text == null ? null : text.getText().toString());
		}
		return texts;
	}

	private static void choose(ListView list, int textId, String text) {
		// The index in the texts is used directly as the click position.
		int position = rows(list, textId).indexOf(text);
		assertTrue(text + " not in " + rows(list, textId), position >= 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		TestApp.idle();
	}

	/** Waits for the open tooltip and checks its text and its point (degrees, or Mercator metres when large). */
	private void assertMarker(String text, double x, double y) throws Exception {
		// Waits for a tooltip whose text matches, because an earlier tooltip may still be open.
		TestApp.waitFor(() -> activity.getVectorLayer().getOpenTooltip() != null
				&& text.equals(activity.getVectorLayer().getOpenTooltip().getText()));
		Point location = activity.getVectorLayer().getOpenTooltip().getLocation();
		// x above 1000 means Mercator metres, compared to within 1 metre. Otherwise degrees are
		// compared to within 0.001 after dividing geo decimal units by 1e5. For example, 844120
		// becomes 8.4412.
		Point point = x > 1000 ? CoordUtil.smartUnit2Mercator(location) : CoordUtil.smartUnit2GeoDecimal(location);
		double scale = x > 1000 ? 1 : 1e5;
		assertEquals(x, point.x / scale, x > 1000 ? 1 : 0.001);
		assertEquals(y, point.y / scale, x > 1000 ? 1 : 0.001);
	}

	private static void idle(long millis) throws InterruptedException {
		// Sleeps 20 ms and idles on each step. For example, 600 ms gives 30 steps.
		for (long t = 0; t < millis; t += 20) {
			Thread.sleep(20);
			TestApp.idle();
		}
	}

	/**
	 * Counts the logged requests that begin with the given method and path prefix.
	 */
	private static int count(List<String> requests, String prefix) {
		int n = 0;
		for (String request : requests)
			if (request.startsWith(prefix))
				n++;
		return n;
	}
}
