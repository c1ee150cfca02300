/*
 * Holds the shared row logic for the category lists. It binds a category to a row (icon,
 * restriction and purchase overlays, title, selection checkbox and favorite toggle) and stores
 * toggles in the default shared preferences. Every accepted toggle saves its flag, applies the
 * editor and calls refresh(true), which subclasses override to rebuild mContent and notify the
 * list. Selection is gated by verifyCategorySelection, which can reset the checkbox and open a
 * login. On tablets, each refresh also schedules a delayed POI manager update that collapses
 * bursts of changes into one call.
 */
package com.garteren.android.adacmap.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.android.adacmap.ADACPOICategory;
import com.garteren.android.adacmap.ADACPOICategoryBase;
import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.LoginActivator;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.util.MembershipUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class POICategoriesAdapterBase extends AdapterBase {

    protected LoginActivator mLoginActivator;
    protected Context mContext;
    /**
     * Holds the rows shown by the subclass. It is null until the first refresh, which every
     * subclass constructor runs.
     */
    protected ArrayList<ADACPOICategoryBase> mContent = null;

    protected SharedPreferences mPreferences;
    /**
     * Set while code changes a checkbox itself, so that listeners, including ones still attached
     * to recycled rows, ignore the change.
     */
    protected boolean mInternalChange;

    public POICategoriesAdapterBase(Context context, LoginActivator loginActivator) {
        mContext = context;
        mLoginActivator = loginActivator;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Subclasses call this first and then rebuild mContent. Clearing the tracked views stops rows
     * inflated before the refresh from being reused. With updateContent false, mContent is nulled
     * so the rebuild starts without the previous list.
     */
    public void refresh(boolean updateContent) {
        super.clearTrackedViews();
        if (!updateContent) {
            mContent = null;
        }
        if (AndroidUtil.isTablet(mContext)) {
            schedulePOIRefresh();
        }
    }

    /**
     * Created with the looper of the constructing thread, so the adapter must be built on a thread
     * that has one, such as the UI thread.
     */
    private Handler mPOIRefreshHandler = new Handler();
    private Runnable mPOIRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Assumes the context is an ADACMapsContext. This runs only on tablets.
            ADACMapsContext adacMapsContext = (ADACMapsContext) mContext;
            adacMapsContext.getPOIManager()
                    .updatePOICategories(PreferenceManager.getDefaultSharedPreferences(adacMapsContext), false);
        }
    };

    private void cancelPOIRefresh() {
        mPOIRefreshHandler.removeCallbacks(mPOIRefreshRunnable);
    }

    /**
     * Each call drops any pending run and restarts the delay. For example, toggles at 0 ms, 400 ms
     * and 900 ms give one update, at 1900 ms.
     */
    private void schedulePOIRefresh() {
        cancelPOIRefresh();
        mPOIRefreshHandler.postDelayed(mPOIRefreshRunnable, 1000);
    }

    /**
     * Returns whether a check may stand. Under restricted use, a restricted category is refused
     * and the login screen is shown. A purchasable category is refused unless it is an
     * ADACPOICategory in the members version. button may be null, as in the retry after login.
     */
    protected boolean verifyCategorySelection(final ADACPOICategoryBase poiCategory, CompoundButton button) {
        boolean proceed = true;
        MembershipUtil membershipUtil = GlobalResources.getGlobalResources().getMembershipUtil();
        if (membershipUtil.isUseRestricted() && poiCategory.getRestricted()) {
            proceed = false;
            if (button != null) {
                // The reset happens under the flag so the checkbox listener does not treat it as a
                // user deselection and save it.
                mInternalChange = true;
                button.setChecked(false);
                mInternalChange = false;
            }

            mLoginActivator.showLoginScreen(new MembershipUtil.LoginHandler() {
                @Override
                public void success() {
                    // After login the check runs again without a button. If it now passes, the
                    // selection is saved and the list rebuilt.
                    if (verifyCategorySelection(poiCategory, null)) {
                        SharedPreferences.Editor preferencesEditor = mPreferences.edit();
                        poiCategory.saveSelected(true, preferencesEditor);
                        preferencesEditor.apply();
                        refresh(true);
                    }
                }

                // A failed login leaves the box unchecked and saves nothing.
                @Override
                public void error(Exception error) {
                }
            });
        } else if (poiCategory.getPurchasable()
                && (!(poiCategory instanceof ADACPOICategory) || !Globals.isMembersVersion(mContext))) {
            // For example, a purchasable sub-category is refused in every version, while a
            // purchasable ADACPOICategory passes only in the members version.
            proceed = false;
            if (button != null) {
                mInternalChange = true;
                button.setChecked(false);
                mInternalChange = false;
            }
        }
        return proceed;
    }

    protected String getTitle(ADACPOICategoryBase poiCategory) {
        return poiCategory.getTitle();
    }

    protected void fillLayoutItem(final ADACPOICategoryBase poiCategory, ViewGroup layout) {
        MembershipUtil membershipUtil = GlobalResources.getGlobalResources().getMembershipUtil();

        View infoView = layout.findViewById(R.id.info);
        // A reused row that last showed footer info must get its normal content back.
        if (infoView != null) {
            // not present in every layout
            layout.findViewById(R.id.content).setVisibility(View.VISIBLE);
            infoView.setVisibility(View.GONE);
        }

        ImageView icon = (ImageView) layout.findViewById(R.id.icon);
        Resources resources = mContext.getResources();
        Drawable drawable = resources.getDrawable(poiCategory.getIconId());
        icon.setImageDrawable(drawable);

        ImageView overlay = (ImageView) layout.findViewById(R.id.overlay);
        // The lock overlay appears in exactly the case where verifyCategorySelection sends the
        // category to login.
        int visibility = (membershipUtil.isUseRestricted() && poiCategory.getRestricted()) ? View.VISIBLE
                : View.GONE;
        overlay.setVisibility(visibility);

        // Uses the same rule as the purchase check: an ADACPOICategory in the members version
        // never shows as purchasable.
        boolean purchasable =
                poiCategory instanceof ADACPOICategory && Globals.isMembersVersion(mContext) ? false : poiCategory.getPurchasable();
                visibility = purchasable ? View.VISIBLE : View.GONE;
        ImageView purchaseOverlay = (ImageView) layout.findViewById(R.id.purchaseOverlay);
        if (purchaseOverlay != null) {
            // not present in every layout
            purchaseOverlay.setVisibility(visibility);
        }
        ImageView cartIcon = (ImageView) layout.findViewById(R.id.cartIcon);
        if (cartIcon != null) {
            // not present in every layout
            cartIcon.setVisibility(visibility);
        }

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(getTitle(poiCategory));

        final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
        // Layouts without a checkbox stop here, with no toggles wired.
        if (checkbox == null) {
            return;
        }
        final CheckBox favorite = (CheckBox) layout.findViewById(R.id.favorite);

        // The change is muted because a recycled row still carries the listener of the category it
        // showed before, and setChecked would fire it.
        mInternalChange = true;
        boolean selected = poiCategory.getSelected();
        // In the members version, a category shows as checked only if every non-purchasable
        // sub-category is selected. For example, with A selected, B unselected but purchasable,
        // and C selected, it is checked. If C is unselected, it is not.
        if (poiCategory instanceof ADACPOICategory && Globals.isMembersVersion(mContext)) {
            selected = true;
            for (ADACPOICategoryBase subCat : ((ADACPOICategory) poiCategory).getSubCategories()) {
                if (!subCat.getSelected() && !subCat.getPurchasable()) {
                    selected = false;
                    break;
                }
            }
        }
        checkbox.setChecked(selected);
        mInternalChange = false;

        // Setting a new listener replaces the one left from an earlier binding of this view.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (mInternalChange) {
                    return;
                }
                // Only checking is verified; unchecking is always saved.
                boolean proceed = isChecked ? verifyCategorySelection(poiCategory, arg0) : true;
                if (proceed) {
                    SharedPreferences.Editor editor = mPreferences.edit();
                    poiCategory.saveSelected(isChecked, editor);
                    editor.apply();
                    refresh(true);
                }
            }
        });


        // In the gas price version the favorite toggle is hidden and gets no listener.
        if (Globals.isGasPriceVersion(mContext)) {
            favorite.setVisibility(View.GONE);
        } else {

            mInternalChange = true;
            favorite.setChecked(poiCategory.getFavorite());
            mInternalChange = false;
            favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                    if (mInternalChange) {
                        return;
                    }
                    SharedPreferences.Editor editor = mPreferences.edit();
                    poiCategory.saveFavorite(isChecked, editor);
                    editor.apply();
                    refresh(true);
                }
            });
        }
    }

    /**
     * Reads a static int field by name through reflection; for example, a name on R.drawable gives
     * that drawable's resource id. The object passed to getInt is ignored for a static field. Any
     * failure, such as an unknown name, prints the stack trace and returns -1.
     */
    public static int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Turns a row into an info block by hiding the content and showing the info view. Each null
     * argument hides its own view, so header, text and images can be left out independently.
     */
    protected void fillLayoutItem(String infoHeader, String infoText, String[] images, ViewGroup layout) {
        View content = layout.findViewById(R.id.content);
        View infoView = layout.findViewById(R.id.info);

        content.setVisibility(View.GONE);
        infoView.setVisibility(View.VISIBLE);

        TextView headerView = (TextView) infoView.findViewById(R.id.infoHeader);
        TextView textView = (TextView) infoView.findViewById(R.id.infoTitle);
        LinearLayout imageLayout = (LinearLayout) infoView.findViewById(R.id.infoImages);
        if (infoHeader == null) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
            headerView.setText(infoHeader);
        }
        if (infoText == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(infoText);
        }
        if (images == null) {
            imageLayout.setVisibility(View.GONE);
        } else {
            imageLayout.setVisibility(View.VISIBLE);
            // Cleared first because a reused row may still hold images from an earlier binding.
            imageLayout.removeAllViews();
            for (int i = 0; i < images.length; i++) {
                int resID = getResId(images[i], R.drawable.class);
                ImageView img = new ImageView(mContext);
                img.setImageResource(resID);
                // Adds one ImageView per name, in array order.
                imageLayout.addView(img, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Returns the field itself rather than a copy; refresh reassigns it.
     */
    public ArrayList<ADACPOICategoryBase> getContent() {
        return mContent;
    }

    /**
     * Drops any pending delayed run and runs the update at once, so a toggle made less than a
     * second ago still reaches the POI manager.
     */
    public void onDestroyView() {
        if (AndroidUtil.isTablet(mContext)) {
            cancelPOIRefresh();
            mPOIRefreshRunnable.run();
        }
    }

}
