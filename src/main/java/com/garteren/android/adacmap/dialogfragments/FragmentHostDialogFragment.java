/*
 * Hosts a stack of child fragments inside a dialog, starting with a root fragment given at
 * construction. onAttach sets up a back-stack maintainer on the child fragment manager, which
 * dismisses the dialog once the stack is empty and routes titles into the top bar. onCreateDialog
 * then pushes the root fragment. Back presses pop child fragments until only the root is left, and
 * a child result either finishes the dialog or, when cancelled, leaves it open.
 */
package com.garteren.android.adacmap.dialogfragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.fragments.BaseFragment;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.util.FragmentBackStackMaintainer;

@SuppressLint("ValidFragment")
public class FragmentHostDialogFragment extends BaseDialogFragment {
	
	public static interface Delegate {
		public void onDetach(FragmentHostDialogFragment hostDialog);
	}
	
	private BaseFragment mRootFragment;
	private Delegate mDelegate;

	private FragmentBackStackMaintainer mFragmentBackstackMaintainer;
	
	/**
	 * The root fragment learns its host here, before any lifecycle callback runs. The
	 * ValidFragment lint warning is suppressed because this is the only constructor.
	 */
	public FragmentHostDialogFragment(BaseFragment rootFragment) {
		mRootFragment = rootFragment;
		mRootFragment.setHostFragment(this);
	}
	
	public Delegate getDelegate() {
		return mDelegate;
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public void setActionBarCustomTitle(CharSequence title) {
		// Titles can arrive before the view exists; such titles are dropped.
		if (getView() == null)
			return;
		RelativeLayout topBarView = (RelativeLayout) findViewById(R.id.FragmentTopBar);
		TextView titleView = (TextView) topBarView.findViewById(R.id.ActionBarTitle);
		titleView.setText(title);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.host_dialogfragment, container, false);
		
		ImageButton closeButton = (ImageButton) mView.findViewById(R.id.CloseButton);
		// The close button is shown only on tablets, and only when the dialog can be cancelled.
		if (!AndroidUtil.isTablet(getActivity()) || !this.isCancelable())
			closeButton.setVisibility(View.GONE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentHostDialogFragment.this.dismiss();
			}
		});

		return mView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		final FragmentManager fragmentManager = getChildFragmentManager();
		// onAttach runs before onCreateDialog, so the maintainer and its listeners are in place
		// before the root fragment is pushed.
		mFragmentBackstackMaintainer = new FragmentBackStackMaintainer(fragmentManager, (ADACMapsContext) getActivity(), 
				null, true,
				!this.isCancelable());
		mFragmentBackstackMaintainer.setOnBackStackChangedListener(new FragmentBackStackMaintainer.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// Zero entries means the root itself was popped, for example by
				// clearFragmentBackStack, so the dialog closes.
				if (fragmentManager.getBackStackEntryCount() == 0) {
					FragmentHostDialogFragment.this.dismiss();
				}
			}
		});
		mFragmentBackstackMaintainer.setActionBarTitleDelegate(new FragmentBackStackMaintainer.ActionBarTitleDelegate() {
			@Override
			public void setActionBarTitle(CharSequence title) {
				FragmentHostDialogFragment.this.setActionBarCustomTitle(title);
			}
		});
	}

	@Override
	public void onDetach() {
		if (mDelegate != null)
			mDelegate.onDetach(this);
		super.onDetach();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentTransaction trans = getChildFragmentManager().beginTransaction();
		mRootFragment.setHostViewId(R.id.DialogFragmentContainer);
		trans.replace(R.id.DialogFragmentContainer, mRootFragment, "RootFragment");
		trans.addToBackStack("RootFragment");
		trans.commit();
		return new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				FragmentManager fm = getChildFragmentManager();
				// With one entry left the root is showing, so the default back handling applies
				// instead of popping it.
				if (fm.getBackStackEntryCount() > 1)
					fm.popBackStack();
				else
					super.onBackPressed();
			}
		};
	}
	
	public void clearFragmentBackStack() {
		FragmentManager fm = getChildFragmentManager();
		// Pops every entry, the root fragment included.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public void onFragmentResult(int requestCode, int resultCode) {
		setRequestCode(requestCode);
		setResult(resultCode);
		// A cancelled result keeps the dialog open; any other code is forwarded through finish.
		if (resultCode != Activity.RESULT_CANCELED)
			finish();
	}

	public Fragment getTopBackstackFragment() {
		// Works only after onAttach has created the maintainer.
		return mFragmentBackstackMaintainer.getTopBackstackFragment();
	}

}
