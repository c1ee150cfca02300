package com.garteren.android.adacmap.mapextensions;

import android.app.Activity;

import com.garteren.android.adacmap.R;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.vector.DraggableElement;
import com.garteren.android.map.vector.DrawableElement;
import com.garteren.android.map.vector.GroupElement;
import com.garteren.android.map.vector.TooltipElement;

/**
 * Marker to mark the arbitrary location of the user. Has an associated tooltip that represents the
 * address of the current marker position. Marker and tooltip offer tap and drag interaction.
 * 
 * <p>Must be added to a vector layer to be drawn and so the tooltip actions and drag events can be
 * handled.
 */
public class UserMarker extends GroupElement implements DraggableElement, TooltipElement.TooltipDelegate {

  private double mAdditionalFlexX;
  private double mFlexForDragging;
  private boolean mInDrag;
  private DrawableElement mMarker;
  private DrawableElement mGrabMarker;
  private Point mLocationSu;
  private double mLimitSquared;
  private AddressTooltip mTooltip;

  public UserMarker(Activity activity, Point location) {
    mLocationSu = location;
    final float density = activity.getResources().getDisplayMetrics().density;
    // Store the square of a 20 dp hit radius so it can be compared with squared distances without
    // a square root. At density 2 this is 40 px, giving 1600.
    mLimitSquared = 20f * density;
    mLimitSquared *= mLimitSquared;
    // During a drag the marker sits 40 dp above the finger so it stays visible.
    mFlexForDragging = 40 * density;

    mMarker = new DrawableElement(activity, R.drawable.flag, location);
    mMarker.setPriority(80);
    mMarker.setOffsetX((int) (10f * density + 0.5f));
    mMarker.setOffsetY((int) (-12f * density - 0.5f));
    add(mMarker);

    mGrabMarker = new DrawableElement(activity, R.drawable.grab, location);
    mGrabMarker.setPriority(81);
    // Disabled until the tooltip opens, which keeps the marker from being draggable.
    mGrabMarker.setEnabled(false);
    mGrabMarker.setOffsetX((int) (8f * density + 0.5f));
    add(mGrabMarker);

    mTooltip = new AddressTooltip(activity, location, null);
    mTooltip.setTooltipDelegate(this);
    mTooltip.setPriority(180);
    mTooltip.setOffsetX((int) (7f * density + 0.5f));
    mTooltip.setOffsetY((int) (-18f * density - 0.5f));
    mTooltip.setAlsoSensitiveAtOriginalPosition(true);
    add(mTooltip);
  }

  public Point getLocation() {
    return mLocationSu;
  }

  /**
   * Open the tooltip belonging to the marker.
   */
  public void openTooltip() {
    if (vectorLayer != null) {
      vectorLayer.openTooltip(mTooltip, false);
    }
  }

  // --- impl. DraggableElement

  @Override
  public double squareDistanceFrom(Point point) {
    final double x = point.getX();
    final double y = point.getY();
    // reverse calculate our screen position
    Point location = vectorLayer.getMap().getVisibleView().smartUnits2ViewPix(mLocationSu);
    final double selfX = location.getX();
    final double selfY = location.getY();
    final double distX = selfX - x;
    final double distY = selfY - y;
    // calculate square distance between tapped point and our marker position
    double squareDist = distX * distX + distY * distY;
    // Hit-test the marker origin, the tooltip and the grab handle (each at its own offset), and
    // keep the smallest squared distance.
    final double relativeTooltipX = (mTooltip.getOffsetX() + distX);
    final double relativeTooltipY = (mTooltip.getOffsetY() + distY);
    final double squareDistTooltip = relativeTooltipX * relativeTooltipX + relativeTooltipY
        * relativeTooltipY;
    if (squareDistTooltip < squareDist) {
      squareDist = squareDistTooltip;
    }
    final double relativeGrabberX = (mGrabMarker.getOffsetX() + distX);
    final double relativeGrabberY = (mGrabMarker.getOffsetY() + distY);
    final double squareDistGrabber = relativeGrabberX * relativeGrabberX + relativeGrabberY
        * relativeGrabberY;
    if (squareDistGrabber < squareDist) {
      squareDist = squareDistGrabber;
    }
    // -1 means the tap is too far from every part of the marker.
    if (squareDist > mLimitSquared)
      return -1;
    return squareDist;
  }

  @Override
  public boolean isDraggable() {
    // we're draggable if we enabled our grab marker
    return mGrabMarker.isEnabled();
  }

  @Override
  public void dragMoved(Point point) {
    if (!mInDrag) {
      // upon drag start, link the tap position with the marker position (x) so the marker does
      // not jump by its offset
      Point position = vectorLayer.getMap().getVisibleView().smartUnits2ViewPix(mLocationSu);
      // Capture the horizontal gap only on the first move. Later moves keep it, so the marker does
      // not jump.
      mAdditionalFlexX = position.getX() - point.getX();
    }

    // shift the tapped position by the drag offsets
    Point adaptedPoint = new Point(point.getX() + mAdditionalFlexX, point.getY()
        - mFlexForDragging);

    // save new position
    mLocationSu = vectorLayer.getMap().getVisibleView().viewPix2SmartUnits(adaptedPoint);

    final LayeredMap map = vectorLayer.getMap();
    // Group the updates in bulk mode; the finally block ends bulk mode even if an update throws.
    map.startBulkMode();
    try {
      if (!mInDrag) {
        // mInDrag must be set before the tooltip is closed. Otherwise onClose would disable the
        // grab marker and end draggability in the middle of the drag.
        mInDrag = true;
        // set dragging image
        mGrabMarker.setDrawableId(R.drawable.grabbing);
        // reset tooltip
        vectorLayer.closeTooltip();
        // The old address no longer matches the new location.
        mTooltip.clearAddress();
      }

      mMarker.setLocation(mLocationSu);
      mGrabMarker.setLocation(mLocationSu);
      mTooltip.setLocation(mLocationSu);
    } finally {
      map.endBulkMode();
    }
  }

  @Override
  public void dragEnded() {
    // A drag with no dragMoved call changed nothing, so there is nothing to restore.
    if (mInDrag) {
      final LayeredMap map = vectorLayer.getMap();
      map.startBulkMode();
      try {
        // reset drawables
        mGrabMarker.setDrawableId(R.drawable.grab);
        // reopen tooltip at the new position
        vectorLayer.openTooltip(mTooltip, false);
      } finally {
        map.endBulkMode();
      }
      // This is cleared only after the tooltip reopens, so onOpen leaves the grab marker as it is
      // during the reopen.
      mInDrag = false;
    }
  }

  @Override
  public void dragStarted(Point point) {
    // nothing to do
  }

  // --- impl TooltipDelegate

  @Override
  public void onOpen(TooltipElement tooltipElement) {
    if (!mInDrag) {
      // activate grab marker
      mGrabMarker.setEnabled(true);
    }
  }

  @Override
  public void onClose(TooltipElement tooltipElement) {
    if (!mInDrag) {
      // deactivate grab marker
      mGrabMarker.setEnabled(false);
    }
  }
}
