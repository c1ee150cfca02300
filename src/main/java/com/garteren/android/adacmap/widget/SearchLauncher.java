/*
 * A search bar whose text field never takes focus or typing; tapping it, or any focus request,
 * opens the search view in a dialog instead. launchSearchView checks the top-most fragment, so a
 * second search dialog is not stacked on one already showing a SearchViewFragment. Any other
 * FragmentHostDialogFragment on top is dismissed before the new dialog starts.
 */
package com.garteren.android.adacmap.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garteren.android.adacmap.activity.BaseActivity;
import com.garteren.android.adacmap.dialogfragments.FragmentHostDialogFragment;
import com.garteren.android.adacmap.fragments.SearchViewFragment;

public class SearchLauncher extends SearchBar {
    public SearchLauncher(Context context) {
        super(context);
    }

    public SearchLauncher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // With focus and the cursor turned off, taps go to the click listener below instead of
        // starting text input.
        mTextView.setFocusable(false);
        mTextView.setFocusableInTouchMode(false);
        mTextView.setCursorVisible(false);
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchBar.setActiveSearchBar(mADACMapsContext, null);

                if(mDelegate != null)
                    mDelegate.onSearchBarTapped(SearchLauncher.this);

                launchSearchView();
            }
        });
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        launchSearchView();
        // Returning false reports that this view did not take focus, even though the search view
        // was launched.
        return false;
    }

    private void launchSearchView() {
        Fragment topMostFragment = getADACMapsContext().getTopMostFragment();

        if(topMostFragment instanceof FragmentHostDialogFragment) {
            FragmentHostDialogFragment oldFragmentHostDialogFragment = (FragmentHostDialogFragment) topMostFragment;
            Fragment oldFragment = oldFragmentHostDialogFragment.getTopBackstackFragment();

            if(oldFragment instanceof SearchViewFragment)
                return;

            oldFragmentHostDialogFragment.dismiss();
        }

        // The launcher itself is passed to the new SearchViewFragment, and the dialog is started
        // with no specific request code.
        SearchViewFragment fragment = new SearchViewFragment(this);
        FragmentHostDialogFragment fragmentHostDialogFragment = new FragmentHostDialogFragment(fragment);

        getADACMapsContext().startDialogFragmentForResult(fragmentHostDialogFragment, "FragmentHostDialogFragment", BaseActivity.REQUEST_CODE_UNSPECIFIED);
    }
}
