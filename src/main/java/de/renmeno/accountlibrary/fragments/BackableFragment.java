package de.renmeno.accountlibrary.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base of the account screens that are stacked over the login screen and handle the back button
 * themselves.
 */
public abstract class BackableFragment extends Fragment {

    /**
     * Called when the user presses back while this screen is shown.
     */
    public abstract void onBackButtonPressed();
}
