/*
 * Lists stored routes with a checkbox per row that switches traffic-report notifications on or
 * off, building on the base fragment's loading and list handling. Checking a box opens the
 * settings fragment through routeClicked. On an OK result the route is recalculated with Router,
 * and once the router returns a routeID the route is stored again with the new notification data.
 * Unchecking a box stores a copy of the route without its notification entry. Both paths share
 * mPendingRouteIndex and mNotificationData, wait until the account transaction manager is idle,
 * hold a transaction until the store or router finishes, and lock the list meanwhile.
 */
package com.garteren.android.adacmap.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ActivityData;
import com.garteren.android.adacmap.activity.BaseActivity;
import com.garteren.android.adacmap.manager.AccountTransactionManager;
import com.garteren.android.adacmap.routing.RouteOptions;
import com.garteren.android.adacmap.routing.Router;
import com.garteren.android.adacmap.util.RouteStore;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StoredRoutesNotificationFragment extends StoredRoutesFragmentBase implements Router.RouterDelegate {

    /**
     * These three fields are separate from the base class's private fields of the same name, and
     * so are startTransaction and endTransaction below. They track only the save transactions
     * started here.
     */
    private boolean mInTransaction;
    private boolean mWaitingForTransaction;
    /**
     * Index of the route being edited or saved, or -1 when none. While it is not -1, every row and
     * checkbox is disabled, and that row shows mNotificationData instead of its stored
     * notification.
     */
    private int mPendingRouteIndex = -1;
    private View mFooterView;
    /**
     * Settings returned by the settings fragment, kept until the save ends. A RouteID is added to
     * them before storing.
     */
    private JSONObject mNotificationData = null;
    private Router mRouter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        // Titel
        setTitle("Stau-Alarm");

        // Layout laden
        View view = super.onCreateView(inflater, container, savedState);

        mListView.setBackgroundColor(0xffefeff4); // TODO: Farbe in colors.xml
                                                  // auslagern
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        // With no dividers and a transparent selector, each row's background drawable alone sets
        // the look.
        mListView.setSelector(new ColorDrawable(0));

        return view;
    }

    @Override
    protected StoredRoutesAdapter createListAdapter() {
        return new StoredRoutesAdapter() {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The base row is built first and then decorated. Rows whose layout lacks
                // NotificationText skip the checkbox logic.
                View v = super.getView(position, convertView, parent);

                v.setBackground(getResources().getDrawable(R.drawable.storedroutes_notification_background));

                TextView notificationTextView = (TextView) v.findViewById(R.id.NotificationText);
                if (notificationTextView != null) {
                    JSONObject notificationData = null;
                    // For the row being saved, the pending settings are shown, so it reflects the
                    // new state before the store completes.
                    if (position == mPendingRouteIndex) {
                        notificationData = mNotificationData;
                    } else {
                        JSONObject route = mRoutes.optJSONObject(position);
                        if (route != null)
                            notificationData = route.optJSONObject("notification");
                    }

                    String text;
                    if (notificationData != null) {
                        text = "Benachrichtigung zu Verkehrsmeldungen\n"
                                + StoredRouteNotificationFragment.summaryOfNotificationData(notificationData);
                    } else {
                        text = "Benachrichtigung zu Verkehrsmeldungen";
                    }
                    notificationTextView.setText(text);

                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.NotificationCheckBox);
                    // The listener is removed before setChecked, so updating a recycled checkbox
                    // cannot fire the previous row's listener and start a save.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(notificationData != null);
                    checkBox.setEnabled(mPendingRouteIndex == -1);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Checking opens the settings screen. Unchecking marks the row pending
                            // and starts the store right away. If the settings screen is
                            // cancelled, the reload in onFragmentResult sets the checkbox back to
                            // unchecked.
                            if (isChecked) {
                                routeClicked(position);
                            } else {
                                mPendingRouteIndex = position;
                                mWaitingForTransaction = true;
                                checkTurnOffTransaction();

                                reloadListView();
                            }
                        }
                    });
                }

                return v;
            }

            @Override
            public boolean isEnabled(int position) {
                // Disables every row, placeholders included, while a save is pending.
                return mPendingRouteIndex == -1;
            }

            @Override
            protected int getRouteItemResourceId() {
                return R.layout.storedroutes_notification_routeitem;
            }
        };
    }

    @Override
    protected View createFooterView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Kept in this class's own field. The base class also stores the returned view and
        // controls its visibility.
        mFooterView = inflater.inflate(R.layout.storedroutes_notification_footer, null);

        return mFooterView;
    }

    @Override
    protected void routeClicked(int index) {
        // The current settings, or null, are passed to the settings screen through ActivityData.
        // mPendingRouteIndex records which route the result belongs to.
        JSONObject route = mRoutes.optJSONObject(index);
        JSONObject notificationData = route != null ? route.optJSONObject("notification") : null;

        // Current settings (null if none) are handed over through ActivityData.
        ActivityData.setActivityData(notificationData);

        mPendingRouteIndex = index;
        startFragmentForResult(new StoredRouteNotificationFragment(), "StoredRouteNotificationFragment", BaseActivity.REQUEST_CODE_ROUTE_NOTIFICATION_SETTINGS);
    }

    @Override
    protected void newRoutesLoaded() {

        // Benachrichtigungseinstellungen der geladenen Routen prüfen
        RouteStore routeStore = GlobalResources.getGlobalResources().getMembershipUtil().getRouteStore();
        // Runs after every successful load and hands the whole route array to the route store.
        routeStore.checkNotificationSettingsForRoutes(mRoutes);
    }

    @Override
    public void onFragmentResult(int requestId, int resultCode) {

        if (requestId == BaseActivity.REQUEST_CODE_ROUTE_NOTIFICATION_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                // Die Route speichern

                ArrayList<JSONObject> stations = new ArrayList<JSONObject>();
                ArrayList<JSONObject> viaPointOptions = new ArrayList<JSONObject>();

                // Recalculation needs at least two stations, a start and a destination. With
                // fewer, the save is abandoned before any transaction starts.
                JSONObject route = mRoutes.optJSONObject(mPendingRouteIndex);
                if (route != null)
                    RouteStore.extractStationsAndViaPointOptions(route, stations, viaPointOptions);

                if (stations.size() < 2) {
                    mPendingRouteIndex = -1;

                    showSaveError(null);

                } else {
                    // Neue Benachrichtigungseinstellungen holen
                    // this will be saved later
                    mNotificationData = (JSONObject) ActivityData.getAndResetActivityData();

                    // TODO: routen um Staumeldungen zu prüfen?
                    showActivity("Speichere Einstellungen ...");
                    // The progress dialog is shown before waiting, so it also covers time spent
                    // queued behind another transaction.
                    mWaitingForTransaction = true;
                    checkTurnOnTransaction();
                }

            } else {
                mPendingRouteIndex = -1;
            }

            // Clears the pending settings on every path that did not start a save, so the reload
            // shows the stored state.
            if (mPendingRouteIndex == -1) {
                mNotificationData = null;
            }

            reloadListView();
        }
    }

    // Router callbacks
    //

    @Override
    public void processResult(Router router, JSONObject infoJson) {

        // A result without a routeID is handled like a router error: the transaction ends and the
        // save error is shown.
        String routeID = infoJson.optString("routeID", null);

        if (routeID == null) {
            processError(router, null);
            return;
        }

        mRouter = null;

        try {
            mNotificationData.put("RouteID", routeID);

            // Works on a copy made by re-parsing the stored route, so mRoutes changes only if the
            // store succeeds.
            JSONObject route = new JSONObject(mRoutes.getJSONObject(mPendingRouteIndex).toString());
            route.put("notification", mNotificationData);

            storeRoute(route);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexpected JSONException", e);
        }
    }

    @Override
    public void processError(Router router, Exception e) {
        // endTransaction also resets the pending index and settings, so after its reload the
        // checkbox shows the stored state again.
        mRouter = null;

        hideActivity();
        endTransaction();

        showSaveError(e);
    }

    // Transaction handling
    //

    private void storeRoute(final JSONObject route) {
        // Replaces the stored route. On success the local array slot is overwritten, so the list
        // matches without a reload. The put must run before endTransaction, which resets
        // mPendingRouteIndex to -1.
        mRouteStore.storeRouteAsync(route, RouteStore.StoreRouteMode.StoreRouteModeReplace, new RouteStore.ResultHandler() {

            @Override
            public void onSuccess(Object result) {
                try {
                    mRoutes.put(mPendingRouteIndex, route);
                } catch (JSONException e) {
                    throw new IllegalStateException("Unexpected JSONException", e);
                }

                hideActivity();
                endTransaction();
            }

            @Override
            public void onError(Exception e) {
                // mRoutes is untouched on failure, so the reload inside endTransaction shows the
                // previous state.
                hideActivity();
                endTransaction();

                showSaveError(e);
            }
        });
    }

    private void startTransaction() {
        mInTransaction = true;
        mAccountTransactionManager.beginTransaction();
    }

    /**
     * Every save path ends here. It resets the pending state and refreshes the list before
     * releasing the account transaction.
     */
    private void endTransaction() {
        mPendingRouteIndex = -1;
        mNotificationData = null;
        reloadListView();

        mInTransaction = false;
        mAccountTransactionManager.endTransaction();
    }

    /**
     * Defers like the base query: it retries from a one-time listener until the manager is idle,
     * then takes the transaction and starts the router.
     */
    private boolean checkTurnOnTransaction() {

        // Warten bis frühere Transaktion abgeschlossen
        if (mAccountTransactionManager.inTransaction()) {

            mAccountTransactionManager.addOneTimeTransactionListener(new AccountTransactionManager.TransactionListener() {

                @Override
                public void onTransactionFinished() {
                    if (mWaitingForTransaction) {
                        checkTurnOnTransaction();
                    }
                }
            });

            return false;
        }

        mWaitingForTransaction = false;
        startTransaction();

        // Routenpunkte
        ArrayList<JSONObject> stations = new ArrayList<JSONObject>();
        ArrayList<JSONObject> viaPointOptionList = new ArrayList<JSONObject>();

        // Stations are the start, any via points and the destination. For example, 4 stations give
        // 2 via points (stations 1 and 2), with options taken from the same indexes.
        // onFragmentResult already ensured there are at least two stations.
        RouteStore.extractStationsAndViaPointOptions(mRoutes.optJSONObject(mPendingRouteIndex), stations, viaPointOptionList);

        JSONObject[] viaPoints = new JSONObject[stations.size() - 2];
        JSONObject[] viaPointOptions = new JSONObject[viaPoints.length];

        for (int i = 0; i < viaPoints.length; i++) {
            viaPoints[i] = stations.get(i + 1);
            viaPointOptions[i] = viaPointOptionList.get(i + 1);
        }

        // Routenoptionen
        RouteOptions routeOptions = RouteOptions.createFromPreferences(getActivity());

        // Options start from the user's preferences and are overridden by the route's stored
        // options where present.
        JSONObject storedRouteOptions = mRoutes.optJSONObject(mPendingRouteIndex).optJSONObject("options");
        if (storedRouteOptions != null)
            routeOptions.overrideFromJSON(storedRouteOptions);

        mRouter = new Router(getActivity(), stations.get(0), stations.get(stations.size() - 1), viaPoints,
                viaPointOptions, routeOptions);
        // The router reports back through processResult or processError.
        mRouter.setDelegate(this);
        mRouter.start();

        return true;
    }

    /**
     * Same deferral as checkTurnOnTransaction. It then stores a copy of the route with its
     * notification entry removed, without any router call.
     */
    private boolean checkTurnOffTransaction() {

        // Warten bis frühere Transaktion abgeschlossen
        if (mAccountTransactionManager.inTransaction()) {

            mAccountTransactionManager.addOneTimeTransactionListener(new AccountTransactionManager.TransactionListener() {

                @Override
                public void onTransactionFinished() {
                    if (mWaitingForTransaction) {
                        checkTurnOffTransaction();
                    }
                }
            });

            return false;
        }

        mWaitingForTransaction = false;
        startTransaction();

        try {
            JSONObject route = new JSONObject(mRoutes.getJSONObject(mPendingRouteIndex).toString());
            route.remove("notification");

            storeRoute(route);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexpected JSONException", e);
        }

        return true;
    }

    // Helpers
    //

    private void showSaveError(Exception e) {
        // Shows a dialog with an OK button and a fixed title and message.
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle("Fehler beim Speichern");
        builder.setPositiveButton("OK", null);
        builder.setMessage("Die Benachrichtigungs-Einstellungen konnten nicht gespeichert werden. Bitte versuchen Sie es später noch einmal.");
        builder.show();
    }

}
