package com.garteren.android.map.core;

import com.garteren.android.map.geometry.Point;

/**
 * A touch event, recognised from the user touching the screen at the map.<br>
 */
public class TouchEvent
{
  /**
   * Start of a gesture.
   */
  public static final int ACTION_GESTURE_START = 0x1;
  
  /**
   * Tap detection.
   */
  public static final int ACTION_TAP = 0x2;
  
  /**
   * Start of a move motion.
   */
  public static final int ACTION_MOVE_START = 0x3;
  
  /**
   * Continued move motion.
   */
  public static final int ACTION_MOVE = 0x4;
  
  /**
   * End of a gesture.
   */
  public static final int ACTION_GESTURE_END = 0x5;
  
  /**
   * Longpress detection.
   */
  public static final int ACTION_LONGPRESS = 0x6;
  
  
  /**
   * The ACTION_ codes are consecutive values, not bit flags (0x3 equals 0x1 | 0x2), so compare
   * them with == instead of masking.
   */
  private int mAction;
  /**
   * Both arrays are stored and returned without copying, so a change made by either side is
   * visible to the other.
   */
  private Point[] mTouchPoints, mAdjustedPoints;
  private int mTapCount;
  private long mTimestamp;
  
  
  /**
   * Creates a new map touch event, storing all given values.<br>
   * Note that the values are <b>not copied or translated in any way</b>.
   * @param action Action of the event, one of the <code>ACTION_</code> constants
   * @param pxPos Touched positions
   * @param systemPos Adjusted positions
   * @param tapCount Number of repetitive taps
   * @param timestamp Timestamp of the event
   */
  public TouchEvent(int action, Point[] pxPos, Point[] systemPos, int tapCount, long timestamp)
  {
    super();
    mAction = action; mTouchPoints = pxPos; mAdjustedPoints = systemPos;
    mTapCount = tapCount;
    mTimestamp = timestamp;
  }
  
  /**
   * @return Returns the event action, from one of the <code>ACTION_</code> constants defined in {@link TouchEvent}.
   */
  public int getAction()
  {return mAction;}
  
  /**
   * @return Returns the touch points, may be null.
   */
  public Point[] getTouchPoints()
  {return mTouchPoints;}
  
  /**
   * @return Returns the adjusted points, may be null.
   */
  public Point[] getAdjustedPoints()
  {return mAdjustedPoints;}
  
  /**
   * @return Returns the number of taps recognised
   */
  public int getTapCount()
  {return mTapCount;}
  
  /**
   * @return Timestamp of the event.
   */
  public long getTimestamp()
  {return mTimestamp;}
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Example result: ACTION_TAP with two taps, touch point 10.4/20 and adjusted point 11/21 gives
    // "[tap #2 @ 10/20 (11/21)]".
    sb.append("[" + actionToString(mAction));
    
    // The tap count is left out when it is zero or negative.
    if (mTapCount > 0) {
      sb.append(" #" + mTapCount);
    }
    
    sb.append(" @ ");
    
    // A null array is left out. An empty array leaves nothing after "@ ".
    if (mTouchPoints != null) {
      boolean first = true;
      for (Point p : mTouchPoints) {
        if (!first) {
          sb.append(", ");
        }
        // Coordinates are rounded with Math.round; for example, 10.5 gives 11.
        sb.append(Math.round(p.getX()));
        sb.append("/");
        sb.append(Math.round(p.getY()));
        
        first = false;
      }
    }
    
    if (mAdjustedPoints != null) {
      sb.append(" (");
      boolean first = true;
      for (Point p : mAdjustedPoints) {
        if (!first) {
          sb.append(", ");
        }
        sb.append(Math.round(p.getX()));
        sb.append("/");
        sb.append(Math.round(p.getY()));
        
        first = false;
      }
      sb.append(")");
    }
    
    sb.append("]");
        
    return sb.toString();
  }
  
  
  
  /*
   * Static methods.
   */
  
  /**
   * Returns a human readable name for the used <code>TouchEvent.ACTION_*</code>.
   * All possible values are shown by the following list:<br>
   * <ul>
   *  <li>gesture start</li>
   *  <li>tap</li>
   *  <li>move start</li>
   *  <li>move</li>
   *  <li>gesture end</li>
   *  <li>longpress</li>
   *  <li>unknown action (for any other value)</li>
   * </ul>
   * @param action One of the <code>TouchEvent.ACTION_*</code> constants
   * @return Name of this action, as described above
   */
  public static String actionToString(int action)
  {
    // Any code not listed among the cases yields "unknown action".
    switch (action)
    {
      case ACTION_GESTURE_START: return "gesture start";
      case ACTION_TAP: return "tap";
      case ACTION_MOVE_START: return "move start";
      case ACTION_MOVE: return "move";
      case ACTION_GESTURE_END: return "gesture end";
      case ACTION_LONGPRESS: return "longpress";
      default: return "unknown action";
    }
  }
  
}
