/*
 * Binds two checkboxes to the stored traffic-scanner settings. loadSettings copies the stored
 * values into the boxes while mInternalChange is set, so the listeners ignore those programmatic
 * changes. User toggles then write preferences and tell GlobalResources to start, stop or
 * re-evaluate position sending. The second box is shown only while the first is checked, and a
 * button opens FCDStatisticsFragment.
 */
package com.garteren.android.adacmap.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.Statistics;

public class FCDSettingsFragment extends BaseFragment
{
    private CheckBox mSendPositionCheckBox;
    private CheckBox mOnlySendWithPowerCheckBox;

    
    /**
     * Unterdrückt die Listener, während die Checkboxen aus den Einstellungen gesetzt werden
     */
    private boolean mInternalChange = false;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fcd_settings_fragment, group, false);
        setTitle("StauScanner");
        
        mSendPositionCheckBox = (CheckBox)findViewById(R.id.SendPositionCheckBox);
        mOnlySendWithPowerCheckBox = (CheckBox)findViewById(R.id.OnlySendWithPowerCheckBox);

        mSendPositionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Only user clicks get past this check. During loadSettings the flag is true, so
                // restoring the stored state writes nothing and neither starts nor stops sending.
                if (!mInternalChange)
                {
                    updateCheckBoxVisibility();
                    
                    // The enabled flag and the -1 for fcdDialogCount go into one editor, so a
                    // single apply writes both together.
                    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    GlobalResources.setFCDEnabled(e, isChecked);
                    e.putInt("fcdDialogCount", -1);
                    e.apply();
    
                    if (isChecked)
                    {
                        // The location permission is requested before sending starts. The
                        // statistics call records the switch in either direction.
                        GlobalResources.getGlobalResources().requestLocationPermission();
                        GlobalResources.getGlobalResources().startFCD();
                        Statistics.sendStatisticsRequest(getActivity(), "EnableFCD");
                    }
                    else
                    {
                        GlobalResources.getGlobalResources().stopFCD();
                        Statistics.sendStatisticsRequest(getActivity(), "DisableFCD");
                    }
                }
            }
            
        });
        
        mOnlySendWithPowerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!mInternalChange)
                {
                    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    // The box reads as the opposite of the stored setting: checking it stores
                    // battery-only as false and unchecking it stores true. loadSettings applies
                    // the same negation when reading, so the two stay consistent.
                    GlobalResources.setBatteryOnlyFCDEnabled(e, !isChecked);
                    e.apply();
                 
                    // Update fcd state
                    GlobalResources.getGlobalResources().fcdSettingsChanged();
                }
            }
            
        });
        

        Button b = (Button)findViewById(R.id.FCDStatisticsButton);
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BaseFragment fragment = new FCDStatisticsFragment();
                startFragment(fragment, "FCDStatisticsFragment");
            }
            
        });
        
        loadSettings();

        return mView;
    }

    
    /**
     * Hides the power-only box entirely (GONE, so it takes no space) whenever position sending is
     * off.
     */
    private void updateCheckBoxVisibility()
    {
        boolean isChecked = mSendPositionCheckBox.isChecked();
        mOnlySendWithPowerCheckBox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
    
    
    private void loadSettings()
    {
        mInternalChange = true;
        mSendPositionCheckBox.setChecked(GlobalResources.isFCDEnabled(getActivity()));
        mOnlySendWithPowerCheckBox.setChecked(!GlobalResources.isBatteryOnlyFCDEnabled(getActivity()));
        mInternalChange = false;
        
        // Called explicitly because the listener that would normally update visibility is muted
        // while the boxes are being set.
        updateCheckBoxVisibility();
    }
    

}
