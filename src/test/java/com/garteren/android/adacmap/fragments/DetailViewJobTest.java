/*
 * Drives the running app through the details screen of a map object under Robolectric. Preferences
 * set before start decide where the map opens and which POI category is shown. Repeated taps then
 * open a tooltip, and its button opens the details fragment. finishPage takes the WebView's place:
 * it fetches the page and feeds the page's meta data back through the page's client. The helpers
 * are package-level statics, which SettingsJobTest also uses. The After hook stops whatever
 * controller the test last stored.
 */
package com.garteren.android.adacmap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.TestApp;
import com.garteren.android.adacmap.activity.MainActivity;
import com.garteren.android.adacmap.mapextensions.POITooltip;
import com.garteren.android.adacmap.widget.SearchBar;
import com.garteren.android.asynchttp.HttpUtils;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The details of a tooltip, and no bookmark for a mapped category whose target prevents
 * bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DetailViewJobTest {

	/**
	 * Replaced when a test restarts the app, so stopApp stops the last started activity rather
	 * than the destroyed one.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void stopApp() {
		TestApp.stop(controller);
	}

	@Test
	public void poiTooltipDetailsLoadThePoiPageAndItsBookmarkSurvivesARestart() throws Exception {
		// Geschäftsstelle Karlsruhe (stand-in POI 4001) in the middle of the map, its theme on
		Point poi = showOnMapWithTheme(8.4000, 49.0098, "geschaeftsstellen");
		// The preset has to be written before the start, because the map view and the category
		// switch are restored when the app starts.
		controller = TestApp.start();
		MainActivity activity = controller.get();

		tapUntilTooltip(activity, poi);
		// A POI tooltip id is the category name and the POI id joined by a colon, inside square
		// brackets.
		assertEquals("[Geschaeftsstellen:4001]", activity.getVectorLayer().getOpenTooltip().getId());
		DetailViewFragment details = openDetails(activity);

		WebView webView = (WebView) details.getView().findViewById(R.id.WebView);
		assertTrue(shadowOf(webView).getLastLoadedUrl(),
				shadowOf(webView).getLastLoadedUrl().startsWith("https://maps.example/poidetails?id=4001&lid=Geschaeftsstellen&Caller=android"));
		View bookmark = activity.findViewById(R.id.BookmarkButton);
		// The bookmark stays disabled until the page has finished and its meta data has come back
		// through finishPage.
		assertFalse(bookmark.isEnabled());
		String html = finishPage(webView);
		assertTrue(html.contains("Geschäftsstelle Karlsruhe"));
		assertTrue(bookmark.isEnabled());

		bookmark.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.BookmarkName)).setText("Meine Geschäftsstelle");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's positive action stores the bookmark; idling lets that run before the
		// button's selected state is checked.
		TestApp.idle();
		assertTrue(bookmark.isSelected());

		// A full destroy and a new start prove the bookmark was persisted, not only held by the
		// old activity.
		controller.pause().stop().destroy();
		controller = TestApp.start();
		JSONObject stored = GlobalResources.getGlobalResources().getBookmarks().getBookmarkAtIndex(0);
		// Exactly one bookmark is expected, at index 0, carrying both the typed name and the POI
		// id.
		assertEquals(1, GlobalResources.getGlobalResources().getBookmarks().size());
		assertTrue(stored.toString(), stored.toString().contains("Meine Geschäftsstelle"));
		assertTrue(stored.toString(), stored.toString().contains("4001"));
	}

	@Test
	public void addressDetailsShowTheAddressAndFillTheRouteEntry() throws Exception {
		showOnMapWithTheme(8.4000, 49.0098, null);
		controller = TestApp.start();
		MainActivity activity = controller.get();

		// A long press in the middle places the user marker; its tooltip shows the reverse-geocoded address.
		View map = activity.findViewById(R.id.Map);
		long now = SystemClock.uptimeMillis();
		// A long press at the map centre, where the preset put the point: DOWN, then 600 ms of
		// main-looper time so the long-press timeout fires, then UP stamped 600 ms after DOWN.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		// The address tooltip's button appears only later, so the test waits until it is visible.
		TestApp.waitFor(() -> {
			View button = map.findViewById(R.id.tooltip_button);
			return button != null && button.getVisibility() == View.VISIBLE;
		});
		String label = activity.getVectorLayer().getOpenTooltip().getText();

		// Route to here from the top bar
		DetailViewFragment details = openDetails(activity);
		WebView webView = (WebView) details.getView().findViewById(R.id.WebView);
		// The address page is loaded as inline HTML, so the label appears HTML-escaped: "A & B" is
		// searched for as "A &amp; B".
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(label.replace("&", "&amp;")));
		activity.findViewById(R.id.RouteButton).performClick();
		TestApp.idle();
		RouteEntryFragment entry = (RouteEntryFragment) activity.getTopBackstackFragment();
		ViewGroup rows = (ViewGroup) entry.getView().findViewById(R.id.RowContainer);
		// The last row of the route entry is the destination; its text must be the label of its
		// search result and part of the tooltip label.
		SearchBar to = (SearchBar) rows.getChildAt(rows.getChildCount() - 1);
		assertEquals(to.getSearchResult().optString("Label"), to.getSearchText());
		assertTrue(label.contains(to.getSearchText()));

		// Route from here through the menu
		TestApp.clickDrawer(activity, "KARTE");
		openDetails(activity);
		chooseMenuItem(activity, R.id.RouteFrom);
		entry = (RouteEntryFragment) activity.getTopBackstackFragment();
		rows = (ViewGroup) entry.getView().findViewById(R.id.RowContainer);
		// After choosing route-from, both the first and the last row show the same address text.
		assertEquals(to.getSearchText(), ((SearchBar) rows.getChildAt(0)).getSearchText());
		assertEquals(to.getSearchText(), ((SearchBar) rows.getChildAt(rows.getChildCount() - 1)).getSearchText());
	}

	@Test
	public void poiPageOpensTheGalleryWithItsImagesAndTheAerialView() throws Exception {
		Point poi = showOnMapWithTheme(8.4000, 49.0098, "geschaeftsstellen");
		controller = TestApp.start();
		MainActivity activity = controller.get();
		tapUntilTooltip(activity, poi);
		DetailViewFragment details = openDetails(activity);
		WebView webView = (WebView) details.getView().findViewById(R.id.WebView);
		String html = finishPage(webView);

		// The page's picture link
		Matcher link = Pattern.compile("href=\"(show-fullscreen:[^\"]*)\"").matcher(html);
		assertTrue(link.find());
		// True means the client handles the link itself instead of letting the WebView navigate.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
		TestApp.idle();
		FullscreenPictureFragment pictures = (FullscreenPictureFragment) activity.getSupportFragmentManager().findFragmentByTag("FullscreenPictureFragment");
		// The title "Bild 1 von 2" says there are two pictures, so the first two children of the
		// gallery strip are checked.
		assertEquals("Bild 1 von 2", pictures.getTitle());
		ViewGroup gallery = (ViewGroup) ((ViewGroup) pictures.getView().findViewById(R.id.Gallery)).getChildAt(0);
		// The images load asynchronously; the wait ends once both image views hold a drawable.
		TestApp.waitFor(() -> loaded(gallery, 0) && loaded(gallery, 1));
		// Going back leaves the picture gallery, so the details' menu button is reachable again.
		activity.onBackPressed();
		TestApp.idle();

		// The aerial view gets as far as the Maps SDK, which needs the device's Google Play services.
		chooseMenuItem(activity, R.id.AerialView);
		Fragment aerial = activity.getSupportFragmentManager().findFragmentByTag("AerialViewFragment");
		assertTrue(aerial instanceof AerialViewFragment);
		// The SDK's own message where it stops
		TextView message = (TextView) ((ViewGroup) ((ViewGroup) aerial.getView()).getChildAt(0)).getChildAt(0);
		assertTrue(message.getText().toString(), message.getText().toString().contains("without Google Play services"));
	}

	@Test
	public void noBookmarkForAPoiOfAMappedCategoryWhoseTargetPreventsBookmarks() throws Exception {
		// Parkhaus Marktplatz (stand-in POI 5001) is a "PI_Stat_belegt", mapped to "PI_Stat", which prevents bookmarks.
		Point poi = showOnMapWithTheme(8.4035, 49.0085, "parken");
		controller = TestApp.start();
		MainActivity activity = controller.get();
		tapUntilTooltip(activity, poi);
		assertEquals("[PI_Stat_belegt:5001]", activity.getVectorLayer().getOpenTooltip().getId());
		DetailViewFragment details = openDetails(activity);
		finishPage((WebView) details.getView().findViewById(R.id.WebView));
		// Unlike the POI in the first test, the button stays disabled even after the page has
		// finished.
		assertFalse(activity.findViewById(R.id.BookmarkButton).isEnabled());
	}

	/**
	 * True once the image view at that index has a drawable; a child that is not an ImageView
	 * fails the cast.
	 */
	private static boolean loaded(ViewGroup gallery, int index) {
		return ((ImageView) gallery.getChildAt(index)).getDrawable() != null;
	}

	/** Opens the details' menu and chooses the item, as a user taps it in the popup. */
	static void chooseMenuItem(MainActivity activity, int itemId) {
		activity.findViewById(R.id.MenuButton).performClick();
		TestApp.idle();
		// The menu button shows its items in a popup window, which the shadow application records
		// as the latest one.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = findList(popup.getContentView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
				// A disabled item fails the test before any click.
				assertTrue(((MenuItem) list.getAdapter().getItem(i)).isEnabled());
				// Clicks the row by position and the adapter's id with no row view, which is how
				// the list reports a tap.
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				TestApp.idle();
				return;
			}
		}
		// Reached only when no adapter item carries the id.
		throw new AssertionError("no menu item " + itemId);
	}

	/**
	 * Depth-first search that returns the first ListView found in child order, or null if there is
	 * none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	/** Stores the map view the app restores at start: the point in the middle at OSM zoom 16. */
	static Point showOnMapWithTheme(double longitude, double latitude, String subCategoryId) throws Exception {
		// Degrees are scaled to hundred-thousandths before conversion to smart units, so 8.4000
		// becomes 840000.
		Point point = CoordUtil.geoDecimal2SmartUnit(new Point(longitude * 100000, latitude * 100000));
		JSONObject center = new JSONObject().put("x", point.getX()).put("y", point.getY());
		// commit writes the values synchronously, so they are stored before the app starts. A null
		// category writes "poi_null" as false, leaving no category switched on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("mapView", new JSONObject().put("center", center).put("zoom", 2.0).toString())
				.putBoolean("poi_" + subCategoryId, subCategoryId != null).commit();
		return point;
	}

	/** Taps the point on the map, as a user does once the POIs are there, until a tooltip opens. */
	static void tapUntilTooltip(MainActivity activity, Point point) throws Exception {
		View map = activity.findViewById(R.id.Map);
		TestApp.waitFor(() -> {
			// The pixel position is computed again on every attempt from the currently visible
			// view.
			Point pix = activity.getMap().getVisibleView().smartUnits2ViewPix(point);
			long now = SystemClock.uptimeMillis();
			// DOWN and UP share the same time and place, which makes a plain tap.
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				MotionEvent event = MotionEvent.obtain(now, now, action, (float) pix.getX(), (float) pix.getY(), 0);
				map.dispatchTouchEvent(event);
				event.recycle();
			}
			// Apart, so that two taps make no double tap
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			// Only a POITooltip ends the wait; any other tooltip leads to another tap.
			return activity.getVectorLayer().getOpenTooltip() instanceof POITooltip;
		});
	}

	/** Taps the open tooltip's details button. */
	static DetailViewFragment openDetails(MainActivity activity) {
		View button = activity.findViewById(R.id.Map).findViewById(R.id.tooltip_button);
		((View) button.getParent()).performClick();
		TestApp.idle();
		// After idling, the details fragment must be on top of the back stack; any other fragment
		// fails the cast.
		DetailViewFragment details = (DetailViewFragment) activity.getTopBackstackFragment();
		assertNotNull(details);
		return details;
	}

	/**
	 * Does what the WebView does with the loaded page: fetches it, runs the meta script the page
	 * gets when it has finished and follows the "adacmeta:" link the script makes. Returns the page.
	 */
	static String finishPage(WebView webView) throws Exception {
		ShadowWebView shadow = shadowOf(webView);
		String url = shadow.getLastLoadedUrl();
		String html;
		// Reads the page the WebView was told to load, decoded as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		WebViewClient client = shadow.getWebViewClient();
		// Makes the client run its meta script; Robolectric records that script as the last loaded
		// URL, which ends in a number in parentheses.
		client.onPageFinished(webView, url);
		// Takes the digits inside the closing parentheses of the recorded script URL.
		Matcher id = Pattern.compile("\\((\\d+)\\)$").matcher(shadow.getLastLoadedUrl());
		assertTrue(id.find());
		// Joins the number and four meta values with "~", for example "12~x~y~name~category".
		String data = id.group(1) + "~" + meta(html, "position_x") + "~" + meta(html, "position_y") + "~"
				+ meta(html, "poiname") + "~" + meta(html, "Kategorie");
		// The data is URI-encoded so that spaces, umlauts and the separators travel inside one
		// link.
		client.shouldOverrideUrlLoading(webView, "adacmeta:" + HttpUtils.encodeURIComponent(data));
		// Lets the client's handling of the meta link run, which enables the bookmark for a POI
		// that allows one.
		TestApp.idle();
		return html;
	}

	private static String meta(String html, String name) {
		// The content value is captured up to the next double quote.
		Matcher m = Pattern.compile("<meta name=\"meta_adac_" + name + "\" content=\"([^\"]*)\">").matcher(html);
		assertTrue(name, m.find());
		// Entities are unescaped with &amp; last, so "&amp;lt;" becomes "&lt;" and not "<".
		return m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}
}
