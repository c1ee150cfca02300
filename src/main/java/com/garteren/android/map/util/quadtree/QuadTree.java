/*
 * Stores elements of any type T in a quad tree, each kept in the node chosen for its point,
 * extent, point list or tile at a given depth. Adding lets the base class find or create the
 * target node and appends to that node's ArrayList, so one node can hold several elements and
 * duplicates. Walking wraps a QuadTreeCallback so each visited node hands over its own elements,
 * in insertion order, with its depth and tile.
 */
package com.garteren.android.map.util.quadtree;

import com.garteren.android.map.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * This helps to store generic objects in a quad tree structure for SU and tile coordinates.
 * @param <T> the type of the stored elements
 */
public class QuadTree<T> extends AbstractQuadTree {
	public interface QuadTreeCallback<T> {
		void handleElement(T poElement, int biDepth, int biTileX, int biTileY);
	}

	/** Elements stored directly in this node */
	private List<T> mElements;
	
	public QuadTree() {
	}

	public void addElementSU(T poElement, Point poSU, int biMaxDepth) {
		addElementSU(poElement, poSU.x, poSU.y, biMaxDepth);
	}
	
	@SuppressWarnings("unchecked")
	public void addElementSU(T poElement, double pdX, double pdY, int biMaxDepth) {
		((QuadTree<T>) getContainerSU(pdX, pdY, biMaxDepth)).addOwnElement(poElement);
	}
	
	/**
	 * The element goes to the deepest node that holds the whole extent, so an x range from 40% to
	 * 60% of the SU width stops at the root.
	 */
	@SuppressWarnings("unchecked")
	public void addElementSU(T poElement, double pdMinX, double pdMaxX,
			double pdMinY, double pdMaxY, int biMaxDepth) {
		((QuadTree<T>) getContainerSU(pdMinX, pdMaxX, pdMinY, pdMaxY, biMaxDepth)).addOwnElement(poElement);
	}
	
	@SuppressWarnings("unchecked")
	public void addElementSUList(T poElement, final List<Point> poSUList, int biMaxDepth) {
		((QuadTree<T>) getContainerSUList(poSUList, biMaxDepth)).addOwnElement(poElement);
	}
	
	@SuppressWarnings("unchecked")
	public void addElementTile(T poElement, int biMaxDepth, int biTileX, int biTileY) {
		((QuadTree<T>) getContainerTile(biMaxDepth, biTileX, biTileY)).addOwnElement(poElement);
	}

	/**
	 * @see AbstractQuadTree#walk(int, int, int, int, int, AbstractQuadTreeCallback)
	 */
	public void walk(int biMaxDepth, int biFromTileX, int biToTileX,
			int biFromTileY, int biToTileY, QuadTreeCallback<T> poCallback) {
		walk(biMaxDepth, biFromTileX, biToTileX, biFromTileY, biToTileY, createWrapperCallback(poCallback));
	}

	/**
	 * @see AbstractQuadTree#walk(int, int, int, int, int, int, AbstractQuadTreeCallback)
	 */
	public void walk(int biMaxDepth, int biFromTileX, int biToTileX, int biFromTileY, int biToTileY,
			int biOffset, QuadTreeCallback<T> poCallback) {
		// With biOffset 1, depth 2 and tiles 2..3, the walk runs at depth 3 from tile 2*2-1 = 3 to
		// (3+1)*2 = 8, clamped to 7.
		walk(biMaxDepth, biFromTileX, biToTileX, biFromTileY, biToTileY, biOffset, createWrapperCallback(poCallback));
	}
	
	/** 
	 * this is a little helper to deal with the abstract callback of the "parent" class
	 */
	private AbstractQuadTreeCallback createWrapperCallback(final QuadTreeCallback<T> poCallback) {
		return new AbstractQuadTreeCallback() {
			@SuppressWarnings("unchecked")
			public void handleTreeNode(AbstractQuadTree poParent,
					int biDepth, int biTileX, int biTileY) {
				final QuadTree<T> parent = (QuadTree<T>) poParent;
				if (parent.mElements != null) {
					for (T element: parent.mElements)
						poCallback.handleElement(element, biDepth, biTileX, biTileY);
				}
			}
		};
	}

	private void addOwnElement(T poElement) {
		if (mElements == null)
			mElements = new ArrayList<T>();
		mElements.add(poElement);
	}

	@SuppressWarnings("unchecked")
	@Override
	public QuadTree<T> cloneStructure() {
		final QuadTree<T> clone = (QuadTree<T>) super.cloneStructure();
		if (mElements != null) {
			// The new ArrayList holds the same element references; children get their lists
			// through this same override, since super.cloneStructure() recurses through it.
			clone.mElements = new ArrayList<T>(mElements);
		}
		return clone;
	}

	@Override
	protected AbstractQuadTree createInstance() {
		return new QuadTree<T>();
	}

	@Override
	protected int countOwnElements() {
		return mElements != null ? mElements.size() : 0;
	}
}
