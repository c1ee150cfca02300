/*
 * Shows the sub-categories of one parent, chosen by the parent id given at construction. The first
 * entry of mContent is read as that parent. Rows are an optional "all" row bound to the parent
 * itself, then one row per sub-category, then an optional footer row with the parent's footer
 * header, text and images. getCount and getView must agree on this row mapping.
 */
package com.garteren.android.adacmap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteren.android.adacmap.ADACPOICategory;
import com.garteren.android.adacmap.ADACPOICategoryBase;
import com.garteren.android.adacmap.ADACPOISubCategory;
import com.garteren.android.adacmap.LoginActivator;
import com.garteren.android.adacmap.POICategories;
import com.garteren.android.adacmap.R;

public class POISubCategoriesAdapter extends POICategoriesAdapterBase {

    private String mParentId;

    public POISubCategoriesAdapter(Context context, LoginActivator loginActivator, String parentId) {
        super(context, loginActivator);
        // Set before refresh because the filter reads it; a null id would fail in the filter.
        mParentId = parentId;
        refresh(true);
    }

    @Override
    protected String getTitle(ADACPOICategoryBase poiCategory) {
        // The parent row gets the fixed label Alle instead of its own title.
        return (poiCategory instanceof ADACPOICategory) ? "Alle" : poiCategory.getTitle();
    }

    @Override
    public void refresh(boolean updateContent) {
        super.refresh(updateContent);
        mContent = POICategories.createFilteredPOICategories(POICategories.getPOICategoriesAndProgramActions(mContext), false,
                mContent, new POICategories.POICategoryFilter() {
                    @Override
                    public boolean keepPOISubCategory(ADACPOICategory category, ADACPOISubCategory subCategory) {
                        // Keeps sub-categories only when their parent's id equals the one given.
                        return mParentId.equals(category.getId());
                    }

                });
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mContent.size() == 0) {
            return 0;
        }
        // When mContent is not empty, its first entry must be an ADACPOICategory.
        ADACPOICategory category = (ADACPOICategory) mContent.get(0);
        ADACPOISubCategory[] subCategories = category.getSubCategories();
        // For example, 3 sub-categories with the all switch and a footer give 5 rows; without the
        // switch they give 4.
        int count = subCategories.length;

        if (category.getShowAllSwitch()) {
            count++;
        }

        if (category.getFooterText() != null) {
            count++;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getView runs only when getCount is above zero, so mContent holds at least one entry
        // here.
        ADACPOICategoryBase poiCategory = (ADACPOICategory) mContent.get(0);
        if (!((ADACPOICategory) poiCategory).getShowAllSwitch()) {
            // Without the all switch, the position is shifted by one so that list row 0 shows the
            // first sub-category instead of the parent.
            position++;
        }
        ViewGroup layout;
        if (convertView != null && isTracked(convertView)) {
            layout = (ViewGroup)convertView;
        } else {
            layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.poisubcategory_item, null);
            addTrackedView(layout);
        }

        ADACPOISubCategory[] subCategories = ((ADACPOICategory) poiCategory).getSubCategories();
        // After the shift, 0 is the parent row, 1 to n is sub-category position-1, and anything
        // above n is the footer. For example, with 3 sub-categories and no switch, list row 3
        // becomes 4 and shows the footer.
        if (position <= subCategories.length) {
            if (position != 0) {
                poiCategory = subCategories[position - 1];
            }
            fillLayoutItem(poiCategory, layout);
        } else {
            fillLayoutItem(((ADACPOICategory) poiCategory).getFooterHeader(), ((ADACPOICategory) poiCategory).getFooterText(), ((ADACPOICategory) poiCategory)
                    .getFooterImages(), layout);
        }

        return layout;
    }

}
