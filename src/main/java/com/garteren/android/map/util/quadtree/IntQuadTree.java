/*
 * Stores int values in a quad tree, each kept in the node chosen for its point, extent, point list
 * or tile at a given depth. The add methods have the base class find or create that node, then
 * append to the node's own IntList. The walk methods wrap an IntQuadTreeCallback so every node the
 * base class visits reports each of its own elements with that node's depth and tile.
 */
package com.garteren.android.map.util.quadtree;

import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.IntList;

import java.util.List;

/**
 * This helps to store integer objects in a quad tree structure for SU and tile coordinates.
 */
public class IntQuadTree extends AbstractQuadTree {
	public interface IntQuadTreeCallback {
		void handleElement(int biElement, int biDepth, int biTileX, int biTileY);
	}

	/** Elements stored directly in this node */
	private IntList mElements;


	public IntQuadTree() {
	}

	public void addElementSU(int biElement, Point poSU, int biMaxDepth) {
		addElementSU(biElement, poSU.x, poSU.y, biMaxDepth);
	}
	
	/**
	 * The cast holds because createInstance() here only builds IntQuadTree nodes, and the descent
	 * creates any missing node on the way.
	 */
	public void addElementSU(int biElement, double pdX, double pdY, int biMaxDepth) {
		((IntQuadTree) getContainerSU(pdX, pdY, biMaxDepth)).addOwnElement(biElement);
	}
	
	public void addElementSU(int biElement, double pdMinX, double pdMaxX,
			double pdMinY, double pdMaxY, int biMaxDepth) {
		((IntQuadTree) getContainerSU(pdMinX, pdMaxX, pdMinY, pdMaxY, biMaxDepth)).addOwnElement(biElement);
	}
	
	/**
	 * An empty list leaves the extent at 0..1 on both axes, which spans both halves at the first
	 * step, so the element lands on this root node.
	 */
	public void addElementSUList(int biElement, final List<Point> poSUList, int biMaxDepth) {
		((IntQuadTree) getContainerSUList(poSUList, biMaxDepth)).addOwnElement(biElement);
	}
	
	/**
	 * For example, depth 2 and tile 3/1 step to child 10, with x reduced to 1, and then to child
	 * 11.
	 */
	public void addElementTile(int biElement, int biMaxDepth, int biTileX, int biTileY) {
		((IntQuadTree) getContainerTile(biMaxDepth, biTileX, biTileY)).addOwnElement(biElement);
	}

	/**
	 * @see AbstractQuadTree#walk(int, int, int, int, int, AbstractQuadTreeCallback)
	 */
	public void walk(int biMaxDepth, int biFromTileX, int biToTileX,
			int biFromTileY, int biToTileY, IntQuadTreeCallback poCallback) {
		walk(biMaxDepth, biFromTileX, biToTileX, biFromTileY, biToTileY, createWrapperCallback(poCallback));
	}
	/**
	 * @see AbstractQuadTree#walk(int, int, int, int, int, int, AbstractQuadTreeCallback)
	 */
	public void walk(int biMaxDepth, int biFromTileX, int biToTileX, int biFromTileY,
			int biToTileY, int biOffset, IntQuadTreeCallback poCallback) {
		walk(biMaxDepth, biFromTileX, biToTileX, biFromTileY, biToTileY, biOffset, createWrapperCallback(poCallback));
	}

	/** 
	 * this is a little helper to deal with the abstract callback of the "parent" class
	 */
	private AbstractQuadTreeCallback createWrapperCallback(final IntQuadTreeCallback poCallback) {
		return new AbstractQuadTreeCallback() {
			public void handleTreeNode(AbstractQuadTree poParent,
					int biDepth, int biTileX, int biTileY) {
				final IntQuadTree parent = (IntQuadTree) poParent;
				if (parent.mElements != null) {
					for (int i = 0, n = parent.mElements.size(); i < n; i++)
						poCallback.handleElement(parent.mElements.get(i), biDepth, biTileX, biTileY);
				}
			}
		};
	}

	private void addOwnElement(int biElement) {
		// Created on first add; countOwnElements() counts a null list as 0.
		if (mElements == null)
			mElements = new IntList();
		mElements.add(biElement);
	}

	@Override
	public IntQuadTree cloneStructure() {
		final IntQuadTree clone = (IntQuadTree) super.cloneStructure();
		if (mElements != null) {
			clone.mElements = new IntList(mElements);
		}
		return clone;
	}

	@Override
	protected AbstractQuadTree createInstance() {
		return new IntQuadTree();
	}

	@Override
	protected int countOwnElements() {
		return mElements != null ? mElements.size() : 0;
	}
}
