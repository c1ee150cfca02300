/*
 * Map tooltip that shows a one-line address for a point and, once an address is known, a button
 * that opens its details. When it is created without an address, opening it starts a reverse
 * lookup and shows a wait text. The lookup's delegate callbacks then fill in the address or an
 * error text and switch the button and spacer. The running lookup is cancelled when the address is
 * cleared or the tooltip leaves its vector layer. The activity passed in must also implement
 * ADACMapsContext, since the details click casts it.
 */
package com.garteren.android.adacmap.mapextensions;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.data.AddressSupport;
import com.garteren.android.adacmap.locating.AbstractLocator;
import com.garteren.android.adacmap.locating.ReverseLocator;
import com.garteren.android.adacmap.manager.GasManager;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.TooltipElement;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressTooltip extends TooltipElement implements AbstractLocator.LocatorDelegate {
  public AddressTooltip(Activity activity, Point location, JSONObject address) {
    super(activity, R.layout.button_tooltip, R.id.tooltip_text, location);
    mContext = activity;
    mLocationSu = location;
    mAddress = address;
  }
  
  /**
   * Valid only while closed, meaning no top-level view exists. It cancels a pending lookup so its
   * result cannot refill the address, which leaves the next open to look it up again.
   */
  public void clearAddress() {
    if (mTopLevelView != null)
      throw new IllegalStateException("Only call AddressTooltip.clearAddress while the tooltip is closed!");
    if (mLocator != null) {
      mLocator.cancel();
      mLocator = null;
    }
    mAddress = null;
  }
  
  public boolean isTemporary() { return mTemporary; }
  public void setTemporary(boolean temporary) { mTemporary = temporary; }
  
  @Override
  public void open() {
    // Without an address, a lookup starts only if none is pending, so reopening during a lookup
    // keeps waiting for the same result.
    if (mAddress == null) {
      if (mLocator == null) {
        setText("Bitte warten ...");
        if (mLocator != null)
          mLocator.cancel();
        mLocator = new ReverseLocator(mContext, locationSu);
        mLocator.setDelegate(this);
        mLocator.start();
      }
    } else {
      setText(AddressSupport.formatAddressOnOneLine(mAddress));
    }
    super.open();
  }

  @Override
  protected void setTopLevelView(View view, boolean refreshed) {
    // Listeners and visibility are set up only when the view instance changes; a null view just
    // drops the button reference.
    if (view != mTopLevelView) {
      if (view == null) {
        mTooltipButton = null;
      } else {
        mTooltipButton = (ImageButton)view.findViewById(R.id.tooltip_button);
        if (mTooltipButton != null) {
          // The button's parent view receives the clicks
          ((View)mTooltipButton.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (mAddress != null)
                ((ADACMapsContext)mContext).showDetailsForAddress(AddressTooltip.this, mAddress.toString());
            }
          });
          // The button shows only once an address exists, and the spacer takes its place until
          // then.
          mTooltipButton.setVisibility(mAddress == null ? View.GONE : View.VISIBLE);
          mSpacer = view.findViewById(R.id.Spacer);
          if (mSpacer != null)
            mSpacer.setVisibility(mAddress == null ? View.VISIBLE : View.GONE);
          // Gas price details appear only for temporary tooltips that already have an address.
          // GasPrice and POIID are read optionally, so missing keys give null.
          if (mAddress != null && mTemporary) {
            JSONObject gasPrice = mAddress.optJSONObject("GasPrice");
            String poiId = mAddress.optString("POIID", null);
            GasManager.showPriceInTooltip(mContext, view, poiId, gasPrice);
          }
        }
      }
    }
    super.setTopLevelView(view, refreshed);
  }
  
  @Override
  public void setVectorLayer(VectorLayer vectorLayer) {
    // A null layer means the tooltip is being detached, so a pending lookup is cancelled first.
    if (vectorLayer == null) {
      if (mLocator != null) {
        mLocator.cancel();
        mLocator = null;
      }
    }
    super.setVectorLayer(vectorLayer);
  }
  
  @Override
  public void processResult(AbstractLocator locator, JSONObject[] addresses) {
    mLocator = null;
    // With no match, a placeholder address is built from the point converted to Mercator, so the
    // details view still gets coordinates and a label.
    if (addresses.length == 0) {
      mAddress = new JSONObject();
      Point point = CoordUtil.smartUnit2Mercator(mLocationSu);
      try {
        mAddress.put("Point1_X", point.getX());
        mAddress.put("Point1_Y", point.getY());
        mAddress.put("Label", "Unbekannte Adresse");
      } catch (JSONException ex) {
        throw new RuntimeException("JSON address error", ex);
      }
    } else {
      mAddress = addresses[0];
    }
    // Switches an open view to the address state, matching what setTopLevelView chooses when an
    // address exists.
    if (mTooltipButton != null)
      mTooltipButton.setVisibility(View.VISIBLE);
    if (mSpacer != null)
      mSpacer.setVisibility(View.GONE);
    setText(AddressSupport.formatAddressOnOneLine(mAddress));
  }
  
  @Override
  public void processError(AbstractLocator locator, Exception ex) {
    // The address stays null, so the next open starts a new lookup.
    mLocator = null;
    setText("Server-Fehler");
  }
  
  private Activity mContext;
  private Point mLocationSu;
  private JSONObject mAddress = null;
  private ReverseLocator mLocator = null;
  private ImageButton mTooltipButton;
  private View mSpacer;
  private boolean mTemporary = false;
}
