/*
 * Opens each information entry of the drawer and checks three things: its fragment title, the URL
 * its WebView loads, and that the page served there carries the expected heading. A second test
 * checks that a tel: link on such a page is handed to an outside activity as a view intent.
 */
package com.garteren.android.adacmap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.TestApp;
import com.garteren.android.adacmap.activity.MainActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * The info pages of the drawer load their pages from the URL list.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InfoPagesJobTest {

	/**
	 * Stored by each test so that stopApp ends the activity the test started.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void stopApp() {
		TestApp.stop(controller);
	}

	@Test
	public void infoEntriesLoadTheirUrlListPages() throws Exception {
		controller = TestApp.start();
		MainActivity activity = controller.get();

		// Each row holds the drawer label, the file name under /pages/ and the page heading. For
		// the about entry, the heading differs from the label.
		String[][] pages = { { "Hilfe", "help", "Hilfe" }, { "Datenschutzhinweis", "privacy", "Datenschutzhinweis" },
				{ "Über ADAC Maps", "about", "Über diese App" }, { "Weitere mobile Angebote", "more-offerings", "Weitere mobile Angebote" },
				{ "Notrufnummern", "emergency-numbers", "Notrufnummern" }, { "Feedback", "feedback", "Feedback" } };
		for (String[] page : pages) {
			TestApp.clickDrawer(activity, page[0]);
			AboutViewFragment about = (AboutViewFragment) activity.getTopBackstackFragment();
			assertEquals(page[0], about.getTitle());
			String url = shadowOf((WebView) about.getView().findViewById(R.id.WebView)).getLastLoadedUrl();
			assertEquals("https://maps.example/pages/" + page[1] + ".html", url);
			// Fetching the URL proves that a page with the expected heading is actually served
			// there.
			try (InputStream in = new URL(url).openStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>" + page[2] + "</h1>"));
			}
		}
	}

	@Test
	public void aLinkOnAnInfoPageOpensOutsideTheApp() throws Exception {
		controller = TestApp.start();
		MainActivity activity = controller.get();
		TestApp.clickDrawer(activity, "Notrufnummern");
		WebView webView = (WebView) activity.getTopBackstackFragment().getView().findViewById(R.id.WebView);

		// True means the WebView does not load the tel: link itself; the client starts an activity
		// for it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:110"));
		// Shadow records of started activities show the view intent the client sent, with the link
		// as its data.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("tel:110", intent.getDataString());
	}
}
