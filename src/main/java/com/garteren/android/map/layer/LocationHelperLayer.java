package com.garteren.android.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.view.View;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapChangedEvent;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.RectangleInt;
import com.garteren.android.map.util.CoordUtil;

import java.util.ArrayList;

/**
 * Map layer that helps tracking of one location. If a new location is given via 
 * {@link #setLocation(Point, boolean, Location, boolean)} and it lies outside the circle 
 * (defined by the circle radius, see {@link #setCircleMargin(float)}) or centering is forced,
 * the map is centered on the location. {@link LocationHelperLayerListener} are notified, if 
 * the location is outside the defined circle after the map view changed.
 */
public class LocationHelperLayer extends AbstractMapLayer {

	public interface LocationHelperLayerListener {
		
		/** 
		 * Called if the circle around the current location is waiting for user or 
		 * application action (center map to current location). The method could be 
		 * called in short periods of time, if the user constantly drags the map. So
		 * add some additional frequency control via a timer for instance.
		 * @param view only size changed
		 */
		public void onFollowRadiusExceeded(boolean view);
	}
	
	/**
	 * Seconds. This is both the minimum wait between timed flexible-zoom checks (times 1000 for
	 * milliseconds) and the look-ahead time for the distance travelled, e.g. 10 m/s gives 300 m.
	 */
	private static final long LOCATION_CENTER_ADJUSTMENT_DELAY = 30;
	
	private Paint	circlePaint;
	private float circleX;
	private float circleY;
	private float circleRadius;
	private Point	lastLocationSu	= null;
	private float circleMargin = 0;
	private boolean mCircleEnabled = true;
	private boolean mFlexibleZoomEnabled = true;
	private long mLastLocationAdjustment = 0;
	private ArrayList<LocationHelperLayerListener> mListeners = new ArrayList<LocationHelperLayerListener>();
	private boolean mOnlySizeChanged;
	private Handler mHandler = new Handler();
	/**
	 * Runs on the handler's thread. The flag is cleared first so that a view change raised during
	 * a listener call can post a new run. Listeners are skipped if the layer was closed in the
	 * meantime.
	 */
	private Runnable mFollowRadiusExceededRunnable = new Runnable() {
		
		@Override
		public void run() {
			mCallingListenersScheduled = false;
			if (map != null) {
				for (LocationHelperLayerListener listener : mListeners) {
					listener.onFollowRadiusExceeded(mOnlySizeChanged);
				}
			}
		}
	};

	private boolean mCallingListenersScheduled = false;

	public LocationHelperLayer() {
		circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setColor(Color.GRAY);
		circlePaint.setPathEffect(new DashPathEffect(new float[] { 3, 3 }, 0));
		circlePaint.setStrokeWidth(3.0f);
		circlePaint.setAntiAlias(true);
	}
	
	@Override
	public void open(LayeredMap map) {
		super.open(map);
		updateCirclePos();
	}

	public boolean getCircleEnabled() {
		return mCircleEnabled;
	}

	public void setCircleEnabled(boolean circleEnabled) {
		if (mCircleEnabled != circleEnabled) {
			mCircleEnabled = circleEnabled;
			repaintView();
		}
	}

	public boolean getFlexibleZoomEnabled() {
		return mFlexibleZoomEnabled;
	}

	public void setFlexibleZoomEnabled(boolean flexibleZoomEnabled) {
		mFlexibleZoomEnabled = flexibleZoomEnabled;
	}
	
	public float getCircleMargin() {
		return circleMargin;
	}

	public void setCircleMargin(float circleMargin) {
		this.circleMargin = circleMargin;
		if (this.map != null) {
			updateCirclePos();
			if (isEnabled() && lastLocationSu != null) {
				repaintView();
			}
		}
	}

	private void repaintView() {
		if (this.map != null) {
			if (isCanvasRenderingMode()) {
				onLayerNeedsRepaint();
			} else if (this.mView != null) {
				this.mView.invalidate();
			}
		}
	}
	
	@Override
	public View createView(Context context) {
		return new CanvasPaintingView(context);
	}

	@Override
	public boolean paint(Canvas canvas) {
		if (mCircleEnabled) {
			canvas.drawCircle(circleX, circleY, circleRadius, circlePaint);
		}
		return false;
	}

	@Override
	public void onViewChanged(MapChangedEvent event) {
		if (event.includes(448)) {
			updateCirclePos();
		}
		if (this.lastLocationSu == null || 
				!isEnabled() ||
				!event.includes(453)  ||  
				isPointInCircle(lastLocationSu)) {		
			return;
		}
		boolean onlySizeChanged = !event.includes(261);
		// Consecutive view changes collapse into at most one pending post. mOnlySizeChanged stays
		// true only if every collapsed event had the size-only result.
		if (!mCallingListenersScheduled) {
			mCallingListenersScheduled = true;
			mOnlySizeChanged = onlySizeChanged;
			mHandler.post(mFollowRadiusExceededRunnable);
		} else if (!onlySizeChanged) {
			// if only size changed set to true, if any other change occurs together with the 
			// size change set it to false (not only the size was changed)
			mOnlySizeChanged = false;
		}
	}

	private boolean isPointInCircle(Point pointSu) {
		if (circleRadius <= 0) {
			// not properly initialized yet.
			return true;
		}
		Point point = map.getTargetView().smartUnits2ViewPix(pointSu);
		// The comparison is in view pixels. A point exactly on the circle counts as inside.
		return Math.hypot(point.getX() - circleX, point.getY() - circleY) <= circleRadius;
	}

	private void updateCirclePos() {
		RectangleInt rect = map.getUncoveredRect();
		circleX = rect.getCenterX();
		circleY = rect.getCenterY();
		// Example: an uncovered rect of 400x600 with margin 50 gives 200 - 50 = 150. A rect 80
		// wide gives 40 - 50 = -10, which is raised to 50. With margin 0 and an empty rect the
		// radius stays 0, and every point then counts as inside.
		circleRadius = Math.min(rect.getWidth(), rect.getHeight()) / 2f - circleMargin;
		//The circleRadius should at least be circleMargin
		if (circleRadius < circleMargin ) {
			circleRadius = circleMargin;
		}
		if(isSubViewsRenderingMode()){
			repaintView();
		}
	}
	
	/**
	 * @param pointSu the new location in smart units
	 * @param force center the map even if the location is inside the circle
	 * @param location the location used for speed and accuracy, may be <code>null</code>
	 * @param animation animate the map change
	 * @return <code>true</code> if the map was centered on the location.
	 */
	public boolean setLocation(Point pointSu, boolean force, Location location, boolean animation) {
		// The location is stored before the map check, so view changes after open() still test the
		// latest location.
		Point lastPositionSu = this.lastLocationSu;
		this.lastLocationSu = pointSu;
		if (this.map == null) {
			return false;
		}
		boolean result = false;
		// Center and zoom are applied as one bulk change. The finally block ends bulk mode on
		// every return and exception.
		this.map.startBulkMode();
		try {
			MapView targetView = map.getTargetView();
			boolean doAdjust = force || !isPointInCircle(lastLocationSu);
			if (doAdjust && targetView.getCenter().equals(lastLocationSu)) {
				// do not adjust if nothing changed
				doAdjust = false;
			}
			long currentTime = System.currentTimeMillis();
			float sog = 0;
			if (location != null) {
				sog = location.getSpeed();
			}
			if (sog > 0) {
				// use the time for information about validity of the location
				long delta = currentTime - location.getTime();
				// Speed is ignored if the fix is older than 20 s or timestamped in the future.
				if (delta < 0 || delta > 20000) {
					sog = 0;
				}				
			}
			int zoom = -1;
			if (sog > 0) {
				double mapWidth = this.map.getWidth();
				if (mFlexibleZoomEnabled && this.circleRadius > 0 && mapWidth > 0) {
					// conditions for flexible zooming fulfilled
					if (doAdjust || (mLastLocationAdjustment != 0 && (currentTime - mLastLocationAdjustment) >= LOCATION_CENTER_ADJUSTMENT_DELAY * 1000)) {
						// meterPerSmartUnit gives meters per smart unit, so speed divided by it is
						// smart units per second.
						double smartPerMeter = CoordUtil.meterPerSmartUnit(lastLocationSu.getY());
						double followDistanceForVelocity = (sog / smartPerMeter) * LOCATION_CENTER_ADJUSTMENT_DELAY;
						// Scale at which 30 s of travel fits in the circle radius. Example: 10 m/s
						// at 1 m per unit is 300 units, and over a 150 px radius that gives 2
						// units per pixel.
						double goalSmartUnitsPerPixel = followDistanceForVelocity / this.circleRadius;
						double goalZoom = CoordUtil.getLevelForSmartUnitsPerPixel(goalSmartUnitsPerPixel);
						double accuracyZoom = 0;
						double accuracy = location.getAccuracy();
						if (accuracy > 0) {
							// check whether the zoom level est for the accuracy does 
							// not require a smaller zoom level than estimated zoom for velocity
							double followDistanceForAccuracy = accuracy / smartPerMeter;
							// Spreads the accuracy radius over a quarter of the map width.
							// Example: 100 m at 1 m per unit on an 800 px map gives 100 / 200 =
							// 0.5. The larger of the two levels wins.
							double goalSmartUnitsPerPixelForAccuracy = followDistanceForAccuracy / (mapWidth / 4);
							accuracyZoom = Math.ceil(CoordUtil.getLevelForSmartUnitsPerPixel(
									goalSmartUnitsPerPixelForAccuracy));
						}
						if (goalZoom < accuracyZoom) {
							goalZoom = accuracyZoom;
						}
						if (goalZoom > CoordUtil.MAX_ZOOM_LEVEL) {
							// do not set a goals larger than max zoom
							goalZoom = CoordUtil.MAX_ZOOM_LEVEL;
						}
						goalZoom = Math.round(goalZoom);
						
						// compute new zoom level
						double oldZoom = targetView.getZoom();
						// A lower level always forces a recenter. A higher level is applied only
						// when a recenter is already due.
						if (goalZoom != oldZoom ) {
                            if (goalZoom < oldZoom) {
					            // a smaller zoom level always triggers an adjustment
					            doAdjust = true;
                            }
                            if (doAdjust) {
					            zoom = (int) goalZoom;
                            }
						}
					}
				}
			}
			if (doAdjust) {
				// adjust center
				this.mLastLocationAdjustment = currentTime;
				if (animation) {
					this.map.startAnimation();
				}
				targetView.setCenter(lastLocationSu);
				if (zoom != -1) {
					// adjust zoom level
					targetView.setZoom(zoom);
				}
				result = true;
			}
			// Repaint only on the first location after none was set.
			if (lastPositionSu == null) {
				repaintView();
			}
			return result;
		} finally {
			this.map.endBulkMode();
		}
	}

	public void addListener(LocationHelperLayerListener locationFollowerLayerListener) {
		mListeners.add(locationFollowerLayerListener);
	}
	
	public void removeListener(LocationHelperLayerListener locationFollowerLayerListener) {
		mListeners.remove(locationFollowerLayerListener);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		if (!enabled) {
			// After re-enabling, the timed flexible-zoom path waits until a real recenter occurs.
			mLastLocationAdjustment = 0;
		}
		super.setEnabled(enabled);
	}
}
