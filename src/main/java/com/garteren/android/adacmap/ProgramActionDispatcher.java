/*
 * Forwards selection changes of program action sub categories to a single listener and answers
 * whether a given program action is currently selected.
 */
package com.garteren.android.adacmap;

import com.garteren.android.adacmap.activity.ADACMapsContext;

public class ProgramActionDispatcher {
	public interface OnProgramActionActivatedListener {
		public void onProgramActionActivatedListener(String category, String id, boolean activated);
	}
	
	private ADACPOISubCategory[] mProgramActionCategories;
	
	OnProgramActionActivatedListener mOnProgramActionActivatedListener = null;
	
	/**
	 * Registers a forwarding callback on each program action; the listener field is read when an
	 * event arrives, so it can be set after construction.
	 */
	public ProgramActionDispatcher(ADACMapsContext context) {
		mProgramActionCategories = POICategories.getProgramActionCategories(context);
		
		// receive program action notifications
		for (ADACPOISubCategory subCategory : mProgramActionCategories) {
			if (subCategory instanceof ADACProgramActionCategory) {
				((ADACProgramActionCategory)subCategory).setOnSelectionChangedListener(new ADACProgramActionCategory.OnSelectionChangedListener() {
					@Override
					public void onSelectionChanged(ADACProgramActionCategory category) {
						if (mOnProgramActionActivatedListener != null) {
							mOnProgramActionActivatedListener.onProgramActionActivatedListener(category.getCategory(), category.getId(), category.getSelected());
						}
					}
				});
			}
		}
	}
	
	/**
	 * Replaces any earlier listener; null stops forwarding.
	 */
	public void setOnProgramActionActivationStateChangedListener(OnProgramActionActivatedListener listener) {
		mOnProgramActionActivatedListener = listener;
	}
	
	/**
	 * Linear search by category name and id; returns false when no program action matches.
	 */
	public boolean isProgramActionActivated(String category, String id) {
		for (ADACPOISubCategory subCategory : mProgramActionCategories) {
			if (subCategory instanceof ADACProgramActionCategory && subCategory.getCategory().equals(category) && subCategory.getId().equals(id)) {
				return subCategory.getSelected();
			}
		}
		
		return false;
	}
}
