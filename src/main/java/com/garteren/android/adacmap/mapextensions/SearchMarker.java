package com.garteren.android.adacmap.mapextensions;

import android.app.Activity;

import com.garteren.android.adacmap.R;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.vector.DrawableElement;
import com.garteren.android.map.vector.GroupElement;

import org.json.JSONObject;

/**
 * VectorLayer element representing a pushpin to show the position of an address
 * and a tooltip with the address description on that position.
 */
public class SearchMarker extends GroupElement {
  private JSONObject mAddress;
  private Point mLocationSu;
  private AddressTooltip mTooltip;

	public SearchMarker(Activity context,
                      Point location, JSONObject address){
		mLocationSu = location;
		mAddress = address;

    // The pin gets a low priority value.
    DrawableElement drawable = new DrawableElement(context, R.drawable.circle_green_16, location);
    drawable.setPriority(2);
    add(drawable);

    // The tooltip gets a much higher value than the pin and shows this marker's address.
    mTooltip = new AddressTooltip(context, location, address);
    mTooltip.setPriority(102);
    add(mTooltip);
	}

  public Point getLocation() {
    return mLocationSu;
  }

  public JSONObject getAddress() {
    return mAddress;
  }

  /**
   * Open the tooltip. Does nothing when not added to a vector layer.
   */
  public void openTooltip(boolean open) {
    // vectorLayer stays null until the marker is added to a layer.
    if (vectorLayer != null) {
      vectorLayer.openTooltip(mTooltip, open);
    }
  }
}
