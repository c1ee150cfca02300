/*
 * Keeps weak references to the row views an adapter has inflated. This lets subclasses check that
 * a recycled convertView is one of their own before reusing it. Clearing the list forces fresh
 * inflation.
 */
package com.garteren.android.adacmap.adapter;

import android.view.View;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class AdapterBase extends BaseAdapter {

    private ArrayList<WeakReference<View>> mTrackedViews = new ArrayList<WeakReference<View>>();

    protected void clearTrackedViews() {
        mTrackedViews.clear();
    }

    protected boolean isTracked(View view) {
        for (int i = 0, cnt = mTrackedViews.size(); i < cnt; i++) {
            // An entry whose view was collected yields null, which never equals a non-null view.
            if (view == mTrackedViews.get(i).get()) {
                return true;
            }
        }
        return false;
    }

    protected void addTrackedView(View view) {
        mTrackedViews.add(new WeakReference<View>(view));
    }

}
