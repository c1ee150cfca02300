package com.garteren.android.map.core;

import android.content.Context;
import android.view.View;

import com.garteren.android.map.geometry.Insets;
import com.garteren.android.map.geometry.RectangleInt;
import com.garteren.android.map.remote.io.MapRPCClient;

/**
 * A map made of layers, as seen by its layers, elements and the app. It holds three views: the
 * target view (where the map should be), the visible view (what is shown now, animated towards
 * the target) and the rendered view.
 */
public interface LayeredMap {

    /**
     * How layers are shown: CANVAS paints every layer into the map's canvas; SUB_VIEWS adds the
     * view of each layer as a child of the map.
     */
    enum RenderingMode {
        CANVAS, SUB_VIEWS
    }

    Context getContext();

    int getWidth();

    int getHeight();

    /**
     * Size of the content layers should prepare so that the view stays covered when rotated.
     */
    int getDrawWidth();

    int getDrawHeight();

    /**
     * @return the border of the map covered by other views, in view pixels
     */
    Insets getCoveredBorder();

    /**
     * @return the part of the map not covered by the covered border
     */
    RectangleInt getUncoveredRect();

    MapView getTargetView();

    MapView getVisibleView();

    /**
     * @return the view last drawn by a renderer that lags behind the visible view; only
     *         meaningful while {@link #isRenderedViewValid()}
     */
    MapView getRenderedView();

    boolean isRenderedViewValid();

    RenderingMode getRenderingMode();

    void onLayerNeedsRepaint(MapLayer layer);

    /**
     * Marks the layer that handles the current gesture (e.g. a drag); layers check it themselves.
     */
    void setActiveLayer(MapLayer layer);

    MapLayer getActiveLayer();

    MapLayer getLayer(String name);

    /**
     * Animates the visible view to the target view, including target changes made later.
     */
    void startAnimation();

    void startAnimation(double durationMs);

    void stopAnimation();

    boolean inAnimation();

    /**
     * @return true if neither an animation nor a touch gesture is in progress
     */
    boolean inStableView();

    /**
     * Collects all changes until the matching {@link #endBulkMode()} and sends them as one event.
     */
    void startBulkMode();

    void endBulkMode();

    boolean inBulkMode();

    /**
     * Called by a layer that reacted to a touch event without consuming it: the event goes to no
     * further layer.
     */
    void eventHandled();

    /**
     * Adds a view above all layers. Views are ordered by priority, higher ones on top.
     */
    void addTopLevelView(View view, int priority);

    void removeTopLevelView(View view);

    void requestTopLevelViewLayout();

    MapRPCClient getRPCClient();
}
