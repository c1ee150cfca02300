/*
 * Shows only the plain simpleview layout, keeping the inflated view in mView.
 */
package com.garteren.android.adacmap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteren.android.adacmap.R;

public class SimpleFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.simpleview, container, false);
		
		return mView;
	}
}
