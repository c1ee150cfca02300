/*
 * Lists points of interest around a chosen center. In the default mode it queries a perimeter
 * search service; in bookmark and route modes it asks a POI info service for details of a locally
 * known list. onCreateView loads the category string, then the settings, and may reuse a result
 * cached in a file. Map moves, location fixes, pull-to-refresh, the settings dialog and URL
 * changes all end in startSearch. processSearchResult merges, sorts and publishes each reply.
 * saveSettings writes the choices and any changed result back when the fragment goes to the
 * background.
 */
package com.garteren.android.adacmap.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garteren.android.adacmap.ADACPOICategory;
import com.garteren.android.adacmap.ADACPOISubCategory;
import com.garteren.android.adacmap.Bookmarks;
import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.POICategories;
import com.garteren.android.adacmap.POIRefresh;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.Statistics;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.activity.ActivityData;
import com.garteren.android.adacmap.data.AddressSupport;
import com.garteren.android.adacmap.data.POISorting;
import com.garteren.android.adacmap.data.POISorting.SortBy;
import com.garteren.android.adacmap.manager.GasManager;
import com.garteren.android.adacmap.manager.POIManager;
import com.garteren.android.adacmap.manager.URLManager;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;
import com.garteren.android.adacmap.widget.CheckableButton;
import com.garteren.android.adacmap.widget.DigitalPriceView;
import com.garteren.android.asynchttp.HttpUtils;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapViewChangedListener;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.remote.io.JSONRequest;
import com.garteren.android.map.util.AggregatedLocationListener;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.util.LocationEvent;
import com.garteren.android.map.vector.DrawableElement;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being a screen, it serves as a POI refresh source that reports its last request time and
 * accepts silent reloads. It also listens for changed service URLs so a new search endpoint
 * triggers a reload.
 */
public class PerimeterSearchFragment extends BaseFragment implements POIRefresh, URLManager.URLsChangedListener {
    /**
     * File name of storage file of the perimeter search results
     */
    public static String PERIMETER_SEARCH_FILE_NAME = "perimeterSearch";

    /**
     * Maximum total amount of item which will be loaded
     */
    private static final int MAX_ITEM_COUNT = 75;

    /**
     * Request code of the detail view fragment
     */
    private static final int DETAIL_VIEW_REQUEST = 8;

    /**
     * Request code of the single POI category fragment
     */
    private static final int SINGLE_POI_CATEGORY_REQUEST = 10;

    /**
     * Static list of obsolete POI categories
     */
    private static final HashSet<String> mmObsoleteCategories = new HashSet<String>();

    /**
     * Container of the view which shows the title of the perimeter search fragment
     */
    private View mTopBarView;

    /**
     * Shows the radius, taken as the distance of the farthest listed POI from the search center,
     * or "-" when there is none.
     */
    private TextView mPerimeterInfoTopLabel;
    /**
     * Shows the center type and the sorting, joined by a comma.
     */
    private TextView mPerimeterInfoBottomLabel;
    /**
     * Pulling this list starts a forced reload through reloadSearchResults(true).
     */
    private PullToRefreshListView mPullView;
    /**
     * The refreshable inner list; its header views shift adapter positions, so click positions and
     * setSelection calls add or subtract getHeaderViewsCount().
     */
    private ListView mListView;
    /**
     * Reports mListRowCount rows and renders either POI rows or a single message row from the
     * shared result fields.
     */
    private BaseAdapter mListAdapter;

    /**
     * The current search mode
     */
    private PerimeterSearchMode mSearchMode;

    /**
     * The currently running request to the perimeter search service
     */
    private JSONRequest mRunningRequest;

    /**
     * Flag which says whether any BPD category is enabled
     */
    private boolean mAnyBPDCategoryEnabled;

    static {
        // Add obsolete categories
        mmObsoleteCategories.add("TankUndRast");
    }

    /**
     * Decides whether two result rows show the same thing; used only when a reload is compared
     * with the current list. Two nulls are equal. Otherwise category, ID, both coordinate pairs,
     * label and the GasPrice sub-object must match. Other attributes such as the description or
     * the open state are not compared, so a change limited to them does not refresh the list. Rows
     * cloned from one gas station differ only in their GasPrice, so price changes are detected per
     * row.
     */
    private static boolean poisAreEqual(JSONObject lhs, JSONObject rhs) {
        if (lhs == null) {
            return rhs == null;
        }
        if (rhs == null) {
            return false;
        }

        if (!AndroidUtil.stringsAreEqual(lhs, rhs, "POICategory")) {
            return false;
        }

        if (!AndroidUtil.stringsAreEqual(lhs, rhs, "POIID")) {
            return false;
        }

        if (!AndroidUtil.numbersAreEqual(lhs, rhs, "Point1_X")) {
            return false;
        }

        if (!AndroidUtil.numbersAreEqual(lhs, rhs, "Point1_Y")) {
            return false;
        }

        if (!AndroidUtil.numbersAreEqual(lhs, rhs, "Point2_X")) {
            return false;
        }

        if (!AndroidUtil.numbersAreEqual(lhs, rhs, "Point2_Y")) {
            return false;
        }

        if (!AndroidUtil.stringsAreEqual(lhs, rhs, "Label")) {
            return false;
        }

        // Check GasPrice
        JSONObject gpLhs = lhs.optJSONObject("GasPrice");
        // A GasPrice on only one side counts as different. When both sides have one, kind, kind
        // name, price and price date must match.
        JSONObject gpRhs = rhs.optJSONObject("GasPrice");

        if (gpLhs == null) {
            if (gpRhs != null) {
                return false;
            }
        } else {
            if (gpRhs == null) {
                return false;
            }

            if (!AndroidUtil.stringsAreEqual(gpLhs, gpRhs, "GasKindId")) {
                return false;
            }

            if (!AndroidUtil.stringsAreEqual(gpLhs, gpRhs, "GasKindName")) {
                return false;
            }

            if (!AndroidUtil.numbersAreEqual(gpLhs, gpRhs, "Price")) {
                return false;
            }

            if (!AndroidUtil.numbersAreEqual(gpLhs, gpRhs, "PriceDate")) {
                return false;
            }
        }

        return true;
    }

    /**
     * The perimeter center type
     */
    private enum PerimeterSearchCenter {
        /**
         * Map center
         */
        MAP_CENTER,

        /**
         * Current location
         */
        CURRENT_LOCATION,

        /**
         * Search result marker
         */
        SEARCH_RESULT,

        /**
         * User marker
         */
        USER_MARKER
    }

    /**
     * ALL runs a server-side perimeter search. BOOKMARKS and ROUTE request details for mBookmarks
     * or mRoutePOIs page by page. The ordinal is stored in the preferences and in the cache file,
     * so the order of the constants matters for saved data.
     */
    private enum PerimeterSearchMode {
        ALL,

        BOOKMARKS,

        ROUTE
    }

    /**
     * The perimeter center for the search request
     */
    private PerimeterSearchCenter mSearchCenter = null;

    /**
     * The perimeter center that will be set when the settings dialog is confirmed
     */
    private PerimeterSearchCenter mNewSearchCenter;

    /**
     * The POI category ID string for perimeter search requests
     */
    private String mPoiCategories;

    /**
     * The sorting method of the search result
     */
    private SortBy mSortBy;

    /**
     * Set only when the user picks DISTANCE or NAME in the dialog. saveSettings then writes it
     * under both sorting keys, so the choice survives whether or not price sorting is offered on
     * the next load.
     */
    private SortBy mOverrideSortBy = null;

    /**
     * The sorting method for the search result that will be set when the settings dialog is
     * confirmed
     */
    private SortBy mNewSortBy;

    /**
     * The number formatter for distances
     */
    private NumberFormat mDistFormat;

    /**
     * True while mSearchResult differs from what was last saved or loaded. saveSettings rewrites
     * the cache file only in that case and clears the flag. It starts true so the first save
     * writes a file.
     */
    private boolean mSearchResultDirty = true;

    /**
     * The result of the last successful perimeter search request of POIs sorted by the sorting method
     */
    private ArrayList<JSONObject> mSearchResult;

    /**
     * The total count of POIs matching the search request
     */
    private int mSearchTotalCount;

    /**
     * The actual count of POIs in the search result
     */
    private int mSearchActualCount;

    /**
     * Shared by the result list, the bookmark list and the route list. Each caller sets the
     * distance reference point right before sorting, because another caller may have changed it.
     */
    private POISorting mPOISorting;

    /**
     * Bookmark addresses that have a non-obsolete POICategory and a POIID, sorted by distance from
     * mBookmarksCenterSu. Null until prepareBookmarks first builds it.
     */
    private ArrayList<JSONObject> mBookmarks = null;

    /**
     * The bookmarkRef preference value seen when mBookmarks was built. A different stored value
     * makes prepareBookmarks rebuild the list and stops loadSettings from reusing a cached
     * bookmark result.
     */
    private int mBookmarkRef;

    /**
     * Center used for the last distance sort of mBookmarks; null forces a re-sort on the next
     * prepareBookmarks.
     */
    private Point mBookmarksCenterSu;

    /**
     * Stations handed over in the activity data. Null when none were passed, which hides the route
     * button and keeps loadSettings from restoring ROUTE mode.
     */
    private ArrayList<JSONObject> mRoutePOIs = null;

    /**
     * The routeRef preference value. It is compared with the cached file's value before a saved
     * route result is reused.
     */
    private int mRouteRef;

    /**
     * Center used for the last distance sort of mRoutePOIs; when it differs from mSearchCenterSu,
     * prepareRoutePOIs sorts again.
     */
    private Point mRoutePOIsCenterSu;

    /**
     * POIs of the current bookmark or route page that have not yet been matched in the server
     * reply. processSearchResult removes each match and turns the rest into placeholder rows. It
     * is null while no such request is pending.
     */
    private ArrayList<JSONObject> mExpectedResults;

    /**
     * The center marker
     */
    private DrawableElement mMarker;

    /**
     * The count of item rows in the list view
     */
    private int mListRowCount = 0;

    /**
     * The selected POI index in the list view
     */
    private int mSelectedPoiIdx = -1;

    /**
     * Flag if after resuming the fragment a global POI refresh is needed
     */
    private boolean mGlobalPOIRefreshNeeded = false;

    /**
     * The button of mode row for the "all" mode
     */
    private CheckableButton mSearchModeAllButton;

    /**
     * Checked when mSearchMode is BOOKMARKS; updateModeButtons keeps the checked states in sync
     * with the mode.
     */
    private CheckableButton mSearchModeBookmarksButton;

    /**
     * Stays null unless route stations were passed in, so every use checks for null.
     */
    private CheckableButton mSearchModeRouteButton = null;

    /**
     * Registered on the map view in onEnterForeground and removed in onEnterBackground. It reacts
     * only while the map center is the search center.
     */
    private MapViewChangedListener mMapViewChangedListener;

    /**
     * Removes the center marker on entering fullscreen and restores it on leaving.
     */
    private ADACMapsContext.FullscreenToggleListener mFullscreenToggleListener;

    /**
     * Non-null exactly while location updates are requested. startLocating is called from both
     * onCreateView and onEnterForeground, and this check keeps it from registering twice.
     */
    private AggregatedLocationListener mLocationListener;

    /**
     * The time of the last sent search request. This time will be stored in the perimeter search file
     */
    private long mLastRequestTime;

    /**
     * Flag that indicates the current running request is a reload instead of a "load more" request.
     */
    private boolean mRequestIsReload;

    /**
     * Center of the map
     */
    private Point mMapCenterSu;

    /**
     * Current location
     */
    private Point mCurrentLocationSu;

    /**
     * New location
     */
    private Point mNewLocationSu;

    /**
     * Marker position
     */
    private Point mSearchMarkerSu;

    /**
     * User marker position
     */
    private Point mUserMarkerSu;

    /**
     * Center of perimeter search request
     */
    private Point mSearchCenterSu;

    /**
     * Returns the given center when running on a phone. If running on a tablet, the returned value
     * will be corrected by the offset of the current map center to the center of the visible part of
     * the map.
     * @param center the map center
     * @return the corrected map center
     */
    Point convertCenter(Point center) {
        // On tablets the fragment panel covers the left part of the map up to hostView.getRight().
        // The x pixel is moved by width/2 - (width - right)/2, which equals right/2 with integer
        // division. Example: width 1200 and right 400 give 600 - 400 = +200 pixels. The y
        // coordinate is kept.
        if (AndroidUtil.isTablet(getActivity())) {
            Point mapCenter = center;
            LayeredMap map = ((ADACMapsContext)getActivity()).getMap();
            double zoomLevel = map.getTargetView().getZoom();
            Point pixel = CoordUtil.smartUnit2Pixel(mapCenter, zoomLevel);
            ViewGroup hostView = ((ADACMapsContext)getActivity()).getFragmentHostView();
            double x = pixel.getX() + map.getWidth()/2 - (map.getWidth() - hostView.getRight())/2;
            double y = pixel.getY();
            mapCenter = CoordUtil.pixel2SmartUnit(new Point(x, y), zoomLevel);
            center = mapCenter;
        }
        return center;
    }

    /**
     * Maps a stored preference value or a dialog row position to a center type. Any value that
     * matches no other constant, including out-of-range ones, falls back to MAP_CENTER.
     */
    private static PerimeterSearchCenter searchCenterFromOrdinal(int ordinal) {
        if (ordinal == PerimeterSearchCenter.CURRENT_LOCATION.ordinal()) {
            return PerimeterSearchCenter.CURRENT_LOCATION;
        }
        if (ordinal == PerimeterSearchCenter.SEARCH_RESULT.ordinal()) {
            return PerimeterSearchCenter.SEARCH_RESULT;
        }
        if (ordinal == PerimeterSearchCenter.USER_MARKER.ordinal()) {
            return PerimeterSearchCenter.USER_MARKER;
        }

        return PerimeterSearchCenter.MAP_CENTER;
    }

    /**
     * Any value that matches NAME, PRICE or DATE picks that sorting; every other value falls back
     * to DISTANCE. The dialog passes the row position directly, so row n selects the sorting whose
     * ordinal is n.
     */
    private static SortBy sortingFromOrdinal(int ordinal) {
        if (ordinal == SortBy.NAME.ordinal()) {
            return SortBy.NAME;
        }
        if (ordinal == SortBy.PRICE.ordinal()) {
            return SortBy.PRICE;
        }
        if (ordinal == SortBy.DATE.ordinal()) {
            return SortBy.DATE;
        }
        return SortBy.DISTANCE;
    }

    /**
     * Returns the perimeter center for the given center type
     * @param center the perimeter center type
     * @return the center in smart units
     */
    private Point centerSuForSearchCenter(PerimeterSearchCenter center) {
        // The result may be null, for example when there is no location fix, no search marker or
        // no user marker yet. Callers treat a null center as no search possible.
        if (center == PerimeterSearchCenter.CURRENT_LOCATION) {
            return mCurrentLocationSu;
        } else if (center == PerimeterSearchCenter.SEARCH_RESULT) {
            return mSearchMarkerSu;
        } else if (center == PerimeterSearchCenter.USER_MARKER) {
            return mUserMarkerSu;
        } else {
            return mMapCenterSu;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created first because loadSettings sorts results and bookmarks through it.
        mPOISorting = new POISorting(getActivity());

        mView = inflater.inflate(R.layout.perimetersearch_fragment, container, false);

        // The top bar is inflated without a parent and handed to the action bar as its custom
        // view; the radius and center labels live inside it.
        mTopBarView = getActivity().getLayoutInflater().inflate(R.layout.perimetersearch_fragment_topbar, null, false);
        setActionBarCustomView(mTopBarView);

        // On tablets both bottom bar variants use a background without the bottom separator.
        if (AndroidUtil.isTablet(getActivity())) {
            mView.findViewById(R.id.BottomBar).setBackgroundResource(R.drawable.bar_background_bar_no_bottom_separator);
            mView.findViewById(R.id.BottomBarWithRoute).setBackgroundResource(R.drawable.bar_background_bar_no_bottom_separator);
        }

        // Check route mode support
        JSONObject activityData = (JSONObject) ActivityData.getAndResetActivityData();
        // Only entries that carry a POICategory go into mRoutePOIs. Without a stations array the
        // route mode stays unavailable. An empty array still yields an empty non-null list, so the
        // route button appears and the route mode shows its no-data message.
        if (activityData != null) {
            // Parse stations from activity data
            JSONArray arr = activityData.optJSONArray("stations");
            if (arr != null) {
                mRoutePOIs = new ArrayList<JSONObject>();

                int count = arr.length();
                for (int i=0; i<count; ++i) {
                    JSONObject station = arr.optJSONObject(i);
                    if ((station != null) && (station.has("POICategory"))) {
                        mRoutePOIs.add(station);
                    }
                }
            }
        }

        // Uses the default locale; formatDistance sets the fraction digits before each use.
        mDistFormat = new DecimalFormat();

        ImageButton infoButton = (ImageButton)mTopBarView.findViewById(R.id.PerimeterDistanceMode);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettings();
            }
        });

        mPerimeterInfoTopLabel = (TextView)mTopBarView.findViewById(R.id.PerimeterInfoTopLabel);
        mPerimeterInfoBottomLabel = (TextView)mTopBarView.findViewById(R.id.PerimeterInfoBottomLabel);

        mPullView = (PullToRefreshListView)findViewById(R.id.PerimeterItemList);
        mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull is a forced reload, so a moved location may become the new center. The
                // flag is saved by saveSettings for the rest of the app.
                reloadSearchResults(true);
                mGlobalPOIRefreshNeeded = true;
            }
        });

        mListView = mPullView.getRefreshableView();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter positions count the header views, so they are removed first. A row at or
                // beyond the result size is the extra "load more" row. It starts the next page at
                // mSearchActualCount, but not while a non-reload request is running. position > 0
                // keeps a click on the single message row of an empty list from loading more.
                position -= mListView.getHeaderViewsCount();

                if (((mRunningRequest == null) || (mRequestIsReload))
                    && (mSearchResult != null) && (position >= mSearchResult.size())
                    && (position > 0))
                {
                    startSearch(mSearchActualCount);
                } else if ((mSearchResult != null) && (position < mSearchResult.size())){
                    invokeDetails(position);
                }
            }
        });

        // The adapter must exist before loadSettings, because updateView calls
        // notifyDataSetChanged on it.
        mListAdapter = createListAdapter();
        mListView.setAdapter(mListAdapter);

        // Configure bottom bar
        View bottomBar = findViewById(R.id.BottomBar);
        View bottomBarWithRoute = findViewById(R.id.BottomBarWithRoute);
        // Only one bottom bar is visible. bottomBar is repointed to the visible one so the button
        // lookups below find the buttons that are shown.
        if (mRoutePOIs == null) {
            bottomBar.setVisibility(View.VISIBLE);
            bottomBarWithRoute.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.GONE);
            bottomBarWithRoute.setVisibility(View.VISIBLE);
            bottomBar = bottomBarWithRoute;
        }

        mSearchModeAllButton = (CheckableButton)bottomBar.findViewById(R.id.PerimeterModeAll);
        mSearchModeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the already checked mode does nothing. Switching clears the result
                // and marks it dirty, refreshes the labels and starts a fresh first page.
                if (!mSearchModeAllButton.isChecked()) {
                    mSearchMode = PerimeterSearchMode.ALL;
                    updateModeButtons();

                    mSearchResult = null;
                    mSearchResultDirty = true;

                    updateLabels();
                    startSearch(0);
                }
            }
        });

        mSearchModeBookmarksButton = (CheckableButton)bottomBar.findViewById(R.id.PerimeterModeBookmarks);
        mSearchModeBookmarksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mSearchModeBookmarksButton.isChecked()) {
                    mSearchMode = PerimeterSearchMode.BOOKMARKS;
                    // The bookmark list must be built and sorted before startSearch reads
                    // mBookmarks to build the request.
                    prepareBookmarks(PreferenceManager.getDefaultSharedPreferences(getActivity()));

                    updateModeButtons();

                    mSearchResult = null;
                    mSearchResultDirty = true;

                    updateLabels();
                    startSearch(0);
                }
            }
        });

        if (mRoutePOIs != null) {
            mSearchModeRouteButton = (CheckableButton)bottomBar.findViewById(R.id.PerimeterModeRoute);
            mSearchModeRouteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mSearchModeRouteButton.isChecked()) {
                        mSearchMode = PerimeterSearchMode.ROUTE;
                        // Sorts the route stations around the current center before startSearch
                        // pages through them.
                        prepareRoutePOIs();

                        updateModeButtons();

                        mSearchResult = null;
                        mSearchResultDirty = true;

                        updateLabels();
                        startSearch(0);
                    }
                }
            });
        }

        // Location updates start before the settings load, so a fix can arrive for the
        // CURRENT_LOCATION center.
        startLocating();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Categories come first: loadSettings compares them with the cached result and reads
        // mAnyBPDCategoryEnabled to choose the sorting key.
        loadPOICategories(preferences);
        loadSettings(preferences);

        // Unregistered again in onDestroyView.
        GlobalResources.getGlobalResources().getURLManager().addURLsChangedListener(this);

        return mView;
    }

    @Override
    public void onDestroyView() {
        GlobalResources.getGlobalResources().getURLManager().removeURLsChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onEnterForeground() {
        super.onEnterForeground();

        mMapViewChangedListener = new MapViewChangedListener() {
            @Override
            public void onMapViewChanged(int mask) {
                // Only the MAP_CENTER center follows the map; for other centers map moves are
                // ignored.
                if (mSearchCenter == PerimeterSearchCenter.MAP_CENTER) {
                    reloadWithNewMapCenter(((ADACMapsContext)getActivity()).getMap().getTargetView().getCenter());
                }
            }
        };
        ((ADACMapsContext)getActivity()).getMap().getTargetView().addMapViewChangedListener(mMapViewChangedListener);

        mFullscreenToggleListener = new ADACMapsContext.FullscreenToggleListener() {
            @Override
            public void onLeaveFullscreen() {
                addOrRelocateCenterMarker();
            }

            @Override
            public void onEnterFullscreen() {
                removeCenterMarker();
            }
        };
        ((ADACMapsContext)getActivity()).addFullscreenToggleListener(mFullscreenToggleListener);

        // Restarts updates that stopRequests may have stopped; it does nothing while the listener
        // still exists.
        startLocating();

        addOrRelocateCenterMarker();
    }

    @Override
    public void onEnterBackground() {
        // Saved first, while the map is still reachable, because saveSettings reads the map
        // center.
        saveSettings();

        removeCenterMarker();

        ((ADACMapsContext)getActivity()).getMap().getTargetView().removeMapViewChangedListener(mMapViewChangedListener);
        ((ADACMapsContext)getActivity()).removeFullscreenToggleListener(mFullscreenToggleListener);

        super.onEnterBackground();
    }

    @Override
    protected void stopRequests() {
        // Stops the pending request and the location updates before the base class stops its own
        // requests.
        cancelSearch();

        stopLocating();

        super.stopRequests();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode) {
        // A confirmed detail view passes OK up and closes this screen too. Otherwise the bookmarks
        // may have changed in the detail view. A changed bookmarkRef rebuilds the bookmark list
        // and restarts the search, and the adapter is refreshed anyway so bookmark stars are
        // redrawn.
        if (requestCode == DETAIL_VIEW_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Go back to root screen
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                if (mSearchMode == PerimeterSearchMode.BOOKMARKS) {
                    int bookmarkRef = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("bookmarkRef", 0);
                    if (mBookmarkRef != bookmarkRef) {
                        // Update bookmark items

                        prepareBookmarks(PreferenceManager.getDefaultSharedPreferences(getActivity()));

                        mSearchResult = null;
                        mSearchResultDirty = true;

                        updateLabels();
                        startSearch(0);
                    }
                }
                mListAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == SINGLE_POI_CATEGORY_REQUEST) {
            // Update list with purchased POI categories

            String oldCategories = mPoiCategories;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Returning from the fuel-kind screen may change the selected categories. loadSettings
            // runs only if the encoded category string differs; it then rejects the stale cache
            // and starts a new search.
            loadPOICategories(preferences);

            if (!mPoiCategories.equals(oldCategories)) {
                loadSettings(preferences);
            }
        }
    }

    /**
     * Loads the selected list options from the application profile
     */
    private void loadPOICategories(SharedPreferences preferences) {
        // Generate POI category string from settings

        ArrayList<String> categories = new ArrayList<String>();

        ADACPOICategory[] mainCategories = POICategories.getPOICategories(getActivity());
        for (ADACPOICategory mainCategory : mainCategories) {
            ADACPOISubCategory[] subCategories = mainCategory.getSubCategories();
            for (ADACPOISubCategory subCategory : subCategories) {
                if (subCategory.getSelected()) {
                    categories.add(subCategory.getCategory());
                }
            }
        }

        // Selected subcategories are joined with "|" and URL-encoded for the query. startSearch
        // treats an empty string as nothing selected.
        mPoiCategories = HttpUtils.encodeURIComponent(POIManager.buildPOICategoryString(categories, "|", false));

        // Decides whether price sorting is offered and which sorting key is read and written.
        mAnyBPDCategoryEnabled = GasManager.anyBPDCategoryEnabled(getActivity());
    }

    /**
     * Shows the settings dialog
     */
    private void showSettings() {
        // The two single-choice lists only record choices in mNewSearchCenter and mNewSortBy.
        // Nothing changes until the positive button is pressed, so cancelling keeps the current
        // state.
        final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.perimetersearch_options, null);
        ListView list = (ListView)layout.findViewById(R.id.CenterOptionsList);
        // On API 21 and later the dividers are removed, so the height below adds no divider space.
        if (Build.VERSION.SDK_INT >= 21) {
		list.setDividerHeight(0);
	}
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ViewGroup.LayoutParams params = list.getLayoutParams();
        // The layout height is taken as one row and scaled to four rows plus three dividers.
        // Example: row 48 and divider 1 give 48*4 + 1*3 = 195; with dividers removed it is 192.
        params.height = (params.height * 4) + (list.getDividerHeight() * 3);

        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // One row per center type; the row position equals the type's ordinal.
                return 4;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView textView = (CheckedTextView)convertView;
                if (textView == null) {
                    textView = (CheckedTextView)LayoutInflater.from(getActivity()).inflate(R.layout.perimetersearch_options_item, null);
                }

                if (position == PerimeterSearchCenter.MAP_CENTER.ordinal()) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.empty_list), null, null, null);
                    textView.setText("Um die Kartenmitte");
                } else if (position == PerimeterSearchCenter.CURRENT_LOCATION.ordinal()){
                    textView.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.circle_blue_16_list), null, null, null);
                    textView.setText("Um den Standort");
                } else if (position == PerimeterSearchCenter.SEARCH_RESULT.ordinal()) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.circle_green_16_list), null, null, null);
                    textView.setText("Um das Suchergebnis");
                } else if (position == PerimeterSearchCenter.USER_MARKER.ordinal()) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.flag_list), null, null, null);
                    textView.setText("Um die Markierung");
                }

                // Rows whose source point is missing are disabled, and isEnabled also keeps the
                // list from accepting clicks on them.
                textView.setEnabled(isEnabled(position));

                return textView;
            }

            @Override
            public boolean isEnabled(int position) {
                if (position == PerimeterSearchCenter.CURRENT_LOCATION.ordinal()) {
                    return GlobalResources.getGlobalResources().getLocationManager().getLocation() != null;
                }
                if (position == PerimeterSearchCenter.SEARCH_RESULT.ordinal()) {
                    return mSearchMarkerSu != null;
                }
                if (position == PerimeterSearchCenter.USER_MARKER.ordinal()) {
                    return mUserMarkerSu != null;
                }
                return true;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mNewSearchCenter = searchCenterFromOrdinal(position);
            }
        });

        // The current center is preselected and also becomes the pending choice, so confirming
        // without a click changes nothing.
        list.setItemChecked(mSearchCenter.ordinal(), true);
        mNewSearchCenter = mSearchCenter;

        list = (ListView)layout.findViewById(R.id.SortOptionsList);
        if (Build.VERSION.SDK_INT >= 21) {
		list.setDividerHeight(0);
	}
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        params = list.getLayoutParams();
        // Price sorting is offered as a third row only when a BPD category is enabled. Example:
        // with none enabled, two rows give a height of 2 rows plus 1 divider.
        final int optionCount = mAnyBPDCategoryEnabled ? 3 : 2;
        params.height = (params.height * optionCount) + (list.getDividerHeight() * (optionCount - 1));

        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return optionCount;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView textView = (CheckedTextView)convertView;
                if (textView == null) {
                    textView = (CheckedTextView)LayoutInflater.from(getActivity()).inflate(R.layout.perimetersearch_sort_options_item, null);
                }

                if (position == 0) {
                    textView.setText("In der Nähe zuerst (Entfernung)");
                } else if (position == 1){
                    textView.setText("Alphabetisch");
                } else if (position == 2){
                    textView.setText("Billigste zuerst (Preis)");
                }

                return textView;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mNewSortBy = sortingFromOrdinal(position);
            }
        });

        list.setItemChecked(mSortBy.ordinal(), true);
        mNewSortBy = mSortBy;

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle("Infos anzeigen");
        builder.setNegativeButton("Abbrechen", null);
        builder.setPositiveButton("Übernehmen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // DISTANCE or NAME also become the override that is saved under both keys.
                // Choosing price clears the override, so the price choice is saved only under the
                // key that matches the BPD state.
                boolean sortingChanged = (mNewSortBy != mSortBy);

                if (sortingChanged) {
                    mSortBy = mNewSortBy;

                    if ((mNewSortBy == SortBy.DISTANCE) || (mNewSortBy == SortBy.NAME)) {
                        mOverrideSortBy = mNewSortBy;
                    } else {
                        mOverrideSortBy = null;
                    }
                }

                // A new center needs a new search, and the bookmark or route list is re-sorted
                // around it first. A change of sorting alone re-sorts the existing rows locally
                // and scrolls to the first row after the headers.
                if (mNewSearchCenter != mSearchCenter) {
                    setSearchCenter(mNewSearchCenter);

                    mSearchCenterSu = centerSuForSearchCenter(mNewSearchCenter);

                    if (mSearchMode == PerimeterSearchMode.BOOKMARKS) {
                        prepareBookmarks(PreferenceManager.getDefaultSharedPreferences(getActivity()));
                    } else if (mSearchMode == PerimeterSearchMode.ROUTE) {
                        prepareRoutePOIs();
                    }

                    mSearchResult = null;
                    mSearchResultDirty = true;

                    updateLabels();
                    startSearch(0);
                } else if (sortingChanged) {
                    sortResults(mSearchResult);
                    updateLabels();
                    updateView();
                    mListView.setSelection(mListView.getHeaderViewsCount());
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setView(layout, 0, 0, 0, 0);
        dialog.show();
    }

    /**
     * Saves the currently selected list options into the application profile
     */
    private void saveSettings() {
        // Removes keys no longer read, then writes the center, the sorting, the mode, the cached
        // result, the selection and the refresh flag in one batch.
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        // Remove obsolete keys
        preferences.remove("perimeterSearch");
        preferences.remove("perimeterSearch.sortBy");

        // Save distance mode and sorting
        preferences.putInt("perimeterSearch.center", mSearchCenter.ordinal());
        // Example: after choosing NAME both keys hold NAME. A price sorting restored from the
        // preferences goes only to the price-including key, and only while a BPD category is
        // enabled.
        if (mOverrideSortBy != null) {
            preferences.putInt("perimeterSearch.sorting", mOverrideSortBy.ordinal());
            preferences.putInt("perimeterSearch.sortingIncludingPrice", mOverrideSortBy.ordinal());
        } else {
            if (mAnyBPDCategoryEnabled) {
                preferences.putInt("perimeterSearch.sortingIncludingPrice", mSortBy.ordinal());
            } else {
                preferences.putInt("perimeterSearch.sorting", mSortBy.ordinal());
            }
        }

        // Save search mode
        preferences.putInt("perimeterSearch.mode", mSearchMode.ordinal());

        // Save search result
        if (mSearchResultDirty) {
            JSONObject searchResult = new JSONObject();
            try {
                if ((mSearchResult != null) && (mSearchCenterSu != null)) {
                    searchResult.put("searchMode", mSearchMode.ordinal());

                    // The result rows are written with the center they were measured from, the
                    // categories and both list references, so loadSettings can check that they
                    // still apply.
                    JSONArray poiList = new JSONArray(mSearchResult);
                    searchResult.put("resultItems", poiList);

                    searchResult.put("resultTotalCount", mSearchTotalCount);
                    searchResult.put("resultActualCount", mSearchActualCount);

                    searchResult.put("poiCategories", mPoiCategories);
                    searchResult.put("lastRequestTime", mLastRequestTime);
                    searchResult.put("bookmarkRef", mBookmarkRef);
                    searchResult.put("routeRef", mRouteRef);

                    JSONObject center = new JSONObject();
                    center.put("x", mSearchCenterSu.getX());
                    center.put("y", mSearchCenterSu.getY());
                    searchResult.put("resultCenter", center);

                    LayeredMap mapView = ((ADACMapsContext)getActivity()).getMap();
                    JSONObject mapCenter = new JSONObject();
                    // The map center is stored after the tablet correction, matching how
                    // loadSettings restores centers.
                    Point mapCenterPt = convertCenter(mapView.getTargetView().getCenter());
                    mapCenter.put("x", mapCenterPt.getX());
                    mapCenter.put("y", mapCenterPt.getY());
                    searchResult.put("mapCenter", mapCenter);
                }
            } catch (JSONException e) {
                Log.e("map", "Storing settings failed", e);
            }

            AndroidUtil.saveJSONObjectToFile(searchResult, getActivity(), PERIMETER_SEARCH_FILE_NAME);
        }

        // mSelectedPoiIdx is set only around a selection in showPOIOnMap or invokeDetails. The
        // chosen POI is stored as a JSON string together with its index.
        if (mSelectedPoiIdx != -1) {
            preferences.putInt("perimeterSearch.selectedIndex", mSelectedPoiIdx);
            preferences.putString("perimeterPoi", mSearchResult.get(mSelectedPoiIdx).toString());
        } else {
            preferences.remove("perimeterSearch.selectedIndex");
        }

        if (mGlobalPOIRefreshNeeded) {
            preferences.putBoolean("perimeterSearch.globalPOIRefreshNeeded", true);
        } else {
            preferences.remove("perimeterSearch.globalPOIRefreshNeeded");
        }

        // Written asynchronously in a single commit.
        preferences.apply();

        mSearchResultDirty = false;
    }

    /**
     * Loads the saved list options from the application profile
     */
    private void loadSettings(SharedPreferences preferences) {
        // Every center point and the result are cleared first, so nothing from an earlier load
        // survives a reload caused by changed categories.
        mSearchResult = null;
        mMapCenterSu = null;
        mCurrentLocationSu = null;
        mNewLocationSu = null;
        mSearchMarkerSu = null;
        mUserMarkerSu = null;
        mSearchCenterSu = null;

        // The map center comes from the saved map view and is corrected for tablets; a NaN
        // coordinate leaves it null.
        JSONObject mapView = AndroidUtil.getJSONObjectFromPrefs(preferences, "mapView", null);
        if (mapView != null) {
            JSONObject mapCenter = mapView.optJSONObject("center");
            if (mapCenter != null) {
                double x = mapCenter.optDouble("x");
                double y = mapCenter.optDouble("y");
                if (!Double.isNaN(x) && !Double.isNaN(y)) {
                    mMapCenterSu = convertCenter(new Point(x, y));
                }
            }
        }

        // Null when no fix is available yet. mNewLocationSu starts equal, so a forced reload sees
        // no movement.
        mCurrentLocationSu = GlobalResources.getGlobalResources().getLocationManager().getLocation();
        mNewLocationSu = mCurrentLocationSu;

        JSONObject searchMarker = AndroidUtil.getJSONObjectFromPrefs(preferences, "searchMarker", null);
        if (searchMarker != null) {
            double x = searchMarker.optDouble("x");
            double y = searchMarker.optDouble("y");
            if (!Double.isNaN(x) && !Double.isNaN(y)) {
                mSearchMarkerSu = new Point(x, y);
            }
        }

        JSONObject userMarker = AndroidUtil.getJSONObjectFromPrefs(preferences, "userMarker", null);
        if (userMarker != null) {
            double x = userMarker.optDouble("x");
            double y = userMarker.optDouble("y");
            if (!Double.isNaN(x) && !Double.isNaN(y)) {
                mUserMarkerSu = new Point(x, y);
            }
        }

        setSearchCenter(searchCenterFromOrdinal(preferences.getInt("perimeterSearch.center",
            PerimeterSearchCenter.MAP_CENTER.ordinal())));
        mSearchCenterSu = centerSuForSearchCenter(mSearchCenter);
        if ((mSearchCenter != PerimeterSearchCenter.CURRENT_LOCATION) && (mSearchCenterSu == null)) {
            setSearchCenter(PerimeterSearchCenter.MAP_CENTER);
            mSearchCenterSu = centerSuForSearchCenter(mSearchCenter);
        }

        // A legacy value of 2 means NAME; any other legacy value means DISTANCE.
        if (preferences.contains("perimeterSearch.sortBy")) {
            int sortBy = preferences.getInt("perimeterSearch.sortBy", 1);
            if (sortBy == 2) {
                mSortBy = SortBy.NAME;
            } else {
                // Other legacy values fall back to distance sorting
                mSortBy = SortBy.DISTANCE;
            }
        } else {
            // The price-including key is read only when a BPD category is enabled and the key
            // exists. Otherwise the plain key is used, with DISTANCE as default.
            String key = "perimeterSearch.sorting";
            if (mAnyBPDCategoryEnabled) {
                if (preferences.contains("perimeterSearch.sortingIncludingPrice")) {
                    key = "perimeterSearch.sortingIncludingPrice";
                }
            }

            int sortBy = preferences.getInt(key, SortBy.DISTANCE.ordinal());
            mSortBy = sortingFromOrdinal(sortBy);
        }

        mBookmarkRef = preferences.getInt("bookmarkRef", 0);
        mRouteRef = preferences.getInt("routeRef", 0);

        // ROUTE is restored only when route stations were passed in; any unknown value gives ALL.
        int searchMode = preferences.getInt("perimeterSearch.mode", PerimeterSearchMode.ALL.ordinal());
        if (searchMode == PerimeterSearchMode.BOOKMARKS.ordinal()) {
            mSearchMode = PerimeterSearchMode.BOOKMARKS;
        } else if ((searchMode == PerimeterSearchMode.ROUTE.ordinal()) && (mRoutePOIs != null)) {
            mSearchMode = PerimeterSearchMode.ROUTE;
        } else {
            mSearchMode = PerimeterSearchMode.ALL;
        }
        updateModeButtons();

        // The cached result is reused only if every check passes. There must be a center; the
        // saved mode, the category string and the bookmark or route reference must match; and the
        // saved center must match.
        JSONObject searchResult = AndroidUtil.loadJSONObjectFromFile(getActivity(), PERIMETER_SEARCH_FILE_NAME);
        boolean useSavedResult = ((mSearchCenterSu != null) && (searchResult != null));
        if (useSavedResult) {
            PerimeterSearchMode savedSearchMode = PerimeterSearchMode.ALL;
            searchMode = searchResult.optInt("searchMode", PerimeterSearchMode.ALL.ordinal());
            if (searchMode == PerimeterSearchMode.BOOKMARKS.ordinal()) {
                savedSearchMode = PerimeterSearchMode.BOOKMARKS;
            } else if (searchMode == PerimeterSearchMode.ROUTE.ordinal()) {
                savedSearchMode = PerimeterSearchMode.ROUTE;
            }

            useSavedResult = (savedSearchMode == mSearchMode);
        }
        if (useSavedResult) {
            String poiCategories = searchResult.optString("poiCategories", null);
            if ((poiCategories == null) || (!poiCategories.equals(mPoiCategories))) {
                useSavedResult = false;
            }
        }
        if (useSavedResult) {
            if (mSearchMode == PerimeterSearchMode.BOOKMARKS) {
                int bookmarkRef = searchResult.optInt("bookmarkRef", 0);
                if (mBookmarkRef != bookmarkRef) {
                    useSavedResult = false;
                }
            } else if (mSearchMode == PerimeterSearchMode.ROUTE) {
                // A missing routeRef reads as 0.
                int routeRef = searchResult.optInt("routeRef");
                if (mRouteRef != routeRef) {
                    useSavedResult = false;
                }
            }
        }
        if (useSavedResult) {
            JSONObject resultCenter = searchResult.optJSONObject("resultCenter");
            if (resultCenter != null) {
                Point center = null;
                double x = resultCenter.optDouble("x");
                double y = resultCenter.optDouble("y");
                if (!Double.isNaN(x) && !Double.isNaN(y)) {
                    center = new Point(x, y);
                }

                if (mSearchCenter == PerimeterSearchCenter.CURRENT_LOCATION) {
                    // For the location center a saved center within LOCATION_TOLERANCE_LOW (25) is
                    // accepted. The saved point then replaces the current location, so distances
                    // match the cached rows.
                    useSavedResult = CoordUtil.distanceOfSmartUnitPoints(mCurrentLocationSu, center) <= LOCATION_TOLERANCE_LOW;
                    if (useSavedResult) {
                        // Store old location including coordinate adjustment (also note that comparison
                        // would have failed if both locations weren't very similar)
                        mCurrentLocationSu = center;
                        mNewLocationSu = mCurrentLocationSu;
                        mSearchCenterSu = mCurrentLocationSu;
                    }
                } else {
                    // Every other center type requires the saved point to equal the current one
                    // exactly.
                    useSavedResult = mSearchCenterSu.equals(center);
                }
            } else {
                useSavedResult = false;
            }
        }

        int selectedIdx;
        if (useSavedResult) {
            JSONArray poiList = searchResult.optJSONArray("resultItems");

            int count = poiList.length();
            mSearchResult = new ArrayList<JSONObject>(count);

            for (int i=0; i<count; ++i) {
                JSONObject poi = poiList.optJSONObject(i);
                if (poi != null) {
                    mSearchResult.add(poi);
                }
            }

            mSearchTotalCount = searchResult.optInt("resultTotalCount");
            // An older file without resultActualCount falls back to the total count.
            mSearchActualCount = searchResult.optInt("resultActualCount", mSearchTotalCount);

            mLastRequestTime = searchResult.optLong("lastRequestTime", 0);

            // The saved selection applies only together with the cached rows it indexes.
            selectedIdx = preferences.getInt("perimeterSearch.selectedIndex", -1);
        } else {
            selectedIdx = -1;
        }

        // Sort current result
        sortResults(mSearchResult);

        // The lists are prepared after the center is settled, so their distance order refers to
        // it.
        if (mSearchMode == PerimeterSearchMode.BOOKMARKS) {
            prepareBookmarks(preferences);
        } else if (mSearchMode == PerimeterSearchMode.ROUTE) {
            prepareRoutePOIs();
        }

        // Present results on screen
        updateLabels();
        updateView();

        // Scrolls to the previously selected row, shifted by the header views.
        if (selectedIdx != -1) {
            mListView.setSelection(selectedIdx + mListView.getHeaderViewsCount());
        }

        // What was just loaded matches the file, so no rewrite is needed until something changes.
        mSearchResultDirty = false;

        // Without a usable cached result a fresh first page is requested.
        if (mSearchResult == null) {
            startSearch(0);
        }
    }

    /**
     * The list is rebuilt when bookmarkRef changed or it was never built. It keeps addresses with
     * a non-obsolete category and a POIID. It is re-sorted by distance only when the center moved.
     * With no center it stays in bookmark order.
     */
    private void prepareBookmarks(SharedPreferences preferences) {
        int bookmarkRef = preferences.getInt("bookmarkRef", 0);
        if (mBookmarkRef != bookmarkRef) {
            mBookmarkRef = bookmarkRef;
            mBookmarks = null;
        }

        if (mBookmarks == null) {
            mBookmarks = new ArrayList<JSONObject>();
            Bookmarks bookmarks = GlobalResources.getGlobalResources().getBookmarks();

            int count = bookmarks.size();
            for (int i=0; i<count; ++i) {
                JSONObject bookmark = bookmarks.getBookmarkAtIndex(i);

                JSONObject address = bookmark.optJSONObject("address");

                if (address != null) {
                    String category = address.optString("POICategory", null);
                    if ((category != null) && (!mmObsoleteCategories.contains(category))) {
                        String id = address.optString("POIID", null);

                        if (id != null) {
                            mBookmarks.add(address);
                        }
                    }
                }
            }

            // Clearing the sort center guarantees that the rebuilt list is sorted below.
            mBookmarksCenterSu = null;
        }

        if (mSearchCenterSu == null) {
            return;
        }

        if ((mBookmarksCenterSu == null) || (!mBookmarksCenterSu.equals(mSearchCenterSu))) {
            mBookmarksCenterSu = mSearchCenterSu;
            mPOISorting.setDistanceReferencePoint(mBookmarksCenterSu);
            mPOISorting.sort(mBookmarks, SortBy.DISTANCE);
        }
    }

    /**
     * Sorts mRoutePOIs in place by distance, only when the center changed since the last sort.
     * Paging in startSearch relies on this order.
     */
    private void prepareRoutePOIs() {
        if (mSearchCenterSu == null) {
            return;
        }

        if ((mRoutePOIsCenterSu == null) || (!mRoutePOIsCenterSu.equals(mSearchCenterSu))) {
            mRoutePOIsCenterSu = mSearchCenterSu;
            mPOISorting.setDistanceReferencePoint(mRoutePOIsCenterSu);
            mPOISorting.sort(mRoutePOIs, SortBy.DISTANCE);
        }
    }

    /**
     * The same units as distanceOfSmartUnitPoints. LOW is the tolerance for reusing a cached
     * location result; HIGH is the movement that makes a live location update start a new search.
     */
    private static final double LOCATION_TOLERANCE_LOW = 25;
    private static final double LOCATION_TOLERANCE_HIGH = 500;

    /**
     * startIndex 0 requests a first page and a positive index appends the page at that offset. A
     * negative index is a silent reload from 0 that replaces the list only if the reply differs.
     * The pending request is cancelled first, so at most one runs.
     */
    private void startSearch(int startIndex) {
        cancelSearch();

        // Page size 25. A reload asks for at least as many items as are loaded now, so the whole
        // visible list is refetched at once. Example: 50 loaded gives size 50 from index 0.
        final int resultCount = 25;
        int size = resultCount;

        if (startIndex < 0) {
            if (mSearchResult != null) {
                size = Math.max(mSearchActualCount, size);
            }
            mRequestIsReload = true;
            startIndex = 0;
        } else {
            mRequestIsReload = false;
        }

        // Check center and POI categories
        if (mSearchCenterSu == null) {
            // Without a center a first page or "load more" shows an empty result, while a silent
            // reload keeps the current list. The refresh spinner is stopped in both cases.
            if (!mRequestIsReload) {
                processEmptyResult();
            }

            mPullView.onRefreshComplete();
            return;
        }

        String urlString;
        // The POIs from startIndex to min(startIndex + size, list length) are sent as
        // "category:id" pairs joined by '~'. Example: two bookmarks give base +
        // "?txtLength=160&POIs=A:1~B:2". Each sent POI is recorded in mExpectedResults for
        // matching.
        if (mSearchMode != PerimeterSearchMode.ALL) {
            ArrayList<JSONObject> poiList = null;
            if (mSearchMode == PerimeterSearchMode.BOOKMARKS) {
                poiList = mBookmarks;
            } else if (mSearchMode == PerimeterSearchMode.ROUTE) {
                poiList = mRoutePOIs;
            }
            int length = poiList.size();

            StringBuilder sb = new StringBuilder();
            mExpectedResults = new ArrayList<JSONObject>(size);
            for (int i=startIndex, count=startIndex+size; (i<count) && (i<length); ++i) {
                JSONObject poi = poiList.get(i);

                if (sb.length() == 0) {
                    String baseURL = GlobalResources.getGlobalResources().getURLManager().getString("poiinfo-service");
                    // Without a base URL only the query part is appended; if that fails to parse
                    // as a URI the request is skipped below.
                    if (baseURL != null) {
                        sb.append(baseURL);
                    }
                    sb.append("?txtLength=160&POIs=");
                } else {
                    sb.append('~');
                }
                sb.append(poi.optString("POICategory"));
                sb.append(':');
                sb.append(poi.optString("POIID"));

                mExpectedResults.add(poi);
            }

            // Paging past the end of the list sends nothing and shows an empty result instead.
            if (mExpectedResults.size() == 0) {
                processEmptyResult();
                mExpectedResults = null;
                mPullView.onRefreshComplete();
                return;
            }

            urlString = sb.toString();
        } else {
            // Nothing selected gives an empty result instead of a request.
            if (mPoiCategories.length() == 0) {
                processEmptyResult();
                mPullView.onRefreshComplete();
                return;
            }

            // Calculate mercator coordinates from smart units
            Point center = CoordUtil.smartUnit2Mercator(mSearchCenterSu);

            String baseURL = GlobalResources.getGlobalResources().getURLManager().getString("poisearch-service");
            if (baseURL == null) {
                baseURL = "";
            }

            // Construct request URI
            urlString = (baseURL + "?X=" + Math.round(center.getX()) + "&Y=" + Math.round(center.getY())
                + "&Anz=" + size + "&startIndex=" + startIndex + "&Typen=" + mPoiCategories + "&txtLength=" + "160"
                + "&caller=" + Globals.getCallerParameter(getActivity(), false));
        }

        URI uri;
        try {
            uri = new URI(urlString);
        } catch (URISyntaxException e) {
            // A malformed URL is logged and the spinner stopped; the list is left as it is.
            Log.e("map", "Malformed perimeter search query: " + urlString, e);

            mPullView.onRefreshComplete();
            return;
        }

        // Send search request
        mLastRequestTime = System.currentTimeMillis();
        mRunningRequest = new JSONRequest(uri, GlobalResources.getGlobalResources().getHttpClient());
        mRunningRequest.setDelegate(new JSONRequest.JSONRequestDelegate() {
            @Override
            public void processResult(JSONRequest request, Object result) {
                // The request is marked finished before the reply is processed, so the adapter and
                // later clicks already see the idle state.
                mPullView.onRefreshComplete();

                if (mSearchMode == PerimeterSearchMode.ALL) {
                    Statistics.sendStatisticsRequest(getActivity(), "PerimeterSearch");
                } else if (mSearchMode == PerimeterSearchMode.BOOKMARKS) {
                    Statistics.sendStatisticsRequest(getActivity(), "PerimeterSearchBookmarks");
                } else if (mSearchMode == PerimeterSearchMode.ROUTE) {
                    Statistics.sendStatisticsRequest(getActivity(), "PerimeterSearchRoutePOIs");
                }

                mRunningRequest = null;

                // A reply that is not a JSON object, or one that fails processing, goes through
                // the same error path.
                if (!(result instanceof JSONObject)) {
                    processError(request, new Exception("Server response is not an JSON object"));
                    return;
                }

                JSONObject jsonResult = (JSONObject)result;
                try {
                    processSearchResult(jsonResult);
                } catch (Exception e) {
                    processError(request, new Exception("Processing server response failed", e));
                    return;
                }

                // Cleared only after success; the error path clears it itself.
                mExpectedResults = null;
            }

            @Override
            public void processError(JSONRequest request, Exception e) {
                mPullView.onRefreshComplete();

                mRunningRequest = null;
                mExpectedResults = null;

                if (!mRequestIsReload) {
                    updateView();
                }

                Log.e("map", "Perimeter search failed", e);
            }
        });
        mRunningRequest.start();

        // Redraws right away so the message row shows the loading text while a non-reload request
        // runs.
        updateView();
    }

    /**
     * Adds or relocates the perimeter center marker at the map center if the map center is the
     * search center. The marker serves as visual marker for the center.
     */
    private void addOrRelocateCenterMarker() {
        if (mSearchCenter == PerimeterSearchCenter.MAP_CENTER) {
            if ((mMarker != null) && (!mMarker.getLocation().equals(mMapCenterSu))) {
                removeCenterMarker();
            }
            if (mMarker == null) {
                mMarker = new DrawableElement(getActivity(), R.drawable.perimeter_center, mMapCenterSu);
                mMarker.setPriority(90);
                ((ADACMapsContext)getActivity()).getVectorLayer().add(mMarker);
            }
        }
    }

    /**
     * Removes the center marker from the map if necessary.
     */
    private void removeCenterMarker() {
        // Safe to call repeatedly; the marker reference is cleared after removal.
        if (mMarker != null) {
            ((ADACMapsContext)getActivity()).getVectorLayer().remove(mMarker);
            mMarker = null;
        }
    }

    /**
     * The center moves to the latest fix only for a forced reload. It also needs the location
     * center, distance sorting, and known points that differ. The change is smaller than
     * LOCATION_TOLERANCE_HIGH, since bigger ones already trigger a search. Anything else does a
     * silent reload, unless a request is running. refreshPOIs passes false, so periodic refreshes
     * never move the center.
     */
    private void reloadSearchResults(boolean forceIfAutoRefresh) {
        if (forceIfAutoRefresh && (mSearchCenter == PerimeterSearchCenter.CURRENT_LOCATION) && (mSortBy == SortBy.DISTANCE) && (mCurrentLocationSu != null) && (mNewLocationSu != null) && !mCurrentLocationSu.equals(mNewLocationSu)) {
            // Update current location
            mCurrentLocationSu = mNewLocationSu;

            mSearchCenterSu = mCurrentLocationSu;

            if (mSearchMode == PerimeterSearchMode.BOOKMARKS) {
                prepareBookmarks(PreferenceManager.getDefaultSharedPreferences(getActivity()));
            } else if (mSearchMode == PerimeterSearchMode.ROUTE) {
                prepareRoutePOIs();
            }

            // Clear search result
            mSearchResult = null;
            mSearchResultDirty = true;
            updateLabels();

            startSearch(0);
        } else if (mRunningRequest == null) {
            startSearch(-1);
        }
    }

    private void reloadWithNewMapCenter(Point mapCenter) {
        Point newCenterSu = new Point(mapCenter.getX(), mapCenter.getY());
        // The map's center is copied and corrected for tablets before it is compared.
        newCenterSu = convertCenter(newCenterSu);
        // Moves within 0.00001 count as unchanged. A real move updates both centers, re-sorts the
        // bookmark or route list, moves the marker and starts a fresh search.
        if (!newCenterSu.equals(mMapCenterSu, 0.00001)) {
            mSearchCenterSu = newCenterSu;
            mMapCenterSu = newCenterSu;

            if (mSearchMode == PerimeterSearchMode.BOOKMARKS) {
                prepareBookmarks(PreferenceManager.getDefaultSharedPreferences(getActivity()));
            } else if (mSearchMode == PerimeterSearchMode.ROUTE) {
                prepareRoutePOIs();
            }

            mSearchResult = null;
            mSearchResultDirty = true;
            addOrRelocateCenterMarker();
            updateLabels();
            startSearch(0);
        } else {
            // Map center unchanged: only reload when an auto refresh POI category is selected
            if (POICategories.isPOIAutoRefreshCategorySelected(getActivity())) {
                startSearch(-1);
            }
        }
    }

    /**
     * Cancels the search request if it is running.
     */
    private void cancelSearch() {
        // The reference is cleared so the adapter and the click handler see no pending request.
        if (mRunningRequest != null) {
            mRunningRequest.cancel();
            mRunningRequest = null;
        }
    }

    /**
     * Copies only category, ID, coordinates, label, description and open state into a new object.
     * GasPrice is not copied; callers set their own. Used for extra gas price rows and for
     * placeholders of POIs the server did not return.
     */
    private JSONObject clonePOI(JSONObject source) {
        JSONObject result = new JSONObject();

        AndroidUtil.addAttribute(source, result, "POICategory");
        AndroidUtil.addAttribute(source, result, "POIID");

        AndroidUtil.addAttribute(source, result, "Point1_X");
        AndroidUtil.addAttribute(source, result, "Point1_Y");
        AndroidUtil.addAttribute(source, result, "Point2_X");
        AndroidUtil.addAttribute(source, result, "Point2_Y");

        AndroidUtil.addAttribute(source, result, "Label");
        AndroidUtil.addAttribute(source, result, "Anrisstext");

        AndroidUtil.addAttribute(source, result, "open");

        return result;
    }

    /**
     * Feeds a zero-hit reply through processSearchResult, so empty cases update counts, labels and
     * the list the same way. In bookmark and route modes an empty expected list means no
     * placeholder rows are added.
     */
    private void processEmptyResult() {
        if ((mSearchMode == PerimeterSearchMode.BOOKMARKS) || (mSearchMode == PerimeterSearchMode.ROUTE)) {
            mExpectedResults = new ArrayList<JSONObject>(0);
        }

        JSONObject sr = new JSONObject();
        try {
            sr.put("TrefferGesamt", 0);
            sr.put("POIS", new JSONArray());
            processSearchResult(sr);
        } catch (JSONException e) {
            // Should never happen
            throw new IllegalStateException("Unexpected JSONException", e);
        }
    }

    /**
     * Process the JSON search result. The search results of the perimeter search service will be
     * converted into a list of JSON objects which have the POI category and the POI ID as
     * attributes. The result will be used to update the list view.
     *
     * @param searchResult the search result
     * @throws JSONException if processing the result fails
     */
    private void processSearchResult(JSONObject searchResult) throws JSONException  {
        // In bookmark and route modes the total is the local list size, because the server only
        // describes the requested page. Otherwise it is the server's hit count.
        int totalCount;
        if (mSearchMode == PerimeterSearchMode.BOOKMARKS) {
            totalCount = mBookmarks.size();
        } else if (mSearchMode == PerimeterSearchMode.ROUTE) {
            totalCount = mRoutePOIs.size();
        } else {
            totalCount = searchResult.getInt("TrefferGesamt");
        }

        // A missing POIS array throws, which the delegate turns into processError.
        JSONArray poiList = searchResult.getJSONArray("POIS");

        int newItemCount = poiList.length();
        ArrayList<JSONObject> newSearchResult;
        // "Load more" appends to the current rows; a first page or a reload starts an empty list.
        if ((mSearchResult != null) && !mRequestIsReload) {
            int count = mSearchResult.size();
            newSearchResult = new ArrayList<JSONObject>(count + newItemCount);
            newSearchResult.addAll(mSearchResult);
        } else {
            newSearchResult = new ArrayList<JSONObject>(newItemCount);
        }

        main: for (int i=0; i<newItemCount; ++i) {
            JSONObject poi = poiList.getJSONObject(i);

            // The server's ID and Typ are renamed to POIID and POICategory, the keys that
            // bookmarks, route stations, clonePOI and poisAreEqual use.
            String poiId = poi.optString("ID");
            poi.remove("ID");
            poi.put("POIID", poiId);

            String poiType = poi.optString("Typ");
            poi.remove("Typ");
            poi.put("POICategory", poiType);

            boolean found = true;
            // In bookmark and route modes a returned POI is kept only if it matches a
            // still-expected entry by ID and category. Each match consumes that entry, so a
            // repeated POI is added once and unrequested ones are dropped.
            if ((mSearchMode == PerimeterSearchMode.BOOKMARKS) || (mSearchMode == PerimeterSearchMode.ROUTE)) {
                found = false;

                int count = mExpectedResults.size();
                for (int j=0; j<count; ++j) {
                    JSONObject expectedResult = mExpectedResults.get(j);
                    String expType = expectedResult.optString("POICategory");
                    if (poiId.equals(expectedResult.optString("POIID")) && poiType.equals(expType)) {
                        mExpectedResults.remove(j);
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                continue main;
            }

            // Gas stations get one row per price. Example: three prices give three rows. The first
            // row keeps all server attributes; the other two are cloned subsets, each with its own
            // GasPrice. A station without prices stays a single row with no GasPrice.
            if (GasManager.isGasCategory(getActivity(), poiType)) {
                ArrayList<JSONObject> gasPrices = GasManager.getGasPrices(getActivity(), poi.optString("Preis"));

                poi.remove("Preis");

                int size = gasPrices.size();
                if (size == 0) {
                    poi.remove("GasPrice");
                    newSearchResult.add(poi);
                } else {
                    poi.put("GasPrice", gasPrices.get(0));
                    newSearchResult.add(poi);

                    for (int j = 1; j < size; ++j) {
                        poi = clonePOI(poi);
                        poi.put("GasPrice", gasPrices.get(j));
                        newSearchResult.add(poi);
                    }
                }
            } else {
                // Add POI directly
                newSearchResult.add(poi);
            }
        }

        // Add POIs not found by server
        int unservedExpected = 0;
        // Requested POIs the server did not return are still listed, as placeholders with an empty
        // description.
        if ((mSearchMode == PerimeterSearchMode.BOOKMARKS) || (mSearchMode == PerimeterSearchMode.ROUTE)) {
            int count = mExpectedResults.size();
            for (int i=0; i<count; ++i) {
                JSONObject newObj = clonePOI(mExpectedResults.get(i));

                newObj.put("Anrisstext", "");

                newSearchResult.add(newObj);

                ++unservedExpected;
            }
        }

        // Sort result
        sortResults(newSearchResult);

        boolean changed;
        // A reload whose rows equal the current ones leaves the list, the counts and the dirty
        // flag unchanged, so the view does not jump.
        if (!mRequestIsReload || (mSearchResult == null)) {
            changed = true;
        } else {
            changed = false;

            // Compare new result with current result
            int count = mSearchResult.size();
            if (count != newSearchResult.size()) {
                changed = true;
            } else {
                for (int i=0; i<count; ++i) {
                    if (!poisAreEqual(mSearchResult.get(i), newSearchResult.get(i))) {
                        changed = true;
                        break;
                    }
                }
            }
        }

        if (changed) {
            if ((mSearchResult != null) && !mRequestIsReload) {
                // mSearchActualCount counts server items plus placeholders, not rows, so extra gas
                // price rows do not shift the next page's start index. Example: 25 items, then 25
                // more, give 50.
                mSearchActualCount += newItemCount + unservedExpected;
            } else {
                mSearchActualCount = newItemCount + unservedExpected;
            }
            mSearchTotalCount = totalCount;

            mSearchResult = newSearchResult;

            mSearchResultDirty = true;

            // Update the list
            updateLabels();
            updateView();

            if (mSortBy != SortBy.DISTANCE) {
                // Scroll to top unless sorted by distance
                mListView.setSelection(0);
            }
        }
    }

    /**
     * Returns the distance of the given POI from the search center
     * @param poi the POI
     * @return the distance in meters
     */
    private double getDistanceOfPoi(JSONObject poi) {
        // Without a center every distance is 0.
        if (mSearchCenterSu == null) {
            return 0;
        }

        // Create POI position point
        Point poiPoint = AddressSupport.smartUnitPointOfAddress(poi);

        // Determine distance
        return CoordUtil.distanceOfSmartUnitPoints(mSearchCenterSu, poiPoint);
    }

    /**
     * Returns the given distance as formatted string
     * @param meters the distance in meters
     * @return the distance as formatted string
     */
    private String formatDistance(double meters) {
        // Distances are rounded first. Under 1000 m they show as whole meters. Under 1000 km they
        // show with one decimal, otherwise as whole kilometers. Example: 999.6 rounds to 1000 and
        // becomes "1.0 km"; 1234 becomes "1.2 km". Separators follow the default locale.
        long distance = Math.round(meters);

        String distanceText;
        if (distance < 1000) {
            distanceText = distance + " m";
        } else {
            if (distance < 1000000) {
                mDistFormat.setMinimumFractionDigits(1);
                mDistFormat.setMaximumFractionDigits(1);
            } else {
                mDistFormat.setMinimumFractionDigits(0);
                mDistFormat.setMaximumFractionDigits(0);
            }
            distanceText = mDistFormat.format(meters/1000) + " km";
        }

        return distanceText;
    }

    /**
     * A null list is ignored. The reference point is reset because bookmark and route sorting
     * share the same sorter.
     */
    private void sortResults(ArrayList<JSONObject> results) {
        if (results == null) {
            return;
        }

        mPOISorting.setDistanceReferencePoint(mSearchCenterSu);
        mPOISorting.sort(results, mSortBy);
    }

    /**
     * Updates the checked state of the mode buttons
     */
    private void updateModeButtons() {
        mSearchModeAllButton.setChecked(mSearchMode == PerimeterSearchMode.ALL);
        mSearchModeBookmarksButton.setChecked(mSearchMode == PerimeterSearchMode.BOOKMARKS);
        if (mSearchModeRouteButton != null) {
            mSearchModeRouteButton.setChecked(mSearchMode == PerimeterSearchMode.ROUTE);
        }
    }

    /**
     * Every result row is counted, plus one "load more" row while the server reports more hits and
     * fewer than MAX_ITEM_COUNT are loaded. A null or empty result gives one message row. Example:
     * total 120 with 50 loaded gives 51 rows; with 75 loaded the extra row disappears.
     */
    private void updateView() {
        int rowCount;
        if ((mSearchResult != null) && (mSearchResult.size() != 0)) {
            rowCount = mSearchResult.size();
            if ((mSearchTotalCount > mSearchActualCount) && (mSearchActualCount < MAX_ITEM_COUNT)) {
                rowCount++;
            }
        } else {
            rowCount = 1;
        }

        mListRowCount = rowCount;

        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the labels in the header
     */
    private void updateLabels() {
        // -1 marks "no distance": with no rows or no center the label shows "-".
        double maxDistance = -1;
        if ((mSearchResult != null) && (mSearchCenterSu != null)) {
            // Determine maximum distance from center for search result
            for (JSONObject poi : mSearchResult) {
                double distance = getDistanceOfPoi(poi);
                if (distance > maxDistance) {
                    maxDistance = distance;
                }
            }
        }

        String distanceLabel;
        if (maxDistance == -1) {
            distanceLabel = "-";
        } else {
            distanceLabel = formatDistance(maxDistance);
        }

        String centerLabel;
        if (mSearchCenter == PerimeterSearchCenter.MAP_CENTER) {
            centerLabel = "um die Kartenmitte";
        } else if (mSearchCenter == PerimeterSearchCenter.CURRENT_LOCATION) {
            centerLabel = "um den Standort";
        } else if (mSearchCenter == PerimeterSearchCenter.SEARCH_RESULT) {
            centerLabel = "um das Suchergebnis";
        } else if (mSearchCenter == PerimeterSearchCenter.USER_MARKER) {
            centerLabel = "um die Markierung";
        } else {
            centerLabel = "-";
        }

        String sortingLabel;
        if (mSortBy == SortBy.DISTANCE) {
            sortingLabel = "in der Nähe zuerst";
        } else if (mSortBy == SortBy.NAME) {
            sortingLabel = "alphabetisch";
        } else if (mSortBy == SortBy.PRICE) {
            sortingLabel = "billigste zuerst";
        } else if (mSortBy == SortBy.DATE) {
            sortingLabel = "aktuellste zuerst";
        } else {
            sortingLabel = "-";
        }

        mPerimeterInfoTopLabel.setText("Umkreis: " + distanceLabel);
        mPerimeterInfoBottomLabel.setText(centerLabel + ", " + sortingLabel);
    }

    /**
     * Creates the list adapter of the list view.
     * @return the list adapter
     */
    private BaseAdapter createListAdapter() {
        // All state comes from the shared fields that processSearchResult and updateView set;
        // getCount returns the count cached by updateView.
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return mListRowCount;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Positions beyond the rows are message rows: the single row of an empty or
                // missing result, or the "load more" row.
                if ((mSearchResult == null) || (position >= mSearchResult.size())) {
                    // One of the message rows
                    View msgItemView;
                    // Recycled views are checked by ID, so a POI row is never reused as a message
                    // row or the other way round.
                    if ((convertView == null) || (convertView.getId() != R.id.PerimeterSearchMessage)) {
                        msgItemView = LayoutInflater.from(getActivity()).inflate(R.layout.perimetersearch_msg, null);
                    } else {
                        msgItemView = convertView;
                    }

                    TextView bigMessageText;
                    TextView smallMessageText;
                    bigMessageText = (TextView)msgItemView.findViewById(R.id.BigMessageText);
                    smallMessageText = (TextView)msgItemView.findViewById(R.id.SmallMessageText);

                    // Order matters: a running non-reload request shows loading, a null result
                    // shows the search error, an empty result shows the most specific reason, and
                    // otherwise the row offers loading more.
                    if ((mRunningRequest != null) && !mRequestIsReload) {
                        bigMessageText.setVisibility(View.VISIBLE);
                        bigMessageText.setText("Lade Informationen ...");
                        smallMessageText.setVisibility(View.GONE);
                    } else if (mSearchResult == null) {
                        bigMessageText.setVisibility(View.VISIBLE);
                        bigMessageText.setText("Fehler bei der Suche");
                        smallMessageText.setVisibility(View.GONE);
                    } else if (mSearchResult.size() == 0) {
                        boolean messageShown = false;

                        if (mSearchMode == PerimeterSearchMode.BOOKMARKS) {
                            if (mBookmarks.size() == 0) {
                                bigMessageText.setVisibility(View.GONE);
                                smallMessageText.setVisibility(View.VISIBLE);
                                smallMessageText.setText("Tippen Sie in der Listenvariante \"Auswahl\" oder innerhalb der Detailseite eines POI auf den Stern, um Favoriten hinzuzufügen");
                                messageShown = true;
                            }
                        } else if (mSearchMode == PerimeterSearchMode.ROUTE) {
                            if (mRoutePOIs.size() == 0) {
                                bigMessageText.setVisibility(View.VISIBLE);
                                bigMessageText.setText("Keine Infos entlang der Route vorhanden");
                                smallMessageText.setVisibility(View.GONE);
                                messageShown = true;
                            }
                        } else {
                            if (mPoiCategories.length() == 0) {
                                bigMessageText.setVisibility(View.VISIBLE);
                                if (Globals.isGasPriceVersion(getActivity())) {
                                    bigMessageText.setText("Keine Sorten ausgewählt");
                                } else {
                                    bigMessageText.setText("Keine Themen ausgewählt");
                                }
                                smallMessageText.setVisibility(View.GONE);
                                messageShown = true;
                            }
                        }

                        // Without a specific empty-list reason, a missing center is explained by
                        // its type; otherwise no hits were found for the selected categories.
                        if (!messageShown) {
                            bigMessageText.setVisibility(View.VISIBLE);
                            if (mSearchCenterSu == null) {
                                if (mSearchCenter == PerimeterSearchCenter.CURRENT_LOCATION) {
                                    bigMessageText.setText("Aktueller Standort nicht verfügbar");
                                } else if (mSearchCenter == PerimeterSearchCenter.SEARCH_RESULT) {
                                    bigMessageText.setText("Kein Suchergebnis vorhanden");
                                } else if (mSearchCenter == PerimeterSearchCenter.USER_MARKER) {
                                    bigMessageText.setText("Keine Markierung gesetzt");
                                } else {
                                    bigMessageText.setText("Keine Karte verfügbar");
                                }
                            } else if (Globals.isGasPriceVersion(getActivity())) {
                                bigMessageText.setText("Keine Treffer für ausgewählte Sorten");
                            } else {
                                bigMessageText.setText("Keine Treffer für ausgewählte Themen");
                            }
                            smallMessageText.setVisibility(View.GONE);
                        }
                    } else {
                        bigMessageText.setVisibility(View.VISIBLE);
                        bigMessageText.setText("Mehr laden ...");
                        smallMessageText.setVisibility(View.GONE);
                    }

                    return msgItemView;
                }

                final JSONObject poi = mSearchResult.get(position);

                ViewGroup view;
                if ((convertView == null) || (convertView.getId() != R.id.PerimeterSearchItem)) {
                    view = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.perimetersearch_item, null);
                } else {
                    view = (ViewGroup)convertView;
                }

                ((ImageButton)view.findViewById(R.id.PerimeterItemInMapBtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPOIOnMap(position);
                    }
                });

                final String categoryName = poi.optString("POICategory", null);

                // Set bookmark image
                final View bookmarkButton = view.findViewById(R.id.BookmarkButton);
                String title = null;
                final Bookmarks bookmarks = GlobalResources.getGlobalResources().getBookmarks();
                // A bookmark's display name wins over the POI label as the title.
                JSONObject bookmark = bookmarks.getBookmarkForAddress(poi);
                if (bookmark != null) {
                    title = bookmark.optString("displayName", null);
                }
                if (title == null) {
                    title = poi.optString("Label");
                }

                bookmarkButton.setSelected(bookmark != null);
                // The star adds or removes the bookmark using its current selected state. Gas
                // station bookmarks append the description to the label. The adapter refresh
                // redraws every star.
                bookmarkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!bookmarkButton.isSelected()) {
                            String label = poi.optString("Label", null);
                            if (label == null) {
                                label = "";
                            } else {
                                if (GasManager.isGasCategory(getActivity(), categoryName)) {
                                    String desc = poi.optString("Anrisstext", null);
                                    if (desc != null) {
                                        label = label + ", " + desc;
                                    }
                                }
                            }
                            bookmarks.addBookmark(label, poi);
                        } else {
                            bookmarks.removeBookmarkForAddress(poi);
                        }
                        mListAdapter.notifyDataSetChanged();
                    }
                });
                // INVISIBLE rather than GONE keeps the row layout the same when bookmarking is not
                // allowed.
                bookmarkButton.setVisibility((categoryName != null) && POICategories.bookmarkAllowedForCategory(getActivity(), categoryName)
                        ? View.VISIBLE : View.INVISIBLE);

                // Perimeter infos
                ImageView poiIcon = (ImageView)view.findViewById(R.id.PerimeterItemIcon);
                DigitalPriceView digitalPriceView = (DigitalPriceView)view.findViewById(R.id.PerimeterItemPriceView);
                ImageView digitalPriceSource = (ImageView)view.findViewById(R.id.PerimeterItemGasPriceSource);
                TextView poiDescr = (TextView)view.findViewById(R.id.PerimeterItemDescription);
                TextView poiPriceDescr = (TextView)view.findViewById(R.id.PerimeterPriceDescription);
                TextView poiPriceInfo = (TextView)view.findViewById(R.id.PerimeterPriceInfo);
                Button poiPriceLink = (Button)view.findViewById(R.id.PerimeterPriceLink);
                if (GasManager.isGasCategory(getActivity(), categoryName)) {
                    poiIcon.setVisibility(View.GONE);
                    poiDescr.setVisibility(View.GONE);

                    digitalPriceView.setVisibility(View.VISIBLE);
                    digitalPriceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    JSONObject dpInfo = poi.optJSONObject("GasPrice");
                    // A missing open value reads as -1, so only an explicit 0 means closed.
                    int openState = poi.optInt("open", -1);
                    // A price is shown only when the row has a GasPrice and the station is not
                    // closed.
                    if ((dpInfo != null) && (openState != 0)) {
                        digitalPriceView.setPrice(dpInfo.optDouble("Price"));

                        digitalPriceSource.setVisibility(View.VISIBLE);
                        digitalPriceSource.setImageResource(GasManager.getPriceSourceImageId(dpInfo.optString("GasKindId")));

                        poiPriceLink.setVisibility(View.GONE);
                        poiPriceInfo.setVisibility(View.VISIBLE);
                        SpannableStringBuilder builder = new SpannableStringBuilder(dpInfo.optString("GasKindName"));
                        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), 0);
                        builder.append(" am ");
                        // PriceDate is read as epoch milliseconds.
                        builder.append(GasManager.formatGasPriceDate(new Date(dpInfo.optLong("PriceDate"))));
                        poiPriceInfo.setText(builder);
                    } else {
                        // No price available
                        digitalPriceView.setPrice(-1);
                        digitalPriceSource.setVisibility(View.GONE);

                        // With BPD categories the row explains the missing price. Without them it
                        // offers a link to the fuel-kind screen, whose result reloads the
                        // categories in onFragmentResult.
                        if (mAnyBPDCategoryEnabled) {
                            poiPriceInfo.setVisibility(View.VISIBLE);
                            SpannableStringBuilder builder;
                            if (openState == 0) {
                                builder = new SpannableStringBuilder("Tankstelle derzeit geschlossen");
                                builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), 0);
                                poiPriceInfo.setText(builder);
                            } else {
                                builder = new SpannableStringBuilder("Keine aktuellen Daten vorhanden");
                                builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), 0);
                                poiPriceInfo.setText(builder);
                            }
                            poiPriceLink.setVisibility(View.GONE);
                        } else {
                            poiPriceInfo.setVisibility(View.GONE);
                            poiPriceLink.setVisibility(View.VISIBLE);
                            SpannableString buttonText = new SpannableString("Kraftstoffarten auswählen");
                            buttonText.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
                            poiPriceLink.setText(buttonText);
                            poiPriceLink.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    BaseFragment fragment = new SinglePOICategoryFragment();
                                    Bundle args = new Bundle();
                                    args.putString("com.garteren.android.adacmap.PARENTID", "fuelprices");
                                    args.putString("com.garteren.android.adacmap.TITLE", POICategories.getGasTitle(getActivity()));
                                    fragment.setArguments(args);

                                    startFragmentForResult(fragment, "SinglePOICategoryFragment", SINGLE_POI_CATEGORY_REQUEST);
                                }
                            });
                        }
                    }

                    poiPriceDescr.setVisibility(View.VISIBLE);
                    poiPriceDescr.setText(poi.optString("Anrisstext"));
                } else {
                    digitalPriceView.setVisibility(View.GONE);
                    digitalPriceSource.setVisibility(View.GONE);
                    poiPriceDescr.setVisibility(View.GONE);
                    poiPriceInfo.setVisibility(View.GONE);
                    poiPriceLink.setVisibility(View.GONE);

                    poiIcon.setVisibility(View.VISIBLE);

                    Drawable image = null;
                    String poiImage = poi.optString("Image", null);
                    // The icon is looked up by category plus the row's image name first, then by
                    // category alone. When neither exists the icon is hidden but keeps its space.
                    if ((poiImage != null) && (poiImage.length() > 0)) {
                        String imageFileName = categoryName + "_" + poiImage;
                        image = AndroidUtil.getDrawableByFileName("poi_", imageFileName, getResources());
                    }
                    if (image == null) {
                        image = AndroidUtil.getDrawableByFileName("poi_", categoryName, getResources());
                    }
                    if (image != null) {
                        poiIcon.setImageDrawable(image);
                        poiIcon.setVisibility(View.VISIBLE);
                    } else {
                        poiIcon.setVisibility(View.INVISIBLE);
                    }

                    poiDescr.setVisibility(View.VISIBLE);
                    poiDescr.setText(poi.optString("Anrisstext"));
                }

                TextView poiTitle = (TextView)view.findViewById(R.id.PerimeterItemTitle);
                poiTitle.setText(title);

                TextView poiDistance = (TextView)view.findViewById(R.id.PerimeterItemDistance);
                double distance = getDistanceOfPoi(poi);
                poiDistance.setText(formatDistance(distance));
                // The distance color follows the center type, matching the icons of the center
                // options.
                poiDistance.setTextColor(mSearchCenter == PerimeterSearchCenter.CURRENT_LOCATION ?
                        Color.BLUE : (mSearchCenter == PerimeterSearchCenter.SEARCH_RESULT ?
                        Color.argb(255, 0, 125, 0) : (mSearchCenter == PerimeterSearchCenter.USER_MARKER ?
                        Color.argb(255, 50, 79, 134) : Color.BLACK)));

                return view;
            }
        };
    }

    /**
     * Returns true if the given location is different enough to reload the result, otherwise false.
     * @param location the current location
     * @return true if the location is different enough to reload
     */
    private boolean useNewLocation(Point location) {
        // No fix is never used. The first fix is always used. Later fixes are used only after a
        // move beyond LOCATION_TOLERANCE_HIGH (500).
        if (location == null) {
            return false;
        }

        if (mCurrentLocationSu == null) {
            return true;
        }

        return CoordUtil.distanceOfSmartUnitPoints(mCurrentLocationSu, location) > LOCATION_TOLERANCE_HIGH;
    }

    /**
     * Starts location updates.
     */
    private void startLocating() {
        if (mLocationListener == null) {
            mLocationListener = new AggregatedLocationListener() {
                @Override
                public void onLocationChanged(LocationEvent event) {
                    // Fixes are ignored unless the search is centered on the current location.
                    if (mSearchCenter != PerimeterSearchCenter.CURRENT_LOCATION) {
                        return;
                    }

                    if (!event.includes(LocationEvent.LOCATION_CHANGED)) {
                        return;
                    }

                    // Every fix is recorded, so a forced reload can move to smaller changes that
                    // were not big enough for an automatic search.
                    mNewLocationSu = event.getLocation();

                    if (useNewLocation(mNewLocationSu)) {
                        mCurrentLocationSu = mNewLocationSu;

                        mSearchCenterSu = mNewLocationSu;

                        if (mSearchMode == PerimeterSearchMode.BOOKMARKS) {
                            prepareBookmarks(PreferenceManager.getDefaultSharedPreferences(getActivity()));
                        } else if (mSearchMode == PerimeterSearchMode.ROUTE) {
                            prepareRoutePOIs();
                        }

                        mSearchResult = null;
                        mSearchResultDirty = true;

                        updateLabels();
                        startSearch(0);
                    }
                }
            };
            GlobalResources.getGlobalResources().getLocationManager().requestLocationUpdates(mLocationListener);
        }
    }

    /**
     * Stops location updates.
     */
    private void stopLocating() {
        if (mLocationListener != null) {
            GlobalResources.getGlobalResources().getLocationManager().removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Implements the POIRefresh interface

    @Override
    public long getLastPOIRefresh() {
        // The time of the last sent request, restored from the cache file when it is reused.
        return mLastRequestTime;
    }

    @Override
    public void refreshPOIs() {
        // Not forced, so a periodic refresh never moves the location center and stays silent.
        reloadSearchResults(false);
    }

    /**
     * The center marker is shown only for MAP_CENTER and is removed for every other center type.
     */
    private void setSearchCenter(PerimeterSearchCenter center) {
        mSearchCenter = center;

        if (mSearchCenter == PerimeterSearchCenter.MAP_CENTER) {
            addOrRelocateCenterMarker();
        } else {
            removeCenterMarker();
        }
    }

    /**
     * Opens the detail view for the POI at the given index
     *
     * @param index the index of the selected POI
     */
    private void invokeDetails(int index) {
        BaseFragment fragment = new DetailViewFragment();
        Bundle args = new Bundle();
        args.putString("com.garteren.android.adacmap.ADDRESS", mSearchResult.get(index).toString());
        fragment.setArguments(args);

        startFragmentForResult(fragment, "DetailViewFragment", DETAIL_VIEW_REQUEST);

        // On tablets the chosen POI is passed back at once. The index is set only for the save,
        // which stores the POI, and then reset, so later saves drop the selection.
        if (AndroidUtil.isTablet(getActivity())) {
            // On tablets also pass the selected POI back right away
            mSelectedPoiIdx = index;
            saveSettings();
            sendResult();
            mSelectedPoiIdx = -1;
        }
    }

    /**
     * Finishes the perimeter search fragment and shows the POI at the given index on the map
     *
     * @param index the index of the selected POI
     */
    private void showPOIOnMap(int index) {
        // On phones the index stays set while the fragment finishes, so the next saveSettings
        // records the chosen POI for the caller.
        mSelectedPoiIdx = index;

        if (AndroidUtil.isTablet(getActivity())) {
            saveSettings();
            sendResult();
            mSelectedPoiIdx = -1;
        } else {
            finish();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Implements the URLManager.URLsChangedListener interface

    @Override
    public void onURLsChanged(JSONObject urls) {
        // Only a changed perimeter search URL triggers a silent reload.
        if (urls.has("poisearch-service")) {
            startSearch(-1);
        }
    }
}
