/*
 * Shows the user's stored routes in a list, loading them asynchronously from the route store and
 * showing one placeholder row while they load, after an error, or when there are none.
 * onCreateView wires up the list, the adapter and the shared managers, then calls loadRoutes.
 * loadRoutes resets state and waits, through one-time listeners, until the account transaction
 * manager is idle. Only then does it open its own transaction and query the routes. The query's
 * success or error handler stores the routes or the exception, refreshes the adapter and closes
 * the transaction. StoredRoutesAdapter derives the row count and each row's type from mRoutes and
 * mLastError alone. Subclasses supply the adapter and the click action, may add a footer, and can
 * react to finished loads in newRoutesLoaded.
 */
package com.garteren.android.adacmap.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.manager.AccountTransactionManager;
import com.garteren.android.adacmap.util.RouteStore;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StoredRoutesFragmentBase extends BaseFragment {

    /**
     * Row view types returned by StoredRoutesAdapter.getItemViewType. They must stay 0-based and
     * contiguous, because getViewTypeCount returns ITEM_TYPE_EMPTY + 1, which gives 4 types.
     */
    protected static final int ITEM_TYPE_ROUTE = 0;
    protected static final int ITEM_TYPE_ERROR = 1;
    protected static final int ITEM_TYPE_LOADING = 2;
    protected static final int ITEM_TYPE_EMPTY = 3;

    /**
     * True between startTransaction and endTransaction, while this fragment holds an account
     * transaction and its route query may still be running. onDestroyView and loadRoutes use it to
     * cancel that query.
     */
    private boolean mInTransaction;
    /**
     * Set while a load is queued behind another account transaction. The one-time listener retries
     * only while this is still true, so clearing it in onDestroyView stops a queued load from
     * starting after the view is gone.
     */
    private boolean mWaitingForTransaction;
    protected AccountTransactionManager mAccountTransactionManager;
    protected RouteStore mRouteStore;
    protected ListView mListView;
    protected View mFooterView;
    /**
     * Null while loading or after a failed load. The adapter reads null as "no data yet" and an
     * empty array as "no routes".
     */
    protected JSONArray mRoutes;
    /**
     * Exception from the last failed query. It is cleared at the start of each load and only
     * matters while mRoutes is null.
     */
    private Exception mLastError;
    private AlertDialog mCurrentDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        mView = inflater.inflate(R.layout.storedroutes_fragment, container, false);

        mListView = (ListView) findViewById(R.id.ListView);

        // Adding a footer makes the ListView wrap the adapter, which is why getBaseAdapter unwraps
        // a WrapperListAdapter. The footer is not selectable and stays invisible until routes
        // arrive.
        mFooterView = createFooterView();
        if (mFooterView != null)
            mListView.addFooterView(mFooterView, null, false);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseAdapter adapter = getBaseAdapter();
                // Tapping the error or empty placeholder retries the load, and tapping a route row
                // calls the subclass. Taps on the loading row are ignored.
                int viewType = adapter.getItemViewType(position);
                if (viewType == ITEM_TYPE_ERROR || viewType == ITEM_TYPE_EMPTY) {
                    loadRoutes();
                } else if (viewType == ITEM_TYPE_ROUTE) {
                    routeClicked(position);
                }
            }
        });

        mListView.setAdapter(createListAdapter());

        // Both managers must be set before loadRoutes, which uses them at once.
        mAccountTransactionManager = GlobalResources.getGlobalResources().getAccountTransactionManager();

        mRouteStore = GlobalResources.getGlobalResources().getMembershipUtil().getRouteStore();

        loadRoutes();

        return mView;
    }

    @Override
    public void onDestroyView() {

        // Transaktion ggf. abbrechen
        mWaitingForTransaction = false;
        // Cancels an outstanding query and releases the account transaction, so waiting listeners
        // are not held up once the view is destroyed.
        if (mInTransaction) {
            mRouteStore.cancelRequest();
            endTransaction();
        }

        super.onDestroyView();
    }

    /**
     * Hook for subclasses. Returning null means no footer is added and every footer visibility
     * change is skipped.
     */
    protected View createFooterView() {
        return null;
    }

    protected abstract StoredRoutesAdapter createListAdapter();

    protected abstract void routeClicked(int index);

    /**
     * Restarts loading from scratch. Any running query is cancelled and its transaction released
     * before state is cleared.
     */
    protected void loadRoutes() {
        // Ggf. Transaktion abbrechen
        if (mInTransaction) {
            mRouteStore.cancelRequest();
            endTransaction();
        }

        // Zustand initialisieren oder zurücksetzen
        mLastError = null;
        mRoutes = null;
        if (mFooterView != null)
            mFooterView.setVisibility(View.INVISIBLE);
        // With mRoutes and mLastError both null, the adapter now reports a single loading row.
        reloadListView();

        mWaitingForTransaction = true;
        checkQueryTransaction();
    }

    /**
     * Returns false when it had to defer because another account transaction is active, and true
     * when the query was started. Each listener fires once. The retry may defer again if another
     * transaction has begun meanwhile, so the query starts only when the manager reports idle.
     */
    private boolean checkQueryTransaction() {

        // Warten bis FS-Transaktion abgeschlossen
        if (mAccountTransactionManager.inTransaction()) {

            mAccountTransactionManager.addOneTimeTransactionListener(new AccountTransactionManager.TransactionListener() {

                @Override
                public void onTransactionFinished() {
                    if (mWaitingForTransaction) {
                        checkQueryTransaction();
                    }
                }
            });

            return false;
        }

        // Cleared before the query starts, so a listener that is still registered cannot start a
        // second query.
        mWaitingForTransaction = false;

        startTransaction();

        mRouteStore.queryRoutesAsync(new RouteStore.ResultHandler() {

            @Override
            public void onSuccess(Object result) {
                // The result is cast to JSONArray. The footer becomes visible only on success.
                mRoutes = (JSONArray) result;

                if (mFooterView != null)
                    mFooterView.setVisibility(View.VISIBLE);

                reloadListView();
                endTransaction();

                // Called only on success, after the transaction has been released.
                newRoutesLoaded();
            }

            @Override
            public void onError(Exception e) {

                // mRoutes stays null, so the adapter switches from the loading row to the error
                // row.
                mLastError = e;
                reloadListView();
                endTransaction();
            }
        });

        return true;
    }

    protected void newRoutesLoaded() {
        // in Subklasse überschreiben
    }

    protected void reloadListView() {
        // Goes through getBaseAdapter, because the ListView may hold a footer wrapper rather than
        // the adapter itself.
        BaseAdapter adapter = getBaseAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * The dialog cannot be dismissed by the user. It is kept in mCurrentDialog so hideActivity can
     * close it.
     */
    protected void showActivity(String message) {
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setMessage(message);

        mCurrentDialog = builder.create();
        mCurrentDialog.setCancelable(false);
        mCurrentDialog.show();
    }

    protected void hideActivity() {
        // Does nothing when no dialog is showing.
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }
    }

    /**
     * Returns the wrapped adapter when a footer caused the ListView to wrap it. Without a footer,
     * the list's adapter is returned directly.
     */
    private BaseAdapter getBaseAdapter() {
        ListAdapter adapter = mListView.getAdapter();
        if (adapter instanceof WrapperListAdapter)
            return (BaseAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter();
        return (BaseAdapter) adapter;
    }

    private void startTransaction() {
        // Every caller must later reach endTransaction: the query handlers, loadRoutes and
        // onDestroyView do so.
        mInTransaction = true;
        mAccountTransactionManager.beginTransaction();
    }

    private void endTransaction() {
        mInTransaction = false;
        mAccountTransactionManager.endTransaction();
    }

    /**
     * Rows are computed from mRoutes and mLastError on every call, with no cached copy. After
     * changing those fields, calling notifyDataSetChanged is enough.
     */
    class StoredRoutesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // There is always at least one row. For example, null or [] gives 1 (the placeholder),
            // and three routes give 3.
            return mRoutes != null && mRoutes.length() > 0 ? mRoutes.length() : 1;
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_TYPE_EMPTY + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 can be a placeholder, because the count is 1 whenever there are no
            // routes.
            if (position == 0) {
                // Loaded data takes priority over an error, and an error takes priority over
                // loading.
                if (mRoutes != null) {
                    if (mRoutes.length() > 0)
                        return ITEM_TYPE_ROUTE;
                    return ITEM_TYPE_EMPTY;
                } else if (mLastError != null) {
                    return ITEM_TYPE_ERROR;
                } else {
                    return ITEM_TYPE_LOADING;
                }
            } else {
                return ITEM_TYPE_ROUTE;
            }
        }

        @Override
        public Object getItem(int position) {
            // Rows read mRoutes by position directly, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each branch reuses convertView when one is given. The ListView recycles views per
            // type, so the casts match the inflated layout.
            int viewType = getItemViewType(position);
            ViewGroup rowView = null;

            if (viewType == ITEM_TYPE_ROUTE) {
                if (convertView != null) {
                    rowView = (ViewGroup) convertView;
                } else {
                    rowView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(getRouteItemResourceId(), null);
                }

                TextView titleView = (TextView) rowView.findViewById(R.id.RouteTitleView);
                TextView subtitleView = (TextView) rowView.findViewById(R.id.RouteSubtitleView);

                // Both stay null if the JSON lacks a name or throws, and a null value hides its
                // view.
                String title = null;
                String subtitle = null;

                try {
                    JSONObject route = mRoutes.getJSONObject(position);
                    title = route.getString("name");

                    JSONArray stations = route.optJSONArray("stations");
                    if (stations != null) {
                        StringBuilder subtitleBuilder = new StringBuilder();

                        // The subtitle is "first town - last town". For example, stations A, B, C
                        // give "A - C", and a single station gives just "A". If only the last
                        // station has a Town, the text starts with " - ".
                        if (stations.length() > 0 && stations.getJSONObject(0).has("Town"))
                            subtitleBuilder.append(stations.getJSONObject(0).optString("Town"));

                        if (stations.length() > 1
                                && stations.getJSONObject(stations.length() - 1).has("Town"))
                            subtitleBuilder.append(" - "
                                    + stations.getJSONObject(stations.length() - 1).optString("Town"));

                        if (subtitleBuilder.length() > 0)
                            subtitle = subtitleBuilder.toString();
                    }
                } catch (JSONException e) {
                }

                // A JSONException leaves any value set before it. An empty title hides the title
                // view just as a missing one does.
                if (title != null && title.length() > 0) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                } else {
                    titleView.setVisibility(View.GONE);
                }

                if (subtitle != null) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(subtitle);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            } else if (viewType == ITEM_TYPE_ERROR) {
                if (convertView != null) {
                    rowView = (ViewGroup) convertView;
                } else {
                    rowView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.storedroutes_erroritem, null);
                }

                TextView detailsView = (TextView) rowView.findViewById(R.id.ErrorDetailsTextView);

                // mLastError is non-null here, because the error type is returned only when it is
                // set. A null or empty message hides the details line.
                String details = mLastError.getMessage();

                if (details != null && details.length() != 0) {
                    detailsView.setVisibility(View.VISIBLE);
                    detailsView.setText(mLastError.getMessage());
                } else {
                    detailsView.setVisibility(View.GONE);
                }
            } else if (viewType == ITEM_TYPE_LOADING) {
                if (convertView != null) {
                    rowView = (ViewGroup) convertView;
                } else {
                    rowView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.storedroutes_loadingitem, null);
                }
            } else if (viewType == ITEM_TYPE_EMPTY) {
                if (convertView != null) {
                    rowView = (ViewGroup) convertView;
                } else {
                    rowView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.storedroutes_emptyitem, null);
                }
            }

            return rowView;
        }

        /**
         * Layout for route rows. getView looks up RouteTitleView and RouteSubtitleView in it, so
         * an override must provide both ids.
         */
        protected int getRouteItemResourceId() {
            return R.layout.storedroutes_routeitem;
        }
    }
}
