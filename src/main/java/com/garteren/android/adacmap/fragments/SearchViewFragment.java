/*
 * Runs a dedicated search screen for an existing search bar and hands the outcome back to that
 * bar. onCreateView builds a type-ahead bar in the action bar, copies the original bar's hint,
 * statistics and geocoding settings into it, and wires it to the fragment's list for suggestions.
 * When the new bar reports a result, or the bookmarks or history screen returns an entry through
 * the shared ActivityData, the text, result or entry is passed to the original bar and the
 * fragment closes. The original bar must be given in the constructor, because onCreateView reads
 * its settings.
 */
package com.garteren.android.adacmap.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.activity.ActivityData;
import com.garteren.android.adacmap.activity.BaseActivity;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.widget.CustomListView;
import com.garteren.android.adacmap.widget.OnTouchMoveEventListener;
import com.garteren.android.adacmap.widget.SearchBar;
import com.garteren.android.adacmap.widget.TypeAheadSearchBar;

import org.json.JSONObject;

public class SearchViewFragment extends BaseFragment implements SearchBar.SearchBarDelegate {
	
	/**
	 * Created in onCreateView and null before it, so the list's touch listener and onResume rely
	 * on the view having been built.
	 */
	private TypeAheadSearchBar mSearchBar;
	/**
	 * The bar that opened this screen; it is read during onCreateView and receives the final text,
	 * result or chosen bookmark or history entry.
	 */
	private SearchBar mOriginalSearchBar;
	private CustomListView mListView;
	
	////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////
	
	public SearchViewFragment(SearchBar searchBar) {
		mOriginalSearchBar = searchBar;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Lifecycle
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.searchview_fragment, container, false);	
		mListView = (CustomListView) view.findViewById(R.id.ListView);
        // Dragging the suggestion list hides the soft keyboard, using the new bar's window token.
        mListView.setOnTouchMoveEventListener(new OnTouchMoveEventListener() {
			@Override
			public void onTouchMoveEvent(CustomListView listView, MotionEvent event) {
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
                inputManager.hideSoftInputFromWindow(mSearchBar.getWindowToken(),0); 
			}
		});
        
        // Inflated without a parent because it goes into the action bar through
        // setActionBarCustomView rather than into this fragment's layout.
        View topBar = inflater.inflate(R.layout.searchview_fragment_topbar, null, false);
        // The spacer stays hidden on tablets and is shown only on phones.
        if (!AndroidUtil.isTablet(getActivity())) {
            topBar.findViewById(R.id.PhoneSpacer).setVisibility(View.VISIBLE);
        }
        
        mSearchBar = (TypeAheadSearchBar) topBar.findViewById(R.id.SearchBar);
        mSearchBar.setADACMapsContext((ADACMapsContext) getActivity());
        mSearchBar.setParentFragment(this);
        mSearchBar.setListView(mListView);
        // The three settings are copied so the new bar searches the same way as the bar it stands
        // in for.
        mSearchBar.setHint(mOriginalSearchBar.getHint());
        mSearchBar.setDontSendStatisticsRequests(mOriginalSearchBar.getDontSendStatisticsRequests());
        mSearchBar.setUseRouteGeocoding(mOriginalSearchBar.getUseRouteGeocoding());
        mSearchBar.setIsPartOfDedicatedDialog(true);
        // With this fragment as delegate, results and key presses come back to the callbacks
        // below.
        mSearchBar.setDelegate(this);
        
        Bitmap searchBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_action_search)).getBitmap();
        double scale = 0.8;
        // Shrinks the search icon to 80 percent, truncating each side; for example, a 48 by 48
        // pixel icon becomes 38 by 38, since 48 times 0.8 is 38.4.
        searchBitmap = Bitmap.createScaledBitmap(searchBitmap, (int)(scale * searchBitmap.getWidth()), (int)(scale * searchBitmap.getHeight()), true);
        mSearchBar.setRightDrawable(new BitmapDrawable(getResources(), searchBitmap));
        
        // Installed only after the bar is fully configured.
        setActionBarCustomView(topBar);
        
		return view;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Handling Fragment results
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onFragmentResult(int requestCode, int resultCode) {
		super.onFragmentResult(requestCode, resultCode);
		
		switch (requestCode) {
			// Bookmarks and history are handled the same way. Only on RESULT_OK is the shared activity
			// data taken and reset; it is then passed to the original bar, and this screen closes.
			case BaseActivity.REQUEST_CODE_BOOKMARKS:
				if (resultCode == Activity.RESULT_OK) {
					JSONObject result = (JSONObject)ActivityData.getAndResetActivityData();
					mOriginalSearchBar.persistentEntryChosen(result);
					finish();
				}
				break;
			case BaseActivity.REQUEST_CODE_HISTORY:
				if (resultCode == Activity.RESULT_OK) {
					JSONObject result = (JSONObject)ActivityData.getAndResetActivityData();
					mOriginalSearchBar.persistentEntryChosen(result);
					finish();
				}
				break;				
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Misc.
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Focus goes to the bar on each resume, including a return from the bookmarks or history
		// screen.
		mSearchBar.requestFocus();
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// SearchBarDelegate callbacks.
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void searchResultAvailable(SearchBar searchBar) {
		// The original bar takes both the text and the result from the new bar before this screen
		// closes.
		mOriginalSearchBar.copyTextAndResult(mSearchBar);
		finish();
	}

	/**
	 * These three callbacks are left empty, so tapping, typing and focus changes need nothing from
	 * this screen.
	 */
	@Override
	public void onSearchBarTapped(SearchBar searchBar) {		
	}

	@Override
	public void searchTextChanged(SearchBar searchBar) {		
	}

	@Override
	public void onTextViewFocusChange(SearchBar searchBar, boolean hasFocus) {	
	}

	@Override
	public boolean shouldStartSearch(SearchBar searchBar) {
		// Move focus away from the search bar to a dummy view.
		View focusThief = getView().findViewById(R.id.FocusThief);
		focusThief.requestFocus();
		
		// Returning true lets the search go ahead once focus has left the bar.
		return true;
	}
	
	@Override
	public void actionKeyPressed(SearchBar searchBar) {		
		// Starts a search with the current text on whichever bar sent the key.
		searchBar.startSearch(searchBar.getSearchText());
	}

}
