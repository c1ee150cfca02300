package com.garteren.android.map.core;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garteren.android.map.geometry.Insets;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.RectangleInt;
import com.garteren.android.map.remote.io.MapRPCClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map widget: a stack of named {@link MapLayer}s (added bottom to top) over which a container
 * holds the top level views of the layers' elements.
 * <p>
 * Changes of the target view move the visible view at once, or animate it there after
 * {@link #startAnimation()}. Every change of the target view, visible view, size or covered border
 * reaches the layers as one {@link MapChangedEvent}; in bulk mode the changes are collected and
 * sent once at the end. Touches go through a {@link TouchEventManager} to the layers, top layer
 * first, until one consumes them.
 */
public class LayeredMapView extends ViewGroup implements LayeredMap {

    public static final double DEFAULT_ANIMATION_DURATION = 300;

    private static final long ANIMATION_FRAME_DELAY = 16;

    protected MapView mTargetView;

    protected MapView mVisibleView;

    /** the layers, bottom to top */
    private final ArrayList<MapLayer> mLayers = new ArrayList<MapLayer>();
    private final HashMap<String, MapLayer> mLayersByName = new HashMap<String, MapLayer>();
    private MapLayer mActiveLayer;
    private MapRPCClient mRPCClient;
    private Insets mCoveredBorder = Insets.ZERO_INSETS;

    private AbsoluteLayout mTopLevelViews;
    private final HashMap<View, Integer> mTopLevelViewPriorities = new HashMap<View, Integer>();

    private TouchEventManager mTouchEventManager;
    /** set by {@link #eventHandled()} while a touch event is dispatched */
    private boolean mEventHandled;

    private Handler mHandler;

    private int mBulkModeCount;
    /** changes collected for the next event */
    private int mChangesMask;
    /** while positive, changes are collected because one change is being turned into several */
    private int mCollecting;
    private boolean mUseAutoBulkMode;

    private boolean mAnimating;
    private long mAnimationStart;
    private double mAnimationDuration;
    private double mStartZoom;
    private double mStartHeading;
    private Point mStartCenter;

    private final Runnable mAnimationStep = new Runnable() {
        @Override
        public void run() {
            stepAnimation();
        }
    };

    private final Runnable mEndAutoBulkMode = new Runnable() {
        @Override
        public void run() {
            endBulkMode();
        }
    };

    public LayeredMapView(Context context) {
        super(context);
        init();
    }

    public LayeredMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mHandler = new Handler(Looper.getMainLooper());
        mTargetView = new MapView(this);
        mVisibleView = new MapView(this);
        // Listening also makes the views apply their clip rectangles.
        mTargetView.addMapViewChangedListener(new MapViewChangedListener() {
            @Override
            public void onMapViewChanged(int viewChangedMask) {
                onTargetViewChanged(viewChangedMask);
            }
        });
        mVisibleView.addMapViewChangedListener(new MapViewChangedListener() {
            @Override
            public void onMapViewChanged(int viewChangedMask) {
                addChanges(viewChangedMask << 3);
            }
        });
        mTouchEventManager = new TouchEventManager(getContext(), new TouchEventManager.TouchEventDelegate() {
            @Override
            public void onTouchEvent(TouchEvent touchEvent) {
                dispatchMapTouchEvent(touchEvent);
            }
        });
        mTopLevelViews = new AbsoluteLayout(getContext());
        addView(mTopLevelViews);
    }

    /*
     * Layers
     */

    /**
     * Adds the layer on top of all layers and opens it. A layer already added under this name is
     * removed first.
     */
    public void addLayer(MapLayer layer, String name) {
        addLayer(layer, name, null);
    }

    /**
     * Adds the layer directly below <code>relativeTo</code> (on top if that is null or not part of
     * this map) and opens it.
     */
    public void addLayer(MapLayer layer, String name, MapLayer relativeTo) {
        removeLayer(name);
        layer.open(this);
        int index = mLayers.indexOf(relativeTo);
        mLayers.add(index < 0 ? mLayers.size() : index, layer);
        mLayersByName.put(name, layer);
        invalidate();
    }

    @Override
    public MapLayer getLayer(String name) {
        return mLayersByName.get(name);
    }

    /**
     * Removes and closes the layer of that name, if there is one.
     */
    public void removeLayer(String name) {
        MapLayer layer = mLayersByName.remove(name);
        if (layer == null) {
            return;
        }
        mLayers.remove(layer);
        if (mActiveLayer == layer) {
            mActiveLayer = null;
        }
        layer.close();
        invalidate();
    }

    private MapLayer[] getLayers() {
        return mLayers.toArray(new MapLayer[mLayers.size()]);
    }

    @Override
    public RenderingMode getRenderingMode() {
        // Layers are painted on this view's canvas.
        return RenderingMode.CANVAS;
    }

    @Override
    public void onLayerNeedsRepaint(MapLayer layer) {
        // May be called from other threads.
        postInvalidate();
    }

    @Override
    public void setActiveLayer(MapLayer layer) {
        mActiveLayer = layer;
    }

    @Override
    public MapLayer getActiveLayer() {
        return mActiveLayer;
    }

    /**
     * Sets the client remote layers use; needed before such a layer is added.
     */
    public void setRPCClient(MapRPCClient rpcClient) {
        mRPCClient = rpcClient;
    }

    @Override
    public MapRPCClient getRPCClient() {
        return mRPCClient;
    }

    /*
     * Views and geometry
     */

    @Override
    public MapView getTargetView() {
        return mTargetView;
    }

    @Override
    public MapView getVisibleView() {
        return mVisibleView;
    }

    /**
     * Layers are drawn with the visible view, so no rendered view lags behind it: this returns
     * the visible view.
     */
    @Override
    public MapView getRenderedView() {
        return mVisibleView;
    }

    @Override
    public boolean isRenderedViewValid() {
        return false;
    }

    /**
     * The diagonal of the map, so that content of this size covers the map at any heading.
     */
    @Override
    public int getDrawWidth() {
        return (int) Math.ceil(Math.hypot(getWidth(), getHeight()));
    }

    @Override
    public int getDrawHeight() {
        return getDrawWidth();
    }

    @Override
    public Insets getCoveredBorder() {
        return mCoveredBorder;
    }

    @Override
    public RectangleInt getUncoveredRect() {
        Insets b = mCoveredBorder;
        return new RectangleInt(b.getLeft(), b.getTop(), getWidth() - b.getLeft() - b.getRight(),
                getHeight() - b.getTop() - b.getBottom());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        addChanges((w != oldw ? MapChangedEvent.WIDTH_CHANGED : 0) | (h != oldh ? MapChangedEvent.HEIGHT_CHANGED : 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Layer views and the top level view container cover the whole map.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0, count = getChildCount(); i < count; i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        boolean again = false;
        for (MapLayer layer : getLayers()) {
            if (layer.isEnabled() && layer.paint(canvas)) {
                again = true;
            }
        }
        if (again) {
            invalidate();
        }
        super.dispatchDraw(canvas);
    }

    /*
     * Top level views
     */

    @Override
    public void addTopLevelView(View view, int priority) {
        // Views of equal priority keep the order in which they were added.
        int index = 0;
        for (int count = mTopLevelViews.getChildCount(); index < count; index++) {
            if (mTopLevelViewPriorities.get(mTopLevelViews.getChildAt(index)) > priority) {
                break;
            }
        }
        mTopLevelViewPriorities.put(view, priority);
        mTopLevelViews.addView(view, index);
    }

    @Override
    public void removeTopLevelView(View view) {
        mTopLevelViewPriorities.remove(view);
        mTopLevelViews.removeView(view);
    }

    @Override
    public void requestTopLevelViewLayout() {
        mTopLevelViews.requestLayout();
    }

    /*
     * View changes, bulk mode and animation
     */

    private void onTargetViewChanged(int mask) {
        // The target change and the visible view following it make one event.
        mCollecting++;
        try {
            addChanges(mask);
            if (mAnimating) {
                // Head for the new target from where the visible view is now.
                startAnimationFromVisibleView();
            } else {
                mVisibleView.setTo(mTargetView);
            }
        } finally {
            mCollecting--;
        }
        addChanges(0);
    }

    private void addChanges(int mask) {
        mChangesMask |= mask;
        if (mChangesMask == 0 || mBulkModeCount > 0 || mCollecting > 0) {
            return;
        }
        if (mUseAutoBulkMode) {
            // Changes made until the current message is done make one event.
            startBulkMode();
            mHandler.post(mEndAutoBulkMode);
        } else {
            sendChanges();
        }
    }

    private void sendChanges() {
        MapChangedEvent event = new MapChangedEvent(mChangesMask);
        mChangesMask = 0;
        for (MapLayer layer : getLayers()) {
            layer.onViewChanged(event);
        }
        invalidate();
    }

    /**
     * With auto bulk mode, all changes made while handling one message of the UI thread reach the
     * layers as one event, after that message.
     */
    public void setUseAutoBulkMode(boolean useAutoBulkMode) {
        mUseAutoBulkMode = useAutoBulkMode;
    }

    @Override
    public void startBulkMode() {
        if (mBulkModeCount++ == 0) {
            mTargetView.startBulkMode();
            for (MapLayer layer : getLayers()) {
                layer.onEnterBulkMode();
                MapLayer intermediate = layer.getIntermediateVectorLayer();
                if (intermediate != null) {
                    intermediate.onEnterBulkMode();
                }
            }
        }
    }

    @Override
    public void endBulkMode() {
        if (mBulkModeCount <= 0) {
            throw new IllegalStateException("Bulk mode was more often ended than started");
        }
        if (mBulkModeCount == 1) {
            // Still counted, so the target view's collected changes are collected here too.
            mTargetView.endBulkMode();
        }
        if (--mBulkModeCount > 0) {
            return;
        }
        for (MapLayer layer : getLayers()) {
            layer.onLeaveBulkMode();
            MapLayer intermediate = layer.getIntermediateVectorLayer();
            if (intermediate != null) {
                intermediate.onLeaveBulkMode();
            }
        }
        if (mChangesMask != 0) {
            sendChanges();
        }
    }

    @Override
    public boolean inBulkMode() {
        return mBulkModeCount > 0;
    }

    @Override
    public void startAnimation() {
        startAnimation(DEFAULT_ANIMATION_DURATION);
    }

    @Override
    public void startAnimation(double durationMs) {
        mAnimationDuration = durationMs;
        startAnimationFromVisibleView();
        if (!mAnimating) {
            mAnimating = true;
            mHandler.postDelayed(mAnimationStep, ANIMATION_FRAME_DELAY);
        }
    }

    private void startAnimationFromVisibleView() {
        mAnimationStart = SystemClock.uptimeMillis();
        mStartZoom = mVisibleView.getZoom();
        mStartHeading = mVisibleView.getHeading();
        mStartCenter = mVisibleView.getCenter();
    }

    private void stepAnimation() {
        if (!mAnimating) {
            return;
        }
        double t = (SystemClock.uptimeMillis() - mAnimationStart) / mAnimationDuration;
        if (t >= 1 || Double.isNaN(t)) {
            mAnimating = false;
            mCollecting++;
            try {
                mVisibleView.setTo(mTargetView);
                if (inStableView()) {
                    addChanges(MapChangedEvent.VIEW_STABLE);
                }
            } finally {
                mCollecting--;
            }
            addChanges(0);
            return;
        }
        // decelerating towards the target
        t = 1 - (1 - t) * (1 - t);
        // the short way round
        double headingDelta = ((mTargetView.getHeading() - mStartHeading) % 360 + 540) % 360 - 180;
        Point center = mTargetView.getCenter();
        mVisibleView.startBulkMode();
        mVisibleView.setZoom(mStartZoom + (mTargetView.getZoom() - mStartZoom) * t);
        mVisibleView.setHeading(mStartHeading + headingDelta * t);
        mVisibleView.setCenter(new Point(mStartCenter.x + (center.x - mStartCenter.x) * t,
                mStartCenter.y + (center.y - mStartCenter.y) * t));
        mVisibleView.endBulkMode();
        mHandler.postDelayed(mAnimationStep, ANIMATION_FRAME_DELAY);
    }

    /**
     * Stops the visible view where it is; the target view is set to it.
     */
    @Override
    public void stopAnimation() {
        if (mAnimating) {
            mAnimating = false;
            mHandler.removeCallbacks(mAnimationStep);
            mTargetView.setTo(mVisibleView);
        }
    }

    @Override
    public boolean inAnimation() {
        return mAnimating;
    }

    @Override
    public boolean inStableView() {
        return !mAnimating && !mTouchEventManager.inGesture();
    }

    /*
     * Touch
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mTouchEventManager.onTouchEvent(event);
        return true;
    }

    private void dispatchMapTouchEvent(TouchEvent event) {
        mEventHandled = false;
        MapLayer[] layers = getLayers();
        for (int i = layers.length - 1; i >= 0 && !mEventHandled; i--) {
            if (layers[i].isEnabled() && layers[i].onTouchEvent(event)) {
                break;
            }
        }
        if (event.getAction() == TouchEvent.ACTION_GESTURE_END && inStableView()) {
            addChanges(MapChangedEvent.VIEW_STABLE);
        }
    }

    /**
     * Stops the touch event being dispatched from reaching lower layers and ends the tap series.
     */
    @Override
    public void eventHandled() {
        mEventHandled = true;
        mTouchEventManager.clearTapCount();
    }
}
