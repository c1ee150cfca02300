package com.garteren.android.map.geometry;

/**
 * Immutable axis-aligned rectangle in smart units (y grows to the north, so the minimum y is the
 * southern edge).
 */
public class Rectangle {

    private final double minX, minY, maxX, maxY;

    private Rectangle(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * The corners may be given in any order.
     */
    public static Rectangle fromPoints(double x1, double y1, double x2, double y2) {
        return new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    /**
     * @return the minimum x, like {@link #getMinX()}
     */
    public double getX() {
        return minX;
    }

    /**
     * @return the minimum y, like {@link #getMinY()}
     */
    public double getY() {
        return minY;
    }

    public double getWidth() {
        return maxX - minX;
    }

    public double getHeight() {
        return maxY - minY;
    }
}
