/*
 * Tracks the top fragment of a FragmentManager and, on each back-stack change, updates the drawer
 * or back indicator, moves the old top fragment to the background and the new one to the
 * foreground, and rebuilds the top bar for the new fragment. The constructor registers the
 * instance with the manager, so onBackStackChanged drives everything. It compares the previous
 * mCurrentFragment with the new top to fire the first-installed or last-removed callback, then
 * calls installFragment or removeFragment. On tablets and for child maintainers the top bar is the
 * FragmentTopBar two parents above the fragment's view; otherwise it is the support action bar's
 * custom view.
 */
package com.garteren.android.adacmap.util;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.fragments.AerialViewFragment;
import com.garteren.android.adacmap.fragments.BaseFragment;
import com.garteren.android.adacmap.widget.AnchorLayout;

import java.util.List;

public class FragmentBackStackMaintainer implements FragmentManager.OnBackStackChangedListener {

	public interface OnBackStackChangedListener {
		public void onBackStackChanged();
	}
	
	public interface OnFirstFragmentInstalledListener {
		public void onFirstFragmentInstalled(Fragment fragment);
	}
	
	public interface OnLastFragmentRemovedListener {
		public void onLastFragmentRemoved(Fragment fragment);
	}
	
	public interface OnFragmentRemovedListener {
		public void onFragmentRemoved();
	}
	
	public interface ActionBarTitleDelegate {
		public void setActionBarTitle(CharSequence title);
	}
	
	private FragmentManager mManager = null;
	private ADACMapsContext mContext = null;
	private ActionBarDrawerToggle mDrawerToggle = null;
	
	/**
	 * The fragment that was on top at the previous back-stack change. It is null before the first
	 * change and after the manager runs out of fragments, and onBackStackChanged compares it with
	 * the new top.
	 */
	private Fragment mCurrentFragment = null;
	
	/**
	 * When true, the top bar inside the fragment container is used even on phones, instead of the
	 * support action bar.
	 */
	private boolean mIsChildMaintainer = false;
	
	/**
	 * When true, the in-container back button stays hidden whatever the stack depth.
	 */
	private boolean mIsFragmentPersistent = false;
	
	private OnBackStackChangedListener mOnBackStackChangedListener = null;
	private OnFirstFragmentInstalledListener mOnFirstFragmentInstalledListener = null;
	private OnLastFragmentRemovedListener mOnLastFragmentRemovedListener = null;
	private OnFragmentRemovedListener mOnFragmentRemovedListener = null;
	
	private ActionBarTitleDelegate mActionBarTitleDelegate = null;
	
	/**
	 * Registers with the manager immediately, so any back-stack change after construction reaches
	 * onBackStackChanged. Nothing in this class unregisters it.
	 */
	public FragmentBackStackMaintainer(FragmentManager manager, ADACMapsContext context,
			ActionBarDrawerToggle drawerToggle, boolean isChildMaintainer, boolean isFragmentPersistent) {
		mManager = manager;
		mManager.addOnBackStackChangedListener(this);
		mContext = context;
		mDrawerToggle = drawerToggle;
		mIsChildMaintainer = isChildMaintainer;
		mIsFragmentPersistent = isFragmentPersistent;
	}
	
	public void setOnBackStackChangedListener(OnBackStackChangedListener listener) {
		mOnBackStackChangedListener = listener;
	}
	
	public void setOnFirstFragmentInstalledListener(OnFirstFragmentInstalledListener listener) {
		mOnFirstFragmentInstalledListener = listener;
	}
	
	public void setOnLastFragmentRemovedListener(OnLastFragmentRemovedListener listener) {
		mOnLastFragmentRemovedListener = listener;
	}
	
	public void setOnFragmentRemovedListener(OnFragmentRemovedListener listener) {
		mOnFragmentRemovedListener = listener;
	}
	
	public void setActionBarTitleDelegate(ActionBarTitleDelegate delegate) {
		mActionBarTitleDelegate = delegate;
	}
	
	/**
	 * Takes the last entry of the manager's fragment list rather than reading back-stack entries,
	 * and returns null when the manager holds no fragments.
	 */
	public Fragment getTopBackstackFragment() {
		List<Fragment> fragments = mManager.getFragments();
		int fragmentCount = fragments.size();
		
		if (fragmentCount == 0) {
			return null;
		}
		
		return fragments.get(fragmentCount - 1);
	}
	
	/**
	 * On tablets or child maintainers the top fragment must exist and have an attached view,
	 * because the anchor is searched two parents above that view. Otherwise the support action bar
	 * must already have a custom view.
	 */
	public View getContextMenuAnchor() {
		if (AndroidUtil.isTablet(mContext) || mIsChildMaintainer) {
			Fragment fragment = getTopBackstackFragment();
			return ((View) fragment.getView().getParent().getParent())
					.findViewById(R.id.ActionBarOverflowMenuAnchor);
		}
		return mContext.getSupportActionBar().getCustomView()
				.findViewById(R.id.ActionBarOverflowMenuAnchor);
	}
	
	@Override
	public void onBackStackChanged() {		
		
		// True only when there is more than the root entry to go back to: a count of 2 gives true,
		// while 1 or 0 gives false.
		boolean hideDrawerIndicator = mManager.getBackStackEntryCount() > 1;
		
		if (mDrawerToggle != null) {
			// Tablets keep the drawer indicator at any depth. Phones switch to the back arrow once
			// the depth exceeds one.
			if (!hideDrawerIndicator || AndroidUtil.isTablet(mContext)) {
				mDrawerToggle.setDrawerIndicatorEnabled(true);
			} else {
				mDrawerToggle.setDrawerIndicatorEnabled(false);
			}
			
			// The icon follows the toggle's resulting state, so it stays in step with both
			// branches above.
			mContext.getSupportActionBar().setHomeAsUpIndicator(mDrawerToggle.isDrawerIndicatorEnabled() ?
					R.drawable.ic_action_menue : R.drawable.ic_action_back);
		}
		
		if (mOnBackStackChangedListener != null) {
			mOnBackStackChangedListener.onBackStackChanged();
		}
		
		/*
		 * The backstack changed -> Old fragment enters background
		 * and then the new one comes to foreground
		 */
		Fragment oldFragment = mCurrentFragment;
		
		// onEnterBackground is called only while the old fragment is still attached to an
		// activity, since a popped fragment may already be detached.
		if (oldFragment instanceof BaseFragment) {
			if (oldFragment.getActivity() != null) {
				((BaseFragment)oldFragment).onEnterBackground();
			}
		}
		
		// Reassigned before the callbacks below so installFragment and the foreground call act on
		// the new top.
		mCurrentFragment = getTopBackstackFragment();
		
		Fragment newFragment = mCurrentFragment;
		
		// Going from null to a fragment fires first-installed with the new fragment, and going
		// from a fragment to null fires last-removed with the old one. A swap between two
		// fragments fires neither.
		if (newFragment != null && oldFragment == null && mOnFirstFragmentInstalledListener != null) {
			mOnFirstFragmentInstalledListener.onFirstFragmentInstalled(newFragment);
		} else if (newFragment == null && oldFragment != null) {
			if (mOnLastFragmentRemovedListener != null) {
				mOnLastFragmentRemovedListener.onLastFragmentRemoved(oldFragment);
			}
		}

		// Tablets and child maintainers use the top bar inside the fragment container
		if (newFragment != null && (AndroidUtil.isTablet(mContext) || mIsChildMaintainer)) {
			
			View backButtonView = ((View) mCurrentFragment.getView().getParent().getParent())
					.findViewById(R.id.ActionBarBackButton);
			
			// Example: on a tablet with one entry the button is hidden, while for a phone child
			// maintainer with one entry it is shown. A persistent fragment hides it in every case.
			boolean showBackButton = (hideDrawerIndicator || !AndroidUtil.isTablet(mContext)) && !mIsFragmentPersistent;
			
			backButtonView.setVisibility(showBackButton ? 
					View.VISIBLE : View.GONE);
			
			// The click listener is replaced on every change, and each click pops one entry off
			// the manager's back stack.
			backButtonView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					mManager.popBackStack();
				}
			});
		}
		
		if (newFragment != null) {
			installFragment();
		} else {
			removeFragment();
		}
		
		// Foreground notification comes last, after installFragment has rebuilt the top bar.
		if (mCurrentFragment instanceof BaseFragment) {
			((BaseFragment) mCurrentFragment).onEnterForeground();
		}
	}
	
	private void removeFragment() {
		if (mOnFragmentRemovedListener != null) {
			mOnFragmentRemovedListener.onFragmentRemoved();
		}
	}
	
	/**
	 * Needs the fragment's view attached with at least two ancestors, because topView is derived
	 * before any platform check.
	 */
	private void installFragment() {
		Fragment fragment = mCurrentFragment;
		
		// The container holding the fragment's top bar is two levels above the fragment's view
		View topView = (View) fragment.getView().getParent().getParent();
		
		if (AndroidUtil.isTablet(mContext) || mIsChildMaintainer) {
			restoreCustomActionBar(topView);
		}
		
		if (fragment instanceof BaseFragment) {
			BaseFragment baseFragment = (BaseFragment) fragment;
			
			// With exactly one entry on a phone, a BaseFragment whose menu was not invoked
			// overrides the indicator that onBackStackChanged enabled for a count of one, and
			// shows the back arrow instead.
			if (mDrawerToggle != null && mManager.getBackStackEntryCount() == 1) {
				if(!baseFragment.wasMenuInvoked() && !AndroidUtil.isTablet(mContext)){
					mDrawerToggle.setDrawerIndicatorEnabled(false);
					mContext.getSupportActionBar().setHomeAsUpIndicator(mDrawerToggle.isDrawerIndicatorEnabled() ?
							R.drawable.ic_action_menue : R.drawable.ic_action_back);
				}
			}
			
			// Resetting the custom view to the placeholder must come before getContextMenuAnchor,
			// which on phones reads the anchor from that custom view.
			if (!AndroidUtil.isTablet(mContext) && !mIsChildMaintainer) {
				mContext.getSupportActionBar().setCustomView(R.layout.actionbar_placeholder);
			}
			
			// The cast assumes the anchor view is an AnchorLayout in both the action bar layout
			// and the fragment top bar layout.
			AnchorLayout topBarAnchor = (AnchorLayout) getContextMenuAnchor();
			topBarAnchor.setWindow(mContext.getWindow());
			setActionBarCustomTitle(baseFragment.getTitle());
			
			View customView = baseFragment.getActionBarCustomView();
			if (customView != null) {
				// The custom view is detached from any earlier parent first, because addView
				// throws IllegalStateException for a view that already has a parent.
				ViewGroup parent = (ViewGroup) customView.getParent();
				if (parent != null) {
					parent.removeView(customView);
				}
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				
				RelativeLayout topBar;
				// Phones outside of child maintainers use the support action bar
				if (!AndroidUtil.isTablet(mContext) && !mIsChildMaintainer) {
					// The margin is converted from dp to pixels: at density 2.0, 5 dp becomes 10
					// px.
					layoutParams.rightMargin = (int)(5.0f * mContext.getResources().getDisplayMetrics().density);
					topBar = (RelativeLayout) mContext.getSupportActionBar().getCustomView();
				} else {
					if (AndroidUtil.isTablet(mContext)) {
						// For tablets, leave room for the ActionBarOverflowMenuAnchor
						layoutParams.rightMargin = (int)(50.0f * mContext.getResources().getDisplayMetrics().density);
					}
					topBar = (RelativeLayout) topView.findViewById(R.id.FragmentTopBar);
				}
				
				topBar.addView(customView, layoutParams);
			}
		} else if (fragment instanceof AerialViewFragment) {
			// An AerialViewFragment gets no custom view, only the placeholder on phones and a
			// fixed title.
			if (!AndroidUtil.isTablet(mContext) && !mIsChildMaintainer) {
				mContext.getSupportActionBar().setCustomView(R.layout.actionbar_placeholder);
			}
			setActionBarCustomTitle("Luftbild");
		}
	}
	
	/**
	 * Strips views added for an earlier fragment and keeps only the title, overflow anchor and
	 * back button. The three lookups must happen before removeAllViews, and the add order sets
	 * their drawing order. Swallowing touches keeps taps on the bar from reaching the views
	 * beneath it.
	 */
	private void restoreCustomActionBar(View topView) {
		// Reset the top bar to its title, overflow anchor and back button
		RelativeLayout topBar = (RelativeLayout) topView.findViewById(R.id.FragmentTopBar);
		AndroidUtil.swallowTouchEvents(topBar);
		View anchor = topBar.findViewById(R.id.ActionBarOverflowMenuAnchor);
		View backButton = topBar.findViewById(R.id.ActionBarBackButton);
		View title = topBar.findViewById(R.id.ActionBarTitle);
		topBar.removeAllViews();
		topBar.addView(title);
		topBar.addView(anchor);
		topBar.addView(backButton);
	}
	
	/**
	 * Without a delegate the title is dropped.
	 */
	public void setActionBarCustomTitle(CharSequence title) {
		if (mActionBarTitleDelegate != null) {
			mActionBarTitleDelegate.setActionBarTitle(title);
		}
	}
	
}
