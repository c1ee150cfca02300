/*
 * Builds and drives the navigation drawer. populateNavigationDrawer fills two parallel lists: one
 * group entry per top-level row and, at the same index, that group's list of children; both are
 * handed to an expandable list adapter. Clicks are forwarded to the MainMenuItemSelectionListener
 * with the entry's resource id, while entries with id -1 only open or close their children. Both
 * the navigation state and the membership login token change how rows are drawn, so each triggers
 * notifyDataSetChanged.
 */
package com.garteren.android.adacmap.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.util.MembershipUtil;

import java.util.ArrayList;

class MainMenu implements MembershipUtil.LoginTokenChangedListener
{
    /**
     * States accepted by setNavigationState; each one marks one drawer row bold, as matched in
     * getGroupView.
     */
    static final int NAVIGATION_STATE_MAP = 0;
    static final int NAVIGATION_STATE_PERIMETER_SEARCH = 1;
    static final int NAVIGATION_STATE_POI_OPTIONS = 2;
    static final int NAVIGATION_STATE_ROUTE = 3;

    private ExpandableListView mDrawerList;
    private MainMenuItemSelectionListener mSelectionListener;
    private int mNavigationState;

    MainMenu(ExpandableListView aDrawerList, MainMenuItemSelectionListener aSelectionListener)
    {
        mDrawerList = aDrawerList;
        mSelectionListener = aSelectionListener;

        populateNavigationDrawer();

        mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                MainMenuAdapter adapter = (MainMenuAdapter)mDrawerList.getExpandableListAdapter();

                DrawerMenuItem item = (DrawerMenuItem) adapter.getChild(groupPosition, childPosition);

                // A child with a negative id is not forwarded, and the click is reported as
                // unhandled.
                if(item.mEntryId >= 0){
                    return mSelectionListener.onMainMenuItemSelected(item.mEntryId);
                }
                else {
                    return false;
                }
            }
        });

        mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id)
            {
                MainMenuAdapter adapter = (MainMenuAdapter)mDrawerList.getExpandableListAdapter();

                DrawerMenuItem item = (DrawerMenuItem) adapter.getGroup(groupPosition);

                // For the -1 groups Info & Hilfe and Service, returning false lets
                // ExpandableListView expand or collapse them as usual; groups with a real id
                // report whatever the listener returns.
                if(item.mEntryId >= 0){
                    return mSelectionListener.onMainMenuItemSelected(item.mEntryId);
                }
                else{
                    return false;
                }
            }
        });

        // Registered here and removed in onDestroy, so the owner must call onDestroy or this menu
        // stays registered with the membership util.
        GlobalResources.getGlobalResources().getMembershipUtil().addLoginTokenChangedListener(this);
    }

    /**
     * Stores the state and redraws the rows so getGroupView can move the bold marker; e.g.
     * NAVIGATION_STATE_ROUTE (3) bolds the ROUTE row.
     */
    void setNavigationState(int aState)
    {
        mNavigationState = aState;
        ((BaseExpandableListAdapter)mDrawerList.getExpandableListAdapter()).notifyDataSetChanged();
    }

    void onDestroy(){
        GlobalResources.getGlobalResources().getMembershipUtil().removeLoginTokenChangedListener(this);
    }

    /**
     * The login row's title depends on the token state, so all rows are redrawn when it changes.
     */
    @Override
    public void onLoginTokenChanged(){
        ((BaseExpandableListAdapter)mDrawerList.getExpandableListAdapter()).notifyDataSetChanged();
    }

    /**
     * Serves groups from mGroupItems and children from mChildItems, where element i of mChildItems
     * is the ArrayList of children for group i; an empty list means the group has no children.
     */
    private class MainMenuAdapter extends BaseExpandableListAdapter
    {
        private ArrayList<DrawerMenuItem> mGroupItems;
        private ArrayList<Object> mChildItems;
        private Context mContext;

        public MainMenuAdapter(Context context, ArrayList<DrawerMenuItem> groupItems, ArrayList<Object> childItems)
        {
            this.mContext = context;
            this.mGroupItems = groupItems;
            this.mChildItems = childItems;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Unchecked cast that holds because every element added by populateNavigationDrawer is
            // an ArrayList of DrawerMenuItem.
            ArrayList<DrawerMenuItem> chList = (ArrayList<DrawerMenuItem>)mChildItems.get(groupPosition);
            return chList.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids carry no identity here, matching hasStableIds returning false.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ArrayList<DrawerMenuItem> chList = (ArrayList<DrawerMenuItem>)mChildItems.get(groupPosition);
            final DrawerMenuItem child = chList.get(childPosition);

            // A recycled view is reused only if it was last bound to this exact child object;
            // otherwise a fresh sub item layout is inflated.
            if(convertView == null || child != convertView.getTag()){
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                convertView = inflater.inflate(R.layout.drawer_list_sub_item, parent,false);
            }

            TextView tv = (TextView)convertView.findViewById(R.id.DrawerItemText);
            tv.setText(child.mItemName);

            convertView.setTag(child);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return ((ArrayList<DrawerMenuItem>)mChildItems.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mGroupItems.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mGroupItems.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            final DrawerMenuItem group = (DrawerMenuItem)getGroup(groupPosition);
            int layoutId;
            // Secondary items get their own layout and show their icon.
            boolean secondary = group instanceof DrawerSecondaryMenuItem;
            if(secondary)
            {
                layoutId = R.layout.drawer_list_item_secondary;
            }
            else
            {
                layoutId = R.layout.drawer_list_item;
            }

            // Reusing a view only when its tag is this same group also keeps the layout type
            // right, since a given group is always either secondary or not.
            if(convertView == null || convertView.getTag() != group) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                convertView = inflater.inflate(layoutId, parent,false);
            }
            TextView titleView = ((TextView)convertView.findViewById(R.id.DrawerItemText));
            // In the members build without gas prices, the login row reads Logout unless use is
            // restricted; a restricted user still sees the item name Login.
            if(Globals.isMembersVersion(mContext) && !Globals.isGasPriceVersion(mContext) && group.mEntryId == R.id.login)
            {
                if(GlobalResources.getGlobalResources().getMembershipUtil().isUseRestricted()){
                    titleView.setText(group.mItemName);
                }
                else {
                    titleView.setText("Logout");
                }
            }
            else
            {
                titleView.setText(group.mItemName);
            }

            // Reset to normal first, because a reused view may still be bold from an earlier
            // navigation state.
            titleView.setTypeface(null, Typeface.NORMAL);

            if (
                (group.mEntryId == R.id.map && mNavigationState == NAVIGATION_STATE_MAP) ||
                (group.mEntryId == R.id.perimetersearch && mNavigationState == NAVIGATION_STATE_PERIMETER_SEARCH) ||
                (group.mEntryId == R.id.selection && mNavigationState == NAVIGATION_STATE_POI_OPTIONS) ||
                (group.mEntryId == R.id.routing && mNavigationState == NAVIGATION_STATE_ROUTE)
                )
            {
                titleView.setTypeface(null, Typeface.BOLD);
            }

            ImageView indicator = (ImageView)convertView.findViewById(R.id.GroupIndicator);
            // Not every layout has an indicator; groups without children hide it but keep its
            // space by using INVISIBLE.
            if (null != indicator) {
                if (getChildrenCount(groupPosition) == 0)
                {
                    indicator.setVisibility(View.INVISIBLE);
                }
                else
                {
                    indicator.setVisibility(View.VISIBLE);
                    int indicatorId = isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down;
                    indicator.setImageResource(indicatorId);
                }
            }
            ImageView itemImg = (ImageView)convertView.findViewById(R.id.DrawerItemImage);
            // Icons show only for secondary items; plain items collapse the image with GONE.
            if(null != itemImg){

                if(secondary)
                {
                    DrawerSecondaryMenuItem sItem = (DrawerSecondaryMenuItem)group;
                    itemImg.setImageResource(sItem.mImageId);
                    itemImg.setVisibility(View.VISIBLE);
                }
                else
                {
                    itemImg.setVisibility(View.GONE);
                }
            }

            convertView.setTag(group);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are only reachable when the list is non-empty, so this is true for any
            // child that exists.
            return ((ArrayList<DrawerMenuItem>)mChildItems.get(groupPosition)).size() != 0;
        }
    }
    /**
     * Plain drawer entry holding the resource id passed to the selection listener (or -1 for a
     * header that only groups children) and the label shown.
     */
    private static class DrawerMenuItem{
        public int mEntryId;
        public String mItemName;

        public DrawerMenuItem(int entryID, String itemName)
        {
            mEntryId = entryID;
            mItemName = itemName;
        }
    }

    /**
     * Drawer entry with an icon resource, drawn with the secondary layout.
     */
    private static class DrawerSecondaryMenuItem extends DrawerMenuItem{
        public int mImageId;

        public DrawerSecondaryMenuItem(int entryId, String itemName, int imageId)
        {
            super(entryId, itemName);
            mImageId = imageId;
        }
    }

    private void populateNavigationDrawer()
    {
        // Each groupList.add is followed by exactly one childList.add, so the two lists stay
        // index-aligned as the adapter requires.
        ArrayList<DrawerMenuItem> groupList = new ArrayList<>();
        ArrayList<Object> childList = new ArrayList<>();

        Context context = mDrawerList.getContext();

        // Phones get a KARTE row; on tablets it is left out.
        if (!AndroidUtil.isTablet(context)) {
            groupList.add(new DrawerMenuItem(R.id.map, "KARTE"));
            childList.add(new ArrayList<DrawerMenuItem>());
        }
        groupList.add(new DrawerMenuItem(R.id.perimetersearch, "LISTE"));
        childList.add(new ArrayList<DrawerMenuItem>());

        groupList.add(new DrawerMenuItem(R.id.selection, Globals.isGasPriceVersion(context) ? "SORTE" : "THEMEN"));
        childList.add(new ArrayList<DrawerMenuItem>());

        groupList.add(new DrawerMenuItem(R.id.routing, "ROUTE"));
        childList.add(new ArrayList<DrawerMenuItem>());

        // The gas price build drops Stau-Alarm and renames THEMEN to SORTE. A phone members build
        // without gas prices gets 10 groups, and a tablet gas price build gets 7.
        if (!Globals.isGasPriceVersion(context))
        {
            groupList.add(new DrawerSecondaryMenuItem(R.id.route_notifications, "Stau-Alarm", R.drawable.ic_action_menue_benachrichtigung));
            childList.add(new ArrayList<DrawerMenuItem>());
        }

        groupList.add(new DrawerSecondaryMenuItem(-1, "Info & Hilfe", R.drawable.ic_action_menue_help));
        ArrayList<DrawerMenuItem> helpGroup = new ArrayList<>();
        helpGroup.add(new DrawerMenuItem(R.id.help, "Hilfe"));
        helpGroup.add(new DrawerMenuItem(R.id.privacy, "Datenschutzhinweis"));
        helpGroup.add(new DrawerMenuItem(R.id.about, Globals.isGasPriceVersion(context) ? "Über ADAC Spritpreise" : "Über ADAC Maps"));
        childList.add(helpGroup);

        groupList.add(new DrawerSecondaryMenuItem(-1, "Service", R.drawable.ic_action_menue_service));

        ArrayList<DrawerMenuItem> serviceGroup = new ArrayList<>();
        serviceGroup.add(new DrawerMenuItem(R.id.more_offerings, "Weitere mobile Angebote"));
        serviceGroup.add(new DrawerMenuItem(R.id.emergency_numbers, "Notrufnummern"));
        childList.add(serviceGroup);



        groupList.add(new DrawerSecondaryMenuItem(R.id.settings, "Einstellungen", R.drawable.ic_action_settings));
        childList.add(new ArrayList<DrawerMenuItem>());

        groupList.add(new DrawerSecondaryMenuItem(R.id.contact, "Feedback", R.drawable.ic_action_menue_email));
        childList.add(new ArrayList<DrawerMenuItem>());

        // Login appears only in the members build without gas prices, the same condition
        // getGroupView uses to swap in Logout.
        if (Globals.isMembersVersion(context) && !Globals.isGasPriceVersion(context))
        {
            groupList.add(new DrawerSecondaryMenuItem(R.id.login, "Login", R.drawable.ic_action_menue_login));
            childList.add(new ArrayList<DrawerMenuItem>());
        }
        MainMenuAdapter adapter = new MainMenuAdapter(context, groupList, childList);

        mDrawerList.setAdapter(adapter);
    }

}
