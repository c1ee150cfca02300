/*
 * Shows how many positions have been sent, read from the default shared preferences. The count is
 * re-read every 30 seconds through a Handler that reposts the same Runnable after each update. The
 * reset button zeroes the stored counters, and onDestroyView removes the pending callback so no
 * update runs after the view is gone.
 */
package com.garteren.android.adacmap.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garteren.android.adacmap.R;

public class FCDStatisticsFragment extends BaseFragment
{
    private TextView mStatisticsTextView;
    
    private Handler mHandler;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fcd_statistics_fragment, group, false);
        setTitle("Verkehrsdaten");
        
        mHandler = new Handler();
        
        mStatisticsTextView = (TextView)findViewById(R.id.FCDStatisticsTextView);
        Button resetButton = (Button)findViewById(R.id.FCDResetStatisticsButton);

        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor e = prefs.edit();
                e.putInt("fcdSentCount", 0);
                e.putInt("fcdErrorCount", 0);
                e.apply();
                
                // The pending update is removed first because updateStatistics posts a new one.
                // Without this, two refresh chains would run side by side and the text would
                // update twice as often.
                mHandler.removeCallbacks(mUpdateStatisticsRunnable);
                updateStatistics();
            }
        });

        updateStatistics();

        return mView;
    }

    
    @Override
    public void onDestroyView()
    {
        mHandler.removeCallbacks(mUpdateStatisticsRunnable);
        super.onDestroyView();
    }
    
    
    /**
     * Each call writes the text and schedules itself again after 30000 ms. One call therefore
     * starts a chain that runs until the callback is removed.
     */
    private void updateStatistics()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int sentCount = prefs.getInt("fcdSentCount", 0);
        
        mStatisticsTextView.setText("Gesendete Positionen: " + sentCount);

        // Anzeige regelmäßig aktualisieren
        mHandler.postDelayed(mUpdateStatisticsRunnable, 30000);
    }
    

    private Runnable mUpdateStatisticsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateStatistics();
        }
    };

}
