/*
 * Lists the sub-categories whose selected flag is set, one row each, using the shared row binding
 * from the base class. When none are selected, it shows a single placeholder row with a hint text
 * instead. Each toggle in a row saves to preferences and calls refresh, which rebuilds the list.
 */
package com.garteren.android.adacmap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garteren.android.adacmap.ADACPOICategory;
import com.garteren.android.adacmap.ADACPOICategoryBase;
import com.garteren.android.adacmap.ADACPOISubCategory;
import com.garteren.android.adacmap.LoginActivator;
import com.garteren.android.adacmap.POICategories;
import com.garteren.android.adacmap.R;

public class ActivePOISubCategoriesAdapter extends POICategoriesAdapterBase {

    /**
     * Content is built at once because getCount reads mContent, which stays null until the first
     * refresh.
     */
    public ActivePOISubCategoriesAdapter(Context context, LoginActivator loginActivator) {
        super(context, loginActivator);
        refresh(true);
    }

    @Override
    public void refresh(boolean updateContent) {
        // The base call clears the tracked views and, when updateContent is false, nulls mContent,
        // so the rebuild then gets null as the previous list.
        super.refresh(updateContent);
        mContent = POICategories.createFilteredPOICategories(POICategories.getPOICategories(mContext), true,
                mContent, new POICategories.POICategoryFilter() {
                    @Override
                    public boolean keepPOISubCategory(ADACPOICategory category, ADACPOISubCategory subCategory) {
                        // Keeps only sub-categories that are currently selected.
                        return subCategory.getSelected();
                    }

                });
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = mContent.size();
        // An empty result still gives one row, so that the placeholder can appear.
        if (count == 0) {
            count = 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Rows are never looked up through getItem, so null is returned for every position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With no content, position is ignored and the only row is the hint placeholder.
        if (mContent.size() == 0) {
            ViewGroup layout;
            // A convertView is reused only if this adapter inflated it since the last refresh.
            // Otherwise a fresh layout is inflated and tracked.
            if (convertView != null && isTracked(convertView)) {
                layout = (ViewGroup)convertView;
            } else {
                layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.poicategory_placeholder, null);
                addTrackedView(layout);
            }

            TextView text = ((TextView) layout.findViewById(R.id.title));
            text.setText("Tippen Sie unter \"Kategorien\" oder \"Favoriten\" auf eine Checkbox, um Themen zur Anzeige auszuwählen.");
            return layout;
        }

        ADACPOICategoryBase poiCategory = mContent.get(position);

        ViewGroup layout;
        if (convertView != null && isTracked(convertView)) {
            layout = (ViewGroup)convertView;
        } else {
            layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.poisubcategory_item, null);
            addTrackedView(layout);
        }
        // Binds icon, overlays, title and both toggles for this sub-category.
        fillLayoutItem(poiCategory, layout);

        return layout;
    }

}
