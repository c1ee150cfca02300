package com.garteren.android.map.vector;

import com.garteren.android.map.geometry.Point;

/**
 * This vector element may be moved around by using drag and drop. The
 * appropriate drag listeners must be connected to a LayeredMap view.
 */
public interface DraggableElement extends InteractiveElement {
	/**
	 * Called when the element was chosen for dragging and will be moved along
	 * to the current coordinates.
	 * 
	 * @param locationSu
	 *            position in smart units
	 */
	void dragStarted(Point locationSu);

	/**
	 * Called when the element was moved along to the current release
	 * coordinates. Dragging continues when no release gesture has happened yet.
	 * 
	 * @param locationSu
	 *            position in smart units
	 */
	void dragMoved(Point locationSu);

	/**
	 * Called when a touch gesture was released and the dragging mode is stopping.
	 */
	void dragEnded();

	/**
	 * @return <code>true</code> if the element should currently be draggable
	 */
	boolean isDraggable();
}
