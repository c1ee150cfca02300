package com.garteren.android.map.vector;

/**
 * Classes which are interested to reposition their top level view
 * can implement this interface.
 */
public interface TopLevelViewHandler {

    /**
     * Called when the implementor should reposition its top level view.
     */
    boolean positionTopLevelView();

}
