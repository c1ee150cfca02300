package com.garteren.android.map.vector;

import com.garteren.android.map.layer.VectorLayer;

import java.util.ArrayList;

/**
 * This element can be used as a group element containing several other elements
 * and thus enabling a more comfortable way of transforming input vector
 * elements (for example when changing the layer or when they should be made
 * visible or invisible at the same time).
 */
public class GroupElement extends VectorElement {
	/**
	 * Element list
	 */
	protected ArrayList<VectorElement> mElements;

	/**
	 * Default constructor
	 */
	public GroupElement() {
		mElements = new ArrayList<VectorElement>();
	}

	/**
	 * Moves the grouped elements along with this element: they are removed
	 * when the layer is cleared and added to the new layer otherwise.
	 */
	@Override
	public void setVectorLayer(VectorLayer layer) {
		// Super first, so the group's own layer is set before its members follow.
		super.setVectorLayer(layer);

		if (layer == null) {
			// Remove elements from layer
			for (VectorElement element : mElements) {
				// Members leave their layer but stay in mElements, so attaching the group again
				// re-adds them.
				element.remove();
			}
		} else {
			// Put elements on layer
			for (VectorElement element : mElements) {
				layer.add(element);
			}
		}
	}

	/**
	 * Adds the vector element to the group
	 * 
	 * @param element
	 *            Element to add
	 */
	public void add(VectorElement element) {
		mElements.add(element);
		// Members go onto the layer only while the group is attached. Otherwise they join in
		// setVectorLayer.
		if (vectorLayer != null) {
			vectorLayer.add(element);
		}
	}

	/**
	 * Removes the vector element from the group
	 * 
	 * @param element
	 *            Element to remove
	 */
	public void remove(VectorElement element) {
		mElements.remove(element);
		if (vectorLayer != null) {
			vectorLayer.remove(element);
		}
	}

	@Override
	public boolean usesCanvas() {
		return false;
	}
}
