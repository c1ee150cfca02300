/*
 * Lists the subcategories of one POI category as checkable rows, where the parent ID and the title
 * come from the fragment arguments. A tap anywhere on a row flips that row's checkbox. Going to
 * the background sets a flag, and the next return to the foreground uses it to refresh the adapter
 * once. When the view is destroyed, the adapter's own cleanup runs before the base class.
 */
package com.garteren.android.adacmap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.adapter.POICategoriesAdapterBase;
import com.garteren.android.adacmap.adapter.POISubCategoriesAdapter;

public class SinglePOICategoryFragment extends POISelectionFragment {
	
	/**
	 * Set in onEnterBackground and cleared on the next onEnterForeground, so each refresh follows
	 * a stay in the background.
	 */
	private boolean mNeedRefreshOnResume = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.poicategory_list, container, false);
		
		// The arguments must be set and hold both keys; a missing bundle would throw here.
		Bundle bundle = getArguments();
		String parentID = bundle.getString("com.garteren.android.adacmap.PARENTID");
		setTitle(bundle.getString("com.garteren.android.adacmap.TITLE")); 
					
        POISubCategoriesAdapter adapter = new POISubCategoriesAdapter(getActivity(), this, parentID);
		
		ListView listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
				// Flips the row's checkbox, so a tap on the text acts like a tap on the box.
				checkBox.setChecked(!checkBox.isChecked());
			}				
		});
		
		return mView;
	}
	
	@Override
	public void onEnterForeground() {
		super.onEnterForeground();
		
		if (mNeedRefreshOnResume) {
			mNeedRefreshOnResume = false;
			// The adapter is fetched from the list again rather than kept in a field.
			POICategoriesAdapterBase adapter = (POICategoriesAdapterBase)((ListView)findViewById(R.id.list)).getAdapter();
			adapter.refresh(true);
		}
	}

	@Override
	public void onEnterBackground() {
		// The flag is set before the base class handles the background event.
		mNeedRefreshOnResume = true;
		
		super.onEnterBackground();
	}
	
	@Override
	public void onDestroyView() {
		POICategoriesAdapterBase adapter = (POICategoriesAdapterBase)((ListView)findViewById(R.id.list)).getAdapter();
		// Runs while the list still exists, before the base class tears the view down.
		adapter.onDestroyView();
		
		super.onDestroyView();
	}	

}
