/*
 * Shows four checkboxes, each tied to one setting held by the activity, which must implement
 * ADACMapsContext. Every checkbox listener passes a user change to the matching setter on the
 * activity. loadSettings then fills the boxes from the activity's current values while
 * mInternalChange is raised, so those programmatic setChecked calls are not written back as if the
 * user had made them. Because the listeners are registered before loadSettings runs, the flag is
 * the only thing that stops that echo.
 */
package com.garteren.android.adacmap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;

public class SettingsFragment extends BaseFragment {
	
	private CheckBox mShowScaleCheckBox;
	private CheckBox mDisableIdleTimerCheckBox;
	private CheckBox mEnableFlexibleZoomCheckBox;
	private CheckBox mEnablePersistentStateCheckBox;
	/**
	 * True only inside loadSettings; while it is set, every listener ignores checkbox changes.
	 */
	private boolean mInternalChange = false; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.settings_fragment, container, false);
		
		setTitle("Einstellungen");
		
		mShowScaleCheckBox = (CheckBox)  findViewById(R.id.ShowScaleCheckBox);
		mDisableIdleTimerCheckBox = (CheckBox)  findViewById(R.id.DistableIdleTimerCheckBox);
		mEnableFlexibleZoomCheckBox = (CheckBox)  findViewById(R.id.EnableFlexibleZoomCheckBox);
		mEnablePersistentStateCheckBox = (CheckBox)  findViewById(R.id.EnablePersistentStateCheckBox);
		
		// Each of the four listeners follows the same pattern: it skips internal changes and
		// otherwise passes the new state straight to the activity.
		mShowScaleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!mInternalChange) {
					((ADACMapsContext)getActivity()).setScaleViewVisible(isChecked);
				}				
			}
		});
		
		mDisableIdleTimerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!mInternalChange) {
					((ADACMapsContext)getActivity()).setIdleTimerDisabled(isChecked);
				}				
			}
		});
		
		mEnableFlexibleZoomCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mInternalChange) {
                    ((ADACMapsContext)getActivity()).setFlexibleZoomEnabled(isChecked);
                }             
            }
        });
		
		mEnablePersistentStateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mInternalChange) {
                    ((ADACMapsContext)getActivity()).setPersistentStateEnabled(isChecked);
                }             
            }
        });
		
		// Runs after the listeners exist, so it relies on mInternalChange to keep them quiet.
		loadSettings();
		
		return mView;
	}
	
	private void loadSettings() {
		// Raised before any setChecked call, because setChecked fires the listener whenever the
		// state actually changes.
		mInternalChange = true;
				
		mShowScaleCheckBox.setChecked(((ADACMapsContext)getActivity()).isScaleViewVisible());
		mDisableIdleTimerCheckBox.setChecked(((ADACMapsContext)getActivity()).isIdleTimerDisabled());
		mEnableFlexibleZoomCheckBox.setChecked(((ADACMapsContext)getActivity()).isFlexibleZoomEnabled());
		mEnablePersistentStateCheckBox.setChecked(((ADACMapsContext)getActivity()).isPersistentStateEnabled());
		
		// Must be cleared again, or later user clicks would be ignored.
		mInternalChange = false;
	}

}
