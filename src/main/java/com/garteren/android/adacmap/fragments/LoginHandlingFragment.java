/*
 * Opens the login screen inside a dialog. When the login fragment reports success under
 * LOGIN_REQUEST_CODE, it runs once the handler that showLoginScreen saved.
 */
package com.garteren.android.adacmap.fragments;

import android.app.Activity;

import com.garteren.android.adacmap.activity.BaseActivity;
import com.garteren.android.adacmap.dialogfragments.FragmentHostDialogFragment;
import com.garteren.android.adacmap.util.MembershipUtil;

public class LoginHandlingFragment extends BaseFragment
{
    private static final int LOGIN_REQUEST_CODE = 10;
    
    private MembershipUtil.LoginHandler mCurrentLoginHandler = null;

    
    @Override
    public void onFragmentResult(int requestCode, int resultCode)
    {
        if (requestCode == LOGIN_REQUEST_CODE)
        {
            // Returns from login screen
            if (mCurrentLoginHandler != null && resultCode == Activity.RESULT_OK)
            {
                // User logged in successfully
                MembershipUtil.LoginHandler loginHandler = mCurrentLoginHandler;
                // The field is cleared before success() runs, so the handler fires only once and a
                // new handler set from within success() is kept. A result that is not OK leaves
                // the stored handler in place.
                mCurrentLoginHandler = null;

                loginHandler.success();
            }
        }
    }
    
    
    /* Show login screen. For this we use a dialog, to not change the backstack
     * in a potential parent activity
     */
    public void showLoginScreen(MembershipUtil.LoginHandler loginHandler)
    {
        mCurrentLoginHandler = loginHandler;
        
        LoginContainerFragment fragment = new LoginContainerFragment();
        // The login code goes on the inner fragment, which reports the result; the dialog itself
        // carries the unspecified code.
        fragment.setRequestCode(LOGIN_REQUEST_CODE);
        fragment.setStartForResult(true);
        FragmentHostDialogFragment dialog = new FragmentHostDialogFragment(fragment);
        startDialogFragmentForResult(dialog, "FragmentHostDialogFragment", BaseActivity.REQUEST_CODE_UNSPECIFIED);
    }    

}
