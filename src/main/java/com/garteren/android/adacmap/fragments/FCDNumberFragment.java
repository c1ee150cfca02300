/*
 * Lets the user view and edit a number kept in the default shared preferences under "fcdNumber".
 * The field is filled from preferences when the view is created. Save writes the text back,
 * notifies the global resources and closes the screen. A link opens the registration URL from the
 * URL manager in an external app when that URL is known.
 */
package com.garteren.android.adacmap.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.R;

public class FCDNumberFragment extends BaseFragment
{
    private EditText mFCDNumberEditText;
    private View mTopBarView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fcd_number_fragment, container, false);
        setTitle("Staumeldernummer");

        mFCDNumberEditText = (EditText)findViewById(R.id.FCDNumberEditText);

        Button saveButton = (Button)mView.findViewById(R.id.SaveButton);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Saving happens before finish, so the value is written and the change announced
                // before the screen closes.
                saveSettings();
                finish();
            }
        });

        TextView number = (TextView)findViewById(R.id.FCDNumberLink);
        number.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String url = GlobalResources.getGlobalResources().getURLManager().getString("fcd-registration");
                // With no registration URL known yet, the tap does nothing.
                if (url != null)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        });

        loadSettings();

        return mView;
    }

    private void loadSettings()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Shows an empty field when no number has been saved.
        mFCDNumberEditText.setText(sharedPreferences.getString("fcdNumber", ""));
    }

    private void saveSettings()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.putString("fcdNumber", mFCDNumberEditText.getText().toString());
        sharedPrefsEditor.apply();
        // Called after apply, so listeners reading preferences see the new value in memory.
        GlobalResources.getGlobalResources().fcdSettingsChanged();
    }
}
