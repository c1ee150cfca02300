package com.garteren.android.adacmap.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.R;

import de.renmeno.accountlibrary.apis.IdentityApi.Models.TokenModel;
import de.renmeno.accountlibrary.fragments.LoginFragment;

/**
 * Hosts the library LoginFragment and mirrors its inner back stack on the outer fragment manager,
 * so the Back key steps through inner screens.
 */
public class LoginContainerFragment extends BaseFragment implements LoginFragment.LoginFragmentListener, FragmentManager.OnBackStackChangedListener
{
    private LoginFragment mLoginFragment;
    
    /**
     * The first fragmentOpened comes from the initial LoginFragment itself and must not add a
     * marker.
     */
    private boolean mFirstFragment = true;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.login_container_fragment, group, false);
        
        mLoginFragment = LoginFragment.newInstance();
        mLoginFragment.setLoginFragmentListener(this);
        
        FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
        // replace rather than add, so a recreated view does not stack a second LoginFragment in
        // the container.
        fragmentTransaction.replace(R.id.LoginFragmentContainer, mLoginFragment, "LoginFragment");
        fragmentTransaction.commit();

        return view;
    }
    
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Registered in onAttach and removed in onDetach, so the listener exists exactly while
        // attached.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    
    @Override
    public void onDetach()
    {
        getFragmentManager().removeOnBackStackChangedListener(this);
        super.onDetach();
    }
 

    @Override
    public void loginSuccessful(TokenModel tokenModel)
    {
        // Save credentials
        GlobalResources.getGlobalResources().getMembershipUtil().login(tokenModel.getRefreshToken());
        
        // Return to context of the user (e.g. settings screen)
        setResult(Activity.RESULT_OK);
        finish();
    }
    
    
    @Override
    public void fragmentOpened(String title)
    {
        // Callback, that the LoginFragment opened inner fragment
        // We take the same fragment on our backstack as marker
        // but only for some time (first LoginFragment also creates this event)
        setTitle(title);
        
        if (!mFirstFragment)
        {
            // An inner screen was opened: push an empty transaction so the outer stack grows by
            // one.
            if (!mLoginFragment.isOnTopOfStack())
            {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.addToBackStack(title);
                fragmentTransaction.commit();
            }
            else
            {
                // Same or lower fragment on stack, both should equal
                if (getFragmentManager().getBackStackEntryCount() != mLoginFragment.getChildFragmentManager().getBackStackEntryCount())
                {
                    // internal stack is lower than ours, pop ours
                    getFragmentManager().popBackStack();
                }
            }
        }
        
        // The first event comes from the initial LoginFragment itself
        mFirstFragment = false;
    }

    
    @Override
    public void onBackStackChanged()
    {
        // Check if we are on same or lower outside stack, than inner stack
        if (getFragmentManager().getBackStackEntryCount() == mLoginFragment.getChildFragmentManager().getBackStackEntryCount())
        {
            // Pop one fragment from inner stack
            mLoginFragment.popTopFragment();
        }
    }


    /**
     * The other listener events need no handling here.
     */
    @Override public void taskStarted() { }
    @Override public void loginFailed(String message) { }
    @Override public void recoverPasswordFailed(String message) { }
    @Override public void recoverPasswordSuccessful() { }
    @Override public void registrationFailed(String message) { }
    @Override public void registrationSuccessful() { }
    @Override public void forgotUsernameFailed(String message) { }
    @Override public void forgotUsernameSuccessful() { }

}
