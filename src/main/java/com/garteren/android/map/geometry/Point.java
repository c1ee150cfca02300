/*
 * Holds an immutable pair of finite double coordinates and offers exact and tolerance-based
 * equality, distances to one or many points, a centroid and two text forms. Because the
 * constructor rejects NaN and infinity, the other methods can assume finite values.
 */
package com.garteren.android.map.geometry;

public class Point {

    public final double x;

    public final double y;

    public Point(double x, double y) {
        if (Double.isNaN(x) || Double.isInfinite(x)) {
            throw new IllegalArgumentException("x has illegal value: " + x);
        }
        if (Double.isNaN(y) || Double.isInfinite(y)) {
            throw new IllegalArgumentException("y has illegal value: " + y);
        }
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing with == treats 0.0 and -0.0 as equal. NaN, which == never matches, cannot
        // occur because the constructor rejects it.
        return o instanceof Point && x == ((Point) o).x && y == ((Point) o).y;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 maps -0.0 to 0.0, which equals() treats as the same value.
        long bitsX = Double.doubleToLongBits(x + 0.0);
        long bitsY = Double.doubleToLongBits(y + 0.0);
        return 31 * (int) (bitsX ^ (bitsX >>> 32)) + (int) (bitsY ^ (bitsY >>> 32));
    }

    public boolean equals(Point p, double tolerance) {
        if (p != null) {
            // Each axis is checked on its own, so this is a square test rather than a circle:
            // (0,0) and (1,1) match at tolerance 1 though they lie about 1.41 apart.
            if (Math.abs(x - p.x) <= tolerance && Math.abs(y - p.y) <= tolerance) {
                return true;
            }
        }
        return false;
    }

    public double squareDistanceFrom(Point p) {
        double deltaX = x - p.x;
        double deltaY = y - p.y;
        // Skipping the square root lets callers compare against a squared limit; (0,0) to (3,4)
        // gives 25.
        return deltaX * deltaX + deltaY * deltaY;
    }

    public double distanceFrom(Point p) {
        return Math.sqrt(squareDistanceFrom(p));
    }

    public double averageDistanceFrom(Point[] pList) {
        double sumOfDistances = 0;
        for (Point p : pList) {
            sumOfDistances += this.distanceFrom(p);
        }
        // An empty array divides zero by zero and returns NaN.
        return sumOfDistances / pList.length;
    }

    public double maxDistanceFrom(Point[] pList) {
        // Starting at zero makes an empty array return 0.
        double maxDistance = 0.f;
        for (Point p : pList) {
            maxDistance = Math.max(maxDistance, this.distanceFrom(p));
        }
        return maxDistance;
    }

    public static Point getCenter(Point[] pList) {
        int length = pList.length;
        double x = 0;
        double y = 0;
        for (Point p : pList) {
            x += p.x;
            y += p.y;
        }
        // An empty array gives 0/0 = NaN, which the constructor rejects with an
        // IllegalArgumentException.
        return new Point(x / length, y / length);
    }

    @Override
    public String toString() {
        return x + "/" + y;
    }

    public String toStringRounded() {
        return (int) Math.round(x) + "/" + (int) Math.round(y);
    }
}
