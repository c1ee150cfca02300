package com.garteren.android.adacmap.activity;

import android.content.DialogInterface;

/**
 * Dismiss also follows a cancel or back press, so the flag is cleared however the dialog closes.
 */
class ResetDontShowDialogListener implements DialogInterface.OnDismissListener
{
	final MainActivity mainActivity;
	
	ResetDontShowDialogListener(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface)
	{
		//Reset dont show this again value only when dialog has been dismissed.
		mainActivity.mDontShowDialogOnResume = false;
	}
}
