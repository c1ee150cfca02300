/*
 * Adds type-ahead searching to the search bar. Once the text stops changing for 300 ms, a
 * TypeAheadLocator is started for the current text, and its results go to an attached ListView, or
 * to the superclass display when none is set. Only one locator runs at a time through mLocator.
 * When a type-ahead result arrives it is shown and another request is tried at once to catch text
 * typed meanwhile, while mTypeAheadText stops a repeat of the same query.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garteren.android.adacmap.locating.AbstractLocator;
import com.garteren.android.adacmap.locating.ForwardLocator;
import com.garteren.android.adacmap.locating.ReverseLocator;
import com.garteren.android.adacmap.locating.TypeAheadLocator;

import org.json.JSONObject;

public class TypeAheadSearchBar extends SearchBar {
	private BaseAdapter mSpecialOptionsAdapter;
	private String mTypeAheadText;
	private AdapterView.OnItemClickListener mSpecialOptionsClickListener;
	private Handler mHandler = new Handler();
	private Runnable mTypeAheadRunnable = new Runnable() {
		@Override
		public void run() {
			makeTypeAheadRequest();
		}
	};
	private ListView mListView;
	private boolean mIgnoreTextChange;

	public TypeAheadSearchBar(Context context) {
		super(context);
	}

	public TypeAheadSearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListView(ListView listView) {
		mListView = listView;
		mSpecialOptionsAdapter = createSpecialOptionsAdapter(null);
		mSpecialOptionsClickListener = createSpecialOptionsClickListener();

		showSpecialOptions();
	}

	private void showSpecialOptions() {
		if(mListView == null)
			return;
		mListView.setAdapter(mSpecialOptionsAdapter);
		mListView.setOnItemClickListener(mSpecialOptionsClickListener);
	}

	@Override
	public void showSpecialOptionsPopup() {

	}

	private void makeTypeAheadRequest() {
		CharSequence seq = mTextView.getText();

		// Needs at least two characters and no running locator: "b" sends nothing, while "be"
		// starts a request unless "be" was the last answered query.
		if(mLocator != null || seq == null || seq.length() < 2)
			return;

		String query = seq.toString();

		// check if already sent query
		if(query.equals(mTypeAheadText))
			return;

		mAddToHistory = true;
		mLocator = new TypeAheadLocator(mADACMapsContext, query);
		mLocator.setDelegate(this);
		mLocator.start();
	}

	@Override
	protected void resetTextView(boolean makeTypeAheadRequest) {
		// Set around the reset so text changes it makes skip the type-ahead handling in
		// textChanged, which still runs the superclass step first.
		mIgnoreTextChange = true;
		super.resetTextView(makeTypeAheadRequest);
		mIgnoreTextChange = false;
	}

	@Override
	protected void textChanged(String text) {
		super.textChanged(text);

		if(mIgnoreTextChange)
			return;

		// if user is typing again
		if(mLocator instanceof ForwardLocator || mLocator instanceof ReverseLocator) {
			if(mLocator.isRunning())
				cancelRequest();
		}

		// While a forward or reverse locator is still assigned, typing starts no type-ahead
		// requests.
		if(mLocator instanceof ForwardLocator || mLocator instanceof ReverseLocator)
			return;

		assignSearchText();

		if(text == null || text.length() == 0) {
			cancelRequest();
			mTypeAheadText = null;
			showSpecialOptions();
		} else {
			// With a locator already running no timer is set, and the follow-up request in
			// processResult picks up the latest text. Each new change restarts the 300 ms wait.
			if(mLocator == null) {
				// delay the type ahead request while the user keeps typing
				mHandler.removeCallbacks(mTypeAheadRunnable);
				mHandler.postDelayed(mTypeAheadRunnable, 300);
			}
		}
	}

	@Override
	protected void showResultList(AbstractLocator locator, JSONObject[] results) {
		if(mListView == null)
			super.showResultList(locator, results);
		else {
			mListView.setAdapter(createResultListAdapter(results));
			mListView.setOnItemClickListener(createResultListClickListener(locator));
		}
	}

	@Override
	protected void cancelRequest() {
		// Also drops a pending delayed request, so the timer does not restart a cancelled search.
		mHandler.removeCallbacks(mTypeAheadRunnable);
		super.cancelRequest();
	}

	@Override
	public void processResult(AbstractLocator locator, JSONObject[] result) {
		// Cleared first so that, after a result of another kind, the next type-ahead request is
		// not skipped as a repeat.
		mTypeAheadText = null;

		if(locator instanceof TypeAheadLocator) {
			mTypeAheadText = ((TypeAheadLocator) locator).getQuery();
			mLocator = null;
			showResultList(locator, result);
			makeTypeAheadRequest();
		} else
			super.processResult(locator, result);
	}

	@Override
	public void processError(AbstractLocator locator, Exception exception) {
		// A failed type-ahead only frees mLocator, so a later text change or result can start a
		// new request.
		if(locator instanceof TypeAheadLocator)
			mLocator = null;
		else
			super.processError(locator, exception);
	}
}
