package com.garteren.android.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapChangedEvent;
import com.garteren.android.map.core.MapLayer;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.core.TouchEvent;
import com.garteren.android.map.geometry.Insets;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

/**
 * Base class for map layers. Keeps the map the layer was opened with, creates the layer's view
 * on demand and controls its visibility.
 */
public abstract class AbstractMapLayer implements MapLayer {

    public static boolean FILTER_DURING_ANIMATION = false;

    protected static boolean mmUseBigImages = true;

    protected View mView;

    protected LayeredMap map;

    protected boolean enabled = true;

    /**
     * Stores the reference to the map. This method is called when a layer is added to the map
     * and does not have to be called by an inheriting layer class.
     */
    @Override
    public void open(LayeredMap map) {
        // A layer can't work without a map, so this fails early instead of at first use.
        if (map == null) {
            throw new NullPointerException("Map is null. You can't open a layer without a map");
        }
        this.map = map;
    }

    /**
     * Releases the references to the map and the view.
     */
    @Override
    public void close() {
        // After close, getView throws because map is null. A reopened layer creates a fresh view.
        map = null;
        mView = null;
    }

    /**
     * The view of an enabled layer is visible. Otherwise it is hidden.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (mView != null) {
            // GONE rather than INVISIBLE, so a disabled layer takes no layout space.
            mView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the view that is displayed in the map, creating it via createView() on first use.
     */
    @Override
    public View getView() {
        if (mView == null) {
            // Requires the layer to be opened, since the context comes from the map.
            mView = createView(map.getContext());
            if (mView == null) {
                throw new NullPointerException("createView returned null. If your layer doesn't need a view, override getView not createView");
            }
            // setEnabled before the view existed only stored the flag, so the state is applied
            // here.
            mView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        return mView;
    }

    /**
     * A subclass must override either this or getView.
     */
    protected View createView(Context context) {
        throw new IllegalStateException("A layer has to override either getView or createView");
    }

    protected boolean isCanvasRenderingMode() {
        return map.getRenderingMode() == LayeredMap.RenderingMode.CANVAS;
    }

    protected boolean isSubViewsRenderingMode() {
        return map.getRenderingMode() == LayeredMap.RenderingMode.SUB_VIEWS;
    }

    /**
     * Places a sub view whose top-left is given in map units. It is scaled by the ratio of tile
     * widths between the view's zoom and the map's zoom, and rotated against the heading.
     */
    protected void positionSubView(View subView, Point topLeft, double zoomOfAddedView, int width, int height) {
        // Uses the rendered view while it is valid, otherwise the visible view.
        MapView mapView = map.isRenderedViewValid() ? map.getRenderedView() : map.getVisibleView();
        double mapViewZoom = mapView.getZoom();
        float scale = (float) (CoordUtil.getTileWidth(zoomOfAddedView) / CoordUtil.getTileWidth(mapViewZoom));
        double heading = mapView.getHeading();
        Point mapCenter = mapView.getCenterInPixel();
        topLeft = CoordUtil.smartUnit2Pixel(topLeft, mapViewZoom, true);
        double translationX = topLeft.getX() - mapCenter.getX();
        double translationY = topLeft.getY() - mapCenter.getY();
        if (heading != 0.0) {
            double headingRadians = Math.toRadians(heading);
            double sin = Math.sin(headingRadians);
            double cos = Math.cos(headingRadians);
            // Rotates the offset from the map center by the heading so the sub view stays on its
            // map position when the map is rotated.
            double x = cos * translationX + sin * translationY;
            double y = -sin * translationX + cos * translationY;
            translationX = x;
            translationY = y;
        }
        Insets padding = map.getCoveredBorder();
        // Integer division. Insets of left 100 and right 0 shift the center by 50 px toward the
        // uncovered area.
        int correctionX = (padding.getLeft() - padding.getRight()) / 2;
        int correctionY = (padding.getTop() - padding.getBottom()) / 2;
        // Centers a view of the given size in the map before the offset from the map center is
        // added.
        correctionX += (map.getWidth() - width) / 2;
        correctionY += (map.getHeight() - height) / 2;
        subView.setTranslationX(correctionX + (float) translationX);
        subView.setTranslationY(correctionY + (float) translationY);
        subView.setScaleX(scale);
        subView.setScaleY(scale);
        subView.setRotation((float) heading * -1);
    }

    /**
     * Forces repaint of the content of this layer. This method has to be called if the layer's
     * content has changed (except when this changes are caused by map movements).
     */
    protected void onLayerNeedsRepaint() {
        // Does nothing for a layer that is not opened.
        if (map != null) {
            map.onLayerNeedsRepaint(this);
        }
    }

    /**
     * @return the map this layer was opened with.
     */
    @Override
    public LayeredMap getMap() {
        return map;
    }

    @Override
    public MapLayer getIntermediateVectorLayer() {
        return null;
    }

    @Override
    public void onEnterBulkMode() {
        // Do nothing.
    }

    @Override
    public void onLeaveBulkMode() {
        // Do nothing.
    }

    /**
     * Does nothing and returns false.
     */
    @Override
    public boolean onTouchEvent(TouchEvent touchEvent) {
        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    public void onViewChanged(MapChangedEvent mapChangedEvent) {
        // Do nothing.
    }

    /**
     *  Whenever a layer uses a CanvasPaintingView, its onDraw() routine will invalidate the view
     *  again as long as paint() returns true. This way, animations will run continuously.
     */
    protected class CanvasPaintingView extends View {

        public CanvasPaintingView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Returning true keeps the view redrawing every frame, for animations.
            if (paint(canvas)) {
                invalidate();
            }
        }
    }
}
