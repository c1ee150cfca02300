package com.garteren.android.map.core;

import android.graphics.Canvas;
import android.view.View;

/**
 * A layer of a {@link LayeredMap}. The map opens it when it is added and closes it when it is
 * removed, sends it view changes and touch events, and shows it either by calling
 * {@link #paint(Canvas)} or through its {@link #getView()}, depending on the rendering mode.
 */
public interface MapLayer {

    void open(LayeredMap map);

    void close();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * Only called in {@link LayeredMap.RenderingMode#SUB_VIEWS} mode; null if the layer shows
     * nothing.
     */
    View getView();

    LayeredMap getMap();

    /**
     * @return an offscreen layer that is not part of the map but wants the bulk mode callbacks,
     *         or null
     */
    MapLayer getIntermediateVectorLayer();

    void onEnterBulkMode();

    void onLeaveBulkMode();

    /**
     * @return true if the layer consumed the event; lower layers don't get it then
     */
    boolean onTouchEvent(TouchEvent touchEvent);

    void onViewChanged(MapChangedEvent mapChangedEvent);

    /**
     * Paints the layer in {@link LayeredMap.RenderingMode#CANVAS} mode.
     *
     * @return true to be painted again (animation)
     */
    boolean paint(Canvas canvas);
}
