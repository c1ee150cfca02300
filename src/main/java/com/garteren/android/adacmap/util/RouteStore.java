/*
 * Keeps a user's stored routes on a remote JSON service and keeps the push-notification settings
 * on those routes tied to this device. Query, delete and add/replace each build a URL from the
 * "storedroutes-service" base, the encoded auth token and an op parameter, then start one
 * JSONRequest whose callbacks report through a ResultHandler. After construction, URL changes and
 * each finished account transaction, a posted check re-reads the routes inside its own transaction
 * and compares their push ids with this device's token. If another device's id turns up, a dialog
 * offers to migrate, which re-saves every notified route with this device's token one at a time.
 * Saves that need a token not yet known wait in mSaveRoute until setDeviceToken supplies it.
 */
package com.garteren.android.adacmap.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.manager.AccountTransactionManager;
import com.garteren.android.adacmap.manager.URLManager;
import com.garteren.android.adacmap.routing.Router;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;
import com.garteren.android.asynchttp.HttpUtils;
import com.garteren.android.map.remote.io.JSONRequest;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two listener callbacks both only re-trigger the background notification check.
 */
public class RouteStore implements AccountTransactionManager.TransactionListener, URLManager.URLsChangedListener {
	/**
	 * Supplies the auth token put into every request URL and the login state that gates the
	 * background check and the migration dialog.
	 */
	public interface Delegate {
		String getAuthenticationToken();
		boolean isLoggedIn();
	}

	/**
	 * For queries onSuccess receives the "routen" JSONArray; for remove and store it receives
	 * null.
	 */
	public interface ResultHandler {
		void onSuccess(Object result);
		void onError(Exception e);
	}

	/**
	 * Inner, non-static class; thrown into onError when the service replies without the expected
	 * content.
	 */
	public class RouteStoreException extends Exception {
		public RouteStoreException() {
			super();
		}

		public RouteStoreException(String message, Throwable cause) {
			super(message, cause);
		}

		public RouteStoreException(String message) {
			super(message);
		}

		public RouteStoreException(Throwable cause) {
			super(cause);
		}
	}

	private Context mContext;
	private Delegate mDelegate;
	private Handler mHandler;
	private URLManager mURLManager;
	private AccountTransactionManager mAccountTransactionManager;
	/**
	 * The request started last; each request's callbacks and cancelRequest set it back to null.
	 */
	private JSONRequest mRequest;
	/**
	 * A save held back until the device token is known, with its mode and handler; setDeviceToken
	 * replays it and cancelRequest drops it.
	 */
	private JSONObject mSaveRoute;
	private boolean mSaveRouteOverwrite;
	private ResultHandler mSaveRouteHandler;
	private String mDeviceToken;
	/**
	 * Push ids found on the server while this device's token was still unknown; setDeviceToken
	 * compares them and then clears the list.
	 */
	private ArrayList<String> mLoadedDeviceTokens;
	/**
	 * Once true, doCheckNotificationSettings does nothing; only setDeviceToken sets it back to
	 * false.
	 */
	private boolean mRoutesBackgroundCheckDone;
	private boolean mInTransaction;
	/**
	 * Set when the user asks to migrate while another transaction is running; the next posted
	 * check starts the migration once no transaction is active.
	 */
	private boolean mPerformMigration;
	private ArrayList<JSONObject> mRoutesToMigrate;
	private AlertDialog mMigrationDialog;
	private AlertDialog mMigrationProgressDialog;
	/**
	 * Set when a query fails; the next checkNotificationSettings call clears it and schedules
	 * nothing, so the check that would follow a failed query is skipped once.
	 */
	private boolean mQueryRoutesFailed;


	public RouteStore(Context context, URLManager urlManager, AccountTransactionManager accountTransactionManager, Delegate delegate) {
		super();

		// Reflection means the class loads even without Firebase; any failure leaves mDeviceToken
		// null, to be supplied later through setDeviceToken.
		if (Globals.isMembersVersion(context)) {
			// fetch the Firebase device token via reflection
			try {
				Class<?> FirebaseInstanceId = Class.forName("com.google.firebase.iid.FirebaseInstanceId");
				Method FirebaseInstanceId_getInstance = FirebaseInstanceId.getMethod("getInstance");
				Object firebaseInstanceId = FirebaseInstanceId_getInstance.invoke(null);
				Method FirebaseInstanceId_getToken = FirebaseInstanceId.getMethod("getToken");
				mDeviceToken = (String) FirebaseInstanceId_getToken.invoke(firebaseInstanceId);
			} catch (Exception e) {
				// nothing to do
			}
		}

		mContext = context;
		mHandler = new Handler();
		mURLManager = urlManager;
		mAccountTransactionManager = accountTransactionManager;
		mDelegate = delegate;
		// These registrations keep this object reachable from both managers until shutdown removes
		// them.
		mAccountTransactionManager.addTransactionListener(this);
		mURLManager.addURLsChangedListener(this);

		// Only posts the check, so it runs on a later loop pass after the constructor has
		// returned.
		checkNotificationSettings();
	}

	public void shutdown() {
		mAccountTransactionManager.removeTransactionListener(this);
		mURLManager.removeURLsChangedListener(this);
		mHandler.removeCallbacks(mCheckNotificationsRunnable);
	}

	public void queryRoutesAsync(ResultHandler handler) {
		// Callers must already be inside an account transaction; the background check and
		// migration open one through startTransaction.
		mAccountTransactionManager.assertTransaction();

		String url = GlobalResources.getGlobalResources().getURLManager().getString("storedroutes-service");

		// A missing base URL yields a URI made only of the query string.
		StringBuilder sb = new StringBuilder(url == null ? "" : url);
		sb.append("?token=");
		sb.append(HttpUtils.encodeURIComponent(mDelegate.getAuthenticationToken()));
		sb.append("&op=GET");
		URI uri = null;

		try {
			uri = new URI(sb.toString());
		} catch (URISyntaxException exception) {
			// A base URL that does not parse as a URI reaches the caller as an
			// IllegalStateException, not through the handler.
			throw new IllegalStateException("Unexpected URISyntaxException", exception);
		}

		mRequest = new JSONRequest(uri, GlobalResources.getGlobalResources().getHttpClient());
		mRequest.setSendReferrer(true);
		mRequest.setDelegate(new JSONRequest.JSONRequestDelegate() {
			@Override
			public void processResult(JSONRequest request, Object result) {
				mRequest = null;

				JSONArray routes = null;

				// Success needs a JSON object holding a "routen" array; any other reply, like a
				// transport error, also sets mQueryRoutesFailed.
				if (result instanceof JSONObject) {
					routes = ((JSONObject)result).optJSONArray("routen");
				}

				if (routes != null) {
					handler.onSuccess(routes);
				} else {
					mQueryRoutesFailed = true;
					handler.onError(new RouteStoreException());
				}
			}

			@Override
			public void processError(JSONRequest request,
									 Exception error) {
				mRequest = null;
				mQueryRoutesFailed = true;
				handler.onError(error);
			}

		});

		mRequest.start();
	}

	public void removeRouteAsync(long routeId, ResultHandler handler) {
		mAccountTransactionManager.assertTransaction();

		String url = GlobalResources.getGlobalResources().getURLManager().getString("storedroutes-service");

		StringBuilder sb = new StringBuilder(url == null ? "" : url);
		sb.append("?token=");
		sb.append(HttpUtils.encodeURIComponent(mDelegate.getAuthenticationToken()));
		// The id is appended as a decimal number, e.g. 42 gives "&op=DEL&IDs=42".
		sb.append("&op=DEL&IDs=");
		sb.append(routeId);
		URI uri = null;

		try {
			uri = new URI(sb.toString());
		} catch (URISyntaxException exception) {
			throw new IllegalStateException("Unexpected URISyntaxException", exception);
		}

		mRequest = new JSONRequest(uri, GlobalResources.getGlobalResources().getHttpClient());
		mRequest.setSendReferrer(true);
		mRequest.setDelegate(new JSONRequest.JSONRequestDelegate() {
			@Override
			public void processResult(JSONRequest request, Object result) {
				mRequest = null;

				boolean success = false;

				if (result instanceof JSONObject) {
					String status = ((JSONObject)result).optString("status");
					// A missing status reads as an empty string, so anything but "OK" is reported
					// as an error.
					if (status.equals("OK")) {
						success = true;
					}
				}

				if (success) {
					handler.onSuccess(null);
				} else {
					handler.onError(new RouteStoreException());
				}
			}

			@Override
			public void processError(JSONRequest request, Exception error) {
				mRequest = null;
				handler.onError(error);
			}

		});

		mRequest.start();
	}

	private void doStoreRouteAsync(final JSONObject route,
								   boolean overwrite,
								   final ResultHandler handler) {
		String url = GlobalResources.getGlobalResources().getURLManager().getString("storedroutes-service");

		StringBuilder sb = new StringBuilder(url == null ? "" : url);
		sb.append("?token=");
		sb.append(HttpUtils.encodeURIComponent(mDelegate.getAuthenticationToken()));
		// PUT replaces an existing route, ADD creates one; either way the route goes as the POST
		// body.
		if (overwrite) {
			sb.append("&op=PUT");
		} else {
			sb.append("&op=ADD");
		}
		URI uri = null;

		try {
			uri = new URI(sb.toString());
		} catch (URISyntaxException exception) {
			throw new IllegalStateException("Unexpected URISyntaxException", exception);
		}

		mRequest = new JSONRequest(uri, GlobalResources.getGlobalResources().getHttpClient());
		mRequest.setUsePost(true);
		mRequest.setRequestBody(route);
		mRequest.setSendReferrer(true);
		mRequest.setDelegate(new JSONRequest.JSONRequestDelegate() {
			@Override
			public void processResult(JSONRequest request, Object result) {
				mRequest = null;

				boolean success = false;

				if (result instanceof JSONObject) {
					JSONObject response = (JSONObject)result;
					String status = response.optString("status");

					if (status.equals("OK")) {
						success = true;
						// The server id is written back into the caller's route object, so later
						// replaces carry it: "ID=123" and "123" both give 123, while a non-numeric
						// id is skipped but the save still counts as success.
						String id = response.optString("id", null);
						if (id != null) {
							if (id.startsWith("ID=")) {
								id = id.substring(3);
							}
							try {
								long routeId = Long.valueOf(id);
								try {
									route.put("id", routeId);
								} catch (JSONException e) {
									// ignore
								}
							} catch (NumberFormatException e) {
								// ignore - broken response from store-service
							}
						}
					}
				}

				if (success) {
					handler.onSuccess(null);
				} else {
					handler.onError(new RouteStoreException());
				}
			}

			@Override
			public void processError(JSONRequest request, Exception error) {
				mRequest = null;
				handler.onError(error);
			}

		});

		mRequest.start();
	}

	/**
	 * A notification block with no PushID needs this device's token: if known, PushID and Platform
	 * "1" are filled in before sending; otherwise the save is parked, replacing any earlier parked
	 * save, and the handler is not called until setDeviceToken arrives.
	 */
	private void storeRouteAsync(JSONObject route, boolean overwrite, ResultHandler handler) {
		boolean didHaveNotificationSettings = false;

		JSONObject notification = route.optJSONObject("notification");
		if (notification != null && notification.optString("PushID", null) == null) {
			didHaveNotificationSettings = true;
			if (mDeviceToken != null) {
				try {
					notification.put("PushID", mDeviceToken);
					notification.put("Platform", "1");
				} catch (JSONException e) {
					throw new IllegalStateException("Unexpected JSONException", e);
				}
			} else {
				// store later, when the device token is known
				mSaveRoute = route;
				mSaveRouteOverwrite = overwrite;
				mSaveRouteHandler = handler;
			}
		}

		// Routes without notification settings, or whose settings already carry a PushID, are sent
		// at once.
		if (!didHaveNotificationSettings || mDeviceToken != null) {
			doStoreRouteAsync(route, overwrite, handler);
		}
	}

	/**
	 * Add maps to ADD and Replace to PUT; the keep-settings mode first reads the server copy so
	 * its notification block survives the replace.
	 */
	public void storeRouteAsync(final JSONObject route,
								StoreRouteMode mode,
								final ResultHandler handler) {
		mAccountTransactionManager.assertTransaction();

		if (mode == StoreRouteMode.StoreRouteModeReplaceButKeepNotificationSettings) {
			if (route.has("id")) {
				// Matched against the server routes' "id" values, as longs.
				final long localId = route.optLong("id");

				// query routes in order to fetch the existing notification settings

				queryRoutesAsync(new ResultHandler() {
					@Override
					public void onSuccess(Object result) {
						JSONArray routes = (JSONArray)result;
						int nRoutes = routes.length();

						for (int i = 0; i < nRoutes; ++i) {
							JSONObject r = routes.optJSONObject(i);
							if (r != null && r.has("id")) {
								long id = r.optLong("id");
								if (localId == id) {
									Object notification = r.opt("notification");
									// A server copy without settings removes the local block; if
									// no server route matches, the local block is sent unchanged.
									if (notification == null) {
										// remove old notification settings
										route.remove("notification");
									} else {
										// store old notification settings
										try {
											route.put("notification", notification);
										} catch (JSONException e) {
											// ignore
										}
									}
									break;
								}
							}
						}

						// Sent with PUT whether or not a match was found; a failed query reports
						// its error and stores nothing.
						storeRouteAsync(route, true, handler);
					}

					@Override
					public void onError(Exception e) {
						handler.onError(e);
					}
				});
			} else {
				// A route without an id is still sent with PUT.
				storeRouteAsync(route, true, handler);
			}
		} else {
			boolean overwrite = false;

			if (mode == StoreRouteMode.StoreRouteModeReplace) {
				overwrite = true;
			}

			storeRouteAsync(route, overwrite, handler);
		}
	}

	/**
	 * Appends one station and one option per readable entry, so both lists grow in step, e.g.
	 * LinkMode "exact" gives VIA_POINT_EXACT, "via" VIA_POINT_NEAR, and a missing or other value
	 * VIA_POINT_AUTOMATIC. Entries that are not objects are skipped in both lists, and a route
	 * without "stations" adds nothing.
	 */
	public static void extractStationsAndViaPointOptions(JSONObject route,
														 ArrayList<JSONObject> arrStations,
														 ArrayList<JSONObject> arrViaPointOptions) {
		JSONArray stations = route.optJSONArray("stations");

		if (stations == null) {
			return;
		}

		int nStations = stations.length();

		for (int i = 0; i < nStations; ++i) {
			JSONObject station = null;

			try {
				station = stations.getJSONObject(i);
			} catch (JSONException e) {
				// ignore broken stations
			}

			if (station != null) {
				arrStations.add(station);

				String linkMode = station.optString("LinkMode");

				JSONObject viaPointOption = null;
				try {
					if ("exact".equals(linkMode)) {
						viaPointOption = new JSONObject().put("viaPointKind",
								Router.VIA_POINT_EXACT);
					} else if ("via".equals(linkMode)) {
						viaPointOption = new JSONObject().put("viaPointKind",
								Router.VIA_POINT_NEAR);
					}

					if (viaPointOption == null) {
						viaPointOption = new JSONObject().put("viaPointKind",
								Router.VIA_POINT_AUTOMATIC);
					}
				} catch (JSONException e) {
					throw new IllegalStateException("Unexpected JSONException", e);
				}

				arrViaPointOptions.add(viaPointOption);
			}
		}
	}

	/**
	 * Cancels only the latest request and drops a parked save without calling its handler.
	 */
	public void cancelRequest() {
		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}

		mSaveRoute = null;
		mSaveRouteHandler = null;
	}

	public void setDeviceToken(String deviceToken) {
		// A null token or the same token as before changes nothing.
		if (deviceToken != null && !deviceToken.equals(mDeviceToken)) {
			String oldDeviceToken = mDeviceToken;
			mDeviceToken = deviceToken;
			if (mSaveRoute != null) {
				// Resetting the flag lets a later check query again, since the loaded list is
				// dropped below without being compared.
				if (mLoadedDeviceTokens != null) {
					mRoutesBackgroundCheckDone = false;
				}
				storeRouteAsync(mSaveRoute, mSaveRouteOverwrite, mSaveRouteHandler);
				mSaveRoute = null;
				mSaveRouteHandler = null;
			} else if (mLoadedDeviceTokens != null) {
				// Finishes the comparison that checkNotificationSettingsForRoutes deferred while
				// the token was unknown.
				checkDeviceTokenAgainstLoadedDeviceTokens(mLoadedDeviceTokens);
			} else {
				// fetch routes again
				if (mRoutesBackgroundCheckDone
						&& oldDeviceToken != null) {
					mRoutesBackgroundCheckDone = false;
					checkNotificationSettings();
				}
			}

			// Cleared after each accepted token change, whichever branch ran.
			mLoadedDeviceTokens = null;
		}
	}

	public void checkNotificationSettings() {
		// Removing before posting merges several triggers in one loop pass into a single check.
		mHandler.removeCallbacks(mCheckNotificationsRunnable);
		if (mQueryRoutesFailed) {
			mQueryRoutesFailed = false;
			return;
		}
		mHandler.post(mCheckNotificationsRunnable);
	}

	private Runnable mCheckNotificationsRunnable = new Runnable() {
		@Override
		public void run() {
			doCheckNotificationSettings();
		}
	};

	@Override
	public void onTransactionFinished() {
		checkNotificationSettings();
	}

	@Override
	public void onURLsChanged(JSONObject data) {
		checkNotificationSettings();
	}

	private void doCheckNotificationSettings() {
		// A pending migration takes this run's place and waits for the active transaction to end;
		// the ordinary check is skipped.
		if (mPerformMigration) {
			if (!mAccountTransactionManager.inTransaction()) {
				mPerformMigration = false;
				performMigration();
			}
			return;
		}

		if (mRoutesBackgroundCheckDone) {
			return;
		}

		String URL = mURLManager.getString("storedroutes-service");

		if (URL == null) {
			// URLs are not loaded yet - wait for the notifications that will follow
			return;
		}

		// Logged out or inside another transaction, nothing is retried here; a later transaction
		// end or URL change posts the check again.
		if (mDelegate.isLoggedIn() && !mAccountTransactionManager.inTransaction()) {
			startTransaction();
			queryRoutesAsync(new ResultHandler() {
				@Override
				public void onSuccess(Object result) {
					// The transaction ends before the analysis, so a migration prompted by it can
					// start its own.
					endTransaction();
					checkNotificationSettingsForRoutes((JSONArray) result);
				}

				@Override
				public void onError(Exception e) {
					endTransaction();
				}
			});
		}
	}

	/**
	 * Marked done even when the list yields nothing. Collects distinct PushIDs of Platform 1
	 * settings, skipping entries without Platform or PushID; the first setting with another
	 * Platform adds "" and ends the scan, e.g. ids A, A, B then Platform 2 gives [A, B, ""].
	 */
	public void checkNotificationSettingsForRoutes(JSONArray routes) {
		int nRoutes;

		mRoutesBackgroundCheckDone = true;

		// group notification settings by push id

		ArrayList<String> deviceTokens = new ArrayList<String>();

		nRoutes = routes.length();

		for (int i = 0; i < nRoutes; ++i) {
			JSONObject route = routes.optJSONObject(i);
			if (route == null) {
				continue;
			}

			JSONObject notification = route.optJSONObject("notification");
			if (notification == null) {
				continue;
			}

			if (!notification.has("Platform")) {
				continue;
			}

			if (notification.optInt("Platform", -1) != 1) {
				// stop on first notification setting not linked to Android
				deviceTokens.add("");
				break;
			}

			String deviceToken = notification.optString("PushID", null);
			if (deviceToken == null) {
				continue;
			}

			if (!deviceTokens.contains(deviceToken)) {
				deviceTokens.add(deviceToken);
			}
		}

		// No linked settings means there is nothing to compare or migrate.
		if (deviceTokens.size() == 0) {
			return;
		}

		if (mDeviceToken != null) {
			checkDeviceTokenAgainstLoadedDeviceTokens(deviceTokens);
		} else {
			// the device token is not known yet
			// checkDeviceTokenAgainstLoadedDeviceTokens() will be called when the device token is set
			mLoadedDeviceTokens = deviceTokens;
		}
	}

	/**
	 * The first id other than this device's token, "" included, offers the migration dialog and
	 * ends the loop, so at most one dialog appears; it is skipped while a dialog or migration is
	 * already showing or when logged out.
	 */
	private void checkDeviceTokenAgainstLoadedDeviceTokens(ArrayList<String> loadedDeviceTokens) {
		for (String pushIdFromStore : loadedDeviceTokens) {
			if (pushIdFromStore.equals(mDeviceToken)) {
				continue;
			}
			// found push id not referring to this device
			if (mMigrationDialog == null
					&& mMigrationProgressDialog == null
					&& mDelegate.isLoggedIn()) {
				try {
					AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(GlobalResources.getGlobalResources().getCurrentActivity());
					dlgBuilder.setTitle("Stau-Alarm");
					dlgBuilder.setMessage("Routen-Benachrichtigungen sind aktuell für ein anderes Gerät eingerichtet.");
					dlgBuilder.setNegativeButton("Abbrechen", null);
					dlgBuilder.setPositiveButton("Auf dieses Gerät umziehen", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(GlobalResources.getGlobalResources().getCurrentActivity());
								dlgBuilder.setTitle("Stau-Alarm");
								dlgBuilder.setMessage("Benachrichtigungen werden umgezogen ...");
								// Not cancelable so the user cannot leave it; endMigration
								// dismisses it.
								dlgBuilder.setCancelable(false);
								mMigrationProgressDialog = dlgBuilder.create();
								mMigrationProgressDialog.show();
								if (mAccountTransactionManager.inTransaction()) {
									// wait until this transaction has ended
									mPerformMigration = true;
								} else {
									performMigration();
								}
							} catch (Exception e) {
								// failed - do nothing
							}
						}
					});
					mMigrationDialog = dlgBuilder.create();
					// Clearing the reference on dismiss lets a later check show the dialog again.
					mMigrationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mMigrationDialog = null;
						}
					});
					mMigrationDialog.show();
				} catch (Exception e) {
					// failed - do nothing
				}
			}
			break;
		}
	}

	/**
	 * Runs inside its own transaction, ended only by endMigration, and points every route that has
	 * notification settings at this device, including routes already pointing here.
	 */
	private void performMigration() {
		startTransaction();
		queryRoutesAsync(new ResultHandler() {
			@Override
			public void onSuccess(Object result) {
				JSONArray routes = (JSONArray)result;

				mRoutesToMigrate = new ArrayList<JSONObject>();

				int nRoutes = routes.length();

				for (int i = 0; i < nRoutes; ++i) {
					JSONObject route = routes.optJSONObject(i);
					if (route == null) {
						continue;
					}

					JSONObject notification = route.optJSONObject("notification");
					if (notification == null) {
						continue;
					}

					try {
						notification.put("PushID", mDeviceToken);
						notification.put("Platform", "1");
					} catch (JSONException e) {
						throw new IllegalStateException("Unexpected JSONException", e);
					}

					mRoutesToMigrate.add(route);
				}

				// No routes with settings: the migration finishes at once as a success.
				if (mRoutesToMigrate.size() == 0) {
					endMigration();
					showMigrationSuccess();
				} else {
					migrateRoutes();
				}
			}

			@Override
			public void onError(Exception e) {
				endMigration();
				showMigrationError();
			}
		});
	}

	/**
	 * Saves the head of the list with PUT, then posts the next step; the first failure ends the
	 * whole migration, leaving the remaining routes unsaved.
	 */
	private void migrateRoutes() {
		JSONObject route = mRoutesToMigrate.get(0);

		mRoutesToMigrate.remove(0);

		storeRouteAsync(route, StoreRouteMode.StoreRouteModeReplace, new ResultHandler() {
			@Override
			public void onSuccess(Object result) {
				if (mRoutesToMigrate.size() == 0) {
					endMigration();
					showMigrationSuccess();
				} else {
					// schedule for next run loop iteration
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							migrateRoutes();
						}
					});
				}
			}

			@Override
			public void onError(Exception e) {
				endMigration();
				showMigrationError();
			}
		});
	}

	/**
	 * Both success and error paths end here, closing the migration transaction and the progress
	 * dialog opened in the click handler before migration started.
	 */
	private void endMigration() {
		mRoutesToMigrate = null;
		endTransaction();
		mMigrationProgressDialog.dismiss();
		mMigrationProgressDialog = null;
	}

	private void showMigrationSuccess() {
		try {
			AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(GlobalResources.getGlobalResources().getCurrentActivity());
			dlgBuilder.setTitle("Stau-Alarm");
			dlgBuilder.setMessage("Die Benachrichtigungen wurden erfolgreich auf dieses Gerät umgezogen.");
			dlgBuilder.setPositiveButton("OK", null);
			dlgBuilder.show();
		} catch (Exception e) {
			// failed - ignore
		}
	}

	private void showMigrationError() {
		try {
			AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(GlobalResources.getGlobalResources().getCurrentActivity());
			dlgBuilder.setTitle("Fehler");
			dlgBuilder.setMessage("Benachrichtigungen konnten nicht umgezogen werden. Bitte versuchen Sie es später noch einmal, indem Sie \"Stau-Alarm\" im Menü erneut aufrufen.");
			dlgBuilder.setPositiveButton("OK", null);
			dlgBuilder.show();
		} catch (Exception e) {
			// failed - ignore
		}
	}

	/**
	 * Paired with endTransaction; the background check and migration each open exactly one
	 * transaction and close it in their callbacks.
	 */
	private void startTransaction() {
		mInTransaction = true;
		mAccountTransactionManager.beginTransaction();
	}

	private void endTransaction() {
		mInTransaction = false;
		mAccountTransactionManager.endTransaction();
	}

	public enum StoreRouteMode {
		StoreRouteModeAdd,
		StoreRouteModeReplace,
		StoreRouteModeReplaceButKeepNotificationSettings
	}
}
