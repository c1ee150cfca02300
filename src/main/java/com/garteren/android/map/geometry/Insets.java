package com.garteren.android.map.geometry;

/**
 * Immutable distances in view pixels from each side of the map, e.g. the part of the map covered
 * by other views. Compared by value, so a changed border is always a new object.
 */
public final class Insets {

    public static final Insets ZERO_INSETS = new Insets(0, 0, 0, 0);

    private final int left, top, right, bottom;

    public Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Insets)) {
            return false;
        }
        Insets i = (Insets) o;
        return left == i.left && top == i.top && right == i.right && bottom == i.bottom;
    }

    @Override
    public int hashCode() {
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }
}
