/*
 * Shows a settings screen with two checkboxes: one turns traffic warnings on or off, the other
 * sets the ignore-distance option. loadSettings fills both checkboxes from
 * TrafficWarningHelperService after their listeners are attached. It raises mInternalChange
 * meanwhile so the listeners do not write settings or start or stop warnings. Changes made by the
 * user are saved through TrafficWarningHelperService right away. Turning warnings on starts them
 * only after the user dismisses a notice dialog.
 */
package com.garteren.android.adacmap.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.service.TrafficWarningHelperService;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;

/**
 * Allows the user to enable/activate traffic warnings
 */
public class TrafficWarningSettingsFragment
	extends BaseFragment
{
	private CheckBox mActivateTrafficWarningsCheckBox;
	private CheckBox mIgnoreDistanceCheckBox;
	/**
	 * True only while loadSettings sets the checkboxes, so both listeners ignore those
	 * programmatic changes.
	 */
	private boolean mInternalChange;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.trafficwarning_settings_fragment, container, false);
		setTitle("Gefahrenmeldungen");

		mActivateTrafficWarningsCheckBox = (CheckBox)findViewById(R.id.ActivateTrafficWarningsCheckBox);
		mIgnoreDistanceCheckBox = (CheckBox)findViewById(R.id.IgnoreDistanceCheckBox);

		mActivateTrafficWarningsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean checked)
			{
				if (!mInternalChange)
				{
					// Checking the box hides the ignore-distance checkbox, as does unchecking it.
					updateCheckBoxVisibility();
					
					final ADACMapsContext context = (ADACMapsContext)getActivity();
					// The preference is saved before any dialog appears, so it is stored even if
					// the dialog is never dismissed.
					TrafficWarningHelperService.setTrafficWarningsEnabled(context, checked);
					if (checked) {
						AlertDialogBuilder builder = new AlertDialogBuilder(context);
						builder.setTitle("Hinweis");
						builder.setMessage("Minütliche Abfrage von Gefahrenmeldungen in Ihrem Umkreis aktiviert.");
						builder.setPositiveButton("OK", null);
						AlertDialog dlg = builder.create();
						// The location status check and the start of warnings wait until the
						// notice is dismissed, whichever way it closes.
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
						{
							@Override
							public void onDismiss(DialogInterface arg0) 
							{
								context.getADACMapsLocationManager().checkLocationStatus();
								TrafficWarningHelperService.startTrafficWarnings(context, true);
							}
						});
						dlg.show();
					}
					else {
						TrafficWarningHelperService.stopTrafficWarnings(context);
					}
				}
			}
		});

		mIgnoreDistanceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (!mInternalChange)
				{
					ADACMapsContext context = (ADACMapsContext)getActivity();
					// Saves the option, restarts warnings so the new option takes effect, then
					// schedules a delayed refresh.
					TrafficWarningHelperService.setIgnoreDistance(context, isChecked);
					TrafficWarningHelperService.startTrafficWarnings(context, true);
					TrafficWarningHelperService.refreshTrafficWarningsDelayed(context);
				}
			}
		});

		// Runs after both listeners are set, which is why mInternalChange is needed to silence
		// them.
		loadSettings();

		return mView;
	}

	/**
	 * Updates the visibility of the sub-checkboxes
	 */
	private void updateCheckBoxVisibility()
	{
		// Sets the checkbox to GONE every time, whatever either checkbox's state.
		mIgnoreDistanceCheckBox.setVisibility(View.GONE);
	}

	/**
	 * Loads the stored settings into the checkboxes
	 */
	private void loadSettings()
	{
		mInternalChange = true;

		FragmentActivity act = getActivity();
		mActivateTrafficWarningsCheckBox.setChecked(TrafficWarningHelperService.trafficWarningsEnabled(act));
		mIgnoreDistanceCheckBox.setChecked(TrafficWarningHelperService.ignoreDistance(act));

		// Cleared before updateCheckBoxVisibility, which changes only visibility and so fires no
		// listener.
		mInternalChange = false;

		updateCheckBoxVisibility();
	}
}
