/*
 * Dialog button handler that opens the FCD settings through MainActivity.startFCDSettings,
 * whichever button index is clicked.
 */
package com.garteren.android.adacmap.activity;

import android.content.DialogInterface;

class FcdSettingsClickListener implements DialogInterface.OnClickListener
{
	final MainActivity mainActivity;
	
	FcdSettingsClickListener(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		mainActivity.startFCDSettings();
	}
}
