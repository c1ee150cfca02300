package com.garteren.android.map.core;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;

import com.garteren.android.map.geometry.Point;

import java.util.HashMap;

/**
 * Filters incoming touch start, move, and end events by comparing the coordinates of the touched
 * points at the start of the gesture with the coordinates of those points later in the gesture.
 * Interprets taps and emits TouchEvent objects for them.
 *
 * For one finger gestures it distinguishes between a pan/fling gesture and a long-press. Other
 * gestures are restricted to pan and fling gestures.
 *
 * If the user starts moving more fingers while doing a gesture, the tracked points are replaced,
 * i.e. the points registered at the start of the gesture are deleted and those at the current
 * event become the new tracked gesture points.
 *
 * Registers a TouchEventDelegate to which TouchEvents are dispatched.
 */
@SuppressWarnings("WeakerAccess") // because used by inner anonymous class
public class TouchEventManager {

    /**
     * Maximum time in milliseconds between two taps that belong together.
     */
    public final static long MAX_TOUCH_SERIES_DELAY = 400;

    /**
     * Maximum time a tap may last and still be recognized as tap.
     */
    public final static long MAX_TOUCH_TIME = 400;

    /**
     * Minimum time a finger has to be touching the display to be interpreted as long tap.
     */
    public final static long LONG_PRESS_DURATION = 500;

    /**
     * Minimum pointer movement in pixels that turns a touch into a pan. For example, a density of
     * 2.0 gives 20 * 2.0 = 40 px.
     */
    private final double mLimit;

    /**
     * Squared limit, so distance checks can compare squared distances without a square root. A 40
     * px limit gives 1600.
     */
    private final double mSquareLimit;

    private TouchEventDelegate mDelegate;

    public final static int MIN_TOUCH_MOVEMENT_DP = 20;

    /**
     * IDs of the pointers in a running pan/fling, or null while none runs. sendMove and
     * sendMoveStart dereference it, so they may only run while it is set.
     */
    private int[] mTrackedPointerIds = null;

    private HashMap<Integer, Point> mStartPoints = new HashMap<>();

    private HashMap<Integer, Point> mTouchPoints = new HashMap<>();

    private boolean mGestureStarted = false;

    private boolean mCouldBeTap = true;

    private long mStartTime;

    private long mLastTapTime;

    private long mEventTime;

    private boolean mDontMoveWithSinglePointer = false;

    /**
     * Set when a pointer goes up. The next move then re-reads the start points instead of testing
     * them for movement.
     */
    private boolean mStartPointsUnreliable;

    private long mMoveStartTime;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the long press
     * runs on that thread.
     */
    protected Handler mLongPressHandler = new Handler();

    private Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            sendLongPress();
        }
    };

    private int mTapCount = 0;

    private Point mTapCenter;

    public TouchEventManager(Context context, TouchEventDelegate delegate) {
        mDelegate = delegate;
        mLimit = MIN_TOUCH_MOVEMENT_DP * context.getResources().getDisplayMetrics().density;
        mSquareLimit = mLimit * mLimit;
    }

    public void clearTapCount() {
        mTapCount = 0;
    }

    public boolean inGesture() {
        return mGestureStarted;
    }

    public void onTouchEvent(MotionEvent motionEvent) {
        // The mask strips the pointer index bits, so POINTER_DOWN and POINTER_UP match whichever
        // finger caused them.
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;

        // Send move, up and multi-touch events only after a start event was received for this
        // touch series.
        boolean touchSeriesCouldBeTracked = mGestureStarted || action == MotionEvent.ACTION_DOWN;
        // Without a preceding ACTION_DOWN, including after a long press has ended the gesture, all
        // events are dropped until the next ACTION_DOWN.
        if (!touchSeriesCouldBeTracked) {
            return;
        }

        mEventTime = System.currentTimeMillis();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (action == MotionEvent.ACTION_DOWN) {
                    mGestureStarted = true;
                    mStartTime = mEventTime;
                    // Fires after 500 ms unless removed by an extra finger, a move start, or an up
                    // or cancel.
                    mLongPressHandler.postDelayed(mLongPressRunnable, LONG_PRESS_DURATION);
                    sendGestureStart();
                } else if (mTrackedPointerIds != null) {
                    mLongPressHandler.removeCallbacks(mLongPressRunnable);
                    updatePoints(mTouchPoints, motionEvent);
                    sendMove();
                    mTrackedPointerIds = null;
                } else {
                    mLongPressHandler.removeCallbacks(mLongPressRunnable);
                }
                mStartPoints.clear();
                updatePoints(mStartPoints, motionEvent);
                mMoveStartTime = mEventTime;
                mStartPointsUnreliable = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Cleared so pointers that were lifted don't linger in the map.
                mTouchPoints.clear();
                updatePoints(mTouchPoints, motionEvent);
                if (mTrackedPointerIds != null) {
                    // This pan/fling gesture is in progress.
                    sendMove();
                } else if (mStartPointsUnreliable) {
                    // A pointer was raised before any movement beyond the limit. Use the current
                    // positions as new start points so the remaining pointers don't jump.
                    updatePoints(mStartPoints, motionEvent);
                    mStartPointsUnreliable = false;
                } else if (mTouchPoints.size() > 1 || !mDontMoveWithSinglePointer) {
                    if (minimumMovementFound()) {
                        // Until now just a long or double tap including minor pointer movements.
                        fillTrackedPointerIds(motionEvent);
                        // A pan ends any tap series, so the next tap counts as 1.
                        mCouldBeTap = false;
                        mTapCount = 0;
                        mLongPressHandler.removeCallbacks(mLongPressRunnable);
                        // Send a move start event with accumulated start and last movement coordinates.
                        sendMoveStart();
                        // Always pair each PointerMoveStart event with at least one subsequent
                        // PointerMove event.
                        sendMove();
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mLongPressHandler.removeCallbacks(mLongPressRunnable);
                if (mTrackedPointerIds != null) {
                    // A cancelled gesture gets no final move.
                    if (action != MotionEvent.ACTION_CANCEL) {
                        // Send the final position of the tracked pointers.
                        mTouchPoints.clear();
                        updatePoints(mTouchPoints, motionEvent);
                        sendMove();
                    }
                    mTrackedPointerIds = null;
                }

                // Lifting one of several fingers keeps the gesture going. Only UP and CANCEL end
                // it.
                if (action == MotionEvent.ACTION_POINTER_UP) {
                    mStartPointsUnreliable = true;
                    mMoveStartTime = mEventTime;
                }

                if (action != MotionEvent.ACTION_POINTER_UP) {
                    if (action == MotionEvent.ACTION_UP && mCouldBeTap) {
                        // Send a tap event.
                        if ((mEventTime - mStartTime) < MAX_TOUCH_TIME) {
                            // The tap position is the center of the start points, not of the lift
                            // points.
                            Point center = getCenter(mStartPoints);
                            if ((mEventTime - mLastTapTime) < MAX_TOUCH_SERIES_DELAY) {
                                // This is at least double tap.
                                if (mTapCount > 0) {
                                    double xDistance = center.getX() - mTapCenter.getX();
                                    double yDistance = center.getY() - mTapCenter.getY();
                                    // Compared squared. With a 40 px limit, taps 30 px apart (900
                                    // < 1600) continue the series.
                                    if ((xDistance * xDistance + yDistance * yDistance) >= mSquareLimit) {
                                        // This tap happened too far from the last one, so it
                                        // starts a new series.
                                        mTapCount = 0;
                                    }
                                }
                                mTapCount++;
                            } else {
                                // This tap occurred outside of a series.
                                mTapCount = 1;
                            }
                            mLastTapTime = mEventTime;
                            mTapCenter = center;
                            sendTap();
                        } else {
                            mTapCount = 0;
                        }
                    }
                    mStartPoints.clear();
                    mTouchPoints.clear();
                    mGestureStarted = false;
                    mCouldBeTap = true;
                    mDontMoveWithSinglePointer = false;
                    sendGestureEnd();
                }
                break;
        }
    }

    /**
     * Adds or overwrites entries keyed by pointer ID and never removes any. Coordinates are
     * rounded to whole pixels.
     */
    private void updatePoints(HashMap<Integer, Point> points, MotionEvent motionEvent) {
        int pointerCount = motionEvent.getPointerCount();
        Point point;
        for (int pointerIndex = 0; pointerIndex < pointerCount; ++pointerIndex) {
            point = new Point(
                Math.round(motionEvent.getX(pointerIndex)),
                Math.round(motionEvent.getY(pointerIndex)));
            points.put(motionEvent.getPointerId(pointerIndex), point);
        }
    }

    private void fillTrackedPointerIds(MotionEvent motionEvent) {
        final int numberOfPointers = motionEvent.getPointerCount();
        mTrackedPointerIds = new int[numberOfPointers];
        for (int pointerIndex = 0; pointerIndex < numberOfPointers; ++pointerIndex) {
            mTrackedPointerIds[pointerIndex] = motionEvent.getPointerId(pointerIndex);
        }
    }

    private void sendGestureStart() {
        mDelegate.onTouchEvent(new TouchEvent(
            TouchEvent.ACTION_GESTURE_START,
            null, null, 0, mStartTime));
    }

    /**
     * Start coordinates go out as old coords. Current coords are clamped to at most mLimit from
     * the start. Example: start (0,0), touch (60,80), limit 40: the distance is 100, the scale is
     * 0.4, giving (24,32). The following sendMove carries the real position.
     */
    private void sendMoveStart() {
        int trackedPointerCount = mTrackedPointerIds.length;

        Point[] oldCoords = new Point[trackedPointerCount];
        Point[] currentCoords = new Point[trackedPointerCount];

        for (int index = 0; index < trackedPointerCount; ++index) {
            Integer trackedPointerId = mTrackedPointerIds[index];
            Point startPoint = mStartPoints.get(trackedPointerId);
            Point touchPoint = mTouchPoints.get(trackedPointerId);
            oldCoords[index] = startPoint;
            // With single-pointer movement suppressed, the move start reports no displacement.
            if (mDontMoveWithSinglePointer) {
                currentCoords[index] = startPoint;
            } else {
                double startPointX = startPoint.getX();
                double startPointY = startPoint.getY();
                double deltaDX = touchPoint.getX() - startPointX;
                double deltaDY = touchPoint.getY() - startPointY;
                double squareDelta = deltaDX * deltaDX + deltaDY * deltaDY;
                if (squareDelta <= mSquareLimit) {
                    // No limit was reached. So just take the actual point.
                    currentCoords[index] = touchPoint;
                } else {
                    // A limit was reached. So scale vector to only go just as far in the pointer's
                    // direction as allowed by the current limit.
                    double distanceDelta = Math.sqrt(squareDelta);
                    double scaleFactor = mLimit / distanceDelta;
                    double deltaX = deltaDX * scaleFactor;
                    double deltaY = deltaDY * scaleFactor;
                    double endX = startPointX + deltaX;
                    double endY = startPointY + deltaY;
                    currentCoords[index] = new Point(Math.round(endX), Math.round(endY));
                }
            }
        }

        // Accumulated start coordinates and last movement coordinates are sent here.
        mDelegate.onTouchEvent(new TouchEvent(
            TouchEvent.ACTION_MOVE_START, oldCoords, currentCoords, 0, mMoveStartTime
        ));
    }

    /**
     * Positions are listed in the order of mTrackedPointerIds.
     */
    private void sendMove() {
        int trackedPointerCount = mTrackedPointerIds.length;

        Point[] currentCoords = new Point[trackedPointerCount];

        for (int index = 0; index < trackedPointerCount; ++index) {
            Integer trackedPointerId = mTrackedPointerIds[index];
            Point touchPoint = mTouchPoints.get(trackedPointerId);
            currentCoords[index] = touchPoint;
        }

        mDelegate.onTouchEvent(new TouchEvent(
                TouchEvent.ACTION_MOVE,
                currentCoords, null, 0, mEventTime));
    }

    /**
     * Coordinates come in HashMap iteration order, which follows no pointer order.
     */
    private void sendTap() {
        Point[] coords = new Point[mStartPoints.size()];
        int index = 0;
        for (Point point : mStartPoints.values()) {
            coords[index] = point;
            ++index;
        }
        mDelegate.onTouchEvent(new TouchEvent(
            TouchEvent.ACTION_TAP, coords, null, mTapCount, mEventTime));
    }

    /**
     * Ends the gesture itself, so the remaining move and up events of this touch are ignored. The
     * timestamp is that of the last touch event, not of the firing.
     */
    private void sendLongPress() {
        mLongPressHandler.removeCallbacks(mLongPressRunnable);

        Point[] coords = new Point[mStartPoints.size()];
        int index = 0;
        for (Point point : mStartPoints.values()) {
            coords[index] = point;
            ++index;
        }
        mDelegate.onTouchEvent(new TouchEvent(
            TouchEvent.ACTION_LONGPRESS, coords, null, 1, mEventTime));

        mStartPoints.clear();
        mTouchPoints.clear();
        mGestureStarted = false;
        mCouldBeTap = true;
        mDontMoveWithSinglePointer = false;
        sendGestureEnd();
    }

    private void sendGestureEnd() {
        mDelegate.onTouchEvent(new TouchEvent(
            TouchEvent.ACTION_GESTURE_END,
            null, null, 0, mEventTime));
    }

    /**
     * True as soon as any single pointer has moved at least mLimit from its start point.
     */
    private boolean minimumMovementFound() {
        for (Integer pointerId : mTouchPoints.keySet()) {
            Point p1 = mStartPoints.get(pointerId);
            Point p2 = mTouchPoints.get(pointerId);
            if (p1.squareDistanceFrom(p2) >= mSquareLimit) {
                // Found at least one point of the gesture that moved at least the minimum distance.
                return true;
            }
        }
        return false;
    }

    /**
     * An empty map divides 0 by 0, and the Point constructor then throws on NaN.
     */
    private Point getCenter(HashMap<Integer, Point> points) {
        double x = 0;
        double y = 0;
        int counter = 0;
        for (Point p : points.values()) {
            x += p.getX();
            y += p.getY();
            ++counter;
        }
        return new Point(x / counter, y / counter);
    }

    public interface TouchEventDelegate {

        public void onTouchEvent(TouchEvent touchEvent);
    }
}
