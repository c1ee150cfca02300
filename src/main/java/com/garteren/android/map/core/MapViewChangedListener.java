package com.garteren.android.map.core;

/**
 * Listener interface for events on a {@link MapView}.
 * Any listener notification adds a parameter <code>viewChangedMask</code>,
 * which describes the changed value (or more than one), by binary constants
 * of this interface.
 * @see MapView
 */
public interface MapViewChangedListener
{
  /**
   * Binary value: View has got another zoom level.
   */
  public static final int ZOOM_CHANGED = 0x1;
  
  /**
   * Binary value: View got another heading (orientation).
   */
  public static final int HEADING_CHANGED = 0x2;
  
  /**
   * Binary value: View has another map center.
   */
  public static final int CENTER_CHANGED = 0x4;
  
  
  /**
   * Will be fired when any of the view values of a map change.
   * @param viewChangedMask Bitmask value showing all values which have changed. Note that more than one bit
   * may be set.
   * @see MapView#setHeading(double)
   * @see MapView#setZoom(double)
   * @see MapView#setCenter(com.garteren.android.map.geometry.Point)
   */
  void onMapViewChanged(int viewChangedMask);
}
