/*
 * Shows the login screen in a dialog for a LoginActivator caller. When the screen returns with the
 * login request code and an OK result, the stored handler is run.
 */
package com.garteren.android.adacmap.fragments;

import android.app.Activity;

import com.garteren.android.adacmap.LoginActivator;
import com.garteren.android.adacmap.activity.BaseActivity;
import com.garteren.android.adacmap.dialogfragments.FragmentHostDialogFragment;
import com.garteren.android.adacmap.util.MembershipUtil;

public class POISelectionFragment extends BaseFragment implements LoginActivator
{
    private MembershipUtil.LoginHandler mCurrentLoginHandler = null;

    
    @Override
    public void onFragmentResult(int requestCode, int resultCode)
    {
        if (mCurrentLoginHandler != null)
        {
            MembershipUtil.LoginHandler loginHandler = mCurrentLoginHandler;
            // Any result clears the stored handler. A cancelled login or a different request code
            // therefore drops it, and success() is never called for it.
            mCurrentLoginHandler = null;
            
            if (requestCode == BaseActivity.REQUEST_CODE_LOGIN)
            {
                // Returns from login screen
                if (resultCode == Activity.RESULT_OK)
                {
                    // User logged in successfully
                    loginHandler.success();
                }
            }
        }
    }
    
    
    /* Show login screen. For this we use a dialog, to not change the backstack
     * in a potential parent activity
     */
    @Override
    public void showLoginScreen(MembershipUtil.LoginHandler loginHandler)
    {
        mCurrentLoginHandler = loginHandler;
        
        LoginContainerFragment fragment = new LoginContainerFragment();
        // The login code is set on the inner fragment, while the dialog uses the unspecified code.
        // The handler is stored before the dialog starts, so it is in place when the result
        // arrives.
        fragment.setRequestCode(BaseActivity.REQUEST_CODE_LOGIN);
        fragment.setStartForResult(true);

        FragmentHostDialogFragment dialog = new FragmentHostDialogFragment(fragment);
        startDialogFragmentForResult(dialog, "FragmentHostDialogFragment", BaseActivity.REQUEST_CODE_UNSPECIFIED);
    }    

}
