/*
 * Base for the app's dialog fragments: it picks a tablet or fullscreen style and reports a request
 * and result code when the dialog finishes. Subclasses must set mView in onCreateView before using
 * findViewById, and set the codes before calling finish.
 */
package com.garteren.android.adacmap.dialogfragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.MainActivity;
import com.garteren.android.adacmap.fragments.BaseFragment;
import com.garteren.android.adacmap.util.AndroidUtil;

public class BaseDialogFragment extends DialogFragment {

	protected View mView = null;

	protected View findViewById(int id) {
		return mView.findViewById(id);
	}

	private int mRequestCode = 0, mResultCode = Activity.RESULT_CANCELED;
	private BaseFragment mExecutingFragment = null;

	/**
	 * The result goes to the executing fragment when one was set, otherwise to the activity, which
	 * must be a MainActivity. Without a call to setResult the code stays RESULT_CANCELED.
	 */
	protected void finish() {
		getDialog().dismiss();
		MainActivity activity = (MainActivity) getActivity();
		if (mExecutingFragment != null)
			mExecutingFragment.onFragmentResult(mRequestCode, mResultCode);
		else
			activity.onFragmentResult(mRequestCode, mResultCode);
	}

	public void setRequestCode(int requestCode) {
		mRequestCode = requestCode;
	}

	public void setResult(int resultCode) {
		mResultCode = resultCode;
	}

	public void setExecutingFragment(BaseFragment fragment) {
		mExecutingFragment = fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, AndroidUtil.isTablet(getActivity()) ? android.R.style.Theme_Holo_Light_Dialog_NoActionBar : R.style.FullscreenDialog);
	}

}
