/*
 * Robolectric tests that drive MainActivity's drawer and the account screens: login, logout, the
 * token refresh on start, registration, and the forgotten-password and forgotten-username forms.
 * Login state lives in two places that the tests keep in step: the app's "loginToken" in the
 * default SharedPreferences, and the library's TokenModel behind PreferencesHelper. Each test
 * starts the activity through TestApp.start and stores the controller in a field for the @After
 * teardown. Dialogs are checked through the helpers topDialog, shownMessage and confirmDialog.
 * confirmDialog also dismisses the dialog, so the next check only sees a newer one.
 */
package com.garteren.android.adacmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garteren.android.adacmap.activity.MainActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.renmeno.accountlibrary.AccountLibrary;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.LoginModel;
import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenModel;
import de.renmeno.accountlibrary.fragments.LoginFragment;
import de.renmeno.accountlibrary.utils.PreferencesHelper;

import standin.StandInServer;

/** The account jobs from the drawer, against the stand-in's identity API. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Set by each test or by openFromLogin. It stays null if a test fails before starting the
	 * activity.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void stop() {
		// Tears the activity down only if a test created one, running the lifecycle in its normal
		// order: pause, then stop, then destroy.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * The store of the app's own "loginToken" key. It is separate from the TokenModel that
	 * PreferencesHelper keeps.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void loginFromStauAlarmStoresTokenAndOpensIt() throws Exception {
		// No token is stored, so the Stau-Alarm entry must lead to the login screen; loginFragment
		// asserts that the host dialog is present.
		controller = TestApp.start();
		clickDrawer("Stau-Alarm");
		LoginFragment login = loginFragment();
		type(login, R.id.login_fragment_edittext_username, "mustermann");
		type(login, R.id.login_fragment_edittext_password, "Geheim123");
		click(login, R.id.login_fragment_button_login);

		// The assertions after this line run only once StoredRoutesNotificationFragment exists. By
		// then the host dialog must be gone, a token starting with "rt." must be stored, and the
		// drawer must offer Logout.
		TestApp.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("StoredRoutesNotificationFragment") != null);
		assertTrue(prefs().getString("loginToken", "").startsWith("rt."));
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("FragmentHostDialogFragment"));
		assertTrue(groupOf("Logout") >= 0);
	}

	/** A refused login and the checks before the request show their text and leave the button usable. */
	@Test
	public void failedLoginShowsErrorTextAndButtonWorksAgain() throws Exception {
		controller = TestApp.start();
		clickDrawer("Login");
		LoginFragment login = loginFragment();
		// The button is kept so that the test can check after each failure that it is enabled
		// again.
		View button = login.getView().findViewById(R.id.login_fragment_button_login);
		type(login, R.id.login_fragment_edittext_username, "mustermann");
		type(login, R.id.login_fragment_edittext_password, "geheim123");
		pressDone(login);
		// The refused login is answered by the server, so the test waits for the dialog before
		// reading it.
		TestApp.waitFor(() -> shownMessage() != null);
		assertEquals("Benutzername oder Passwort ist falsch.", confirmDialog());
		assertTrue(button.isEnabled());

		// A password of one space counts as missing. It is rejected before any request, so the
		// dialog is read right after pressDone's idle, without waiting.
		type(login, R.id.login_fragment_edittext_password, " ");
		pressDone(login);
		assertEquals("Bitte geben Sie Ihr Passwort ein.", confirmDialog());
		assertTrue(button.isEnabled());
		// This check goes through the button rather than the keyboard's done action, and it also
		// covers the empty-username case.
		type(login, R.id.login_fragment_edittext_username, "");
		click(login, R.id.login_fragment_button_login);
		assertEquals("Bitte geben Sie Ihren Benutzernamen ein.", confirmDialog());

		// A login still running when the screen is left is dropped; the button works again.
		type(login, R.id.login_fragment_edittext_username, "mustermann");
		type(login, R.id.login_fragment_edittext_password, "geheim123");
		pressDone(login);
		// Pausing while the request is still open has to re-enable the button at once, with no
		// wait for the answer.
		controller.pause().resume();
		assertTrue(button.isEnabled());

		// Neither the refused login nor the dropped one may leave a token, and the drawer still
		// offers Login.
		assertFalse(prefs().contains("loginToken"));
		assertTrue(groupOf("Login") >= 0);
	}

	@Test
	public void logoutForgetsTokenAndRestrictsAgain() throws Exception {
		// A real token is stored so that the app starts logged in and the drawer shows Logout.
		storeLogin(validToken());
		controller = TestApp.start();
		clickDrawer("Logout");

		assertFalse(prefs().contains("loginToken"));
		// Checks the library's store as well as the app's key; both must be cleared.
		assertNull(new PreferencesHelper(RuntimeEnvironment.getApplication()).retrieveToken());
		assertTrue(groupOf("Login") >= 0);
		// Once logged out, Stau-Alarm must lead to the login screen again.
		clickDrawer("Stau-Alarm");
		assertNotNull(loginFragment());
	}

	@Test
	public void wakeUpReplacesValidToken() throws Exception {
		// A token the server really issued, so the refresh on start succeeds instead of logging
		// out.
		String token = validToken();
		storeLogin(token);
		controller = TestApp.start();
		// The default value is the old token itself, so a missing key does not end the wait; only
		// a different stored value does.
		TestApp.waitFor(() -> !token.equals(prefs().getString("loginToken", token)));
		String refreshed = prefs().getString("loginToken", null);
		assertTrue(refreshed.startsWith("rt."));
		// The new app token must equal the refresh token in the library's store, which shows that
		// both stores were updated together.
		assertEquals(refreshed, new PreferencesHelper(RuntimeEnvironment.getApplication()).retrieveToken().getRefreshToken());
		assertTrue(groupOf("Logout") >= 0);
	}

	@Test
	public void wakeUpWithRefusedTokenLogsOut() throws Exception {
		// A refresh token the server refuses.
		storeLogin("rt.bXVzdGVybWFubg.1.0000");
		controller = TestApp.start();
		// The refusal must remove the app's key, and the drawer then offers Login again.
		TestApp.waitFor(() -> !prefs().contains("loginToken"));
		assertTrue(groupOf("Login") >= 0);
	}

	@Test
	public void registrationWithCompleteFormShowsSuccess() throws Exception {
		// Returns the registration form found as a child fragment of the login screen.
		Fragment form = openFromLogin(R.id.login_fragment_button_register, "RegistrationFragment");
		fillRegistration(form, "Anna", "Neumann", "80331", "123456789", "anna.neumann@example.org", "Winter2026", "Winter2026");
		click(form, R.id.button_registration_activity_button_register);
		TestApp.waitFor(() -> shownMessage() != null);
		assertEquals("Vielen Dank für Ihre Registrierung. Bitte bestätigen Sie Ihre E-Mail-Adresse über den Link in unserer E-Mail.", confirmDialog());
	}

	/** Each row: first name, last name, post code, member number, e-mail, password, repeat, the hint. */
	@Test
	public void registrationHintsForMissingOrInvalidFields() throws Exception {
		Fragment form = openFromLogin(R.id.login_fragment_button_register, "RegistrationFragment");
		// Each row differs from a valid form in one field, and column 7 is the expected hint. For
		// example, in row two the four-digit post code "8033" gives the post code hint.
		String[][] cases = {
				{ "Anna", "", "80331", "123456789", "anna@example.org", "Winter2026", "Winter2026", "Bitte füllen Sie alle Pflichtfelder aus." },
				{ "Anna", "Neumann", "8033", "123456789", "anna@example.org", "Winter2026", "Winter2026", "Die Postleitzahl ist ungültig." },
				{ "Anna", "Neumann", "80331", "123456789", "anna@example", "Winter2026", "Winter2026", "Bitte geben Sie eine gültige E-Mail-Adresse ein." },
				{ "Anna", "Neumann", "80331", "12345678x", "anna@example.org", "Winter2026", "Winter2026", "Bitte geben Sie eine gültige Mitgliedsnummer ein (nur Ziffern)." },
				{ "Anna", "Neumann", "80331", "123456789", "anna@example.org", "Winter2026", "Sommer2026", "Die Passwörter stimmen nicht überein." } };
		// All rows reuse one form. confirmDialog closes each hint, so shownMessage is null again
		// and the next wait sees only the new dialog.
		for (String[] c : cases) {
			fillRegistration(form, c[0], c[1], c[2], c[3], c[4], c[5], c[6]);
			click(form, R.id.button_registration_activity_button_register);
			TestApp.waitFor(() -> shownMessage() != null);
			assertEquals(c[7], confirmDialog());
		}
	}

	@Test
	public void passwordForgottenSendsRequestOrAsksForName() throws Exception {
		Fragment form = openFromLogin(R.id.login_fragment_button_forgot_password, "PasswordForgottenFragment");
		// An empty name is rejected without a request, so the hint is read without waiting.
		click(form, R.id.button_password_forgotten);
		assertEquals("Bitte geben Sie Ihren Benutzernamen (E-Mail-Adresse) ein. Wir senden Ihnen dann einen Link zum Zurücksetzen des Passworts.", confirmDialog());
		type(form, R.id.editText_password_forgotten_email, "erika.musterfrau@example.org");
		// A quick second tap sends no second request.
		form.getView().findViewById(R.id.button_password_forgotten).performClick();
		// The first tap above does not idle the looper, so both taps happen before any queued work
		// runs. The request count then proves that only one request went out.
		click(form, R.id.button_password_forgotten);
		TestApp.waitFor(() -> shownMessage() != null);
		assertEquals("Ihre Anfrage wurde gesendet. Sie erhalten in Kürze eine E-Mail zum Zurücksetzen Ihres Passworts.", confirmDialog());
		// Counts entries of TestApp.requests() that equal "POST /api/identity/ForgotPassword".
		assertEquals(1, Collections.frequency(TestApp.requests(), "POST /api/identity/ForgotPassword"));
	}

	@Test
	public void usernameForgottenSendsRequestOrShowsHint() throws Exception {
		Fragment form = openFromLogin(R.id.login_fragment_button_forgot_username, "UsernameForgottenFragment");
		// Everything except the member number is filled, so the first submit must give the
		// required-fields hint.
		click(form, R.id.radio_username_forgotten_salutation2);
		type(form, R.id.editText_username_forgotten_first_name, "Erika");
		type(form, R.id.editText_username_forgotten_last_name, "Musterfrau");
		type(form, R.id.editText_username_forgotten_postcode, "80331");
		type(form, R.id.editText_username_forgotten_email, "erika.musterfrau@example.org");
		click(form, R.id.button_username_forgotten_button_register);
		assertEquals("Bitte füllen Sie alle Pflichtfelder aus.", confirmDialog());
		// Adding the member number completes the form, and the second submit must succeed.
		type(form, R.id.editText_username_forgotten_customer_numb, "987654321");
		click(form, R.id.button_username_forgotten_button_register);
		TestApp.waitFor(() -> shownMessage() != null);
		assertEquals("Ihre Anfrage wurde gesendet. Sie erhalten Ihren Benutzernamen in Kürze per E-Mail.", confirmDialog());
	}

	// ---------------------------------------------------------------- driving the screens

	private Fragment openFromLogin(int buttonId, String tag) throws Exception {
		// Starts the app, opens Login from the drawer and presses buttonId. The form is then
		// looked up by tag in the login screen's child fragment manager, and the tag is the
		// assertion message if it is missing.
		controller = TestApp.start();
		clickDrawer("Login");
		LoginFragment login = loginFragment();
		click(login, buttonId);
		Fragment form = login.getChildFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, form);
		return form;
	}

	private static void fillRegistration(Fragment form, String first, String last, String postCode, String memberNo, String email, String password, String repeat) {
		// Always picks the second salutation, so that only the text fields differ between cases.
		click(form, R.id.radio_activity_registration_salutation2);
		type(form, R.id.editText_registration_activity_first_name, first);
		type(form, R.id.editText_registration_activity_last_name, last);
		type(form, R.id.editText_registration_activity_postcode, postCode);
		type(form, R.id.editText_registration_activity_customer_numb, memberNo);
		type(form, R.id.editText_registration_activity_email, email);
		type(form, R.id.editText_registration_activity_password, password);
		type(form, R.id.editText_registration_activity_password_repeat, repeat);
	}

	private static void pressDone(LoginFragment login) {
		((EditText) login.getView().findViewById(R.id.login_fragment_edittext_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		TestApp.idle();
	}

	private static AlertDialog topDialog() {
		AlertDialog top = null;
		// Keeps the last AlertDialog in the list that is still showing, so earlier, dismissed
		// dialogs are skipped.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog)
				top = (AlertDialog) dialog;
		return top;
	}

	/** The message of the dialog on top, or null when none is showing. */
	private static String shownMessage() {
		AlertDialog top = topDialog();
		// The message is trimmed before it is returned.
		return top == null ? null : shadowOf(top).getMessage().toString().trim();
	}

	/** Reads the dialog on top and presses its OK button. */
	private static String confirmDialog() {
		AlertDialog top = topDialog();
		assertNotNull("no dialog", top);
		// The message is read before the click, because after dismissal topDialog would no longer
		// find this dialog.
		String message = shownMessage();
		top.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// Proves that OK closed the dialog, so later lookups cannot see it.
		assertFalse(top.isShowing());
		return message;
	}

	/** A refresh token the stand-in issued for a known user, through the library's own client. */
	private static String validToken() throws Exception {
		// Starts the server and sets up the library with client credentials. getAccessToken
		// returns its result directly, so the token is fetched on the test thread before any
		// activity exists.
		StandInServer.start();
		Context app = RuntimeEnvironment.getApplication();
		AccountLibrary.setClientId("YOUR_CLIENT_ID");
		AccountLibrary.setClientSecret("YOUR_CLIENT_SECRET");
		AccountLibrary.initializeIdentityApi(app);
		LoginModel model = new LoginModel();
		model.setUsername("erika");
		model.setPassword("Sommer2024");
		return AccountLibrary.getIdentityApi(app).getAccessToken(model).getToken().getRefreshToken();
	}

	/** What a login leaves behind: the library's token and the app's login token. */
	private static void storeLogin(String refreshToken) {
		// The library's TokenModel gets a 3600 expiry, a "bearer" type and the given refresh
		// token.
		new PreferencesHelper(RuntimeEnvironment.getApplication()).saveToken(new TokenModel(3600, "bearer", refreshToken, "at"));
		// commit() writes synchronously, so the key is stored before the test starts the activity.
		prefs().edit().putString("loginToken", refreshToken).commit();
	}

	private ExpandableListView drawer() {
		return (ExpandableListView) controller.get().findViewById(R.id.DrawerList);
	}

	private int groupOf(String label) {
		ExpandableListAdapter adapter = drawer().getExpandableListAdapter();
		// Builds each group's view through the adapter and compares the text of DrawerItemText. It
		// returns -1 if no group matches, which the tests read as "entry absent".
		for (int g = 0; g < adapter.getGroupCount(); g++)
			if (label.equals(((TextView) adapter.getGroupView(g, false, null, drawer()).findViewById(R.id.DrawerItemText)).getText().toString()))
				return g;
		return -1;
	}

	private void clickDrawer(String label) {
		int g = groupOf(label);
		// Fails with the label as the message if the drawer has no such entry.
		assertTrue(label, g >= 0);
		ExpandableListView drawer = drawer();
		// Turns the group index into the flat list position that performItemClick expects.
		int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
		drawer.performItemClick(drawer.getExpandableListAdapter().getGroupView(g, false, null, drawer), flat, drawer.getExpandableListAdapter().getGroupId(g));
		// Idles so that the fragment transactions started by the click have run before the caller
		// looks for fragments.
		TestApp.idle();
	}

	private LoginFragment loginFragment() {
		// The login screen is nested three levels deep: host dialog, then RootFragment, then
		// LoginFragment. Only the host is asserted; a missing RootFragment fails with a
		// NullPointerException.
		Fragment host = controller.get().getSupportFragmentManager().findFragmentByTag("FragmentHostDialogFragment");
		assertNotNull(host);
		Fragment container = host.getChildFragmentManager().findFragmentByTag("RootFragment");
		return (LoginFragment) container.getChildFragmentManager().findFragmentByTag("LoginFragment");
	}

	private static void type(Fragment fragment, int id, String text) {
		((EditText) fragment.getView().findViewById(id)).setText(text);
	}

	private static void click(Fragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
		// Idles after every click so that dialogs and fragments the click started are present for
		// the next check.
		TestApp.idle();
	}
}
