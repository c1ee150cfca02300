package com.garteren.android.map.vector;

import android.graphics.Canvas;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.GLVectorLayer;
import com.garteren.android.map.layer.VectorLayer;

/**
 * Base class of elements that can be painted into layers.
 */
public abstract class VectorElement {
	/**
	 * The vectorLayer in which this element is currently painted. Might be null.
	 */
	protected VectorLayer vectorLayer;

	/**
	 * Arbitrary user-defined id.
	 */
	private Object id;

	/**
	 * Element priority.
	 */
	private int priority;

	/**
	 * Enabled state of the element. Defaults to true.
	 */
	private boolean enabled = true;

	/**
	 * Returns the id of this element.
	 */
	public Object getId() {
		return id;
	}

	/**
	 * Changes the id of this element to something new. Must not be called while
	 * the element is added to a vector layer.
	 * @param newId new id to use.
	 */
	public void setId(Object newId) {
		// Id and priority may change only while detached: remove the element, change them, then
		// add it again.
		if( vectorLayer != null )
			throw new IllegalStateException("Id can't be changed while a VectorElement is added to a VectorLayer");

		this.id = newId;
	}

	/**
	 * Returns the current priority.
	 * @see setPriority
	 */
	public int getPriority() {
		return this.priority;
	}

	/**
	 * Set the priority of the element. Must not be called while
	 * the element is added to a vector layer.
	 * @param priority new priority.
	 */
	public void setPriority(int priority) {
		if( vectorLayer != null )
			throw new IllegalStateException("Priority can't be changed while a VectorElement is added to a VectorLayer");

		this.priority = priority;
	}

	/**
	 * Returns true if the element is currently enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Controls the enabled state of the element and notifies the layer on a change.
	 * @see isEnabled
	 */
	public void setEnabled(boolean enabled) {
		// No notification when the state is unchanged.
		if( this.enabled == enabled )
			return;
		this.enabled = enabled;
		onElementChanged();
	}

	/**
	 * Remove the element from its containing layer.
	 */
	public void remove() {
		// Does nothing when not in a layer.
		if( vectorLayer != null )
			vectorLayer.remove(this);
	}

	/**
	 * @returns the vectorLayer this element is currently added to. Returns null if it's not
	 * added to a vector layer at the moment.
	 */
	public VectorLayer getVectorLayer() {
		return vectorLayer;
	}

	/**
	 * The belonging <code>VectorLayer</code>, <code>null</code> if not added.
	 * @param vectorLayer The new <code>VectorLayer</code>.
	 */
    public void setVectorLayer(VectorLayer vectorLayer) {
        // Plain assignment. remove() and onElementChanged() act on whatever layer is set here.
        this.vectorLayer = vectorLayer;
    }
	
	protected LayeredMap getMap() {
		// Null when not in a layer or when the layer has no map.
		return vectorLayer != null ? vectorLayer.getMap() : null;
	}

	/**
	 * Paint the element onto a Canvas.
	 * @param canvas Canvas to paint on.
	 * @param viewPixelsPerMapSU number of view pixels per map smart unit.
	 * @param mapOriginInViewPerspective location of the map origin (i.e. 0/0) in the current view perspective.
	 */
	public void paint(Canvas canvas, double viewPixelsPerMapSU, Point mapOriginInViewPerspective) {
		// Elements whose usesCanvas() returns true must override this.
		throw new IllegalStateException("Default paint implementation called on " + getClass().getName() +
				" - update your VectorElement subclass");
	}

	/**
	 * Must be called when the element changes its visual representation,
	 * including position and size.
	 * The layer will be notified about the change.
	 */
	public void onElementChanged() {
		if( vectorLayer != null ) {
			// Canvas-painted elements cannot change once in a GLVectorLayer. Others pass and tell
			// the layer the change is not important.
			boolean isImportant = usesCanvas();
			if( vectorLayer instanceof GLVectorLayer && isImportant ) {
				throw new IllegalStateException("Cannot change elements after adding them to a GLVectorLayer");
			}
			vectorLayer.onElementChanged(isImportant);
		}
	}

	/**
	 * Checks if this VectorElement uses the paint(...) function
	 * for rendering.
	 * This implementation returns true.
	 * @return True if the element uses canvas-based rendering, false
	 *       if it uses another rendering method.
	 */
	public boolean usesCanvas() {
		// Override with false for elements rendered another way, which also lets them change
		// inside a GLVectorLayer.
		return true;
	}
}
