/*
 * Turns touch gestures into map view changes: a move start records the touch center in smart
 * units, the average finger spread and the zoom; each move derives a zoom from the ratio of start
 * spread to current spread and keeps the start point under the fingers on the visible view.
 * Gesture end settles the target view on a whole zoom level, projecting the last pinch velocity if
 * one was measured, and starts an animation. Fields carry state from start through moves to end;
 * -1 in startTouchDistance and dragStartMapZoom marks that no gesture or pinch is in progress.
 */
package com.garteren.android.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.garteren.android.map.core.MapView;
import com.garteren.android.map.core.TouchEvent;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

/**
 * Layer that handles the zoom gestures (pinch and tap zoom) of the map.
 */
public class MapMoveLayer extends AbstractMapLayer {

	/**
	 * Smart-unit point that move events keep under the current touch center.
	 */
	private Point startSU;
	/**
	 * Average distance of the touch points from their center at move start; zero blocks zoom
	 * changes during moves, and -1 tells gesture end that no start was handled.
	 */
	private double startTouchDistance = -1;
	private double startMapTileWidth;

	/**
	 * Zoom of the visible view when a pinch started; if another pinch start arrives before the
	 * gesture ends, mMultipleZoom is set.
	 */
	private double dragStartMapZoom = -1;
	boolean mMultipleZoom = false;
	private double mZoomTouchDistance; 
	private Point mZoomTouchCenter;
	private Point mZoomStartSU;
	private long mZoomStartTimestamp;

	/**
	 * Rates of change of finger spread and touch center per timestamp unit, measured between
	 * reference samples and used to project the zoom at gesture end.
	 */
	private double	mZoomVelocity;
	private double	mCenterVelocityX;
	private double	mCenterVelocityY;

	/**
	 * Reference sample for velocity measurement; null means no usable reference.
	 */
	private Point mRefCenter;
	private long mRefTouchTime;
	private double mRefTouchDistance;
	private boolean mRefIsStart;

	/**
	 * Ten density-independent pixels, e.g. 20 px at density 2.
	 */
	private double	mDistanceThreshold;
	private long mTimeThreshold;

	public MapMoveLayer(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mDistanceThreshold = metrics.density * 10;
		mTimeThreshold = 100;
	}

	@Override
	public boolean paint(Canvas canvas) {
		return false;
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public boolean onTouchEvent(TouchEvent event) {

		int action = event.getAction();
		if (action == TouchEvent.ACTION_MOVE_START) {
			// gesture starts
			MapView visibleView = map.getVisibleView();
			Point[] adjustedTouchPoints = event.getAdjustedPoints();
			Point centerPix = Point.getCenter(adjustedTouchPoints);
			startTouchDistance = centerPix.averageDistanceFrom(adjustedTouchPoints);

			Point[] touchPoints = event.getTouchPoints();
			centerPix = Point.getCenter(touchPoints);
			double touchDistance = centerPix.averageDistanceFrom(touchPoints);
			// When the adjusted points give no spread but the raw points do, the raw spread and
			// center are used instead.
			if (startTouchDistance == 0 && touchDistance != 0) {
				startTouchDistance = touchDistance;
				startSU = visibleView.viewPix2SmartUnits(centerPix);
			} else {
				startSU	= visibleView.viewPix2SmartUnits(Point.getCenter(adjustedTouchPoints));
			}

			// Only a start with spread initialises pinch state; otherwise the velocity reference
			// is cleared.
			if (startTouchDistance != 0) {
				if (dragStartMapZoom != -1) {
					mMultipleZoom	= true;
				}
				dragStartMapZoom = visibleView.getZoom();
				startMapTileWidth = CoordUtil.getTileWidth(dragStartMapZoom);

				mZoomTouchDistance = startTouchDistance;
				mZoomTouchCenter = centerPix;
				mZoomStartSU = startSU;
				mZoomStartTimestamp = event.getTimestamp();
				
				mRefCenter		= centerPix;
				mRefIsStart		= true;
				mRefTouchDistance = touchDistance;
				mRefTouchTime	  = mZoomStartTimestamp;
			} else {
				mRefCenter		= null;
			}
			mZoomVelocity  = 0;
			mCenterVelocityX = 0;
			mCenterVelocityY = 0;
			this.map.setActiveLayer(this);
			return true;
		}

		if (action == TouchEvent.ACTION_MOVE) {
			// gesture moves
			MapView visibleView = map.getVisibleView();
			double zoom = visibleView.getZoom();

			Point[] adjustedTouchPoints = event.getTouchPoints();
			Point centerPix = Point.getCenter(adjustedTouchPoints);
			double touchDistance = centerPix.averageDistanceFrom(adjustedTouchPoints);

			if (startTouchDistance != 0 && touchDistance != 0) {
				// The tile width scales by start spread over current spread; e.g. start 100 px and
				// current 200 px give half the start tile width, converted back to a level.
				zoom = CoordUtil.getLevelForTileWidth(startTouchDistance / touchDistance * startMapTileWidth);
				mZoomTouchDistance = touchDistance;
				mZoomTouchCenter = centerPix;

				long timestamp  = event.getTimestamp();
				long deltaTime  = timestamp - mRefTouchTime;
				
				// handle touch point change
				boolean doReset = false;
				// The first move after a start drops the reference if it came more than 200 ms
				// after the start.
				if (mRefIsStart) {
					if (deltaTime > 200) {
						// clear references if first checked point was to late
						mRefCenter = null;
					}
					mRefIsStart = false;
				}
				
				if (mRefCenter != null) {
				
					double deltaDistance = touchDistance - mRefTouchDistance;
					double deltaX = centerPix.getX() - mRefCenter.getX();
					double deltaY = centerPix.getY() - mRefCenter.getY();
					double distanceMove = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
					
					// A new velocity needs more than mTimeThreshold time and a spread or center
					// change beyond mDistanceThreshold; e.g. 30 px spread change over 150 ms gives
					// 0.2 px per ms.
					if (deltaTime > mTimeThreshold && (Math.abs(deltaDistance) > mDistanceThreshold || distanceMove > mDistanceThreshold)) {
						doReset = true;
						mZoomVelocity  = deltaDistance / deltaTime;
						mCenterVelocityX = deltaX / deltaTime;
						mCenterVelocityY = deltaY / deltaTime;
					}
				}
				if (mRefCenter == null || doReset) {
					// set new reference point
					mRefCenter = centerPix;
					mRefTouchDistance = touchDistance;
					mRefTouchTime     = timestamp;
				}
			}

			// Zoom and move are grouped so the start point is placed under the center at the new
			// zoom.
			visibleView.startBulkMode();
			visibleView.setZoom(zoom);
			visibleView.moveToPoint(startSU, centerPix);
			visibleView.endBulkMode();
			return true;
		}

		if (action == TouchEvent.ACTION_GESTURE_END) {
			// gesture ends
			MapView visibleView = map.getVisibleView();
			MapView targetView = map.getTargetView();

			// A gesture end without a handled start only animates the target view if it differs
			// from the visible one.
			if (startTouchDistance == -1) {
				// no gesture start was handled
				if (!visibleView.equalsExactly(targetView)) {
					// We have unrendered map!!!
					map.startAnimation();
				}
			} else {
				targetView.startBulkMode();
				if (dragStartMapZoom == -1) {
					// No zoom gesture
					// Translate to center
					targetView.setCenter(visibleView.getCenter());
					if (!visibleView.equalsExactly(targetView)) {
						// We have unrendered map!!!
						// Start the map renderer to render the final map
						map.startAnimation();
					}
				} else {
					double dragFinishMapZoom = targetView.getZoom();
					double currentMapZoom		 = visibleView.getZoom();
					boolean done = false;
					// A single slow pinch that left the target zoom unchanged and moved the tile
					// width by under 10 % is treated as a pan only.
					if (!mMultipleZoom &&
							dragStartMapZoom == dragFinishMapZoom &&
							event.getTimestamp() - mZoomStartTimestamp > 400) {
						// check for precision of zoom level
						double initialTileWidth = CoordUtil.getTileWidth(currentMapZoom);
						double nextTileWidth = CoordUtil.getTileWidth(dragFinishMapZoom);
						double difference = Math.abs(initialTileWidth - nextTileWidth) /
						nextTileWidth;
						if (difference < 0.1) {
							// Zoom not changed!
							// optimize touch position only
							targetView.setCenter(visibleView.getCenter());
							if (!visibleView.equalsExactly(targetView)) {
								// We have unrendered map!!!
								// Start the map renderer to render the final map
								map.startAnimation();
								targetView.moveToPoint(mZoomStartSU, mZoomTouchCenter);
								done = true;
							}
						}
					}
					if (!done) {
						// Without a measured velocity the zoom is rounded in the direction it
						// moved: floor if it dropped below the start zoom, ceil if it rose.
						if (mZoomVelocity == 0) {
							// Zooming from Start to End zoom

							// We're interested in the rounded zoom level of the currently shown map!!!
							if (currentMapZoom < dragStartMapZoom) {
								//Start animation
								map.startAnimation();
								targetView.setZoom(Math.floor(currentMapZoom));
							} else {
								if (currentMapZoom > dragStartMapZoom) {
									// (Re)-start animation
									map.startAnimation();
									targetView.setZoom(Math.ceil(currentMapZoom));
								}
							}
							if (mRefCenter == null) {
								targetView.setCenter(visibleView.getCenter());
							} else {
								targetView.moveToPoint(mZoomStartSU, mZoomTouchCenter);
							}
						} else {
							double targetZoom;
							// A growing spread rounds the zoom down, a shrinking one rounds it up.
							if(mZoomVelocity > 0){
								targetZoom = Math.floor(currentMapZoom);
							}else{
								targetZoom = Math.ceil(currentMapZoom);
							}
							// A rounded zoom outside the allowed range is set without an animation
							// time.
							if(targetZoom < CoordUtil.MIN_ZOOM_LEVEL || targetZoom > CoordUtil.MAX_ZOOM_LEVEL){
								targetView.setZoom(targetZoom);
								targetView.moveToPoint(mZoomStartSU, mZoomTouchCenter);
							}else{
								double	currentTileWidth = CoordUtil.getTileWidth(currentMapZoom);
								double	targetTileWidth = CoordUtil.getTileWidth(targetZoom);
								// The spread that would give the target zoom; e.g. tile widths 300
								// and 256, spread 100 give about 117.2, a delta of 17.2 and, at
								// 0.1 per ms, about 172 ms.
								double	touchDistance = currentTileWidth / targetTileWidth * mZoomTouchDistance;
								double	deltaTouchDistance = touchDistance - mZoomTouchDistance;
								double	duration = deltaTouchDistance / mZoomVelocity;
								double	maxVelocity = Math.abs(mZoomVelocity);
								double	moveVelocity = Math.sqrt(mCenterVelocityX * mCenterVelocityX + mCenterVelocityY * mCenterVelocityY);
								// The center's velocity is scaled down so it is no faster than the
								// zoom velocity.
								if (moveVelocity > maxVelocity) {
									double	velocityFactor = maxVelocity / moveVelocity;
									mCenterVelocityX *= velocityFactor;
									mCenterVelocityY *= velocityFactor;
								}
								Point currentTouchCenter = mZoomTouchCenter;
								mZoomTouchCenter = new Point(currentTouchCenter.getX() + mCenterVelocityX * duration, currentTouchCenter.getY() + mCenterVelocityY * duration);

								// A negative duration becomes 300 and any duration is capped at
								// 500.
								if (duration < 0) {
									duration = 300;
								} else if (duration > 500) {
									duration = 500;
								}
								map.startAnimation(duration);
								targetView.setZoom(targetZoom);
								targetView.moveToPoint(startSU, mZoomTouchCenter);
							}
						}
					}
				}
				targetView.endBulkMode();

				// Resets the markers so the next gesture starts fresh.
				dragStartMapZoom = -1;
				startTouchDistance = -1;
				mMultipleZoom = false;
			}

			if (map.getActiveLayer() == this) {
			map.setActiveLayer(null);
			}
			return false;
		}

		if (action == TouchEvent.ACTION_GESTURE_START) {
			// A new gesture stops any running animation before touch handling continues.
			map.stopAnimation();
			return false;
		}

		if (action == TouchEvent.ACTION_TAP) {
			// tap zoom
			MapView targetView = map.getTargetView();
			int tapCount = event.getTapCount();
			Point[] touchPoints = event.getTouchPoints();
			// Two taps with one finger lower the zoom by one and keep the tapped point under the
			// finger.
			if(tapCount == 2 && touchPoints.length == 1){
				Point touchSU = targetView.viewPix2SmartUnits(touchPoints[0]);
				targetView.startBulkMode();
				map.startAnimation();
				targetView.setZoom(targetView.getZoom() - 1);
				targetView.moveToPoint(touchSU, touchPoints[0]);
				targetView.endBulkMode();
				return true;
			}
			// One tap with two fingers raises the zoom by one without moving the center.
			if(tapCount == 1 && touchPoints.length == 2){
				map.startAnimation();
				targetView.setZoom(targetView.getZoom() + 1);
				return true;
			}
		}
		return false;
	}
}
