package com.garteren.android.map.util.quadtree;

import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

import java.util.List;

/**
 * This helps to store objects in a quad tree structure for SU and tile coordinates.
 */
public abstract class AbstractQuadTree {
	/**
	 * The child digits are x half, then y half: mChild10 covers high x and low y. Children are
	 * created lazily, so null means no container was ever requested in that quarter.
	 */
	private AbstractQuadTree mChild00;
	private AbstractQuadTree mChild01;
	private AbstractQuadTree mChild10;
	private AbstractQuadTree mChild11;

	/**
	 * Walks the quad tree and calls poCallback.handleTreeNode() on every corresponding tree node.
	 * You must call handleElement() on each of the received elements manually.
	 * @param biMaxDepth The maximum level (LoD) for elements/nodes visibility.
	 * @param biOffset Number of additional levels; the tile bounds are scaled to the deeper level
	 *  and widened by one tile on each side. A negative value leaves all arguments unchanged.
	 */
	protected void walk(int biMaxDepth, int biFromTileX, int biToTileX, int biFromTileY,
			int biToTileY, int biOffset, AbstractQuadTreeCallback poCallback) {
		// Scales the range biOffset levels deeper and widens it by one tile per side. Example:
		// offset 2 turns tiles 3..5 into 11..24 at depth biMaxDepth + 2.
		if (biOffset >= 0) {
			biMaxDepth += biOffset;
			final int d = 1 << biOffset;
			final int maxTile = (1 << biMaxDepth) - 1;
			biFromTileX = Math.max(biFromTileX * d - 1, 0);
			biToTileX = Math.min((biToTileX + 1) * d, maxTile);
			biFromTileY = Math.max(biFromTileY * d - 1, 0);
			biToTileY = Math.min((biToTileY + 1) * d, maxTile);
		}
		walk(biMaxDepth, biFromTileX, biToTileX, biFromTileY, biToTileY, poCallback);
	}

	/**
	 * Walks the given tile range starting at this node as root (depth 0, tile 0/0).
	 */
	protected void walk(int biMaxDepth, int biFromTileX, int biToTileX, int biFromTileY,
			int biToTileY, AbstractQuadTreeCallback poCallback) {
		walk(biMaxDepth, biFromTileX, biToTileX, biFromTileY, biToTileY, 0, 0, 0, poCallback);
	}

	/**
	 * Walks the quad tree and calls poCallback.handleTreeNode() on every corresponding tree node.
	 * You must call handleElement() on each of the received elements manually.
	 * @param biMaxDepth The maximum level (LoD) for elements/nodes visibility.
	 * @param biFirstDepth for internal use
	 * @param biFirstTileX for internal use
	 * @param biFirstTileY for internal use
	 */
	private void walk(int biMaxDepth, int biFromTileX, int biToTileX, int biFromTileY,
			int biToTileY, int biFirstDepth, int biFirstTileX, int biFirstTileY,
			AbstractQuadTreeCallback poCallback) {
		// Pre-order: every visited node is reported, not just leaves, because extents crossing a
		// midline are stored in inner nodes.
		poCallback.handleTreeNode(this, biFirstDepth, biFirstTileX, biFirstTileY);

		if (biMaxDepth > 0) {
			--biMaxDepth;
			// d is half the node's width in tiles. Low children take tiles below d; high children
			// take the rest, shifted down by d.
			final int d = 1 << biMaxDepth; // delta

			if (biFromTileX < d) {
				if (biFromTileY < d) {
					if (mChild00 != null) {
						mChild00.walk(biMaxDepth, biFromTileX, Math.min(biToTileX, d - 1),
								biFromTileY, Math.min(biToTileY, d - 1), biFirstDepth + 1,
								biFirstTileX << 1, biFirstTileY << 1, poCallback);
					}
				}
				if (biToTileY >= d) {
					if (mChild01 != null) {
						mChild01.walk(biMaxDepth, biFromTileX, Math.min(biToTileX, d - 1),
								Math.max(biFromTileY, d) - d, biToTileY - d, biFirstDepth + 1,
								biFirstTileX << 1, (biFirstTileY << 1) + 1, poCallback);
					}
				}
			}
			if (biToTileX >= d) {
				if (biFromTileY < d) {
					if (mChild10 != null) {
						mChild10.walk(biMaxDepth, Math.max(biFromTileX, d) - d, biToTileX - d,
								biFromTileY, Math.min(biToTileY, d - 1), biFirstDepth + 1,
								(biFirstTileX << 1) + 1, biFirstTileY << 1, poCallback);
					}
				}
				if (biToTileY >= d) {
					if (mChild11 != null) {
						mChild11.walk(biMaxDepth, Math.max(biFromTileX, d) - d, biToTileX - d,
								Math.max(biFromTileY, d) - d, biToTileY - d, biFirstDepth + 1,
								(biFirstTileX << 1) + 1, (biFirstTileY << 1) + 1, poCallback);
					}
				}
			}
		} else {
			// At the target depth the range must have shrunk to tile 0/0. The whole subtree is
			// then visited, so elements stored deeper than biMaxDepth are reported too.
			if (biFromTileX == 0 && biToTileX == 0 && biFromTileY == 0 && biToTileY == 0) {
				if (mChild00 != null) {
					mChild00.walk(0, 0, 0, 0, 0, biFirstDepth + 1, biFirstTileX << 1,
							biFirstTileY << 1, poCallback);
				}
				if (mChild01 != null) {
					mChild01.walk(0, 0, 0, 0, 0, biFirstDepth + 1, biFirstTileX << 1,
							(biFirstTileY << 1) + 1, poCallback);
				}
				if (mChild10 != null) {
					mChild10.walk(0, 0, 0, 0, 0, biFirstDepth + 1, (biFirstTileX << 1) + 1,
							biFirstTileY << 1, poCallback);
				}
				if (mChild11 != null) {
					mChild11.walk(0, 0, 0, 0, 0, biFirstDepth + 1, (biFirstTileX << 1) + 1,
							(biFirstTileY << 1) + 1, poCallback);
				}
			} else
				throw new IllegalStateException("Bad tree walk");
		}
	}

	/**
	 * @return The tree node which contains the elements for the given tile coordinates at the
	 *  given level (max. depth). The caller can add an element exclusively to the tile represented
	 *  by the returned tree node.
	 */
	protected AbstractQuadTree getContainerTile(int biMaxDepth,
			int biTileX, int biTileY) {
		// Tiles are at depth biMaxDepth, within 0 to 2^biMaxDepth - 1, and missing nodes on the
		// path are created. Example: depth 2, tile 3/1 goes to mChild10, then mChild11.
		AbstractQuadTree root = this;

		while (biMaxDepth > 0) {
			--biMaxDepth;
			final int d = 1 << biMaxDepth; // delta

			if (biTileX < d) {
				if (biTileY < d) {
					if (root.mChild00 == null) {
						root.mChild00 = createInstance();
					}
					root = root.mChild00;
				} else { // biTileY >= d
					if (root.mChild01 == null) {
						root.mChild01 = createInstance();
					}
					root = root.mChild01;
					biTileY -= d;
				}
			} else {					// biTileX >= d
				if (biTileY < d) {
					if (root.mChild10 == null) {
						root.mChild10 = createInstance();
					}
					root = root.mChild10;
				} else {				// biTileY >= d
					if (root.mChild11 == null) {
						root.mChild11 = createInstance();
					}
					root = root.mChild11;
					biTileY -= d;
				}
				biTileX -= d;
			}
		}
		return root;
	}

	/**
	 * @return The tree node which contains the elements for the given SU coordinates at the
	 * given level (max. depth). The caller can add an element exclusively to the tile represented
	 * by the returned tree node.
	 */
	protected AbstractQuadTree getContainerSU(double pdX, double pdY, int biMaxDepth) {
		// Normalizes to 0..1 and flips y, so tile y grows as SU y falls. Example: y = SMART_MAX_Y
		// / 4 gives 0.75, the high-y half at depth 1.
		return getContainerNorm(pdX / CoordUtil.SMART_MAX_X, 1.0 - (pdY / CoordUtil.SMART_MAX_Y), biMaxDepth);
	}
	
	/**
	 * @return The tree node which contains the elements for the given SU extent at the
	 * given level (max. depth). The caller can add an element exclusively to the tile represented
	 * by the returned tree node.
	 */
	protected AbstractQuadTree getContainerSU(double pdMinX, double pdMaxX, double pdMinY, double pdMaxY,
			int biMaxDepth) {
		// After the flip pdMinY becomes the larger value; order does not matter, since each bound
		// is tested separately.
		return getContainerNorm(pdMinX / CoordUtil.SMART_MAX_X, pdMaxX / CoordUtil.SMART_MAX_X,
									1.0 -  (pdMinY / CoordUtil.SMART_MAX_Y), 1.0 - (pdMaxY / CoordUtil.SMART_MAX_Y), biMaxDepth);
	}
	
	/**
	 * @return The tree node which contains the elements for the given SU extent (derived from
	 * poSUList) at the given level (max. depth). The caller can add an element exclusively to the
	 * tile represented by the returned tree node.
	 * @param poSUList A list of SU points. Only the min and max x and y values taken from the
	 *   points are used.
	 */
	protected AbstractQuadTree getContainerSUList(final List<Point> poSUList, int biMaxDepth) {
		// An empty list keeps the normalized extent 0..1, which spans both halves, so the element
		// stays at this node.
		double xmin = 0, xmax = 1, ymin = 0, ymax = 1;
		boolean firstPoint = true;

		for (Point p: poSUList) {
			if (firstPoint) {
				xmin = xmax = p.x;
				ymin = ymax = p.y;
				firstPoint = false;
			} else {
				if (p.x < xmin)
					xmin = p.x;
				else if (p.x > xmax)
					xmax = p.x;
				if (p.y < ymin)
					ymin = p.y;
				else if (p.y > ymax)
					ymax = p.y;
			}
		}

		if (!firstPoint) {
			xmin /= CoordUtil.SMART_MAX_X;
			xmax /= CoordUtil.SMART_MAX_X;
			ymin = 1.0 - (ymin / CoordUtil.SMART_MAX_Y);
			ymax = 1.0 - (ymax / CoordUtil.SMART_MAX_Y);
		}
		return getContainerNorm(xmin, xmax, ymin, ymax, biMaxDepth);
	}

	private AbstractQuadTree getContainerNorm(double pdX, double pdY, int biMaxDepth) {
		AbstractQuadTree root = this;

		while (biMaxDepth > 0) {
			--biMaxDepth;
			pdX *= 2;
			pdY *= 2;

			// Values below 0 always take the low half, and values of 1 or more the high half, so
			// points outside the map land in edge tiles.
			if (pdX < 1) {
				if (pdY < 1) {
					if (root.mChild00 == null) {
						root.mChild00 = createInstance();
					}
					root = root.mChild00;
				} else { // pdY >= 1
					pdY -= 1;
					if (root.mChild01 == null) {
						root.mChild01 = createInstance();
					}
					root = root.mChild01;
				}
			} else {					// pdX >= 1
				pdX -= 1;
				if (pdY < 1) {
					if (root.mChild10 == null) {
						root.mChild10 = createInstance();
					}
					root = root.mChild10;
				} else {				// pdY >= 1
					pdY -= 1;
					if (root.mChild11 == null) {
						root.mChild11 = createInstance();
					}
					root = root.mChild11;
				}
			}
		}
		return root;
	}
	
	private AbstractQuadTree getContainerNorm(double pdMinX, double pdMaxX, double pdMinY, double pdMaxY,
			int biMaxDepth) {
		AbstractQuadTree root = this;

		while (biMaxDepth > 0) {
			--biMaxDepth;
			pdMinX *= 2;
			pdMaxX *= 2;
			pdMinY *= 2;
			pdMaxY *= 2;

			// whether the extent fits into the left/right resp. top/bottom half
			boolean left = true, right = true, top = true, bottom = true;

			// A bound exactly on the midline clears neither flag; it is shifted only when the other
			// bound lies in the high half.
			final boolean highX = pdMinX > 1 || pdMaxX > 1;
			final boolean highY = pdMinY > 1 || pdMaxY > 1;
			if (pdMinX < 1)
				right = false;
			else if (highX) {
				pdMinX -= 1;
				left = false;
			}

			if (pdMaxX < 1)
				right = false;
			else if (highX) {
				pdMaxX -= 1;
				left = false;
			}
			
			if (pdMinY < 1)
				bottom = false;
			else if (highY) {
				pdMinY -= 1;
				top = false;
			}
			
			if (pdMaxY < 1)
				bottom = false;
			else if (highY) {
				pdMaxY -= 1;
				top = false;
			}
			
			// If the extent reaches into both halves of either axis, the loop stops and the
			// current node holds the element, whatever biMaxDepth is.
			if (left) {
				if (top) {
					if (root.mChild00 == null) {
						root.mChild00 = createInstance();
					}
					root = root.mChild00;
				} else {			// bottom
					if (!bottom)	// spans both halves
						break;
					if (root.mChild01 == null) {
						root.mChild01 = createInstance();
					}
					root = root.mChild01;
				}
			} else {							// right
				if (!right)		// spans both halves
					break;
				if (top) {
					if (root.mChild10 == null) {
						root.mChild10 = createInstance();
					}
					root = root.mChild10;
				} else {			// bottom
					if (!bottom)	// spans both halves
						break;
					if (root.mChild11 == null) {
						root.mChild11 = createInstance();
					}
					root = root.mChild11;
				}
			}
		}
		return root;
	}

	public void dump() {
		dump(0, 0, 0);
	}

	private void dump(int biDepth, int biTileX, int biTileY) {
		final int biNumElements = countOwnElements();
		if (biNumElements != 0)
			System.out.println(biDepth + "/" + biTileX + "/" + biTileY + ": " + biNumElements + " elements");
		if (mChild00 != null) mChild00.dump(biDepth + 1, biTileX * 2, biTileY * 2);
		if (mChild01 != null) mChild01.dump(biDepth + 1, biTileX * 2, biTileY * 2 + 1);
		if (mChild10 != null) mChild10.dump(biDepth + 1, biTileX * 2 + 1, biTileY * 2);
		if (mChild11 != null) mChild11.dump(biDepth + 1, biTileX * 2 + 1, biTileY * 2 + 1);
	}

	public int countElements() {
		int res = 0;
		if (mChild00 != null) res += mChild00.countElements();
		if (mChild01 != null) res += mChild01.countElements();
		if (mChild10 != null) res += mChild10.countElements();
		if (mChild11 != null) res += mChild11.countElements();
		res += countOwnElements();
		return res;
	}
	
	/**
	 * @return True if this quad tree instance does not contain any subtrees and no own elements.
	 */
	public boolean isEmpty() {
		// A child that exists but holds nothing still makes this node non-empty.
		return mChild00 == null && mChild01 == null && mChild10 == null && mChild11 == null && countOwnElements() == 0;
	}

	public AbstractQuadTree cloneStructure() {
		// Copies only the node shape. The recursive calls dispatch to subclass overrides, so those
		// copy each child's elements too.
		final AbstractQuadTree clone = createInstance();
		if (mChild00 != null) clone.mChild00 = mChild00.cloneStructure();
		if (mChild01 != null) clone.mChild01 = mChild01.cloneStructure();
		if (mChild10 != null) clone.mChild10 = mChild10.cloneStructure();
		if (mChild11 != null) clone.mChild11 = mChild11.cloneStructure();
		return clone;
	}

	/**
	 * Must return the subclass's own type, because subclasses cast the nodes that the getContainer
	 * methods return.
	 */
	protected abstract AbstractQuadTree createInstance();
	
	protected abstract int countOwnElements();


	/**
	 * Called for a parent before its children, with tile coordinates absolute at biDepth.
	 */
	public interface AbstractQuadTreeCallback {
		/**
		 * Called by walk() for every tree node (parent element) within the requested extent.
		 * @param poParent The parent AbstractQuadTree element; you shall generally use specific
		 *   sub classes; cast poParent to these types when calling handleElement()
		 * @param biDepth Current recursion steps
		 * @param biTileX Absolute tile coordinates for the parent node, scoped at biDepth
		 */
		void handleTreeNode(AbstractQuadTree poParent, int biDepth, int biTileX, int biTileY);
	}
}
