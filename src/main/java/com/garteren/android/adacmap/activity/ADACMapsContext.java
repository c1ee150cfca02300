/*
 * Declares the map-hosting contract that a concrete activity adds on top of BaseActivity. It
 * covers access to the layered map, its vector and foreground layers, the LOS tile producer, and
 * the location, POI, route and traffic warning managers. It also covers display switches for the
 * scale view, flexible zoom, idle timer, action bar and map theme, and fragment navigation,
 * including variants that carry a request code. Observers can register a FullscreenToggleListener
 * to hear when fullscreen is entered and left.
 */
package com.garteren.android.adacmap.activity;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garteren.android.adacmap.dialogfragments.BaseDialogFragment;
import com.garteren.android.adacmap.fragments.BaseFragment;
import com.garteren.android.adacmap.manager.ADACMapsLocationManager;
import com.garteren.android.adacmap.manager.POIManager;
import com.garteren.android.adacmap.manager.RouteManager;
import com.garteren.android.adacmap.manager.TrafficWarningManager;
import com.garteren.android.adacmap.mapextensions.InrixLOSTileProducer;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.remote.layer.RemoteMapLayer;
import com.garteren.android.map.vector.TooltipElement;

abstract public class ADACMapsContext extends BaseActivity {

    /**
     * Paired with setInitialCenterSet, which takes no argument, so through this contract the flag
     * can only be switched on, never back off.
     */
    abstract public boolean isInitialCenterSet();
    abstract public InrixLOSTileProducer getLOSTileProducer();
    abstract public ViewGroup getFragmentHostView();
    abstract public ViewGroup getMapOverlayView();
    abstract public View getContextMenuAnchor();
    abstract public int getTooltipMaxWidth();
    abstract public void setScaleViewVisible(boolean aVal);
    abstract public void setInitialCenterSet();
    abstract public void setFlexibleZoomEnabled(boolean aVal);
    abstract public void setIdleTimerDisabled(boolean aVal);
    abstract public void setActionbarShadowEnabledOnPhone(boolean aVal);
    abstract public void setActionBarBackground(boolean showBackground);
    abstract public void setMapTheme(String string);
    abstract public void addFullscreenToggleListener(FullscreenToggleListener listener);
    abstract public void removeFullscreenToggleListener(FullscreenToggleListener listener);
    abstract public LayeredMap getMap();
    abstract public VectorLayer getVectorLayer();
    abstract public ADACMapsLocationManager getADACMapsLocationManager();
    abstract public boolean isScaleViewVisible();
    abstract public boolean isFlexibleZoomEnabled();
    abstract public boolean isIdleTimerDisabled();
    abstract public TrafficWarningManager getTrafficWarningManager();

    /**
     * Enable or disable persisting the map view state in preferences
     */
    abstract public void setPersistentStateEnabled(boolean newValue);
    /**
     * Reads back the value last given to setPersistentStateEnabled.
     */
    abstract public boolean isPersistentStateEnabled();

    abstract public POIManager getPOIManager();
    abstract public RouteManager getRouteManager();
    abstract public RemoteMapLayer getForegroundLayer();
    abstract public void showDetailsForPOI(TooltipElement aTooltipElement, String aContentViewClass);
    abstract public void showDetailsForAddress(TooltipElement aTooltipElement, String aContentViewClass);
    abstract public void startDialogFragmentForResult(BaseDialogFragment aFragment, String tag, int requestCode);

    /**
     * Start a new fragment. When the user presses back the following actions
     * are performed:
     * - The current fragment is destoyed and removed from the fragment backstack
     * - The previous fragment in fragment backstack is shown
     */
    abstract public void startFragment(BaseFragment fragment, String tag, boolean canAddToBackstack);
    /**
     * Variant of startFragment that takes a tag suffix instead of a full tag, plus a request code;
     * the back stack flag has the same meaning as there.
     */
    abstract public void startFragmentForResult(BaseFragment aFragment, String tagSuffix, int aRequestCode, boolean canAddToBackstack);
    abstract public Fragment getTopMostFragment();

    /**
     * Implemented by observers registered through addFullscreenToggleListener; one method is
     * called on entering fullscreen and the other on leaving it.
     */
    public interface FullscreenToggleListener {
        void onEnterFullscreen();
        void onLeaveFullscreen();
    }

    /**
     * Notification without arguments, so an implementation has to read the current locating state
     * from its own sources.
     */
    abstract public void onLocatingStateChanged();

}
