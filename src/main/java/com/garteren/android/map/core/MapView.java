package com.garteren.android.map.core;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.garteren.android.map.geometry.Insets;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.geometry.RectangleInt;
import com.garteren.android.map.util.CoordMatrixUtil;
import com.garteren.android.map.util.CoordUtil;

import java.util.ArrayList;

/**
 * Represents the current position and view of a {@link LayeredMap}.
 * If a map is shown in a view, such an object determines which part of the map is visible,
 * how it is rotated and at which scale it is displayed.
 * <p>
 * The map state defined using MapView consists of the attributes center point, zoom level and heading.
 * Geographic coordinates of the center point on the map are given in smart units (for details see {@link CoordUtil}).
 * Heading is an angle in degrees between 0 (inclusive) and 360 (exclusive).
 * <p>
 * The zoom level can be treated as an arbitrary unit to define the scale level of a map,
 * but {@link CoordUtil} provides several helper methods to make it easier to calculate with this value.
 */
public class MapView
{
  /**
   * Stores the last known height of a map (i.e. {@link LayeredMap#getHeight()}).
   * In combination with {@link #lastMapWidth} this can be used to find the map size change events.
   */
  protected int lastMapHeight;
  
  /**
   * Stores the last known width of a map (i.e. {@link LayeredMap#getWidth()}).
   * In combination with {@link #lastMapHeight} this can be used to find the map size change events.
   */
  protected int lastMapWidth;
  
  
  /*
   * Concerning coordinates:
   * 
   * Basic coordinate system is "smart units" (defined in class CoordUtil).
   * The map CENTER is referenced using an x/y coordinate pair with double precision.
   */
  
  /**
   * Center position of map view, given in smart units.
   * Represents point shown in the center of map view.
   * Also the PUBLIC setCenter(Point)-method and getCenter() reference this field.
   * @see #centerPix
   */
  protected Point center;
  
  
  /**
   * Cached center position of the map view in pixel coordinates at the current zoom level.
   * If it is null, it is invalid (or outdated) and has to be re-created from {@link #center}.
   */
  protected Point centerPix;
  
  /**
   * Current zoom level for the map.
   */
  protected double zoom;
  
  /**
   * Heading of the map.
   */
  protected double heading;
  
  
  /**
   * Rectangle of global borders. If the border is 0,0,0,0 no borders exist.
   * <br>
   * This variable has its importance only in those methods of this class, which work with or calculate
   * with border considerations.
   */
  protected Rect globalBorders;
  
  /**
   * Cached matrix, used to transform map coordinates to view coordinates.
   * Do not read or change this variable directly, but use {@link #getToViewMatrix()}!
   */
  protected Matrix mToViewMatrix;
  
  /**
   * Inverted matrix to {@link #mToViewMatrix}.
   * Do not read or change this variable directly, but use {@link #getFromViewMatrix()}!
   */
  protected Matrix mFromViewMatrix;
  
  /**
   * Covered border of the {@link LayeredMap} at the time the matrices were last checked.
   * If this does not match the current covered border from the map,
   * {@link #mToViewMatrix} and {@link #mFromViewMatrix} have to be recalculated.
   */
  protected Insets mLastCoveredBorder;
  
  
  /**
   * Each set bit in this field stands for one type of map view changed event, which was occurred while in bulk mode.
   * This is 0 if bulk mode is not active, or if in bulk mode no map view changed event did occur.
   */
  protected int bulkChangesMask;
  /**
   * Nesting depth of startBulkMode calls. It is never negative, because endBulkMode resets it to 0
   * before throwing.
   */
  protected int bulkModeStackSize;
  
  
  /**
   * Cached array copy of {@link #lstList}, used when notifying listeners.
   * Reset to null whenever the listener list changes.
   */
  private MapViewChangedListener[] lstArray;
  /**
   * Null until the first listener is added. Duplicates are allowed, and a listener added twice is
   * notified twice.
   */
  protected ArrayList<MapViewChangedListener> lstList;
  
  
  /**
   * The clipping rectangle is defined in smart units, to keep independence on any zoom level.
   */ 
  protected Rectangle clipRect;
  
  /**
   * Map implementation this view belongs to; provides the map size and covered borders.
   */
  protected LayeredMap map;
  
  
  /**
   * Creates a new MapView object.
   * Sets center to <code>(4398384, 5540050)</code>,
   * heading to 0 degrees and the zoom level to the middle of the allowed zoom range (rounded down).
   * @param background map this view belongs to
   */
  public MapView(LayeredMap background)
  {
    super();
    this.map = background;
    // The first checkMapSize compares the map's covered border against this zero border.
    this.mLastCoveredBorder = Insets.ZERO_INSETS;
    
    /*
     * Preset values.
     * For any further change of them the setters will be called.
     */
    this.heading = 0;
    this.center = new Point(4.398384E6, 5.54005E6);
    this.centerPix = null;
    // The zoom starts at the midpoint of the allowed range, rounded down; for example, limits 0
    // and 19 give 9.
    this.zoom = Math.floor((CoordUtil.MIN_ZOOM_LEVEL + CoordUtil.MAX_ZOOM_LEVEL) / 2.0);
    // The clip covers the whole smart-unit range, so nothing is clipped until setClipRect is
    // called.
    this.clipRect = Rectangle.fromPoints(CoordUtil.SMART_MIN_X, CoordUtil.SMART_MIN_Y, CoordUtil.SMART_MAX_X, CoordUtil.SMART_MAX_Y);
    // An all-zero Rect means there are no global borders.
    this.globalBorders = new Rect();
    
    this.mToViewMatrix = null;
    this.mFromViewMatrix = null;
  }
  
  @Override
  public MapView clone()
  {
    // The copy shares the map but starts with constructor defaults for clip rectangle and global
    // borders, and without listeners or bulk state. With no listeners, the setters below notify
    // nobody.
    MapView result = new MapView(map);
    result.setHeading(this.heading);
    result.setCenter(this.center);
    result.setZoom(this.zoom);
    return result;
  }
  
  
  /**
   * Two MapView objects are considered equal if and only if
   * <ul>
   *   <li>other object is MapView</li>
   *   <li>headings are equal within limited tolerance</li>
   *   <li>zooms are equal within limited tolerance</li>
   *   <li>centers are equal within limited tolerance</li>
   * </ul> 
   */
  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof MapView)) {
      return false;
    } else {
      MapView otherView = (MapView)other;
      // The tolerance of 1e-06 is absolute for each value, and heading does not wrap around; for
      // example, 359.9999999 and 0 are not equal.
      return (Math.abs(heading - otherView.heading) <= 1e-06)
          && (Math.abs(zoom - otherView.zoom) <= 1e-06)
          && (center.equals(otherView.center, 1e-06));
    }
  }
  
  /**
   * Two MapView objects are considered equal if and only if
   * <ul>
   *   <li>other object is MapView</li>
   *   <li>headings are equal</li>
   *   <li>zooms are equal</li>
   *   <li>centers are equal</li>
   * </ul> 
   */
  public boolean equalsExactly(Object other)
  {
    if (!(other instanceof MapView)) {
      return false;
    } else {
      MapView otherView = (MapView)other;
      return (heading == otherView.heading) && (zoom == otherView.zoom) && center.equals(otherView.center);
    }
  }
  
  /**
   * Two MapView objects are considered equal if and only if
   * <ul>
   *   <li>other object is MapView</li>
   *   <li>zooms are equal</li>
   *   <li>centers are equal</li>
   * </ul> 
   */
  public boolean equalsExactlyExcludingHeading(Object other)
  {
    if (!(other instanceof MapView)) {
      return false;
    } else {
      MapView otherView = (MapView)other;
      return (zoom == otherView.zoom) && center.equals(otherView.center);
    }
  }
  
  /**
   * @param l Listener to add to this view.
   */
  public void addMapViewChangedListener(MapViewChangedListener l)
  {
    if (lstList == null) {
      lstList = new ArrayList<MapViewChangedListener>(1);
    }
    lstList.add(l);
    lstArray = null;
  }
  
  /**
   * Adds a listener to the front of the listener list.
   * This may be used by a listener to ensure it's invoked before any later-attached listeners.
   */
  public void addMapViewChangedListenerAtFront(MapViewChangedListener l)
  {
    if (lstList == null) {
      lstList = new ArrayList<MapViewChangedListener>(1);
    }
    // Insertion at index 0 means the most recently added front listener runs first.
    lstList.add(0, l);
    lstArray = null;
  }
  
  /**
   * Removes the given listener, if it exists in this view.
   * If it does not exist, this method does nothing.
   */
  public void removeMapViewChangedListener(MapViewChangedListener l)
  {
    if (lstList != null)
    {
      // ArrayList.remove drops only the first occurrence of a duplicated listener.
      lstList.remove(l);
      lstArray = null;
    }
  }
  
  
  
  /**
   * Increases the stack counter of the bulk mode of this map view.<br>
   * While the counter is above 0, no listener gets informed about the changes of this map view,
   * until {@link #endBulkMode()} has been called as often as this method.
   * Useful for complex multiple-step-operations, so that only one event is fired at the end.
   * <p>For each call of this method there must be a later corresponding
   * call of {@link #endBulkMode()}.</p>
   * @see #endBulkMode()
   * @see #inBulkMode()
   */
  public void startBulkMode()
  {
    bulkModeStackSize++;
  }
  
  /**
   * Decreases the stack counter of the bulk mode of this map view.<br>
   * If it is now 0, the bulk mode is exited and
   * any change applied within bulk mode will lead to one event being fired.
   * <p>It must only be called after a matching call of {@link #startBulkMode()}.</p>
   * @throws IllegalStateException if called more often than {@link #startBulkMode()}
   * @see #startBulkMode()
   * @see #inBulkMode()
   */
  public void endBulkMode()
  {
    // The counter is reset to 0 before throwing, so an unmatched call does not leave later start
    // and end pairs off by one.
    bulkModeStackSize--;
    if (bulkModeStackSize < 0)
    {
      bulkModeStackSize = 0;
      throw new IllegalStateException("Bulk mode was more often ended as started");
    }
    
    if (bulkModeStackSize == 0)
    {
      /*
       * When ending we have to fire the event if the collected mask is unequal 0.
       */
      if (bulkChangesMask != 0)
      {
        // The mask is cleared before the listeners run. Changes a listener makes at this
        // point happen outside bulk mode and notify at once.
        int changedMask = bulkChangesMask;
        bulkChangesMask = 0;
        onViewChanged(changedMask);
      }
    }
  }
  
  /**
   * Returns if this map view is in bulk mode, i.e. stack counter is above 0.
   * @return <code>true</code> iff stack counter is above 0, i.e. bulk mode is still active
   */
  public boolean inBulkMode()
  {
    return (bulkModeStackSize != 0);
  }
  
  
  /**
   * Internal method informing the listeners about a changed view value.
   * This reflects several changed-events in one method.
   * @param changedMask Defines which value of view changed, in a binary format.
   * @see MapViewChangedListener
   */
  private void onViewChanged(int changedMask)
  {
    // Clipping runs only on the notifying path below. It is therefore applied after bulk mode
    // ends, and only while at least one listener is registered. In bulk mode the bits are OR-ed
    // together, so repeated changes are reported once; for example, ZOOM, CENTER, ZOOM yields 0x5.
    if (inBulkMode())
    {
      /*
       * Simply collect the changes until bulk mode ends.
       */
      bulkChangesMask = bulkChangesMask | changedMask;
      
    } else if (lstList != null)
    {
      /*
       * Notify all listeners about change, if not in bulk mode.
       */
      changedMask = applyClipRect(changedMask);
      
      // The snapshot is rebuilt only after the listener list has changed.
      if (lstArray == null) {
        lstArray = lstList.toArray(new MapViewChangedListener[lstList.size()]);
      }
      
      // The loop iterates a snapshot, so a listener may add or remove listeners during
      // notification without a ConcurrentModificationException. Such changes take effect from the
      // next event.
      for (MapViewChangedListener l : lstArray) {
        l.onMapViewChanged(changedMask);
      }
    }
  }
  
  

  /**
   * Applies the clipping rectangle to the current map view,
   * if zoom or center changed (bit-mask-pattern <code>0x5</code>).
   * <p>If map dimensions are 0 skips changing anything and return <code>changedMask</code> directly.</p>
   * @param changedMask indicating which values of the view changed
   * @return new changed mask, with the center bit set if this method moved the center point
   */
  private int applyClipRect(int changedMask)
  {
    // Only zoom or center changes are clipped, since mask 5 is ZOOM_CHANGED | CENTER_CHANGED. A
    // heading change alone leaves the center as it is.
    if ((changedMask & 5) != 0)
    {
      int width = map.getWidth();
      int height = map.getHeight();
      // Without a size no corners can be computed, so the center stays unclipped until a later
      // zoom or center change.
      if ((width == 0) || (height == 0)) {
        return changedMask;
      }
      
      Point pixelCenter = getCenterInPixel();
      double zoom = getZoom();
      /*
       * Corners of the current view in pixels.
       */
      Point pixelUL = new Point(pixelCenter.getX() - width / 2, pixelCenter.getY() + height / 2);
      Point pixelBR = new Point(pixelCenter.getX() + width / 2, pixelCenter.getY() - height / 2);
      
      /*
       * The same corners in smart units.
       */
      Point smartUL = CoordUtil.pixel2SmartUnit(pixelUL, zoom);
      Point smartBR = CoordUtil.pixel2SmartUnit(pixelBR, zoom);
      
      // Start from the current pixel center. Each violated side below overwrites one coordinate so
      // that the view edge lies exactly on the clip border.
      double deltaX = pixelCenter.getX();
      double deltaY = pixelCenter.getY();
      
      if (smartUL.getX() < clipRect.getMinX()) {
        deltaX = CoordUtil.smartUnit2Pixel(new Point(clipRect.getMinX(), 0), zoom).getX() + width / 2;
      }
      
      if (smartUL.getY() < clipRect.getMinY()) {
        deltaY = CoordUtil.smartUnit2Pixel(new Point(0, clipRect.getMinY()), zoom).getY() - height / 2;
      }
      
      // The max checks run after the min checks. If the view is wider or taller than the clip
      // rectangle on an axis, the max border therefore wins for that axis.
      if (smartBR.getX() > clipRect.getMaxX()) {
        deltaX = CoordUtil.smartUnit2Pixel(new Point(clipRect.getMaxX(), 0), zoom).getX() - width / 2;
      }
      
      if (smartBR.getY() > clipRect.getMaxY()) {
        deltaY = CoordUtil.smartUnit2Pixel(new Point(0, clipRect.getMaxY()), zoom).getY() + height / 2;
      }
      
      // Only a real move writes the center. The field is set directly rather than through
      // setCenterInternal, so no nested notification fires; CENTER_CHANGED is added to the
      // returned mask instead.
      if ((deltaX != pixelCenter.getX()) || (deltaY != pixelCenter.getY()))
      {
        /*
         * Store the clipped center and discard the cached pixel center.
         */
        this.center = CoordUtil.pixel2SmartUnit(new Point(deltaX, deltaY), zoom);
        this.centerPix = null;
        
        return changedMask | MapViewChangedListener.CENTER_CHANGED;
      }
      
    }
    
    return changedMask;
  }
  
  /**
   * Returns the clipping rectangle.
   * @return clipping rectangle in smart units
   */
  public Rectangle getClipRect()
  {
    return clipRect;
  }
  
  /**
   * Sets the clipping rectangle (in smart units).
   * It is applied with the next change of zoom or center.
   * @param clipRect Object containing the border values
   */
  public void setClipRect(Rectangle clipRect)
  {
    // The new rectangle is not applied now. A view already outside it stays there until the next
    // zoom or center change.
    this.clipRect = clipRect;
  }
  
  /**
   * Sets the global fixed borders.
   * These can be used to reserve space for any UI elements,
   * so that methods considering borders respect this space.
   * @param gb <code>Rect</code> containing the global border values to use
   */
  public void setGlobalBorders(Rect gb)
  {
    // The Rect is copied, so later changes to gb by the caller have no effect here.
    globalBorders = new Rect(gb);
  }
  
  /**
   * Returns the global borders, specifying the reserved space for UI elements of / on the map.
   * @return <code>Rect</code> instance with border values.
   */
  public Rect getGlobalBorders()
  {
    // A copy is returned, so callers cannot change the stored borders.
    return new Rect(globalBorders);
  }
  
  
  /**
   * Sets the values for heading, center and zoom exactly equal to the view of the given reference MapView.
   * If any of those values do not change in the current view, the related event is not fired by this method,
   * but the method continues setting other values.
   * Internally all those changes are done within a bulk mode (and so firing the change events of this view afterwards).
   * @param refView MapView defining target values for the current map view
   */
  public void setTo(MapView refView)
  {
    // Bulk mode nests, so inside an outer bulk mode the events fire only when the outermost level
    // ends.
    startBulkMode();
    this.setHeading(refView.getHeading());
    this.setCenter(refView.getCenter());
    this.setZoom(refView.getZoom());
    endBulkMode();
  }
  
  /**
   * Sets the values for center and zoom exactly equal to the view of the given reference MapView, but not heading.
   * If any of those values do not change in the current view, the related event is not fired by this method,
   * but the method continues setting other values.
   * The method is useful if no or only limited rotation between the two map views is allowed.
   * Internally all those changes are done within a bulk mode (and so firing the change events of this view afterwards).
   * @param refView MapView defining target values for the current map view
   */
  public void setToExcludingHeading(MapView refView)
  {
    startBulkMode();
    this.setCenter(refView.getCenter());
    this.setZoom(refView.getZoom());
    endBulkMode();
  }
  
  
  /**
   * Sets the heading of this map view.
   * The value is normalized into the range 0 (inclusive) to 360 (exclusive)
   * (e.g. setting 380 results in 20).
   * <p>If <code>newHeading</code> does not change anything, this method has no effect.</p>
   * @param newHeading New heading to set
   * @throws IllegalArgumentException if <code>newHeading</code> is NaN or infinite
   */
  public void setHeading(double newHeading)
  {
    if (Double.isNaN(newHeading) || Double.isInfinite(newHeading)) {
      throw new IllegalArgumentException("heading has illegal value: " + newHeading);
    }
    
    /*
     * First do a circular transformation of the value
     */
    while (newHeading < 0) {
      newHeading += 360.;
    }
    // After both loops the value is in [0, 360); for example, -30 gives 330 and 740 gives 20.
    while (newHeading >= 360) {
      newHeading -= 360.;
    }
    
    // The comparison is exact. 0 and 360 both normalize to 0, so switching between them is no
    // change.
    if (newHeading != this.heading)
    {
      /*
       * Only change anything, if we have to.
       */      
      this.heading = newHeading;
      // Discard cached matrices; must be recalculated on next request
      mToViewMatrix = null;
      // Only the view matrices depend on heading. centerPix is kept because pixel coordinates are
      // not rotated.
      mFromViewMatrix = null;
      onViewChanged(MapViewChangedListener.HEADING_CHANGED);
    }
  }
  
  /**
   * @return Current heading of the view in degrees
   */
  public double getHeading()
  {
    return heading;
  }
  
  /**
   * Internal setting of value, which always fires event if something did change.
   * @param newCenter center point
   */
  private void setCenterInternal(Point newCenter)
  {
    // No clipping happens here; it is applied when the CENTER_CHANGED event is dispatched.
    if (!newCenter.equals(this.center))
    {
      /*
       * Only if changed.
       */
      this.center = newCenter;
      this.centerPix = null; // Discard cached pixel center point; must be recalculated on next request
      onViewChanged(MapViewChangedListener.CENTER_CHANGED);
    }
  }
  
  /**
   * Sets current center point of the MapView.
   * <p>If <code>newCenter</code> does not change anything, this method has no effect.</p>
   * @param newCenter New center point to set.
   */
  public void setCenter(Point newCenter)
  {
    setCenter(newCenter, false);
  }
  
  /**
   * Sets current center point of the MapView.
   * If <code>concerningBorders</code>, then the center is shifted by half of the
   * difference of the opposite {@link #globalBorders} (in both directions).
   * <p>If <code>newCenter</code> (after shifting) does not change anything, this method has no effect.</p>
   * @param newCenter New center point to set
   * @param concerningBorders If <code>true</code>, <code>newCenter</code>
   * is assumed to represent the point in the center of the area not covered by the global borders
   */
  public void setCenter(Point newCenter, boolean concerningBorders)
  {
    if (concerningBorders)
    {
      double zoom = getZoom();
      Point oldOffsetPixel = CoordUtil.smartUnit2Pixel(newCenter, zoom);
      // The shift is half the difference of opposite borders, taken in unrotated pixels. For
      // example, left 100 and right 0 move x by -50 pixels, while equal borders move nothing.
      // getCenter(true) subtracts the same offset, so the two are inverse at an unchanged zoom.
      Point newCenterPixel = new Point(
          oldOffsetPixel.getX() + (globalBorders.right - globalBorders.left) / 2.,
          oldOffsetPixel.getY() + (globalBorders.bottom - globalBorders.top) / 2.);
      newCenter = CoordUtil.pixel2SmartUnit(newCenterPixel, zoom);
    }
    
    setCenterInternal(newCenter);
  }
  
  /**
   * Sets center point of the MapView, so that <code>newMinusCenter</code>
   * is shown in the middle of the part of the map view that is not covered by the given margins.
   * <p>If the resulting center does not change anything, this method has no effect.</p>
   * @param newMinusCenter Point (in smart units) to show
   * @param ul_x Number of pixels of the left margin
   * @param ul_y Number of pixels of the top margin
   * @param br_x Number of pixels of the right margin
   * @param br_y Number of pixels of the bottom margin
   */
  public void setCenter(Point newMinusCenter, double ul_x, double ul_y, double br_x, double br_y)
  {
    setCenter(newMinusCenter, ul_x, ul_y, br_x, br_y, false);
  }
  
  /**
   * Sets center point of the MapView, so that <code>newMinusCenter</code>
   * is shown in the middle of the part of the map view that is not covered by the given margins.
   * <p>If the resulting center does not change anything, this method has no effect.</p>
   * @param newMinusCenter Point (in smart units) to show
   * @param ul_x Number of pixels of the left margin
   * @param ul_y Number of pixels of the top margin
   * @param br_x Number of pixels of the right margin
   * @param br_y Number of pixels of the bottom margin
   * @param withBorders If <code>true</code>, the {@link #globalBorders} are considered as well
   * (see {@link #setCenter(Point, boolean)})
   */
  public void setCenter(Point newMinusCenter, double ul_x, double ul_y, double br_x, double br_y, boolean withBorders)
  {
    double zoom = getZoom();
    
    Point newCenterInPixels = CoordUtil.smartUnit2Pixel(newMinusCenter, zoom);
    // The same rule applies to explicit margins: ul_x 100 and br_x 0 shift x by -50 pixels at the
    // current zoom. With withBorders, the global border shift is added on top.
    newCenterInPixels = new Point(newCenterInPixels.getX() + (br_x - ul_x) / 2., newCenterInPixels.getY() + (br_y - ul_y) / 2.);
    setCenter(CoordUtil.pixel2SmartUnit(newCenterInPixels, zoom), withBorders);
  }
  
  /**
   * Returns the current center point of this MapView.
   * <p>If the center point shall be changed, the client has to use one of the setters instead of
   * getting this value and then changing it!</p>
   * @return The center set
   */
  public Point getCenter()
  {
    return getCenter(false);
  }
  
  /**
   * Returns the current center point of this MapView.
   * <p>If the center point shall be changed, the client has to use
   * one of the setters instead of getting this value and then changing it!</p>
   * @param considerBorder If <code>true</code>, the center of the area not covered by the global borders is returned.
   * @return The center set
   */
  public Point getCenter(boolean considerBorder)
  {
    if (considerBorder)
    {
      Point centerPix = CoordUtil.smartUnit2Pixel(center, this.zoom);
      centerPix = new Point(centerPix.getX() - (globalBorders.right - globalBorders.left) / 2.,
          centerPix.getY() - (globalBorders.bottom - globalBorders.top) / 2.);
      return CoordUtil.pixel2SmartUnit(centerPix, this.zoom);
    } else {
      return center;
    }
  }

  /**
   * Sets the zoom level, limited to the range between
   * {@link CoordUtil#MIN_ZOOM_LEVEL} and {@link CoordUtil#MAX_ZOOM_LEVEL}.
   * <p>If the limited zoom does not change anything, this method has no effect.</p>
   * @param newZoom new zoom level to set
   * @throws IllegalArgumentException if <code>newZoom</code> is NaN or infinite
   * @see CoordUtil#MAX_ZOOM_LEVEL
   * @see CoordUtil#MIN_ZOOM_LEVEL
   */
  public void setZoom(double newZoom)
  {
    if (Double.isNaN(newZoom) || Double.isInfinite(newZoom)) {
      throw new IllegalArgumentException("zoom has illegal value: " + newZoom);
    }
    
    // The value is clamped before comparing, so a request beyond a limit while already at that
    // limit fires nothing.
    double limitedZoom = Math.max(CoordUtil.MIN_ZOOM_LEVEL, Math.min(CoordUtil.MAX_ZOOM_LEVEL, newZoom));
    if (zoom != limitedZoom)
    {
      this.zoom = limitedZoom;
      // The matrices are kept because createToViewMatrix uses heading, map size and covered
      // border, but not zoom.
      this.centerPix = null; // Discard cached pixel center point; must be recalculated on next request
      onViewChanged(MapViewChangedListener.ZOOM_CHANGED);
    }
  }
  
  /**
   * A convenience method to get the currently set zoom level.
   */
  public double getZoom()
  {
    return zoom;
  }
  
  /**
   * Sets the zoom to the level, where one pixel has the given width in smart units.
   * The level is rounded up.<br>
   * For details see {@link CoordUtil#getLevelForSmartUnitsPerPixel(double)}.
   * @param newScale Smart units per pixel
   * @see CoordUtil#getLevelForSmartUnitsPerPixel(double)
   */
  public void setZoomInSmartUnitsPerPixel(double newScale)
  {
    setZoomInSmartUnitsPerPixel(newScale, false);
  }
  
  /**
   * Sets the zoom to the level, where one pixel has the given width in smart units.<br>
   * For details see {@link CoordUtil#getLevelForSmartUnitsPerPixel(double)}.
   * @param newScale Smart units per pixel
   * @param round If <code>true</code>, the level is rounded, otherwise rounded up
   * @see CoordUtil#getLevelForSmartUnitsPerPixel(double)
   */
  public void setZoomInSmartUnitsPerPixel(double newScale, boolean round)
  {
    double newZoom = CoordUtil.getLevelForSmartUnitsPerPixel(newScale);
    // An exact whole level is kept by either rounding; only fractional levels differ.
    setZoom(round ? Math.round(newZoom) : Math.ceil(newZoom));
  }
  
  /**
   * Sets zoom value so that the given point is just included in map view using the current center.
   * Each border is thought as having the given dimensions (in pixels).
   * If the map view is unsized, this method does nothing.<br>
   * The zoom is only changed if the calculated new zoom level is above the current, otherwise nothing happens.
   * @param point Point to include, not necessarily the new center this MapView shall have!
   * @param left Number of pixels between the left map border and the given <code>point</code>
   * @param top Number of pixels between the top map border and the given <code>point</code>
   * @param right Number of pixels between the right map border and the given <code>point</code>
   * @param bottom Number of pixels between the bottom map border and the given <code>point</code>
   * @see #setRect(Rectangle, double, double, double, double)
   */
  public void setZoomToIncludePoint(Point point, double left, double top, double right, double bottom)
  {
    // Without a size there are no edge distances, so the zoom stays unchanged.
    int width = map.getWidth(), height = map.getHeight();
    if ((width == 0) || (height == 0)) {
      return;
    }
    
    Point oldCenter = getCenter();
    Point oldCtrPix = getCenterInPixel();
    double oldZoom = getZoom();
    double deltaX, deltaY;
    Point pix = CoordUtil.smartUnit2Pixel(point, oldZoom);
    // Signed pixel distance from the center to the usable edge on the side where the point lies.
    // For example, width 400 and left 50 give 50 - 200 = -150. That value has the same sign as the
    // point's offset, so the quotients below stay positive. Heading is not taken into account.
    if (pix.getX() < oldCtrPix.getX()) {
      deltaX = left - width / 2.;
    } else {
      deltaX = width / 2. - right;
    }
    if (pix.getY() < oldCtrPix.getY()) {
      deltaY = top - height / 2.;
    } else {
      deltaY = height / 2. - bottom;
    }
    double radius_x, radius_y;
    /*
     * Calculate angle between center and given point in pixels,
     * and the available distance in pixels in that direction.
     */
    {
      // The usable distance is measured along the ray from the center towards the point. Dividing
      // each signed edge distance by cos or sin gives where the ray meets that edge, and the
      // nearer meeting point wins. When the point is level with the center, sin is 0 and radius_y
      // becomes infinite, so radius_x is used. From here on deltaX holds that distance in pixels.
      double angle = Math.atan2(pix.getY() - oldCtrPix.getY(), pix.getX() - oldCtrPix.getX());
      radius_x = deltaX / Math.cos(angle);
      radius_y = deltaY / Math.sin(angle);
      deltaX = Math.min(radius_x, radius_y);
    }
    // Smart-unit distance from the current center to the point, divided by the usable pixel
    // distance, gives smart units per pixel. For example, 30000 units over 150 pixels is 200 units
    // per pixel.
    double scale = Math.hypot(point.getX() - oldCenter.getX(), point.getY() - oldCenter.getY()) / deltaX;
    double newZoom = Math.ceil(CoordUtil.getLevelForSmartUnitsPerPixel(scale));
    // Only a level above the current one is applied, so this method never lowers the zoom.
    if (newZoom > oldZoom) {
      setZoom(newZoom);
    }
  }
  
  /**
   * Moves the current map view, so that view pixel <code>inView</code>
   * points to coordinate <code>inWorld</code> on the map.<br>
   * Does not change zoom or rotation.
   * @param inWorld map coordinate (in smart units) to place on given view pixel
   * @param inView view coordinate, defining a pixel on current map view
   */
  public void moveToPoint(Point inWorld, Point inView)
  {
    RectangleInt uncovered = this.map.getUncoveredRect();
    // The offset is measured from the middle of the uncovered area, not from the middle of the
    // whole map.
    double UL_x = inView.getX() - uncovered.getCenterX(), UL_y = inView.getY() - uncovered.getCenterY();
    double angle = Math.toRadians(heading);
    double sHead = Math.sin(angle), cHead = Math.cos(angle);
    Point inPixel = CoordUtil.smartUnit2Pixel(inWorld, zoom);
    // The offset is rotated by the heading and subtracted from the point's pixel position. This
    // gives the center that puts inWorld under inView; at heading 0 it is simply inPixel minus the
    // offset.
    double x = inPixel.getX() - (cHead * UL_x - sHead * UL_y);
    double y = inPixel.getY() - (sHead * UL_x + cHead * UL_y);
    
    // Zoom and heading stay unchanged. The resulting CENTER_CHANGED event may still be clipped.
    setCenter(CoordUtil.pixel2SmartUnit(new Point(x, y), zoom));
  }

  
  /**
   * Get center point in pixel coordinates at the current zoom level.
   * @return Cached center point in pixels, if valid, otherwise newly created from smart center point and zoom level.
   * @see #centerPix
   */
  public Point getCenterInPixel()
  {
    // This cache is reset on every center or zoom change, including the clip in applyClipRect.
    if (centerPix == null)
    {
      this.centerPix = CoordUtil.smartUnit2Pixel(getCenter(), getZoom(), false);
    }
    
    return centerPix;
  }
  
  /**
   * Creates the transformation matrix from pixel coordinates (relative to the center) to view coordinates
   * and stores it in {@link #mToViewMatrix}.
   */
  protected void createToViewMatrix()
  {
    /*
     * If left and right border have the same size, they cancel themselves out concerning the calculated deltaX.
     */
    float deltaX = (mLastCoveredBorder.getLeft() - mLastCoveredBorder.getRight()) / 2f;
    // For example, top 60 and bottom 20 give deltaY 20.
    float deltaY = (mLastCoveredBorder.getTop() - mLastCoveredBorder.getBottom()) / 2f;
    
    this.mToViewMatrix = CoordMatrixUtil.createToViewMatrix(getHeading(), lastMapWidth, lastMapHeight, deltaX, deltaY);
  }
  
  /**
   * Returns the transformation matrix of the current view of
   * this map view, without any shift by center-point.
   * The matrix is created lazily and cached until heading, map size or covered border change.
   * @return Transformation matrix
   * @see MapView#createAreaViewMatrix(Point, double, int, int)
   * @see #mToViewMatrix
   */
  public Matrix getToViewMatrix()
  {
    // This check must run before the cache test, since it discards matrices built for an old size
    // or border.
    checkMapSize();
    
    if (mToViewMatrix == null) {
      createToViewMatrix();
    }
    return mToViewMatrix;
  }
  
  /**
   * Returns the inverse transformation matrix of the current view of
   * this map view, without any shift by center-point.
   * Is used to transform view-coordinates to map-coordinates.<br>
   * For further details see {@link #getToViewMatrix()}.
   * @return Inverse transformation matrix
   * @throws IllegalStateException if the to-view matrix cannot be inverted
   * @see #mFromViewMatrix
   */
  public Matrix getFromViewMatrix()
  {
    checkMapSize();
    
    if (mFromViewMatrix == null)
    {
      // The to-view matrix is rebuilt first when needed, so the inverse matches the current
      // heading, size and border.
      if (mToViewMatrix == null) {
        createToViewMatrix();
      }
      
      Matrix mat = new Matrix();
      // If inversion fails, nothing is cached, so the next call tries again.
      if (!mToViewMatrix.invert(mat)) {
        throw new IllegalStateException("Inverting to-view matrix failed: " + mToViewMatrix);
      }
      mFromViewMatrix = mat;
    }
    return mFromViewMatrix;
  }
  
  /**
   * Creates a matrix, which contains view transformation exactly as
   * in this MapView, except containing a translation before projecting anything to view coordinates
   * which translates a position given by <code>center</code> to the top left corner
   * of the object. Also a scaling is done to adjust resolution to view if another zoom
   * level is used to display the object.
   * <p>This method uses default values 4.0 for <code>threshold</code> and 32.0 for <code>minDrawSize</code>.</p>
   * @param center Position of the object's center, in smart units (!)
   * @param sightZoomFactor zoom level the object is rendered in
   * @param width Width (in Pixels) of the object to display
   * @param height Height (in Pixels) of the object to display
   * @return Result as a new Matrix object, or null, if the zoom levels are too different
   * or the object would be drawn too small
   */
  public Matrix createAreaViewMatrix(Point center, double sightZoomFactor, int width, int height)
  {
    return createAreaViewMatrix(center, sightZoomFactor, width, height, 4.0, 32.0);
  }
  
  
  /**
   * @param center Position of the object's center, in smart units.
   * @param sightZoomFactor zoom level the object is rendered in.
   * @param width Width (in Pixels) of the object to display.
   * @param height Height (in Pixels) of the object to display.
   * @param threshold Limit for the scaling factor, above which null is returned.
   * @param minDrawSize Limiting value for the scaled size under which null is returned, in pixels.
   * @return Result, or null, if the zoom levels are too different or the object would be drawn too small.
   * @see #createAreaViewMatrix(Point, double, int, int)
   */
  public Matrix createAreaViewMatrix(Point center, double sightZoomFactor, int width, int height,
      double threshold, double minDrawSize)
  {
    // The cached view matrix is only passed in. The returned matrix is a new object built with
    // postConcat.
    return createAreaMatrix(center, sightZoomFactor, width, height,
        threshold, minDrawSize, getToViewMatrix());
  }
  
  /**
   * @param center Position of the object's center, in smart units.
   * @param sightZoomFactor zoom level the object is rendered in.
   * @param width Width (in Pixels) of the object to display.
   * @param height Height (in Pixels) of the object to display.
   * @param threshold Limit for the scaling factor, above which null is returned.
   * @param minDrawSize Limiting value for the scaled size under which null is returned, in pixels.
   * @param createdMat Matrix concatenated after translation and scaling.
   * @return Result, or null, if the zoom levels are too different or the object would be drawn too small.
   * @see #createAreaViewMatrix(Point, double, int, int)
   */
  protected Matrix createAreaMatrix(Point center, double sightZoomFactor, int width, int height,
      double threshold, double minDrawSize, Matrix createdMat)
  {
    /*
     * First decide if the object is drawn at all.
     */
    double resDiff = CoordUtil.getTileWidth(sightZoomFactor) / CoordUtil.getTileWidth(getZoom());
    // A NaN ratio also returns null, because the test is a negated conjunction. With the defaults
    // 4 and 32, a ratio of 2 accepts objects at least 16 pixels wide and high; a ratio of 5 is
    // always rejected.
    if (!((resDiff <= threshold) && (width * resDiff >= minDrawSize) && (height * resDiff >= minDrawSize))) {
      return null;
    }
    
    // Both centers are taken at the object's zoom level, so dX and dY are in the object's own
    // pixels before scaling.
    Point centerToMap = CoordUtil.smartUnit2Pixel(getCenter(), sightZoomFactor, true);
    Point centerPix = CoordUtil.smartUnit2Pixel(center, sightZoomFactor, true);
    
    // Math.round(width / 2.) rounds halves up; for example, width 257 gives 129.
    double dX = centerPix.getX() -
      Math.round(width / 2.) /* rounded to get aligned pixel coordinates */ - centerToMap.getX();
    double dY = centerPix.getY() -
      Math.round(height / 2.) /* rounded to get aligned pixel coordinates */ - centerToMap.getY();
    
    /*
     * Translate to the object position, scale to the current zoom and apply the given matrix.
     */
    Matrix mat = new Matrix();
    // With post-operations the order is translate, then scale, then view transform. The
    // translation is in the object's pixels, so it must precede the scaling.
    mat.postTranslate((float)dX, (float)dY);
    mat.postScale((float)resDiff, (float)resDiff);
    mat.postConcat(createdMat);
    
    return mat;
  }
  
  /**
   * Converts the given point (pixel coordinates at the current zoom level) to view pixels.
   * @param p Point in pixel coordinates.
   * @return New Point object in View Coordinate System
   * @see #getToViewMatrix()
   */
  public Point pixel2ViewPix(Point p)
  {
    return CoordMatrixUtil.pixel2ViewPix(p, getCenterInPixel(), getToViewMatrix());
  }
  
  /**
   * Converts the given point (view pixels) to pixel coordinates at the current zoom level.
   * @param p Point in view coordinates.
   * @return New Point object in pixel coordinates.
   * @see #getFromViewMatrix()
   */
  public Point viewPix2Pixel(Point p)
  {
    return CoordMatrixUtil.viewPix2Pixel(p, getCenterInPixel(), getFromViewMatrix());
  }
  
  /**
   * Converts a point "in world" (i.e. in smart units) to view pixels.
   * @param p Point, given in smart units.
   * @return New Point object in View Coordinate System
   */
  public Point smartUnits2ViewPix(Point p)
  {
    return pixel2ViewPix(CoordUtil.smartUnit2Pixel(p, getZoom()));
  }
  
  /**
   * Converts the given point (view pixels) to geographic coordinates (in smart units) (on the map).
   * @param p Point in view coordinates.
   * @return New Point object "in world", i.e. in smart units.
   */
  public Point viewPix2SmartUnits(Point p)
  {
    return CoordUtil.pixel2SmartUnit(viewPix2Pixel(p), getZoom());
  }
  
  /**
   * Adjusts center and zoom of map view so that given rectangle fits into map view, without margins.
   * @param r Rectangle (in smart units geographic coordinates) to show
   * @see #setRect(Rectangle, double)
   * @see #setRect(Rectangle, double, boolean)
   * @see #setRect(Rectangle, double, double, double, double)
   * @see #setRect(Rectangle, double, double, double, double, boolean)
   */
  public void setRect(Rectangle r)
  {
    setRect(r, 0, false);
  }
  
  /**
   * Adjusts center and zoom of map view so that given rectangle fits into map view.
   * <p>Equal to <code>{@link #setRect(Rectangle, double, double, double, double) setRect(r, border, border, border, border)}</code>.</p>
   * @param r Rectangle (in smart units geographic coordinates) to show
   * @param border Space in pixels left between each side of the rectangle and the map view border
   * @see #setRect(Rectangle)
   * @see #setRect(Rectangle, double, boolean)
   * @see #setRect(Rectangle, double, double, double, double)
   * @see #setRect(Rectangle, double, double, double, double, boolean)
   */
  public void setRect(Rectangle r, double border)
  {
    setRect(r, border, border, border, border, false);
  }
  
  /**
   * Adjusts center and zoom of map view so that given rectangle fits into map view.
   * <p>Equal to <code>{@link #setRect(Rectangle, double, double, double, double, boolean) setRect(r, border, border, border, border, roundZoom)}</code>.</p>
   * @param r Rectangle (in smart units geographic coordinates) to show
   * @param border Space in pixels left between each side of the rectangle and the map view border
   * @param roundZoom If <code>true</code>, given rectangle may not be exactly included in map view after set!
   * @see #setRect(Rectangle)
   * @see #setRect(Rectangle, double)
   * @see #setRect(Rectangle, double, double, double, double)
   * @see #setRect(Rectangle, double, double, double, double, boolean)
   */
  public void setRect(Rectangle r, double border, boolean roundZoom)
  {
    setRect(r, border, border, border, border, roundZoom);
  }
  
  /**
   * Adjusts center and zoom of map view so that given rectangle fits into map view.
   * <p>Equal to <code>{@link #setRect(Rectangle, double, double, double, double, boolean) setRect(r, ul_x, ul_y, br_x, br_y, false)}</code>.</p>
   * @param r Rectangle (in smart units geographic coordinates) to show
   * @param ul_x Margin between the rectangle and the left border
   * @param ul_y Margin between the rectangle and the upper border
   * @param br_x Margin between the rectangle and the right border
   * @param br_y Margin between the rectangle and the lower border
   * @see #setRect(Rectangle)
   * @see #setRect(Rectangle, double)
   * @see #setRect(Rectangle, double, boolean)
   * @see #setRect(Rectangle, double, double, double, double, boolean)
   */
  public void setRect(Rectangle r, double ul_x, double ul_y, double br_x, double br_y)
  {
    setRect(r, ul_x, ul_y, br_x, br_y, false);
  }
  
  /**
   * Adjusts center and zoom of map view so that given rectangle fits into map view.
   * <p>Equal to <code>{@link #setRect(Rectangle, double, double, double, double, boolean, boolean) setRect(r, ul_x, ul_y, br_x, br_y, roundZoom, false)}</code>.</p>
   * @param r Rectangle (in smart units geographic coordinates) to show
   * @param ul_x Margin between the rectangle and the left border
   * @param ul_y Margin between the rectangle and the upper border
   * @param br_x Margin between the rectangle and the right border
   * @param br_y Margin between the rectangle and the lower border
   * @param roundZoom If <code>true</code>, given rectangle may not be exactly included in map view after set!
   * @see #setRect(Rectangle)
   * @see #setRect(Rectangle, double)
   * @see #setRect(Rectangle, double, boolean)
   * @see #setRect(Rectangle, double, double, double, double)
   */
  public void setRect(Rectangle r, double ul_x, double ul_y, double br_x, double br_y, boolean roundZoom)
  {
    setRect(r, ul_x, ul_y, br_x, br_y, roundZoom, false);
  }
  
  /**
   * Adjusts center and zoom of this view so that given rectangle fits into the uncovered part of the map view,
   * leaving the given margins.
   * @param r Rectangle (in smart units geographic coordinates) to show
   * @param ul_x Margin between the rectangle and the left border
   * @param ul_y Margin between the rectangle and the upper border
   * @param br_x Margin between the rectangle and the right border
   * @param br_y Margin between the rectangle and the lower border
   * @param roundZoom If <code>true</code>, given rectangle may not be exactly included in map view after set!
   * @param considerBorder if <code>true</code>, the {@link #globalBorders} are added to the margins
   * @see #setRect(Rectangle)
   * @see #setRect(Rectangle, double)
   * @see #setRect(Rectangle, double, boolean)
   * @see #setRect(Rectangle, double, double, double, double)
   */
  public void setRect(Rectangle r, double ul_x, double ul_y, double br_x, double br_y, boolean roundZoom, boolean considerBorder)
  {
    if (considerBorder)
    {
      ul_x += globalBorders.left;
      ul_y += globalBorders.top;
      br_x += globalBorders.right;
      br_y += globalBorders.bottom;
    }
    
    /*
     * Get current view size.
     * Prevent margins from covering the whole view, we take care to have at least some 20 pixels view left.
     */
    RectangleInt uncoveredRect = map.getUncoveredRect();
    // Each usable dimension is kept to at least 20 pixels. For example, width 300 with margins 200
    // and 150 gives 20 rather than -50, which keeps the scale positive.
    double viewWidth = Math.max(uncoveredRect.getWidth() - ul_x - br_x, 20);
    double viewHeight = Math.max(uncoveredRect.getHeight() - ul_y - br_y, 20);
    
    // The larger units-per-pixel value of the two axes is used, so both width and height fit.
    double newZoom = CoordUtil.getLevelForSmartUnitsPerPixel(Math.max(r.getWidth() / viewWidth, r.getHeight() / viewHeight));
    newZoom = roundZoom ? Math.round(newZoom) : Math.ceil(newZoom);
    
    // The level is clamped here as well as in setZoom because the pixel center below is computed
    // at this level. An unclamped level would place the center wrongly once setZoom clamps.
    if (newZoom < CoordUtil.MIN_ZOOM_LEVEL) {
      newZoom = CoordUtil.MIN_ZOOM_LEVEL;
    } else if (newZoom > CoordUtil.MAX_ZOOM_LEVEL) {
      newZoom = CoordUtil.MAX_ZOOM_LEVEL;
    }
    Point rPt = CoordUtil.smartUnit2Pixel(new Point(r.getX() + r.getWidth()/2, r.getY() + r.getHeight()/2), newZoom); 
    Point pixelMinus = new Point(rPt.getX() + (br_x - ul_x) / 2., rPt.getY() + (br_y - ul_y) / 2.); 
    
    // Bulk mode is opened only if none is active, so zoom and center produce one combined event.
    // The clip then sees the new zoom and center together.
    boolean inBulkMode = inBulkMode();
    if (!inBulkMode) {
      startBulkMode();
    }
    
    setZoom(newZoom);
    // setCenterInternal skips the global-border shift of setCenter(Point, boolean), since
    // considerBorder has already added the borders to the margins.
    setCenterInternal(CoordUtil.pixel2SmartUnit(pixelMinus, newZoom));
    
    if (!inBulkMode) {
      endBulkMode();
    }
  }
  
  
  /**
   * Checks if map size or covered border changed; if so, the cached matrices are discarded.
   */
  private void checkMapSize()
  {
   int newWidth = map.getWidth(), newHeight = map.getHeight();
   Insets newBorder = map.getCoveredBorder();
   // Size and covered border are only polled here. Heading changes reset the matrices in
   // setHeading instead.
   if ((newWidth != lastMapWidth) || (newHeight != lastMapHeight) || !newBorder.equals(mLastCoveredBorder))
   {
     lastMapWidth = newWidth;
     lastMapHeight = newHeight;
     mLastCoveredBorder = newBorder;
     mToViewMatrix = null;
     mFromViewMatrix = null;
   }
  }
}
