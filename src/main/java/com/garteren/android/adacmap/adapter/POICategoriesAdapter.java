/*
 * Lists every category from the full category list, one row each, inflated from the category item
 * layout. Rows are bound by the shared base code, which also wires the selection checkbox and the
 * favorite toggle. Unlike the sub-category adapters, it has no placeholder row, and getItem
 * returns real entries.
 */
package com.garteren.android.adacmap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteren.android.adacmap.ADACPOICategoryBase;
import com.garteren.android.adacmap.LoginActivator;
import com.garteren.android.adacmap.POICategories;
import com.garteren.android.adacmap.R;

public class POICategoriesAdapter extends POICategoriesAdapterBase {

    public POICategoriesAdapter(Context context, LoginActivator loginActivator) {
        super(context, loginActivator);
        // Content must exist before getCount is first called.
        refresh(true);
    }

    @Override
    public void refresh(boolean updateContent) {
        super.refresh(updateContent);
        // The rebuild gets a null filter, unlike the other adapters, which pass one.
        mContent = POICategories.createFilteredPOICategories(POICategories.getPOICategories(mContext), false,
                mContent, null);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mContent.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the category object itself. Position must be below getCount.
        return mContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ADACPOICategoryBase poiCategory = mContent.get(position);

        ViewGroup layout;
        // A convertView is reused only if it was inflated by this adapter since the last refresh.
        if (convertView != null && isTracked(convertView)) {
            layout = (ViewGroup)convertView;
        } else {
            layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.poicategory_item, null);
            addTrackedView(layout);
        }
        fillLayoutItem(poiCategory, layout);

        return layout;
    }
}
