/*
 * A search field widget for entering an address or picking a special option (current location,
 * bookmarks, history, contacts), geocoding the text through a locator and reporting the outcome to
 * a delegate. Focus changes, typing and the action key move text between the EditText and the
 * stored search text and result; startSearch hands work to a ForwardLocator or ReverseLocator,
 * whose answers come back through processResult or processError. A single result is stored at
 * once, while several open a drop-down list for the user to choose from. One static id, shared by
 * all instances, marks which bar is active, so that activating one bar cancels the search of the
 * previous one.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garteren.android.adacmap.History;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.activity.BaseActivity;
import com.garteren.android.adacmap.data.AddressSupport;
import com.garteren.android.adacmap.dialogfragments.BookmarksDialogFragment;
import com.garteren.android.adacmap.dialogfragments.FragmentHostDialogFragment;
import com.garteren.android.adacmap.dialogfragments.HistoryDialogFragment;
import com.garteren.android.adacmap.fragments.BaseFragment;
import com.garteren.android.adacmap.locating.AbstractLocator;
import com.garteren.android.adacmap.locating.ForwardLocator;
import com.garteren.android.adacmap.locating.ReverseLocator;
import com.garteren.android.adacmap.manager.ADACMapsLocationManager;
import com.garteren.android.map.geometry.Point;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchBar extends LinearLayout implements AbstractLocator.LocatorDelegate
{
	/**
	 * Callbacks through which the owner controls and observes the bar; shouldStartSearch can veto
	 * a search and also gates searchResultAvailable when a result is copied in or picked from a
	 * stored entry.
	 */
	public interface SearchBarDelegate
	{
		boolean shouldStartSearch(SearchBar searchBar);
		void searchResultAvailable(SearchBar searchBar);
		void onTextViewFocusChange(SearchBar searchBar, boolean hasFocus);
		void onSearchBarTapped(SearchBar searchBar);
		void actionKeyPressed(SearchBar searchBar);
		void searchTextChanged(SearchBar searchBar);
	}
	
	/**
	 * Marker text compared in textChanged, startSearch and the special options list; typing or
	 * choosing exactly this text triggers reverse geocoding of the device position instead of a
	 * forward search.
	 */
	private final static String mmCurrentLocationString = "Aktueller Standort";
	
	protected ADACMapsContext mADACMapsContext;
	protected BaseFragment mParentFragment;
	
	protected EditText mTextView;

	private Handler mHandler;

	protected SearchBarDelegate mDelegate = null;
	
	/**
	 * View id of the active bar, static and so shared by every instance; 0 means none, and
	 * getActiveSearchBar resolves it back to a view on each call.
	 */
	private static int mmActiveSearchBarId;
	private String mSearchText = "";
	private String mHint = "";
	/**
	 * Last text handed to textChanged; the text watcher compares against it so that repeated
	 * setText calls with unchanged content do not notify the delegate again.
	 */
	private String mLastTextChanged;
	private int mOriginalTextColor;

	/**
	 * Set per search by startSearch and read when a result arrives; current-location searches
	 * always clear it, so they are never written to the history.
	 */
	protected boolean mAddToHistory;
	
	private JSONObject mSearchOptions = null;
	private JSONObject mSearchResult = null;
	
	private boolean mDisplayResultInTextView = false;
	
	private int mLayoutId;
	
	private PopupWindow mPopupWindow;
	private PopupWindow mSpecialOptionsPopupWindow;
	
	private View mConstrainingView = null;
	private View mPopUpAnchorView = null;
	
	private int mPopUpOffsetX = 0;
	private int mPopUpOffsetY = 0;
	
	private boolean mUseRouteGeocoding = false;
	
	private boolean mDontSendStatisticsRequests = false;
	
	private boolean mPartOfDedicatedDialog;
	
	/**
	 * Locator of the pending request, or null when none is running; its being non-null is what
	 * lets cancelSearch and resetTextView(true) cancel the request, and what keeps setHint from
	 * overwriting the waiting hint.
	 */
	protected AbstractLocator mLocator;
	

	public SearchBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Styleable index 1 is read as a layout resource inflated in onFinishInflate, and index 0
		// as the hint; a missing attribute yields 0 or null, and both cases are handled later.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchBar);
		mLayoutId = a.getResourceId(1, 0);
		mHint = a.getString(0);
		a.recycle();
		mHandler = new Handler();
	}
	public SearchBar(Context context)
	{
		this(context, null);
	}

	/**
	 * Returns the view of the top-most fragment only when that fragment is a
	 * FragmentHostDialogFragment, otherwise null, so callers can look up views inside an open
	 * dialog first.
	 */
	private static View getDialogView(ADACMapsContext adacMapsContext)
	{
		View dialogView = null;

		Fragment topMostFragment = adacMapsContext.getTopMostFragment();
		if (topMostFragment instanceof FragmentHostDialogFragment)
			dialogView = topMostFragment.getView();
		
		return dialogView;
	}

	/**
	 * Tells the SearchBar sb to become active. The currently active SearchBar will
	 * be cancelled first.
	 * 
	 * If sb is null, the focus is moved away from the SearchBar.
	 */
	public static void setActiveSearchBar(ADACMapsContext adacMapsContext, SearchBar sb)
	{
		// The previous bar's search and popups are cancelled before the focus is moved or the new
		// id is stored.
		SearchBar oldActiveSearchBar = getActiveSearchBar(adacMapsContext);
		if (oldActiveSearchBar != null)
			oldActiveSearchBar.cancelSearch();
		if (sb == null)
		{
			// Move the focus away from the SearchBar.
			
			// The focus thief is taken from the top-most dialog if there is one,
			// otherwise from the ADACMapsContext, falling back to the Map widget.
			View dialogView = getDialogView(adacMapsContext);
			View focusThief = null;
			if (dialogView != null)
				focusThief = dialogView.findViewById(R.id.FocusThief);
			else
			{
				focusThief = adacMapsContext.findViewById(R.id.FocusThief);
				if (focusThief == null)
					focusThief = adacMapsContext.findViewById(R.id.Map);
			}
			if (focusThief != null)
				focusThief.requestFocus();
		}
		else
			mmActiveSearchBarId = sb.getId();
	}
	
	/**
	 * Looks the id up inside the top-most dialog fragment first and falls back to the
	 * ADACMapsContext, because the same id may exist in both the dialog and the main layout; any
	 * view that is not a SearchBar yields null.
	 */
	public static SearchBar getActiveSearchBar(ADACMapsContext adacMapsContext)
	{
		if (mmActiveSearchBarId == 0)
			return null;
		
		View searchBarView = null;
		Fragment topMostFragment = adacMapsContext.getTopMostFragment();
		
		if (topMostFragment instanceof FragmentHostDialogFragment)
			searchBarView = topMostFragment.getView().findViewById(mmActiveSearchBarId);
			
		if ((searchBarView instanceof SearchBar) == false)
			searchBarView = adacMapsContext.findViewById(mmActiveSearchBarId);
		
		if (searchBarView instanceof SearchBar)
			return (SearchBar)searchBarView;
		
		return null;
	}
	
	/**
	 * Tells whether the search options popup for the currently active SearchBar is visible.
	 */
	public static boolean isActiveSearchBarSpecialOptionsPopupVisible(ADACMapsContext adacMapsContext)
	{
		SearchBar activeSearchBar = getActiveSearchBar(adacMapsContext);
		if (activeSearchBar == null)
			return false;
		// The dismiss listener of the special options popup sets this field back to null, so a
		// non-null value means the popup is still showing.
		return activeSearchBar.mSpecialOptionsPopupWindow != null;
	}
	
	/**
	 * Dismisses the search options popup for the currently active SearchBar.
	 */
	public static void dismissActiveSearchBarSpecialOptionsPopup(ADACMapsContext adacMapsContext)
	{
		SearchBar activeSearchBar = getActiveSearchBar(adacMapsContext);
		if (activeSearchBar == null)
			return;
		activeSearchBar.dismissSpecialOptionsDialog();
	}

	/**
	 * Copies the text and search result from search bar sb to this search bar.
	 * 
	 * @param sb
	 *            the search bar to copy from
	 */
	public void copyTextAndResult(SearchBar sb)
	{
		mSearchText = sb.mSearchText;
		mSearchResult = sb.mSearchResult;
		// Passing true cancels any pending request of this bar before the copied text or address
		// is shown; in a dedicated dialog the text view is left untouched.
		resetTextView(true);
		if (mDelegate != null)
		{
			if (mDelegate.shouldStartSearch(SearchBar.this))
				mDelegate.searchResultAvailable(SearchBar.this);
		}
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// A layout id of 0 means the child views come from the XML that declared the bar rather
		// than from the styleable layout attribute.
		if (mLayoutId != 0)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			inflater.inflate(mLayoutId, this, true);
		}
		
		// Every later method relies on this lookup, so the inflated layout must contain a child
		// with id TextView.
		mTextView = (EditText) findViewById(R.id.TextView);
		mTextView.setLongClickable(false);
		{
			mTextView.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{
						// Gaining focus makes this bar the active one, which cancels the search of
						// whichever bar was active before.
						setActiveSearchBar(mADACMapsContext, SearchBar.this);
	
						// While editing, the raw search text is shown instead of the formatted
						// address. This setText runs the text watcher, whose textChanged dismisses
						// the special options popup, so the popup has to be opened after it.
						mTextView.setText(mSearchText);
						mTextView.selectAll();
	
						showSpecialOptionsPopup();
						
						// If a device has no hardware keyboard, the soft keyboard is
						// requested manually by posting the input method call.
						mHandler.removeCallbacks(mSoftKeyboardRunnable);
						// A delay of 0 still runs the runnable only after the current focus
						// handling has finished; removing earlier posts first keeps at most one
						// pending.
						mHandler.postDelayed(mSoftKeyboardRunnable, 0);
						
						mTextView.setLongClickable(true);
					}
					else
					{
						mHandler.removeCallbacks(mSoftKeyboardRunnable);
						mTextView.setLongClickable(false);
	
						// Losing focus stores the typed text, dropping the old result if the text
						// was edited, and then shows either the search text or the formatted
						// address again.
						assignSearchText();
						resetTextView(false);
						
						dismissSpecialOptionsDialog();
					}
					
					if (mDelegate != null)
						mDelegate.onTextViewFocusChange(SearchBar.this, hasFocus);
				}
			});
	
			mTextView.setOnClickListener(new View.OnClickListener()
			{	
				public void onClick(View v)
				{
					// A tap on a field that already has focus does not fire the focus listener, so
					// the popup is reopened here if it had been dismissed.
					if (mTextView.isFocused() && (mSpecialOptionsPopupWindow == null))
						showSpecialOptionsPopup();
					if (mDelegate != null)
						mDelegate.onSearchBarTapped(SearchBar.this);
				}
			});
	
			mOriginalTextColor = mTextView.getCurrentTextColor();
			
			mTextView.addTextChangedListener(new TextWatcher()
			{
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{}
					
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{}
	
				// Only process the change if the new content differs from the
				// last processed content.
				public void afterTextChanged(Editable s)
				{
					String newContent = s.toString();
					if (newContent.equals(mLastTextChanged))
						return;
					mLastTextChanged = newContent;
					
					textChanged(newContent);
				}
			});
		}	
		
		// Listener for action keys
		mTextView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			// Every editor action, whatever its actionId, commits the text and is consumed by
			// returning true; any search is left to the delegate.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				assignSearchText();
						
				if (mDelegate != null)
					mDelegate.actionKeyPressed(SearchBar.this);
				return true;
			}
		});
		
		if (mHint != null)
			mTextView.setHint(mHint);
	}
	
	protected void textChanged(String newContent)
	{
		// Text equal to the current location marker is shown in blue, any other text in the colour
		// the field had when it was inflated.
		if (newContent.equals(mmCurrentLocationString))
			mTextView.setTextColor(Color.BLUE);
		else
			mTextView.setTextColor(mOriginalTextColor);
		
		if (mDelegate != null)
			mDelegate.searchTextChanged(this);
		
		// Any text change closes the special options list, since the user is now typing an
		// address.
		dismissSpecialOptionsDialog();
	}
	
	/**
	 * The SearchBar can use two different geocoding modes, "normal geocoding" and "route geocoding".
	 * Only one mode can be active at a time.
	 * 
	 * @return true if the SearchBar is using "route geocoding", false otherwise
	 */
	public boolean getUseRouteGeocoding()
	{
		return mUseRouteGeocoding;
	}
	
	public void setUseRouteGeocoding(boolean useRouteGeocoding)
	{
		mUseRouteGeocoding = useRouteGeocoding;
	}
	
	public void setDelegate(SearchBarDelegate delegate)
	{
		mDelegate = delegate;
	}
	
	public SearchBarDelegate getDelegate()
	{
		return mDelegate;
	}
	
	public void setDontSendStatisticsRequests(boolean dontSendStatisticsRequests)
	{
		mDontSendStatisticsRequests = dontSendStatisticsRequests;
	}
	
	public boolean getDontSendStatisticsRequests()
	{
		return mDontSendStatisticsRequests;
	}
	
	/**
	 * Sets whether the result should be displayed in the text view.
	 * 
	 * Default: false
	 *
	 * @param displayResultInTextView true to display the result in the text view
	 */
	public void setDisplayResultInTextView(boolean displayResultInTextView)
	{
		mDisplayResultInTextView = displayResultInTextView;
	}
	
	public boolean getDisplayResultInTextView()
	{
		return mDisplayResultInTextView;
	}
	
	/**
	 * Must be called after inflation, since it sets the drawable directly on mTextView.
	 */
	public void setRightDrawable(Drawable drawable)
	{
		mTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}
	
	public String getHint()
	{
		return mHint;
	}
	
	public void setHint(String hint)
	{
		mHint = hint;
		// While a locator is running the field shows the waiting hint, so the new hint is only
		// stored here and applied by the next resetTextView.
		if (mLocator == null)
			mTextView.setHint(mHint);
	}

	public String getSearchText()
	{
		return mSearchText;
	}
	
	public JSONObject getSearchResult()
	{
		return mSearchResult;
	}
	
	public void resetSearchResult()
	{
		mSearchResult = null;
	}
	
	public JSONObject getSearchOptions()
	{
		return mSearchOptions;
	}
	
	public void setSearchOptions(JSONObject options)
	{
		mSearchOptions = options;
	}

	/**
	 * Sets the view that constrains the size of the popup lists.
	 * 
	 * If no constraining view is set, the popup lists use the full window width.
	 * 
	 * @param constrainingView the view that should contain the popup lists
	 */
	public void setConstrainingView(View constrainingView)
	{
		mConstrainingView = constrainingView;
	}
	
	public void setPopUpAnchorView(View v)
	{
		mPopUpAnchorView = v;
	}
	
	/**
	 * Sets the horizontal and vertical offsets to apply to the starting
	 * position of result lists and special options lists.
	 * 
	 * @param x the offset in pixels by which the list is horizontally
	 *          displaced from the position defined by the anchor view.
	 * @param y the offset in pixels by which the list is vertically
	 *          displaced from the position defined by the anchor view.
	 */
	public void setPopUpOffset(int x, int y)
	{
		mPopUpOffsetX = x;
		mPopUpOffsetY = y;
	}
	
	/**
	 * Tells whether the SearchBar is part of a dedicated dialog. If it is, the text view
	 * is not updated when a search result is assigned.
	 */
	public boolean isPartOfDedicatedDialog()
	{
		return mPartOfDedicatedDialog;
	}
	
	/**
	 * Tells the SearchBar to be part of a dedicated dialog.
	 */
	public void setIsPartOfDedicatedDialog(boolean enablePartOfDedicatedDialog)
	{
		mPartOfDedicatedDialog = enablePartOfDedicatedDialog;
	}
	
	/**
	 * With true, any pending locator request is cancelled first, and a bar inside a dedicated
	 * dialog keeps its text view as it is; with false, only the display is refreshed.
	 */
	protected void resetTextView(boolean withSearchResult)
	{
		if (withSearchResult)
		{
			cancelRequest();
			
			if (mPartOfDedicatedDialog)
				return;
		}
		
		// Without a search result the search text is shown, otherwise the formatted address.
		if (mSearchResult == null)
		{
			mTextView.setText(mSearchText);
		}
		else
		{
			String formattedAddress = AddressSupport.formatAddressOnOneLine(mSearchResult);
			mTextView.setText(formattedAddress);
		}
		// Restores the stored hint, replacing the waiting hint set by startSearch.
		mTextView.setHint(mHint);
	}
	
	protected void assignSearchText()
	{
		// Called on focus loss and on the action key; an unchanged text keeps the current search
		// result.
		String text = mTextView.getText().toString();

		// If modified, invalidate old search result.
		if (!text.equals(mSearchText))
			mSearchResult = null;

		mSearchText = text;
	}

	public static String getCurrentLocationString()
	{
		return mmCurrentLocationString;
	}
	
	public void setADACMapsContext(ADACMapsContext adacMapsContext)
	{
		mADACMapsContext = adacMapsContext;
	}
	
	public ADACMapsContext getADACMapsContext()
	{
		return mADACMapsContext;
	}
	
	public void setParentFragment(BaseFragment fragment)
	{
		mParentFragment = fragment;
	}
	
	/**
	 * Clearing the result and refreshing the view happens before the checks, so an empty text or a
	 * vetoed search still leaves the field showing the new text without an old address.
	 */
	private void startSearch(String text, boolean addToHistory)
	{
		// Make sure that we are the active SearchBar.
		setActiveSearchBar(mADACMapsContext, SearchBar.this);
		
		mSearchText = text;
		mSearchResult = null;

		resetTextView(false);

		if ((mSearchText == null) || (mSearchText.length() == 0))
			return;
		
		if ((mDelegate != null) && !mDelegate.shouldStartSearch(SearchBar.this))
			return;

		if (mSearchText.equals(mmCurrentLocationString))
		{
			// It's current location, we can reverse-geocode immediately

			ADACMapsLocationManager locationManager =
					mADACMapsContext.getADACMapsLocationManager();
			
			// If the location status check fails the search stops here without showing a message
			// of its own.
			if (locationManager.checkLocationStatus() == false)
				return;

			Point location = locationManager.getLocationSu();
			if (location == null)
			{
				AlertDialogBuilder builder = new AlertDialogBuilder(mADACMapsContext);
				builder.setTitle("Fehler bei der Suche");
				builder.setMessage("Aktueller Standort kann nicht festgestellt werden.");
				builder.setPositiveButton("OK", null);
				builder.show();
				return;
			}

			mLocator = new ReverseLocator(mADACMapsContext, location);
			mTextView.setText("");
			mTextView.setHint("Bitte warten ...");

			// Current-location results are never added to the search history.
			mAddToHistory = false;
			mLocator.setDelegate(SearchBar.this);
			mLocator.setDontSendStatisticsRequests(mDontSendStatisticsRequests);
			mLocator.start();
		}
		else
		{
			// It's an entered address, we need to forward-geocode first

			mLocator = new ForwardLocator(mADACMapsContext, mSearchText);
			mTextView.setText("");
			mTextView.setHint("Bitte warten ...");

			mAddToHistory = addToHistory;
			
			// The geocoding mode name depends only on mUseRouteGeocoding: MAPS_RoutingEU when it
			// is true, MAPS_ZielsucheEU otherwise.
			String tms = (mUseRouteGeocoding ?
					"MAPS_RoutingEU" :
					"MAPS_ZielsucheEU");
			((ForwardLocator) mLocator).setGeocodingMode(tms);
			
			mLocator.setDelegate(SearchBar.this);
			mLocator.setDontSendStatisticsRequests(mDontSendStatisticsRequests);
			mLocator.start();
		}
	}

	public void startSearch(String text)
	{
		startSearch(text, true);
	}
	
	public void reverseLocateCurrentLocation()
	{
		startSearch(mmCurrentLocationString);
	}

	/**
	 * The text view is reset only if a request was pending, so that the waiting hint and empty
	 * text are replaced; both popups are closed in every case.
	 */
	public void cancelSearch()
	{
		if (mLocator != null)
		{
			cancelRequest();
			resetTextView(false);
		}

		if (mPopupWindow != null)
		{
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		
		dismissSpecialOptionsDialog();
	}

	protected void cancelRequest()
	{
		if (mLocator != null)
		{
			mLocator.cancel();
			mLocator = null;
		}
	}
	
	protected BaseAdapter createSpecialOptionsAdapter(ListView listViewInPopup)
	{
		// The order of these four entries must match the positions 0 to 3 handled in
		// createSpecialOptionsClickListener.
		String[] options = {mmCurrentLocationString, "Favoriten", "Zuletzt gesucht", "Kontakte"};
		return new ArrayAdapter<String>(mADACMapsContext, R.layout.searchbar_specialoptions_item, options)
		{
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				String text = getItem(position);
				
				View view = null;
				// Any convertView that is not a LinearLayout is not reused and a new row is
				// inflated instead.
				if ((convertView instanceof LinearLayout) == false)
				{
					LayoutInflater inflater = LayoutInflater.from(mADACMapsContext);
					view = inflater.inflate(R.layout.searchbar_specialoptions_item,
						null);

					// Remove the background when the item is not shown in a popup list.
					if (listViewInPopup == null)
						view.setBackground(null);
				}
				else
					view = convertView;

				TextView tv = (TextView) view.findViewById(R.id.SpecialOptionsTextView);
				tv.setText(text);

				// Each row gets its own click listener that calls the list's item click listener,
				// the one set in showSpecialOptionsPopup, with the row's position; rows built
				// without a list get no listener.
				if (listViewInPopup != null)
				{
					view.setOnClickListener(new OnClickListener()
					{						
						@Override
						public void onClick(View v)
						{
							// Forward the click to the list's item click listener.
							listViewInPopup.getOnItemClickListener().onItemClick(listViewInPopup,
								v, position, getItemId(position));
						}
					});
				}
				
				return view;
			}
		};
	}

	protected AdapterView.OnItemClickListener createSpecialOptionsClickListener()
	{
		AdapterView.OnItemClickListener itemListener =
		new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{   
			    // Closes any result list and the options popup before acting, so the chosen option
			    // starts from a state with no pending request.
			    cancelSearch();
			    dismissSpecialOptionsDialog();

				if (position == 0)
				// Current position
				{
					reverseLocateCurrentLocation();
				}
				else
				if (position == 1)
				// Bookmarks
				{
					BookmarksDialogFragment bookmarksFragment = new BookmarksDialogFragment();
					// Bookmark and history dialogs are started from the parent fragment when one
					// is set, so the result is delivered there; otherwise the ADACMapsContext
					// receives it.
					if (mParentFragment != null)
						mParentFragment.startDialogFragmentForResult(bookmarksFragment,
							"BookmarksDialogFragment",
							BaseActivity.REQUEST_CODE_BOOKMARKS);
					else
						mADACMapsContext.startDialogFragmentForResult(bookmarksFragment,
							"BookmarksDialogFragment",
							BaseActivity.REQUEST_CODE_BOOKMARKS);
				}
				else
				if (position == 2)
				// Last searches
				{
					HistoryDialogFragment historyFragment = new HistoryDialogFragment();
					if (mParentFragment != null)
						mParentFragment.startDialogFragmentForResult(historyFragment,
							"HistoryDialogFragment",
							BaseActivity.REQUEST_CODE_HISTORY);
					else
						mADACMapsContext.startDialogFragmentForResult(historyFragment,
							"HistoryDialogFragment",
							BaseActivity.REQUEST_CODE_HISTORY);
				}
				else
				if (position == 3)
				// Contacts
				{
					// Opens the system contact picker limited to postal addresses; the pick comes
					// back to the ADACMapsContext under REQUEST_CODE_CONTACTS.
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE);
					mADACMapsContext.startActivityForResult(intent, BaseActivity.REQUEST_CODE_CONTACTS);
				}
			}
		};
		
		return itemListener;
	}

	public void showSpecialOptionsPopup()
	{
        // CustomListView reports touch move events, which are used to hide the soft keyboard.
        final CustomListView listView = new CustomListView(mADACMapsContext);
        listView.setCacheColorHint(0xffffffff);
        listView.setAdapter(createSpecialOptionsAdapter(listView));
		listView.setScrollContainer(false);
		// Dragging the list hides the soft keyboard so that more rows become visible.
		listView.setOnTouchMoveEventListener(new OnTouchMoveEventListener()
		{
			public void onTouchMoveEvent(CustomListView view, MotionEvent ev)
			{
				InputMethodManager imm = (InputMethodManager) mADACMapsContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
			}	
		});
        listView.setDivider(new ColorDrawable(0xffdedede));
        // One density-independent pixel rounded to whole pixels, e.g. density 1.5 gives (int) 2.0
        // = 2 px and density 3.0 gives 3 px.
        listView.setDividerHeight((int) (getResources().getDisplayMetrics().density + 0.5f)); 
		
		mSpecialOptionsPopupWindow = new PopupWindow(listView);

		// Without a constraining view the list spans the window width; otherwise it runs from the
		// anchor's left edge to the constraining view's right edge.
		if (mConstrainingView == null)
			mSpecialOptionsPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		else
		{
			// Compute width and height
			int[] offset = new int[2];
			View anchor = (mPopUpAnchorView != null) ? mPopUpAnchorView : this;
			anchor.getLocationInWindow(offset);
			int[] constrainOffset = new int[2];
			mConstrainingView.getLocationInWindow(constrainOffset);
			
			mSpecialOptionsPopupWindow.setWidth(
				mConstrainingView.getWidth() - (offset[0] - constrainOffset[0]));
			mSpecialOptionsPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		// A non-focusable popup leaves focus and the keyboard with the EditText, so the user can
		// keep typing while the list is shown.
		mSpecialOptionsPopupWindow.setFocusable(false);
		// PopupWindow needs a background drawable for touches outside it to dismiss it.
		mSpecialOptionsPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mSpecialOptionsPopupWindow.setOutsideTouchable(true);

		mSpecialOptionsPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			public void onDismiss()
			{
				mSpecialOptionsPopupWindow = null;
			}
		});
		
		mSpecialOptionsPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		
		mSpecialOptionsPopupWindow.showAsDropDown((mPopUpAnchorView != null) ?
				mPopUpAnchorView : this, mPopUpOffsetX, mPopUpOffsetY);
		
		listView.setOnItemClickListener(createSpecialOptionsClickListener());
	}

	/**
	 * Clearing mLocator first marks the request as finished, so the resetTextView(true) call below
	 * does not try to cancel it.
	 */
	@Override
	public void processResult(AbstractLocator locator, JSONObject[] data)
	{
		mLocator = null;

		if (data.length == 0)
		// No result
		{
			resetTextView(false);
			AlertDialogBuilder builder = new AlertDialogBuilder(mADACMapsContext);
			builder.setTitle("Fehler bei der Suche");
			builder.setMessage("'" + mSearchText + "' konnte nicht gefunden werden.");
			builder.setPositiveButton("OK", null);
			builder.show();
		}
		else
		if (data.length == 1)
		// Exactly one result
		{
			mSearchResult = data[0];
			// A reverse geocoding result has no typed text behind it, so the formatted address
			// becomes the search text.
			if (locator instanceof ReverseLocator)
				mSearchText = AddressSupport.formatAddressOnOneLine(mSearchResult);
			
			if (mAddToHistory)
				addResultToHistory();
			
			resetTextView(true);			
			if (mDelegate != null)
				mDelegate.searchResultAvailable(SearchBar.this);
		}
		else
		// Multiple results
		{
			// With several results the field shows the search text again and the user chooses in
			// the result list.
			resetTextView(false);
			showResultList(locator, data);
		}
	}

	protected BaseAdapter createResultListAdapter(JSONObject[] data)
	{
		return new ArrayAdapter<JSONObject>(mADACMapsContext, R.layout.searchbar_item, data)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView textView;
				// Any recycled row is assumed to be the TextView inflated from searchbar_item.
				if (convertView != null)
					textView = (TextView) convertView;
				else
				{
					LayoutInflater inflater = LayoutInflater.from(mADACMapsContext);
					textView = (TextView) inflater.inflate(R.layout.searchbar_item, null);
				}

				JSONObject result = getItem(position);
				// DisplayHTML, when present, is shown with each <strong> pair turned into a bold
				// span; rows without it fall back to the formatted address.
				String displayText = result.optString("DisplayHTML", null);
				if (displayText != null)
				{
					ArrayList<Integer> startPositions = new ArrayList<Integer>();
					ArrayList<Integer> stopPositions = new ArrayList<Integer>();

					int pos = -1;
					// Each pass strips the first tag pair and records its span in the stripped
					// text. Example: "ab<strong>cd</strong>e" has pos 2 and len2 12, giving span 2
					// to 12 - 8 = 4 over "cd" in "abcde". A closing tag that is missing or comes
					// before the opening one ends the loop, leaving the remaining tags as text.
					while ((pos = displayText.indexOf("<strong>")) != -1)
					{
						int len2 = displayText.indexOf("</strong>");
						if (len2 == -1 || len2 < pos)
							break;
						startPositions.add(pos);
						stopPositions.add(len2 - "<strong>".length());
						displayText = displayText.substring(0, pos) + 
								displayText.substring(pos + "<strong>".length(), len2) + 
								displayText.substring(len2 + "</strong>".length());
					}
					SpannableStringBuilder ssb = new SpannableStringBuilder(displayText);
					for (int i = 0; i < startPositions.size(); ++i)
						ssb.setSpan(new StyleSpan(Typeface.BOLD), startPositions.get(i), stopPositions.get(i), 0);

					textView.setText(ssb);
				}
				else
				{
					String formattedAddress = AddressSupport.formatAddressOnOneLine(result);
					textView.setText(formattedAddress);
				}

				return textView;		
			}
		};
	}
	
	protected AdapterView.OnItemClickListener createResultListClickListener(final AbstractLocator locator)
	{
		AdapterView.OnItemClickListener itemListener =
		new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
                // The chosen JSONObject comes straight from the adapter's data array.
                mSearchResult = (JSONObject) parent.getItemAtPosition(position);
                if (locator instanceof ReverseLocator)
				{
            		mSearchText = AddressSupport.formatAddressOnOneLine(mSearchResult);
				}
			
				if (mAddToHistory)
					addResultToHistory();
			
            	// Cancels any request that is still pending and shows the chosen address.
            	resetTextView(true);
            	
				if (mPopupWindow != null)
				{
					// Dismissing runs the popup's dismiss listener, which calls
					// resetTextView(false) once more, now with the chosen result in place.
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
				
            	if (mDelegate != null)
            		mDelegate.searchResultAvailable(SearchBar.this);
            }
        };
		
		return itemListener;
	}
	
	protected void showResultList(AbstractLocator locator, JSONObject[] data)
	{
        ListView listView = new ListView(mADACMapsContext);
        listView.setCacheColorHint(0xffffffff);
        listView.setAdapter(createResultListAdapter(data));
		
        mPopupWindow = new PopupWindow(listView);
		// Without a constraining view the list fills the window; otherwise it fills the
		// constraining view from the anchor's left edge and from below the anchor.
		if (mConstrainingView == null)
			mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		else
		{
			// Compute width and height
			int[] offset = new int[2];
			View anchor = (mPopUpAnchorView != null) ? mPopUpAnchorView : this;
			anchor.getLocationInWindow(offset);
			int[] constrainOffset = new int[2];
			mConstrainingView.getLocationInWindow(constrainOffset);
			
			mPopupWindow.setWidth(mConstrainingView.getWidth() - (offset[0] - constrainOffset[0]));
			// Example: constraining view 1800 px high at window y 100, anchor at y 300 and 120 px
			// high, gives 1800 - ((300 - 100) + 120) = 1480 px.
			mPopupWindow.setHeight(mConstrainingView.getHeight() -
				((offset[1] - constrainOffset[1]) + anchor.getHeight()));
		}
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0xffffffff));
		// Unlike the options popup this one takes focus, so the list gets the keys and the
		// keyboard is not kept for the field.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			// Runs on every dismissal, whether by selection, by cancelSearch or by the system, so
			// the field never keeps its empty waiting state.
			public void onDismiss()
			{
				// Reset the TextView's content when the popup is dismissed.
				resetTextView(false);
			}
		});
		
		mPopupWindow.showAsDropDown((mPopUpAnchorView != null) ? mPopUpAnchorView : this,
			mPopUpOffsetX, mPopUpOffsetY);
		
		listView.setOnItemClickListener(createResultListClickListener(locator));
	}
	
	@Override
	public void processError(AbstractLocator locator, Exception e)
	{
		// Clearing mLocator first marks the request as finished, as in processResult; the waiting
		// hint is then replaced before the error dialog is shown.
		mLocator = null;
		resetTextView(false);
		AlertDialogBuilder builder = new AlertDialogBuilder(mADACMapsContext);
		builder.setTitle("Fehler bei der Suche");
		builder.setMessage("Server-Fehler");
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	private Runnable mSoftKeyboardRunnable = new Runnable()
	{
		public void run()
		{
			Configuration config = mADACMapsContext.getResources().getConfiguration();
			// The soft keyboard is only requested when the configuration reports no hardware keys.
			if (config.keyboard == Configuration.KEYBOARD_NOKEYS)
			{
				InputMethodManager imm = (InputMethodManager) mADACMapsContext.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mTextView, 0);
			}
		}
	};

	private void addResultToHistory()
	{
		// Entries have the form {"name": label, "address": result}, the same form
		// persistentEntryChosen reads back.
		ArrayList<JSONObject> history =
				History.loadHistory(mADACMapsContext);

		JSONObject historyEntry = new JSONObject();
		String label = mSearchResult.optString("Label", null);
		// The result's Label is preferred; if it is missing or empty the search text is used, and
		// a null search text becomes "".
		if ((label == null) || (label.length() == 0))
		{
			label = mSearchText;
			if (label == null)
				label = "";
		}
		try
		{
			historyEntry.put("name", label);
			historyEntry.put("address", mSearchResult);
		}
		catch (JSONException e)
		{
			// If the entry cannot be built, the history is left unchanged and not saved.
			return;
		}
		
		// Add entry on top of the list
		history.add(0, historyEntry);

		// Do not store more than 100 entries
		while (history.size() > 100)
			history.remove(history.size() - 1);

		History.saveHistory(mADACMapsContext, history);
	}
	
	/**
	 * Clears the field as well as dismissing, so a later
	 * isActiveSearchBarSpecialOptionsPopupVisible call returns false even if the dismiss listener
	 * has not run.
	 */
	private void dismissSpecialOptionsDialog()
	{
		if (mSpecialOptionsPopupWindow != null)
		{
			mSpecialOptionsPopupWindow.dismiss();
			mSpecialOptionsPopupWindow = null;
		}
	}
	
	/**
	 * Keys are prefix plus searchText, searchResult and searchOptions; null values remove their
	 * key, so loadState reads them back as null.
	 */
	public void saveState(SharedPreferences.Editor editor, String prefix)
	{
		editor.putString(prefix + "searchText", mSearchText);
		String key = prefix + "searchResult";
		if (mSearchResult == null)
			editor.remove(key);
		else
			editor.putString(key, mSearchResult.toString());
		key = prefix + "searchOptions";
		if (mSearchOptions == null)
			editor.remove(key);
		else
			editor.putString(key, mSearchOptions.toString());
	}
	
	public void loadState(SharedPreferences prefs, String prefix)
	{	
		// A missing text key yields ""; a missing or unparsable result or options key yields null,
		// with the parse error only logged.
		mSearchText = prefs.getString(prefix + "searchText", "");
		
		String jsonString = prefs.getString(prefix + "searchResult", null);
		if (jsonString == null)
			mSearchResult = null;
		else
		{
			try
			{
				mSearchResult = new JSONObject(jsonString);
			}
			catch (JSONException je)
			{
				Log.e("map", "Cannot load previous search result", je);
				mSearchResult = null;
			}
		}

		jsonString = prefs.getString(prefix + "searchOptions", null);
		if (jsonString == null)
			mSearchOptions = null;
		else
		{
			try
			{
				mSearchOptions = new JSONObject(jsonString);
			}
			catch (JSONException je)
			{
				Log.e("map", "Cannot load previous search options", je);
				mSearchOptions = null;
			}
		}
		
		// Shows the restored text or address without cancelling anything, since no request belongs
		// to restored state.
		resetTextView(false);
	}
	
	/**
	 * Takes a stored entry with an "address" object, as written by addResultToHistory; entries
	 * without one are ignored. A missing Label gives an empty search text.
	 */
	public void persistentEntryChosen(JSONObject entry)
	{
		JSONObject searchResult = entry.optJSONObject("address");
		if (searchResult != null)
		{
			mSearchResult = searchResult;
			mSearchText = searchResult.optString("Label");
			resetTextView(true);
			if (mDelegate != null)
			{
				if (mDelegate.shouldStartSearch(SearchBar.this))
					mDelegate.searchResultAvailable(SearchBar.this);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Disabling cancels any pending search and closes both popups before the field is
		// disabled.
		if (enabled == false)
			cancelSearch();
		mTextView.setEnabled(enabled);
	}
}
