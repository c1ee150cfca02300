/*
 * Lets the user edit an ordered list of route stops and confirm them: a start row, a destination
 * row and up to MAX_VIA_COUNT intermediate rows, each a SearchBar held in a RowContainer. The rows
 * are saved to the default SharedPreferences under "routeEntry." keys on pause and before
 * finishing. They are rebuilt from those keys when the view is created, after a reset and after a
 * route is applied. setSearchBarState is the shared refresh that runs after every add, removal,
 * drag, reload and text change. It renumbers the rows, sets their hints, buttons and keyboard
 * actions, and enables the two action buttons. Calculating resolves the rows one at a time through
 * searches and closes with RESULT_OK once every row holds a search result. A small menu list below
 * the rows opens route options and, in some builds, stored routes.
 */
package com.garteren.android.adacmap.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.activity.ActivityData;
import com.garteren.android.adacmap.activity.BaseActivity;
import com.garteren.android.adacmap.routing.RouteOptions;
import com.garteren.android.adacmap.routing.Router;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.util.MembershipUtil;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;
import com.garteren.android.adacmap.widget.CustomScrollView;
import com.garteren.android.adacmap.widget.RowContainer;
import com.garteren.android.adacmap.widget.SearchBar;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteEntryFragment extends LoginHandlingFragment implements SearchBar.SearchBarDelegate, RowContainer.RowContainerDelegate, View.OnLayoutChangeListener {

    private RowContainer mRowContainer;
    private Button mCalculateRouteButton;
    private Button mResetRouteButton;
    private ListView mMenuList;
    private View mMenuOptionsView;
    /**
     * Layout height of the menu list read once in onCreateView; sizeMenuList also uses it as the
     * height of one menu row.
     */
    private int mMenuInitialHeight;
    /**
     * How much taller the route options row is than mMenuInitialHeight, measured in
     * onLayoutChange; stays zero until that row has been laid out.
     */
    private int mMenuAdditionalHeight;
    /**
     * True only while calculateRoute runs its own startSearch call, so shouldStartSearch allows
     * that search and refuses any other.
     */
    private boolean mShouldStartSearch = false;
    private boolean mIgnoreTextChange = false;
    /**
     * Largest number of intermediate rows, so the container holds at most MAX_VIA_COUNT + 2 = 200
     * rows.
     */
    private static final int MAX_VIA_COUNT = 198;
    /**
     * Dialog labels whose array position is the value stored under "viaPointKind"; the dialog
     * preselects the item at the stored value, so the order has to match the Router via point
     * values.
     */
    private static final String[] mmViaPointOptionStrings = {"Automatisch", "Als Annäherungspunkt", "Exakt anfahren"};

    /**
     * Slides the row out to the left over its full width in 300 ms, then removes it on a posted
     * runnable once the animation has finished.
     */
    private void removeSearchBarAnimated(final SearchBar searchBar) {
        TranslateAnimation animation = new TranslateAnimation(0, - mRowContainer.getWidth(), 0, 0);
        animation.setDuration(300);
        searchBar.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // A TranslateAnimation does not keep its end position, so the row is hidden first;
                // otherwise it would flash back into place before it is removed.
                searchBar.setVisibility(View.INVISIBLE);
                Handler handler = new Handler();
                // Removal is deferred to a later pass of the message loop instead of running
                // inside the animation callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The row may have left the container while it was animating, for example
                        // when loadViaSettings cleared all rows.
                        if (searchBar.getParent() != mRowContainer)
                            return;
                        int childCount = mRowContainer.getChildCount();
                        // Start and destination must always remain, so a container with only two
                        // rows is left unchanged.
                        if (childCount <= 2)
                            return;
                        SearchBar.setActiveSearchBar((ADACMapsContext) getActivity(), null);
                        mRowContainer.removeRow(searchBar);
                        setSearchBarState();
                        // childCount was taken before the removal; if it was 200, the list was
                        // full and the add button was hidden, and with 199 rows it can be shown
                        // again.
                        if (childCount == MAX_VIA_COUNT + 2)
                            findViewById(R.id.AddViaStopContainer).setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode) {
        super.onFragmentResult(requestCode, resultCode);
        // Handles the result of a child fragment started with startFragmentForResult.
        switch (requestCode) {
        // A chosen bookmark is passed through ActivityData and applied to the currently active
        // row; the data is read and reset only if a row is active and the result is OK.
        case BaseActivity.REQUEST_CODE_BOOKMARKS:
            SearchBar searchBar = SearchBar.getActiveSearchBar((ADACMapsContext) getActivity());
            if (searchBar != null && resultCode == Activity.RESULT_OK) {
                searchBar.persistentEntryChosen((JSONObject) ActivityData.getAndResetActivityData());
            }
            break;
        case BaseActivity.REQUEST_CODE_HISTORY:
            SearchBar searchBar2 = SearchBar.getActiveSearchBar((ADACMapsContext) getActivity());
            if (searchBar2 != null && resultCode == Activity.RESULT_OK) {
                searchBar2.persistentEntryChosen((JSONObject) ActivityData.getAndResetActivityData());
            }
            break;
        // Applying a route rebuilds every row from preferences.
        case BaseActivity.REQUEST_CODE_APPLY_ROUTE:
            loadViaSettings();
            break;
        // Rebinds the menu so the options summary shows the values that were just edited.
        case BaseActivity.REQUEST_CODE_ROUTE_OPTIONS:
            updateRouteOptions();
            break;
        default:
            break;
        }
    }

    /**
     * Inflates a route row without attaching it (the caller adds it to the container) and
     * configures it for route geocoding. It also wires the row's via stop button, which deletes a
     * start or destination row and opens a delete or via-kind dialog for a middle row.
     */
    private SearchBar createSearchBar() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final SearchBar searchBar = (SearchBar) inflater.inflate(R.layout.searchbar_route, mRowContainer, false);
        searchBar.setDelegate(this);
        searchBar.setADACMapsContext((ADACMapsContext) getActivity());
        searchBar.setParentFragment(this);
        searchBar.setDontSendStatisticsRequests(true);
        searchBar.setDisplayResultInTextView(true);
        searchBar.setUseRouteGeocoding(true);
        // mView must already be inflated here, so rows can only be created after onCreateView has
        // set it.
        searchBar.setConstrainingView(mView);

        BitmapDrawable searchBitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_action_search);
        Bitmap searchBitmap = searchBitmapDrawable.getBitmap();
        double scaleFactor = 0.8;
        // Shrinks the search icon to 80 %, truncating to whole pixels; for example 48 x 48 becomes
        // 38 x 38 (38.4 truncated).
        searchBitmap = Bitmap.createScaledBitmap(searchBitmap, (int) (((double) searchBitmap.getWidth()) * scaleFactor), (int) (((double) searchBitmap.getHeight()) * scaleFactor), true);
        searchBitmapDrawable = new BitmapDrawable(getResources(), searchBitmap);
        searchBar.setRightDrawable(searchBitmapDrawable);

        TextView textView = (TextView) searchBar.findViewById(R.id.TextView);
        // Default keyboard action; setSearchBarState later switches the last row to Done when all
        // earlier rows are filled.
        textView.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        ImageButton button = (ImageButton) searchBar.findViewById(R.id.ViaStopButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while rows are animating, so the position lookup below cannot run
                // against a half-changed list.
                if (mRowContainer.isChildAnimationRunning())
                    return;
                int count = mRowContainer.getChildCount();
                int i;
                for (i = 0; i < count; i++) {
                    if (mRowContainer.getChildAt(i) == searchBar)
                        break;
                }
                // The row is no longer in the container, so nothing is done.
                if (i == count)
                    return;
                // This test and the icons chosen in setSearchBarState must agree: the end rows
                // show a delete icon, the middle rows a settings icon.
                if (i == 0 || i == count - 1)
                    removeSearchBarAnimated(searchBar);
                else {
                    SearchBar.setActiveSearchBar((ADACMapsContext) getActivity(), null);
                    final AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
                    builder.setTitle("Zwischenstation");
                    builder.setNegativeButton("Löschen", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeSearchBarAnimated(searchBar);
                            dialog.dismiss();
                        }
                    });
                    // Preselects the stored via kind, or automatic if the row has no options yet.
                    int iCurrentIndex = Router.VIA_POINT_AUTOMATIC;
                    JSONObject options = searchBar.getSearchOptions();
                    if (options != null)
                        iCurrentIndex = options.optInt("viaPointKind", Router.VIA_POINT_AUTOMATIC);
                    builder.setSingleChoiceItems(mmViaPointOptionStrings, iCurrentIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            JSONObject options = searchBar.getSearchOptions();
                            // Options are created on first use and attached to the row, so the
                            // chosen kind is kept with that row.
                            if (options == null) {
                                options = new JSONObject();
                                searchBar.setSearchOptions(options);
                            }
                            try {
                                options.put("viaPointKind", which);
                            } catch (JSONException e) {}
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });

        return searchBar;
    }

    /**
     * The menu list sits inside a scroll view and is sized to fit all its entries: one row height,
     * plus one divider and row height for each further entry, plus the extra height of the options
     * row. For example, with an initial height of 100, a divider of 2, two entries and 30 extra,
     * the height is 100 + 102 + 30 = 232.
     */
    private void sizeMenuList() {
        int extraSpace = mMenuList.getDividerHeight() + mMenuInitialHeight;
        int menuCount = numberOfMenuEntries();
        ViewGroup.LayoutParams layoutParams = mMenuList.getLayoutParams();
        layoutParams.height = mMenuInitialHeight + (menuCount - 1) * extraSpace + mMenuAdditionalHeight;
        mMenuList.setLayoutParams(layoutParams);
    }

    /**
     * The stored routes entry is shown only in the members version and only when that version is
     * not the gas price one.
     */
    private int numberOfMenuEntries() {
        return Globals.isMembersVersion(getActivity()) && !Globals.isGasPriceVersion(getActivity()) ? 2 : 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView is set first because findViewById and createSearchBar both depend on it.
        mView = inflater.inflate(R.layout.routeentry_fragment, container, false);

        if (AndroidUtil.isTablet(getActivity()))
            findViewById(R.id.ScrollView).setBackgroundResource(R.drawable.bar_background_bar_no_separators);

        setTitle("Route");

        mRowContainer = (RowContainer) findViewById(R.id.RowContainer);
        mRowContainer.setDelegate(this);

        // A new row goes before the destination by default, or right after the focused row. With
        // three rows and focus on the start row (i = 0), index becomes 1; with focus on the
        // destination, it still goes in before the destination.
        Button button = (Button) findViewById(R.id.AddViaStopButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRowContainer.isChildAnimationRunning())
                    return;
                int count = mRowContainer.getChildCount();
                int index = count - 1;
                boolean haveFocus = false;
                for (int i = 0; i < count; i++) {
                    SearchBar searchBar = (SearchBar) mRowContainer.getChildAt(i);
                    TextView textView = (TextView) searchBar.findViewById(R.id.TextView);
                    if (textView.hasFocus()) {
                        index = i >= index ? i : i + 1;
                        haveFocus = true;
                        break;
                    }
                }
                // Without a focused row, no row stays marked as active.
                if (!haveFocus)
                    SearchBar.setActiveSearchBar((ADACMapsContext) getActivity(), null);
                final SearchBar searchBar = createSearchBar();
                mRowContainer.addRow(searchBar, index);
                setSearchBarState();

                // count was taken before the insert, so a count of 199 means the list now holds
                // 200 rows and has reached the limit.
                if (count > MAX_VIA_COUNT)
                    findViewById(R.id.AddViaStopContainer).setVisibility(View.GONE);

                TranslateAnimation animation = new TranslateAnimation(- mRowContainer.getWidth(), 0, 0, 0);
                animation.setDuration(300);
                searchBar.startAnimation(animation);

                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Focuses the new row only if it is still in the container when its
                        // slide-in ends.
                        if (searchBar.getParent() == mRowContainer)
                            searchBar.requestFocus();
                    }
                });
            }
        });

        mCalculateRouteButton = (Button) findViewById(R.id.CalculateRoute);
        mCalculateRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRowContainer.isChildAnimationRunning())
                    return;
                calculateRoute();
            }
        });

        mResetRouteButton = (Button) findViewById(R.id.ResetRoute);
        mResetRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRowContainer.isChildAnimationRunning())
                    return;
                resetRoute();
            }
        });

        mMenuList = (ListView) findViewById(R.id.RouteMenuList);
        // The initial height must be read before the first sizeMenuList call changes the layout
        // parameters.
        mMenuInitialHeight = mMenuList.getLayoutParams().height;
        sizeMenuList();
        BaseAdapter menuAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return numberOfMenuEntries();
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
                ViewGroup menuItem;
                if (convertView != null)
                    menuItem = (ViewGroup) convertView;
                else {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    menuItem = (ViewGroup) inflater.inflate(R.layout.routemenu_item, null);
                    // The layout listener is added only to newly inflated rows; onLayoutChange
                    // ignores every view except the current options row.
                    menuItem.addOnLayoutChangeListener(RouteEntryFragment.this);
                }
                TextView textView = (TextView) menuItem.findViewById(R.id.RouteMenuEntry);
                TextView additionalTextView = (TextView) menuItem.findViewById(R.id.RouteMenuAdditionalText);
                if (position == 0) {
                    textView.setText("Routenoptionen");
                    additionalTextView.setVisibility(View.VISIBLE);
                    // The summary is rebuilt from preferences on every bind, so
                    // notifyDataSetChanged in updateRouteOptions is enough to refresh it.
                    RouteOptions routeOptions = RouteOptions.createFromPreferences(getActivity());
                    additionalTextView.setText(routeOptions.getOptionsSummary());
                    // Records which recycled view currently shows the options row, so
                    // onLayoutChange can measure it.
                    mMenuOptionsView = menuItem;
                } else if (position == 1) {
                    textView.setText("Gespeicherte Routen");
                    additionalTextView.setVisibility(View.GONE);
                }
                return menuItem;
            }
        };
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    RouteOptionsFragment routeOptionsFragment = new RouteOptionsFragment();
                    startFragmentForResult(routeOptionsFragment, "RouteOptionsFragment", BaseActivity.REQUEST_CODE_ROUTE_OPTIONS);
                } else if (position == 1)  {
                    // Stored routes need a login when use is restricted; a login error does
                    // nothing.
                    if (GlobalResources.getGlobalResources().getMembershipUtil().isUseRestricted()) {
                        showLoginScreen(new MembershipUtil.LoginHandler() {
                            @Override
                            public void error(Exception e) {}

                            @Override
                            public void success() {
                                showStoredRoutesFragment();
                            }
                        });
                    } else
                        showStoredRoutesFragment();
                }
            }
        });
        mMenuList.setAdapter(menuAdapter);

        // Has to run after setAdapter, because loadViaSettings ends in updateRouteOptions, which
        // casts the list's adapter.
        loadSettings();
        // Moves focus to a placeholder view so that no row's text field starts out focused.
        findViewById(R.id.FocusThief).requestFocus();

        return mView;
    }

    private Handler mMenuHandler = new Handler();
    /**
     * A single shared runnable, so pending resize requests can be removed and replaced.
     */
    private Runnable mSizeMenuListRunnable = new Runnable() {
        @Override
        public void run() {
            sizeMenuList();
        }
    };

    @Override
    public void onDestroyView() {
        // Drops a pending resize so it cannot run against a destroyed view.
        mMenuHandler.removeCallbacks(mSizeMenuListRunnable);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Saving on every pause keeps the rows in preferences even if the fragment is left without
        // calculating.
        saveSettings();
        super.onPause();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (v != mMenuOptionsView)
            return;
        // For example, an options row 130 high with an initial height of 100 gives 30 of extra
        // height.
        mMenuAdditionalHeight = (bottom - top) - mMenuInitialHeight;
        // Removing before posting merges several layout changes into one resize, and posting keeps
        // the layout parameters from changing during the current layout pass.
        mMenuHandler.removeCallbacks(mSizeMenuListRunnable);
        mMenuHandler.post(mSizeMenuListRunnable);
    }

    // RowContainerDelegate protocol

    @Override
    public void dragStarted(int childIndex) {
        // Clears focus and the active row, and stops the scroll view from scrolling so it does not
        // take over the drag gesture.
        findViewById(R.id.FocusThief).requestFocus();
        SearchBar.setActiveSearchBar((ADACMapsContext) getActivity(), null);
        ((CustomScrollView) findViewById(R.id.ScrollView)).setScrollingEnabled(false);
    }

    @Override
    public void dragCancelled(int childIndex) {
        ((CustomScrollView) findViewById(R.id.ScrollView)).setScrollingEnabled(true);
    }

    @Override
    public void dragEnded(int childIndex, int dropIndex) {
        ((CustomScrollView) findViewById(R.id.ScrollView)).setScrollingEnabled(true);
        // A drop can change which row is the start or the destination, so hints, buttons and ids
        // are refreshed.
        setSearchBarState();
    }

    // SearchBarDelegate protocol

    private void setSearchBarState() {
        // A single pass updates every row. Each row's keyboard action depends only on rows above
        // it, while the button states depend on all rows.
        int count = mRowContainer.getChildCount();
        boolean textEntriesFilled = true;
        boolean haveTextEntries = false;
        for (int i = 0; i < count; i++) {
            SearchBar searchBar = (SearchBar) mRowContainer.getChildAt(i);
            // Gives each row an id equal to its position plus one, so ids follow the current order
            // after every change.
            searchBar.setId(i + 1);

            ImageButton viaStopButton = (ImageButton) searchBar.findViewById(R.id.ViaStopButton);
            // With only start and destination, nothing can be deleted: the button is hidden and a
            // spacer keeps the layout in place.
            if (count <= 2) {
                View viaStopSpacer = searchBar.findViewById(R.id.ViaStopSpacer);
                viaStopSpacer.setVisibility(View.VISIBLE);
                viaStopButton.setVisibility(View.GONE);
            } else {
                View viaStopSpacer = searchBar.findViewById(R.id.ViaStopSpacer);
                viaStopSpacer.setVisibility(View.GONE);
                viaStopButton.setVisibility(View.VISIBLE);
                if (i == 0 || i == count - 1)
                    viaStopButton.setImageResource(R.drawable.routevia_delete);
                else
                    viaStopButton.setImageResource(R.drawable.routevia_settings);
            }
            String hint;
            if (i == 0)
                hint = "Start";
            else if (i == count - 1)
                hint = "Ziel";
            else
                hint = "Zwischenstation";
            // The hint is set only when it differs, which avoids a needless update.
            if (!hint.equals(searchBar.getHint()))
                searchBar.setHint(hint);

            TextView textView = (TextView) searchBar.findViewById(R.id.TextView);
            int imeOptions = EditorInfo.IME_ACTION_NEXT;
            // textEntriesFilled does not yet include this row, so the last row gets Done only if
            // every earlier row has text; actionKeyPressed relies on this to detect the end.
            if (i == count - 1 && textEntriesFilled)
                imeOptions = EditorInfo.IME_ACTION_DONE;
            textView.setImeOptions(imeOptions);

            if (textView.getText().toString().length() == 0)
                textEntriesFilled = false;
            else
                haveTextEntries = true;
        }
        // Calculating needs text in every row; resetting is possible once any row has text or via
        // rows exist.
        mCalculateRouteButton.setEnabled(textEntriesFilled);
        mResetRouteButton.setEnabled(haveTextEntries || count > 2);
    }

    /**
     * Stops at the first row without a search result and starts its search. When that search
     * delivers, searchResultAvailable calls this method again, so the rows are resolved in order
     * until none is left.
     */
    private void calculateRoute() {
        findViewById(R.id.FocusThief).requestFocus();
        int count = mRowContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            SearchBar searchBar = (SearchBar) mRowContainer.getChildAt(i);
            String searchText = searchBar.getSearchText();
            JSONObject searchResult = searchBar.getSearchResult();
            if (searchResult == null) {
                mShouldStartSearch = true;
                searchBar.startSearch(searchText);
                // Reset right after the synchronous call, so only this search is let through
                // shouldStartSearch.
                mShouldStartSearch = false;
                return;
            }
        }

        // All rows are resolved; they are saved before closing so the caller can read them from
        // preferences.
        saveSettings();

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Clears the route manager's data, then rebuilds the rows from preferences.
     */
    private void resetRoute() {
        findViewById(R.id.FocusThief).requestFocus();
        ADACMapsContext mapsContext = ((ADACMapsContext) getActivity());
        mapsContext.getRouteManager().clearAll();
        loadSettings();
    }

    @Override
    public void searchResultAvailable(SearchBar searchBar) {
        // Results arriving during a row animation do not continue the calculation.
        if (mRowContainer.isChildAnimationRunning())
            return;
        calculateRoute();
    }

    @Override
    public boolean shouldStartSearch(SearchBar searchBar) {
        return mShouldStartSearch;
    }

    @Override
    public void searchTextChanged(SearchBar searchBar) {
        // Suppress updates while the list is being rebuilt.
        if (mIgnoreTextChange)
            return;
        setSearchBarState();
    }

    @Override
    public void onSearchBarTapped(SearchBar searchBar) {}

    @Override
    public void actionKeyPressed(SearchBar searchBar) {
        if (mRowContainer.isChildAnimationRunning())
            return;
        TextView textView = (TextView) searchBar.findViewById(R.id.TextView);
        // Done marks the last row when all earlier rows are filled, so the focus is simply
        // dropped.
        boolean isLast = (textView.getImeOptions() & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE;
        if (isLast) {
            findViewById(R.id.FocusThief).requestFocus();
            return;
        }

        int count = mRowContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            if (searchBar != (SearchBar) mRowContainer.getChildAt(i))
                continue;
            // The last row can still have Next when an earlier row is empty, so focus wraps to the
            // first row.
            if (i == count - 1) {
                mRowContainer.getChildAt(0).requestFocus();
                return;
            } else {
                mRowContainer.getChildAt(i + 1).requestFocus();
                return;
            }
        }
    }

    // Settings stuff

    @Override
    public void onTextViewFocusChange(SearchBar searchBar, boolean hasFocus) {
        // Scrolls so the top of the newly focused row is at the top of the scroll view.
        if (hasFocus)
            ((CustomScrollView) findViewById(R.id.ScrollView)).smoothScrollTo(0, searchBar.getTop());
    }

    /**
     * Writes the via count and each row's state under a prefix for its role; middle rows use their
     * position, so rows 1 to n are saved as routeVia1 to routeViaN. Keys for higher via numbers
     * left from an earlier save stay in place, but loading reads only up to the stored count.
     */
    private void saveSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor prefs = sharedPreferences.edit();

        int count = mRowContainer.getChildCount();
        int viaPointCount = count > 2 ? count - 2 : 0;
        prefs.putInt("routeEntry.viaPointCount", viaPointCount);

        for (int i = 0; i < count; i++) {
            SearchBar searchBar = (SearchBar) mRowContainer.getChildAt(i);
            if (i == 0)
                searchBar.saveState(prefs, "routeEntry.routeFrom.");
            else if (i == count - 1)
                searchBar.saveState(prefs, "routeEntry.routeTo.");
            else
                searchBar.saveState(prefs, "routeEntry.routeVia" + i + ".");
        }

        // apply commits to memory at once and writes to disk in the background.
        prefs.apply();
    }

    private void loadSettings() {
        loadViaSettings();
    }

    /**
     * Rebuilds all rows from preferences. The stored via count is capped at MAX_VIA_COUNT, and the
     * add button is hidden when the cap is reached.
     */
    private void loadViaSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int viaPointCount = sharedPreferences.getInt("routeEntry.viaPointCount", 0);
        if (viaPointCount > MAX_VIA_COUNT)
            viaPointCount = MAX_VIA_COUNT;
        if (viaPointCount == MAX_VIA_COUNT)
            findViewById(R.id.AddViaStopContainer).setVisibility(View.GONE);
        else
            findViewById(R.id.AddViaStopContainer).setVisibility(View.VISIBLE);

        // Discards the current rows, including any that are still animating out.
        mRowContainer.removeAllViews();
        // Suppress updates while the list is being rebuilt.
        mIgnoreTextChange = true;
        // Start and destination are always created, so a stored count of zero still gives two
        // rows.
        int count = viaPointCount + 2;
        for (int i = 0; i < count; i++) {
            SearchBar searchBar = createSearchBar();
            mRowContainer.addRow(searchBar);
            if (i == 0)
                searchBar.loadState(sharedPreferences, "routeEntry.routeFrom.");
            else if (i == count - 1)
                searchBar.loadState(sharedPreferences, "routeEntry.routeTo.");
            else
                searchBar.loadState(sharedPreferences, "routeEntry.routeVia" + i + ".");
        }

        // Updates are switched back on before one full refresh that covers all the loaded rows.
        mIgnoreTextChange = false;
        setSearchBarState();
        updateRouteOptions();
    }

    /**
     * Rebinds the menu entries, which rereads the options summary from preferences.
     */
    private void updateRouteOptions() {
        ((BaseAdapter) mMenuList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Uses the unspecified request code, which onFragmentResult passes through its default branch.
     */
    private void showStoredRoutesFragment() {
        StoredRoutesFragment storedRoutesFragment = new StoredRoutesFragment();
        startFragmentForResult(storedRoutesFragment, "StoredRoutesFragment", BaseActivity.REQUEST_CODE_UNSPECIFIED);
    }
}
