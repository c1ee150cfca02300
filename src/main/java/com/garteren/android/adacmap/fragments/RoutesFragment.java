/*
 * Shows a route: it inflates the layout and a custom action bar with save, edit and reset buttons,
 * and places a WaypointsFragment in the child container. When the route JSON sets "oepnv",
 * "mitfahrclub" or "fernbus", a tab bar appears whose buttons switch between child fragments that
 * are created on first use. Saving starts in storeRoute(), which chooses between overwriting the
 * last stored route and entering a new name. storeRoute(name, overwrite) then opens a blocking
 * progress dialog, and checkSaveTransaction() waits until the account transaction manager is idle,
 * opens its own transaction, builds the route JSON from shared preferences and hands it to the
 * route store asynchronously. mInTransaction and mWaitingForTransaction track that flow so
 * onDestroyView() can stop a pending wait, cancel the request and release the transaction.
 */
package com.garteren.android.adacmap.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.activity.BaseActivity;
import com.garteren.android.adacmap.manager.AccountTransactionManager;
import com.garteren.android.adacmap.manager.RouteManager;
import com.garteren.android.adacmap.routing.RouteOptions;
import com.garteren.android.adacmap.routing.Router;
import com.garteren.android.adacmap.util.MembershipUtil;
import com.garteren.android.adacmap.util.RouteStore;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;
import com.garteren.android.adacmap.widget.CheckableButton;
import com.garteren.android.adacmap.widget.RouteNameDialog;
import com.garteren.android.adacmap.widget.RoutesFragmentLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as delegate of RoutesFragmentLayout so it receives that layout's configuration-change
 * callbacks.
 */
public class RoutesFragment extends LoginHandlingFragment implements RoutesFragmentLayout.RoutesFragmentLayoutDelegate {
    /**
     * The checked tab button; it is assigned only when the tab bar is shown, and click handlers
     * compare against it to ignore taps on the tab that is already active.
     */
    private CheckableButton mCurrentButton;
    private WaypointsFragment mWaypointsFragment;
    /**
     * Tab fragments stay null until their button is first tapped; null also means the fragment has
     * not yet been added to the child fragment manager.
     */
    private PTRoutesFragment mPTRoutesFragment;
    private  CarPoolRoutesFragment mCarPoolRoutesFragment;
    private  BusRoutesFragment mBusRoutesFragment;
    /**
     * Child fragment that is visible now; every tab switch hides it before showing another one.
     */
    private BaseFragment mCurrentFragment;

    /**
     * Progress dialog opened by showActivity(), or null when none is showing.
     */
    private AlertDialog mCurrentDialog;
    private AccountTransactionManager mAccountTransactionManager;
    private RouteStore mRouteStore;
    /**
     * True between startTransaction() and endTransaction(); onDestroyView() uses it to cancel the
     * running store request and release the transaction.
     */
    private boolean mInTransaction;
    /**
     * True while a save waits for someone else's transaction to finish; it is cleared on destroy
     * so a late listener callback starts nothing.
     */
    private boolean mWaitingForTransaction;

    private RouteManager mRouteManager;
    /**
     * Name and mode of the pending save, kept here because the save may have to wait for the
     * transaction manager before it can run.
     */
    private String mSaveName;
    private boolean mSaveOverwrite;

    /**
     * The route manager supplies the route JSON for the child fragments and for the tab flags.
     */
    public RoutesFragment(RouteManager manager) {
        mRouteManager = manager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RoutesFragmentLayout layout = (RoutesFragmentLayout) inflater.inflate(R.layout.routes_fragment, container, false);
        // Registers this fragment for onRoutesFragmentLayoutConfigurationChanged().
        layout.setDelegate(this);

        // Inflated without a parent and installed as the action bar's custom view, so its buttons
        // are looked up in topbarView rather than in layout.
        View topbarView = getActivity().getLayoutInflater().inflate(R.layout.routes_fragment_topbar, null, false);
        setActionBarCustomView(topbarView);

        ImageButton saveRoute = (ImageButton) topbarView.findViewById(R.id.SaveRoute);
        saveRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Under restricted use the user must log in first; the save starts only from
                // success(), and on error nothing is saved.
                if (GlobalResources.getGlobalResources().getMembershipUtil().isUseRestricted()) {
                    showLoginScreen(new MembershipUtil.LoginHandler() {
                        @Override
                        public void success() {
                            storeRoute();
                        }

                        @Override
                        public void error(Exception e) {
                        }
                    });
                } else {
                    storeRoute();
                }
            }
        });
        // The save button is made visible only in the members version when it is not the gas price
        // version; otherwise it keeps the visibility set in the layout.
        if (Globals.isMembersVersion(getActivity()) && !Globals.isGasPriceVersion(getActivity())) {
            saveRoute.setVisibility(View.VISIBLE);
        }

        ImageButton editRoute = (ImageButton) topbarView.findViewById(R.id.EditRoute);
        editRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit and reset both return a result code to the caller and close this fragment,
                // leaving the actual work to the receiver.
                setResult(BaseActivity.RESULT_EDIT);
                finish();
            }
        });
        
        ImageButton resetRoute = (ImageButton) topbarView.findViewById(R.id.ResetRoute);
        resetRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(BaseActivity.RESULT_RESET);
                finish();
            }
        });
        
        // Both are kept for the save flow and for cancelling in onDestroyView().
        mAccountTransactionManager = GlobalResources.getGlobalResources().getAccountTransactionManager();
        mRouteStore = GlobalResources.getGlobalResources().getMembershipUtil().getRouteStore();

        // WaypointsFragment
        final FragmentManager fragmentManager = getChildFragmentManager();

        // The waypoints fragment is always created first and inherits this fragment's host view
        // id, request code and start-for-result setting, so results it produces reach the same
        // receiver.
        mWaypointsFragment = new WaypointsFragment(mRouteManager.getRoute());
        mWaypointsFragment.setHostFragment(this);
        mWaypointsFragment.setHostViewId(getHostViewId());
        mWaypointsFragment.setRequestCode(getRequestCode());
        mWaypointsFragment.setStartForResult(getStartForResult());
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.RouteFragmentContainer, mWaypointsFragment, "WaypointsFragment");
        transaction.commit();
        // commit() only schedules the transaction, so onEnterForeground() is called before the
        // child is attached.
        mWaypointsFragment.onEnterForeground();
        mCurrentFragment = mWaypointsFragment;

        //Enable/Disable Buttons in RoutesFragment
        if (Globals.isGasPriceVersion(getActivity())) {
            return layout;
        }
        
        JSONObject route = mRouteManager.getRoute();
        // optBoolean yields false for a missing key, so a route without these flags keeps the tab
        // bar hidden.
        final boolean oepnv = route.optBoolean("oepnv");
        final boolean mfv = route.optBoolean("mitfahrclub");
        final boolean bus = route.optBoolean("fernbus");
        if (oepnv || mfv || bus) {
            layout.findViewById(R.id.TabBar).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.TabBarShadow).setVisibility(View.VISIBLE);
            ((ADACMapsContext) getActivity()).setActionbarShadowEnabledOnPhone(false);

            final CheckableButton itRouteButton = (CheckableButton) layout.findViewById(R.id.ITRouteButton);
            // The route button starts checked and is assigned before any handler can run, so
            // mCurrentButton is never null inside the click handlers.
            mCurrentButton = itRouteButton;
            mCurrentButton.setChecked(true);
            itRouteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCurrentButton != itRouteButton) {
                        mCurrentButton.setChecked(false);
                        mCurrentButton = itRouteButton;
                        mCurrentButton.setChecked(true);

                        // The waypoints fragment is never removed, so hiding the current fragment
                        // and showing it is enough.
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.hide(mCurrentFragment);
                        mCurrentFragment = mWaypointsFragment;
                        transaction.show(mCurrentFragment);
                        transaction.commit();
                    }
                }
            });

            if (oepnv) {
                final CheckableButton ptRoutesButton = (CheckableButton) layout.findViewById(R.id.PTRoutesButton);
                ptRoutesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCurrentButton != ptRoutesButton) {
                            mCurrentButton.setChecked(false);
                            mCurrentButton = ptRoutesButton;
                            mCurrentButton.setChecked(true);

                            // On the first tap the fragment is created and added with a tag; later
                            // taps reuse it through show(). The field is set only after commit(),
                            // so the checks above and below both still see the first-tap state,
                            // and onEnterForeground() runs once.
                            PTRoutesFragment fragment = mPTRoutesFragment;
                            if (fragment == null) {
                                fragment = new PTRoutesFragment(getActivity(), mRouteManager);
                                fragment.setHostFragment(RoutesFragment.this);
                            }
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.hide(mCurrentFragment);
                            mCurrentFragment = fragment;
                            if (mPTRoutesFragment == null) {
                                transaction.add(R.id.RouteFragmentContainer, mCurrentFragment, "PTRoutesFragment");
                            } else {
                                transaction.show(mCurrentFragment);
                            }
                            transaction.commit();
                            if (mPTRoutesFragment == null) {
                                mPTRoutesFragment = fragment;
                                mPTRoutesFragment.onEnterForeground();
                            }
                        }
                    }
                });

                // Only the tabs whose flag is set become visible together with their separator.
                ptRoutesButton.setVisibility(View.VISIBLE);
                layout.findViewById(R.id.PTRoutesButtonSeparator).setVisibility(View.VISIBLE);
            }

            if (mfv) {
                // Same create-on-first-tap pattern as the previous tab, using
                // mCarPoolRoutesFragment.
                final CheckableButton carPoolRoutesButton = (CheckableButton) layout.findViewById(R.id.CarPoolRoutesButton);
                carPoolRoutesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCurrentButton != carPoolRoutesButton) {
                            mCurrentButton.setChecked(false);
                            mCurrentButton = carPoolRoutesButton;
                            mCurrentButton.setChecked(true);

                            CarPoolRoutesFragment fragment = mCarPoolRoutesFragment;
                            if (fragment == null) {
                                fragment = new CarPoolRoutesFragment(getActivity(), mRouteManager);
                                fragment.setHostFragment(RoutesFragment.this);
                            }
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.hide(mCurrentFragment);
                            mCurrentFragment = fragment;
                            if (mCarPoolRoutesFragment == null) {
                                transaction.add(R.id.RouteFragmentContainer, mCurrentFragment, "CarPoolRoutesFragment");
                            } else {
                                transaction.show(mCurrentFragment);
                            }
                            transaction.commit();
                            if (mCarPoolRoutesFragment == null) {
                                mCarPoolRoutesFragment = fragment;
                                mCarPoolRoutesFragment.onEnterForeground();
                            }
                        }
                    }
                });

                carPoolRoutesButton.setVisibility(View.VISIBLE);
                layout.findViewById(R.id.CarPoolRoutesButtonSeparator).setVisibility(View.VISIBLE);
            }

            if (bus) {
                // Same create-on-first-tap pattern, using mBusRoutesFragment.
                final CheckableButton busRoutesButton = (CheckableButton) layout.findViewById(R.id.BusRoutesButton);
                busRoutesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCurrentButton != busRoutesButton) {
                            mCurrentButton.setChecked(false);
                            mCurrentButton = busRoutesButton;
                            mCurrentButton.setChecked(true);

                            BusRoutesFragment fragment = mBusRoutesFragment;
                            if (fragment == null) {
                                fragment = new BusRoutesFragment(getActivity(), mRouteManager);
                                fragment.setHostFragment(RoutesFragment.this);
                            }
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.hide(mCurrentFragment);
                            mCurrentFragment = fragment;
                            if (mBusRoutesFragment == null) {
                                transaction.add(R.id.RouteFragmentContainer, mCurrentFragment, "BusRoutesFragment");
                            } else {
                                transaction.show(mCurrentFragment);
                            }
                            transaction.commit();
                            if (mBusRoutesFragment == null) {
                                mBusRoutesFragment = fragment;
                                mBusRoutesFragment.onEnterForeground();
                            }
                        }
                    }
                });

                busRoutesButton.setVisibility(View.VISIBLE);
                layout.findViewById(R.id.BusRoutesButtonSeparator).setVisibility(View.VISIBLE);
            }
        }
        
        return layout;
    }

    @Override
    public void onRoutesFragmentLayoutConfigurationChanged(Configuration configuration) {
        // Menu-Schatten ausschalten
        if (Globals.isGasPriceVersion(getActivity())) return;
        
        ADACMapsContext activity = (ADACMapsContext) getActivity();
        FragmentManager manager = activity.getSupportFragmentManager();
        // The shadow is disabled again only when the topmost back stack entry is named
        // "RoutesFragment"; with three entries the name at index 2 is checked, and an empty back
        // stack changes nothing.
        int backStackCount = manager.getBackStackEntryCount();
        if (backStackCount > 0) {
            if ("RoutesFragment".equals(manager.getBackStackEntryAt(backStackCount - 1).getName())) {
                activity.setActionbarShadowEnabledOnPhone(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Order matters: the progress dialog is dismissed, the waiting flag is cleared so a
        // pending one-time listener does not restart the save, and then any running store request
        // is cancelled and its transaction released.
        hideActivity();
        mWaitingForTransaction = false;
        if (mInTransaction) {
            mRouteStore.cancelRequest();
            endTransaction();
        }
        // Restores the shadow that onCreateView() may have turned off.
        if (!Globals.isGasPriceVersion(getActivity())) {
            ((ADACMapsContext)getActivity()).setActionbarShadowEnabledOnPhone(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        ((ADACMapsContext) getActivity()).getRouteManager().checkRouteCategoriesChanged(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * These two keep mInTransaction in step with the account transaction manager; every started
     * save ends in endTransaction().
     */
    private void startTransaction() {
        mInTransaction = true;
        mAccountTransactionManager.beginTransaction();
    }

    private void endTransaction() {
        mInTransaction = false;
        mAccountTransactionManager.endTransaction();
    }
    
    private void storeRoute() {
        // If "routeEntry.storedRoute" holds JSON with a "name", the user may overwrite it; invalid
        // JSON or a missing name makes getString() throw, storedRoute stays null and the name
        // dialog opens directly.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String storedRoute = null;
        if (prefs.contains("routeEntry.storedRoute")) {
            try {
                JSONObject oldRoute = new JSONObject(prefs.getString("routeEntry.storedRoute", "{}"));
                storedRoute = oldRoute.getString("name");
            } catch (JSONException e) {
                // no usable stored route, ask for a new name
            }
        }

        if (storedRoute != null) {
            final String name = storedRoute;
            AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(getActivity());
            dlgBuilder.setTitle("Route überschreiben");
            dlgBuilder.setMessage("Möchten Sie die bestehende Route überschreiben oder die Route unter einem anderen Namen neu anlegen?");
            dlgBuilder.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Overwriting keeps the old name; checkSaveTransaction() later takes the id
                    // and options from the same preference.
                    storeRoute(name, true);
                }
            });
            dlgBuilder.setNegativeButton("Neue Route", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showRouteNameEntry();
                }
            });
            dlgBuilder.show();
        }
        else {
            showRouteNameEntry();
        }
    }

    private void showRouteNameEntry() {
        // A confirmed name is always saved as a new route, not an overwrite.
        new RouteNameDialog(getActivity(), new RouteNameDialog.RouteNameDialogDelegate() {
            @Override
            public void onConfirm(String name) {
                storeRoute(name, false);
            }
        }).show();
    }

    /**
     * Stores the request in fields, shows the non-cancelable progress dialog and marks the save as
     * waiting before the first attempt.
     */
    private void storeRoute(String name, boolean overwrite) {
        mSaveName = name;
        mSaveOverwrite = overwrite;

        showActivity("Speichere Route ...");
        mWaitingForTransaction = true;
        checkSaveTransaction();
    }

    /**
     * Returns false when it had to wait for another transaction and true once it has either
     * started the store request or failed while building the JSON.
     */
    private boolean checkSaveTransaction() {
        if (mAccountTransactionManager.inTransaction()) {
            // The listener fires once; it retries only if the save is still wanted and may wait
            // again if yet another transaction has started.
            mAccountTransactionManager.addOneTimeTransactionListener(new AccountTransactionManager.TransactionListener() {
                @Override
                public void onTransactionFinished() {
                    if (mWaitingForTransaction) {
                        checkSaveTransaction();
                    }
                }
            });
            return false;
        }
        // The wait is over, so the flag is cleared before this fragment opens its own transaction.
        mWaitingForTransaction = false;
        startTransaction();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        JSONObject route = new JSONObject();
        try {
            route.put("name", mSaveName);
            
            JSONObject options = null;
            // When overwriting, the old id is copied so the store replaces the same entry, and the
            // old options are reused as the base; without an id the route is sent without one.
            if (mSaveOverwrite) {
                JSONObject oldRoute = new JSONObject(prefs.getString("routeEntry.storedRoute", "{}"));
                if (oldRoute.has("id")) {
                    route.put("id", oldRoute.optLong("id"));
                }
                options = oldRoute.optJSONObject("options");
            }
            if (options == null) options = new JSONObject();
            // Current route options from preferences are written over the base options, so
            // settings changed since the last save take effect.
            RouteOptions.createFromPreferences(getActivity()).overrideJSON(options);
           
            JSONArray searchResults = new JSONArray();
            // Start and destination add 2 to the via count; with viaPointCount 2 there are 4
            // waypoints: i=0 uses routeFrom, i=1 routeVia1, i=2 routeVia2 and i=3 routeTo.
            int waypointCount = prefs.getInt("routeEntry.viaPointCount", 0) + 2;
            for (int i = 0; i < waypointCount; i++) {
                String savePrefix;
                if (i == 0) {
                    savePrefix = "routeEntry.routeFrom.";
                }
                else if (i == waypointCount - 1) {
                    savePrefix = "routeEntry.routeTo.";
                }
                else {
                    savePrefix = "routeEntry.routeVia" + i + ".";
                }
                // A missing searchResult preference gives "", which new JSONObject rejects with a
                // JSONException, sending the whole save to the failure path.
                JSONObject searchResult = new JSONObject(prefs.getString(savePrefix + "searchResult", ""));
                // Stations are numbered from 1, as strings.
                searchResult.put("nr", "" + (i + 1));
                
                int type = Router.VIA_POINT_AUTOMATIC;
                String optionsStr = prefs.getString(savePrefix + "searchOptions", "");
                if (optionsStr.length() > 0) {
                    JSONObject searchOptions = new JSONObject(optionsStr);
                    type = searchOptions.optInt("viaPointKind", Router.VIA_POINT_AUTOMATIC);
                }
                // LinkMode is written only for non-automatic via points: VIA_POINT_EXACT becomes
                // "exact" and any other kind becomes "via".
                if (type != Router.VIA_POINT_AUTOMATIC) {
                    searchResult.put("LinkMode", type == Router.VIA_POINT_EXACT ? "exact" : "via");
                }
                
                searchResults.put(searchResult);
            }

            route.put("stations", searchResults);
            route.put("options", options);
        } catch (JSONException e) {
            // Building failed: the progress dialog and the transaction are released here because
            // no async callback will do it.
            hideActivity();
            endTransaction();
            showStoringFailedMessage(e);
            return true;
        }

        // Overwriting replaces the entry but keeps its notification settings; a new name adds an
        // entry.
        GlobalResources.getGlobalResources().getMembershipUtil().getRouteStore().storeRouteAsync(route, mSaveOverwrite ? RouteStore.StoreRouteMode.StoreRouteModeReplaceButKeepNotificationSettings : RouteStore.StoreRouteMode.StoreRouteModeAdd, new RouteStore.ResultHandler() {
            @Override
            public void onSuccess(Object o) {
                // The saved JSON becomes the new "routeEntry.storedRoute", so the next save offers
                // its name for overwriting.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("routeEntry.storedRoute", route.toString());
                editor.apply();

                hideActivity();
                endTransaction();
                
                showStoringSucceededMessage();
            }

            @Override
            public void onError(Exception e) {
                // Same cleanup as on success so the transaction manager is not left busy.
                hideActivity();
                endTransaction();

                showStoringFailedMessage(e);
            }
        });
        
        return true;
    }

    /**
     * Shows a fixed message; the exception's details are not displayed.
     */
    private void showStoringFailedMessage(Exception e) {
        AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(getActivity());
        dlgBuilder.setTitle("Fehler");
        dlgBuilder.setMessage("Route konnte nicht gespeichert werden.");
        dlgBuilder.setPositiveButton("OK", null);
        dlgBuilder.show();
    }
    
    /**
     * Confirms the save and tells the user where saved routes can be opened again.
     */
    private void showStoringSucceededMessage() {
        AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(getActivity());
        dlgBuilder.setTitle("Route gespeichert");
        dlgBuilder.setMessage("Stationen der Route und Routenoptionen wurden gespeichert. Aufruf über \"Gespeicherte Routen\".");
        dlgBuilder.setPositiveButton("OK", null);
        dlgBuilder.show();
    }

    /**
     * Not cancelable, so the user cannot dismiss it during the save; only hideActivity() closes
     * it.
     */
    private void showActivity(String title) {
        AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(getActivity());
        dlgBuilder.setMessage(title);
        mCurrentDialog = dlgBuilder.create();
        mCurrentDialog.setCancelable(false);
        mCurrentDialog.show();
    }

    /**
     * Does nothing when no dialog is shown, so onDestroyView() and every save outcome can call it
     * without checking first.
     */
    private void hideActivity() {
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }
    }
}
