/*
 * Lists the routes stored in the account, applies a tapped route and lets the user delete routes
 * in edit mode. The top-bar button flips mEditMode and reloads the list, which makes getView show
 * a delete button on each route row and getCount drop the empty placeholder. A deletion runs from
 * the confirm dialog to removeRouteAtIndex and then to checkRemoveTransaction.
 * checkRemoveTransaction waits until the account transaction manager is idle, opens its own
 * transaction, calls removeRouteAsync and ends the transaction in either callback. onDestroyView
 * stops a pending wait and cancels a running request so the transaction is not left open.
 */
package com.garteren.android.adacmap.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.activity.BaseActivity;
import com.garteren.android.adacmap.manager.AccountTransactionManager;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.util.RouteStore;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presents the list of routes stored in the account and lets the user edit and load them.
 *
 */
public class StoredRoutesFragment extends StoredRoutesFragmentBase {
    /**
     * Set when a deletion is requested and cleared when its request starts or the view is
     * destroyed; the transaction listener retries only while it is true.
     */
    private boolean mWaitingForTransaction; // While removing and transactions are pending.
    /**
     * True between startTransaction and endTransaction; onDestroyView checks it to decide whether
     * to cancel.
     */
    private boolean mInTransaction; // While a removal request is running.

    /**
     * Together with mRouteToDeletePosition, holds the id and list position of the one deletion in
     * progress. removeRouteAtIndex writes both, and the async success handler reads them.
     */
    private long mRouteToDeleteId;
    private int mRouteToDeletePosition;

    // Possible states: delete button for each item or not at all.
    private boolean mEditMode = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The custom top bar holds the edit button, and on tablets an extra spacer view is shown.
        View actionBarCustomView = getActivity().getLayoutInflater().inflate(R.layout.storedroutes_fragment_topbar, null, false);
        setActionBarCustomView(actionBarCustomView);
        if (AndroidUtil.isTablet(getActivity())) {
            actionBarCustomView.findViewById(R.id.TabletSpacer).setVisibility(View.VISIBLE);
        }

        ImageButton editAndUndoEditButton = (ImageButton)actionBarCustomView.findViewById(R.id.EditButton);
        editAndUndoEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getView and getCount both read mEditMode, so the reload alone switches every
                // row.
                mEditMode = !mEditMode;
                reloadListView();
            }
        });

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected StoredRoutesAdapter createListAdapter() {
        return new StoredRoutesAdapter() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // Only route rows get a delete button, and with it the spacer swap.
                if (getItemViewType(position) == ITEM_TYPE_ROUTE) {
                    ImageButton deleteButton = (ImageButton) view.findViewById(R.id.DeleteButton);
                    View spacer = view.findViewById(R.id.Spacer);

                    // In edit mode the delete button takes the spacer's place; outside it, the
                    // spacer comes back.
                    deleteButton.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
                    spacer.setVisibility(mEditMode ? View.GONE : View.VISIBLE);

                    // position is captured as final, so the dialog and the removal act on the row
                    // index this view was bound to.
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getActivity());
                            dialogBuilder.setTitle("Routeneintrag löschen");
                            String name = null;
                            // A route without a name makes getString throw and leaves name null.
                            // Null and empty names both get the generic question. Example: a route
                            // named "Arbeit" asks "'Arbeit' wirklich löschen?".
                            try {
                                name = mRoutes.getJSONObject(position).getString("name");
                            } catch (JSONException noNameException) {}
                            StringBuilder messageBuilder = new StringBuilder();
                            if (name == null || name.length() == 0) {
                                messageBuilder.append("Route wirklich löschen?");
                            } else {
                                messageBuilder.append('\'');
                                messageBuilder.append(name);
                                messageBuilder.append("' wirklich löschen?");
                            }
                            dialogBuilder.setMessage(messageBuilder);
                            dialogBuilder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeRouteAtIndex(position);
                                }
                            });
                            // "Behalten" has no handler, so it only closes the dialog.
                            dialogBuilder.setNegativeButton("Behalten", null);
                            dialogBuilder.show();
                        }
                    });
                }
                return view;
            }

            @Override
            public int getCount() {
                // Example: with no routes this returns 1 outside edit mode and 0 in edit mode;
                // with three routes it returns 3 either way.
                if (mRoutes == null || mRoutes.length() <= 0) {
                    // A single placeholder row when there are no routes, none in edit mode.
                    return !mEditMode ? 1 : 0;
                }
                return mRoutes.length();
            }
        };
    }

    @Override
    protected void routeClicked(int position) {
        // applyRoute receives the raw JSON of the tapped row. The request code is set before
        // finishing, so the caller can tell that a route was applied.
        try {
            ((ADACMapsContext)getActivity()).getRouteManager().applyRoute(mRoutes.getJSONObject(position));
        } catch (JSONException e) {
            // impossible
        }
        setRequestCode(BaseActivity.REQUEST_CODE_APPLY_ROUTE);
        finish();
    }

    @Override
    public void onDestroyView() {
        hideActivity();
        // Clearing the wait flag first stops a queued listener from starting a request. A request
        // that is already running is cancelled and its transaction ended.
        mWaitingForTransaction = false;
        if (mInTransaction) {
            mRouteStore.cancelRequest();
            endTransaction();
        }
        super.onDestroyView();
    }

    /**
     * A row without an id shows the failure dialog, whose OK reloads the routes. Otherwise a
     * progress indicator appears and the wait-or-start check runs.
     */
    private void removeRouteAtIndex(int index) {
        try {
            mRouteToDeleteId = mRoutes.getJSONObject(index).getLong("id");
            mRouteToDeletePosition = index;
        } catch (JSONException exception) {
            showRemovalFailedMessage(exception);
            return;
        }
        showActivity("Lösche Route ...");
        mWaitingForTransaction = true;
        checkRemoveTransaction();
    }

    /**
     * Returns false when another transaction is active and a one-time listener has been queued,
     * and true once the removal request has been sent. Each time the listener fires it checks
     * again, since yet another transaction may have begun meanwhile.
     */
    private boolean checkRemoveTransaction() {
        if (mAccountTransactionManager.inTransaction()) {
            // Wait for the transaction to finish.
            mAccountTransactionManager.addOneTimeTransactionListener(new AccountTransactionManager.TransactionListener() {

                @Override
                public void onTransactionFinished() {
                    if (mWaitingForTransaction) {
                        // Check again if a new transaction is pending.
                        checkRemoveTransaction();
                    }
                }
            });
            return false;
        }
        // Cleared before starting, so the fragment now counts as in a transaction rather than
        // waiting for one.
        mWaitingForTransaction = false;
        startTransaction();

        mRouteStore.removeRouteAsync(mRouteToDeleteId, new RouteStore.ResultHandler() {
            @Override
            public void onSuccess(Object result) {
                // If this route was stored as the current route then there is no route anymore.
                SharedPreferences routeStorage = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (routeStorage.contains("routeEntry.storedRoute")) {
                    boolean clearIt = false;
                    try {
                        JSONObject route = new JSONObject(routeStorage.getString("routeEntry.storedRoute", "{}"));
                        if (route.getLong("id") == mRouteToDeleteId) {
                            clearIt = true;
                        }
                    } catch (JSONException corruptedData) {}
                    if (clearIt) {
                        SharedPreferences.Editor editor = routeStorage.edit();
                        editor.remove("routeEntry.storedRoute");
                        editor.apply();
                    }
                }

                // Copies every entry except the deleted position. Example: deleting position 1 of
                // three routes keeps the old entries 0 and 2.
                JSONArray newRoutes = new JSONArray();
                for (int i = 0; i < mRoutes.length(); i++) {
                    if (i != mRouteToDeletePosition) {
                        try {
                            newRoutes.put(mRoutes.get(i));
                        } catch (JSONException noSuchIndex) {}
                    }
                }
                mRoutes = newRoutes;
                reloadListView();
                hideActivity();
                endTransaction();
            }

            @Override
            public void onError(Exception exception) {
                // The progress indicator and the transaction are closed before the failure dialog
                // appears.
                hideActivity();
                endTransaction();
                showRemovalFailedMessage(exception);
            }
        });

        return true;
    }

    /**
     * beginTransaction and endTransaction are paired with mInTransaction, so onDestroyView knows
     * whether one is open.
     */
    private void startTransaction() {
        mInTransaction = true;
        mAccountTransactionManager.beginTransaction();
    }

    private void endTransaction() {
        mInTransaction = false;
        mAccountTransactionManager.endTransaction();
    }

    /**
     * The message is fixed text whatever the exception is. Pressing OK calls loadRoutes to refresh
     * the list.
     */
    private void showRemovalFailedMessage(Exception exception) {
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getActivity());
        dialogBuilder.setTitle("Fehler");
        dialogBuilder.setMessage("Route konnte nicht gelöscht werden.");
        dialogBuilder.setPositiveButton("OK",
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadRoutes();
            }
        });
        dialogBuilder.show();
    }
}
