/*
 * Common base for the app's content fragments, giving them navigation between fragments, result
 * passing and foreground tracking. startFragmentInternal makes this fragment the new fragment's
 * target and, for BaseFragment children, copies the request code, result flag and container id. It
 * then adds the new fragment to the back stack of whichever fragment manager
 * getResponsibleFragmentManager picks. When a child started for a result detaches, its stored
 * result code goes back along the same target or host link to the parent fragment, host dialog or
 * MainActivity. Subclasses inflate into mView and override onFragmentResult and stopRequests.
 */
package com.garteren.android.adacmap.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.activity.BaseActivity;
import com.garteren.android.adacmap.activity.MainActivity;
import com.garteren.android.adacmap.dialogfragments.BaseDialogFragment;
import com.garteren.android.adacmap.dialogfragments.FragmentHostDialogFragment;
import com.garteren.android.adacmap.widget.SearchBar;

public class BaseFragment extends Fragment {
    /**
     * Starts false; only onEnterForeground sets it, and onDetach clears it through
     * onEnterBackground.
     */
    private boolean mInForeground;
    /**
     * When true, onDetach delivers mRequestCode and mResultCode via sendResult.
     */
    private Boolean mStartForResult = false;
    private Boolean mMenuInvoked = false;
    private int mRequestCode = 0;
    private int mResultCode = 0;
    private String mTitle;
    private View mActionBarCustomView;
    private Fragment mHostFragment;
    /**
     * Container id for further fragments; 0 means none was set, and R.id.FragmentContainer is used
     * instead.
     */
    private int mHostViewId = 0;

    /** inflated view */
    protected View mView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        GlobalResources gr = GlobalResources.getGlobalResources();
        // Paired with stopFragment in onStop, which runs before super.onStop.
        gr.startFragment(this);
    }

    @Override
    public void onStop() {
        GlobalResources gr = GlobalResources.getGlobalResources();
        gr.stopFragment(this);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A target set by startFragmentInternal takes precedence; the host fragment is only the
     * fallback.
     */
    protected Fragment getTargetOrHostFragment() {
        Fragment targetFragment = getTargetFragment();

        if (targetFragment != null) {
            return targetFragment;
        }

        return mHostFragment;
    }

    /**
     * Searches mView, so it only works after a subclass has assigned mView in onCreateView.
     */
    protected View findViewById(int id) {
        return mView.findViewById(id);
    }

    /**
     * Fragment's own title
     * @param title
     */
    public void setTitle(String title) {
        mTitle = title;

        // The title is always stored, but it is only pushed to a bar while the view exists.
        if (getView() != null) {
            // is visible

            if (mHostFragment instanceof FragmentHostDialogFragment) {
                // the dialog decides, this fragment shows its title
                ((FragmentHostDialogFragment) mHostFragment).setActionBarCustomTitle(title);
            }
            else {
                // we decide itself
                BaseActivity activity = (BaseActivity) getActivity();
                // Keeps a fragment lying beneath another one from overwriting the visible title.
                if (activity.getTopBackstackFragment() == this) {
                    // only if this fragment is on top of the back stack
                    activity.setActionBarCustomTitle(title);
                }
            }
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void setActionBarCustomView(View view) {
        mActionBarCustomView = view;
    }

    public View getActionBarCustomView() {
        return mActionBarCustomView;
    }

    public void setMenuInvoked(boolean menuInvoked) {
        mMenuInvoked = menuInvoked;
    }

    public Boolean wasMenuInvoked() {
        return mMenuInvoked;
    }

    public void setStartForResult(boolean startForResult) {
        this.mStartForResult = startForResult;
    }

    public boolean getStartForResult() {
        return mStartForResult;
    }

    public void setRequestCode(int requestCode) {
        this.mRequestCode = requestCode;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    /**
     * Only stored here; the code reaches the parent in onDetach, and only when the fragment was
     * started for a result.
     */
    public void setResult(int resultCode) {
        this.mResultCode = resultCode;
    }

    public void setHostViewId(int hostViewId) {
        this.mHostViewId = hostViewId;
    }

    public int getHostViewId() {
        return mHostViewId;
    }

    public void setHostFragment(Fragment hostFragment) {
        this.mHostFragment = hostFragment;
    }

    public Fragment getHostFragment() {
        return mHostFragment;
    }

    public void startFragment(Fragment fragment, String tag) {
        // With no host view id, a fragment started from here goes into R.id.FragmentContainer.
        int viewId = mHostViewId != 0 ? mHostViewId : R.id.FragmentContainer;
        startFragmentInternal(viewId, fragment, tag, false, 0);
    }

    public void startFragment(int viewId, Fragment fragment, String tag) {
        startFragmentInternal(viewId, fragment, tag, false, 0);
    }

    public void startFragmentForResult(Fragment fragment, String tag, int requestCode) {
        int viewId = mHostViewId != 0 ? mHostViewId : R.id.FragmentContainer;
        startFragmentInternal(viewId, fragment, tag, true, requestCode);
    }

    public void startFragmentForResult(int viewId, Fragment fragment, String tag, int requestCode) {
        startFragmentInternal(viewId, fragment, tag, true, requestCode);
    }

    /**
     * Follows the target/host chain up to a FragmentHostDialogFragment; uses its child
     * fragment manager if found, otherwise the activity's fragment manager.
     */
    private FragmentManager getResponsibleFragmentManager() {
        Fragment fragment = getTargetOrHostFragment();

        // Walks target links, falling back to host links, upward until a
        // FragmentHostDialogFragment or the end of the chain is reached; links that are not
        // BaseFragment can only be followed through their target.
        while (fragment != null && fragment instanceof FragmentHostDialogFragment == false) {
            if (fragment instanceof BaseFragment) {
                fragment = ((BaseFragment) fragment).getTargetOrHostFragment();
            }
            else {
                // following target
                fragment = fragment.getTargetFragment();
            }
        }

        if (fragment instanceof FragmentHostDialogFragment) {
            FragmentHostDialogFragment fragmentHostDialogFragment = (FragmentHostDialogFragment) fragment;
            return fragmentHostDialogFragment.getChildFragmentManager();
        }
        else {
            MainActivity mainActivity = (MainActivity) getActivity();
            return mainActivity.getSupportFragmentManager();
        }
    }

    private void startFragmentInternal(int viewId, Fragment fragment, String tag, boolean startForResult, int requestCode) {
        // Stops this fragment's requests before the new fragment covers it.
        stopRequests();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs this fragment's view to exist, since getView supplies the window token.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) fragment;
            baseFragment.setRequestCode(requestCode);
            baseFragment.setStartForResult(startForResult);
            baseFragment.setHostViewId(viewId);
        }

        // This back link is what the new fragment's getTargetOrHostFragment, finish and sendResult
        // follow.
        fragment.setTargetFragment(this, 0);

        FragmentManager fragmentManager = getResponsibleFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The new fragment is added rather than replacing this one, so this fragment stays
        // underneath; the back stack entry is named by the tag.
        transaction.add(viewId, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Under a host dialog, finishing clears that dialog's whole back stack; under another
     * fragment, only the top entry is popped; with no target or host, MainActivity clears its back
     * stack.
     */
    protected void finish() {
        Fragment targetOrHost = getTargetOrHostFragment();

        if (targetOrHost != null) {
            if (targetOrHost instanceof FragmentHostDialogFragment) {
                ((FragmentHostDialogFragment) targetOrHost).clearFragmentBackStack();
            }
            else {
                // remove this fragment from the back stack
                getResponsibleFragmentManager().popBackStack();
            }
        }
        else {
            ((MainActivity) getActivity()).clearFragmentBackStack();
        }
    }

    protected void sendResult() {
        Fragment targetOrHostFragment = getTargetOrHostFragment();

        // A target of any other type gets no result.
        if (targetOrHostFragment != null) {
            if (targetOrHostFragment instanceof BaseFragment) {
                BaseFragment targetFragment = (BaseFragment) targetOrHostFragment;
                targetFragment.onFragmentResult(mRequestCode, mResultCode);
            }
            else if (targetOrHostFragment instanceof FragmentHostDialogFragment) {
                FragmentHostDialogFragment targetDialogFragment = (FragmentHostDialogFragment) targetOrHostFragment;
                targetDialogFragment.onFragmentResult(mRequestCode, mResultCode);
            }
        }
        else {
            ((MainActivity) getActivity()).onFragmentResult(mRequestCode, mResultCode);
        }
    }

    @Override
    public void onDetach() {
        // Goes to the background first, so requests stop before the result is delivered.
        onEnterBackground();

        if (mStartForResult) {
            sendResult();
        }

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard and clears the active search bar before the view goes away.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // reset the active search bar
        ADACMapsContext context = (ADACMapsContext) getActivity();
        SearchBar.setActiveSearchBar(context, null);

        super.onDestroyView();
    }

    public void onEnterBackground() {
        // Repeated calls are ignored, so stopRequests runs once per foreground period.
        if (!mInForeground) {
            System.out.println("--- Fragment was already in background, ignored.");
            return;
        }

        mInForeground = false;
        stopRequests();
    }

    public void onEnterForeground() {
        if (mInForeground) {
            System.out.println("--- Fragment was already in foreground, ignored.");
            return;
        }

        mInForeground = true;
    }

    public boolean isInForeground() {
        return mInForeground;
    }

    public void startDialogFragmentForResult(BaseDialogFragment fragment, String tag, int requestCode) {
        // Links the dialog to this fragment, then lets MainActivity show it with the request code.
        fragment.setExecutingFragment(this);

        ((MainActivity) getActivity()).startDialogFragmentForResult(fragment, tag, requestCode);
    }

    /**
     * Empty hook called by a child fragment's sendResult; subclasses override it to react to the
     * result.
     */
    public void onFragmentResult(int requestCode, int resultCode) {

    }

    /**
     * Empty hook called before another fragment is started and when this fragment enters the
     * background.
     */
    protected void stopRequests() {

    }
}
