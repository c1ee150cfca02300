/*
 * Holds three lazily built category lists (favorites, active, all) in one FrameLayout and switches
 * between them with three checkable tab buttons. activateTab builds a list on first use, then
 * shows only the chosen one and refreshes every list built so far. The visible list also serves as
 * the record of the current tab. The tab is saved to preferences when the fragment goes to the
 * background and restored on creation, defaulting to the full category list. On returning to the
 * foreground the visible list is refreshed once.
 */
package com.garteren.android.adacmap.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.garteren.android.adacmap.ADACPOICategoryBase;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.adapter.ActivePOISubCategoriesAdapter;
import com.garteren.android.adacmap.adapter.FavoritePOISubCategoriesAdapter;
import com.garteren.android.adacmap.adapter.POICategoriesAdapter;
import com.garteren.android.adacmap.adapter.POICategoriesAdapterBase;
import com.garteren.android.adacmap.widget.CheckableButton;

/**
 * Shows the POI categories in tabs (favorites, active, all categories).
 * 
 * This class decides which tab is shown
 */
public class POICategoriesFragment extends POISelectionFragment
{
    /**
     * mTabViews and mTabButtons share indices: 0 is favorites, 1 is active and 2 is all
     * categories. A null list entry means that list has not been built yet.
     */
    private static final int NUM_TABS = 3;
    
    private ListView[] mTabViews = new ListView[NUM_TABS];
    
    private FrameLayout mTabContent;

    private CheckableButton mTabButtons[] = new CheckableButton[NUM_TABS];
    
    /**
     * Set when the fragment enters the background and consumed by the next onEnterForeground, so
     * this refresh happens only after a background phase.
     */
    private boolean mNeedRefreshOnResume = false;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.poicategories_fragment, group, false);
        mTabContent = (FrameLayout)mView.findViewById(R.id.TabContent);
        setTitle("Themen");

        mTabButtons[0] = (CheckableButton)mView.findViewById(R.id.TabFavorites);
        mTabButtons[1] = (CheckableButton)mView.findViewById(R.id.TabActive);
        mTabButtons[2] = (CheckableButton)mView.findViewById(R.id.TabCategories);
        
        for (int tab = 0; tab < mTabButtons.length; ++tab)
        {
            // A copy is made for each iteration because the listener needs its own fixed index
            // while the loop counter keeps changing.
            final int index = tab;
            mTabButtons[tab].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    activateTab(index);
                }
            });
        }

        loadSettings();
          
        return mView;
    }
    
    
    /**
     * Activates the corresponding tab specified by index
     * 
     * @param index the index of the tab to activate
     */
    private void activateTab(int index)
    {
        // Initialize member on demand
        if (index == 0 && mTabViews[0] == null)
        {
            // Favorites
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Inflated without a parent and then added to the shared FrameLayout. All built lists
            // stay stacked there, and only their visibility changes.
            mTabViews[0] = (ListView)inflater.inflate(R.layout.poicategory_list, null);
            POICategoriesAdapterBase adapter = new FavoritePOISubCategoriesAdapter(getActivity(), this);
            mTabViews[0].setAdapter(adapter);
            mTabContent.addView(mTabViews[0]);
        }
        else if (index == 1 && mTabViews[1] == null)
        {
            // Active
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            mTabViews[1] = (ListView)inflater.inflate(R.layout.poicategory_list, null);
            POICategoriesAdapterBase adapter = new ActivePOISubCategoriesAdapter(getActivity(), this);
            mTabViews[1].setAdapter(adapter);
            mTabContent.addView(mTabViews[1]);
        }
        else if (index == 2 && mTabViews[2] == null)
        {
            // Categories
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            mTabViews[2] = (ListView)inflater.inflate(R.layout.poicategory_list, null);
            POICategoriesAdapter adapter = new POICategoriesAdapter(getActivity(), this);
            mTabViews[2].setAdapter(adapter);
            // Only the full category list opens a detail screen on tap; the other two tabs get no
            // item listener here.
            mTabViews[2].setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
                {
                    // Get the single category we clicked on
                    ADACPOICategoryBase category = (ADACPOICategoryBase)parent.getAdapter().getItem(position);
                    // The clicked category's id and title are passed to the detail fragment as
                    // arguments under the PARENTID and TITLE keys.
                    String parentId = category.getId();
                    String title = category.getTitle();
                    
                    // Create new fragment and transaction
                    BaseFragment newFragment = new SinglePOICategoryFragment();
                    
                    Bundle args = new Bundle();
                    args.putString("com.garteren.android.adacmap.PARENTID", parentId);
                    args.putString("com.garteren.android.adacmap.TITLE", title);
                    newFragment.setArguments(args);

                    startFragment(newFragment, "SinglePOICategoryFragment");
                }
            });
            mTabContent.addView(mTabViews[2]);
        }
        
        // Only built lists are touched. An index outside 0 to 2 builds nothing and hides all
        // existing lists, and a button whose list was never built keeps its checked state.
        for (int tab = 0; tab < mTabViews.length; ++tab)
        {
            if (mTabViews[tab] != null)
            {
                ListView v = mTabViews[tab];
                v.setVisibility(index == tab ? View.VISIBLE : View.GONE);
                mTabButtons[tab].setChecked(index == tab);
                
                // Each time we access an ADACPOICategoryBase, we should check for updates
                ((POICategoriesAdapterBase)v.getAdapter()).refresh(false);
            }
        }
    }
    
    
    /**
     * Returns the index of the first visible list, or 0 when no list is visible or none has been
     * built.
     */
    private int getActiveTab()
    {
        for (int tab = 0; tab < mTabViews.length; ++tab)
        {
            if (mTabViews[tab] != null && mTabViews[tab].getVisibility() == View.VISIBLE)
            {
                return tab;
            }
        }
        
        return 0;
    }
    
    
    private View getCurrentView()
    {
        return mTabViews[getActiveTab()];
    }

    
    @Override
    public void onEnterForeground()
    {
        super.onEnterForeground();

        if (mNeedRefreshOnResume)
        {
            mNeedRefreshOnResume = false;
            ListView v = (ListView)getCurrentView();
            POICategoriesAdapterBase a = (POICategoriesAdapterBase)v.getAdapter();
            // Only the visible list is refreshed here; the others are refreshed on the next tab
            // switch, which refreshes every built list.
            a.refresh(false);
        }
    }
    

    @Override
    public void onEnterBackground()
    {
        saveSettings();
        mNeedRefreshOnResume = true;
        super.onEnterBackground();
    }
    
    
    private void saveSettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("selectedPOICategoryTab", getActiveTab());
        editor.apply();
    }

    
    private void loadSettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With no stored value, the all-categories tab (2) opens first.
        int activeTab = prefs.getInt("selectedPOICategoryTab", 2);
        activateTab(activeTab);
    }
}
