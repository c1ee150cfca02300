package com.garteren.android.map.geometry;

/**
 * Rectangle in view pixels: x/y is the top left corner, y grows downwards. Compared by identity.
 */
public class RectangleInt {

    public int x, y, width, height;

    public RectangleInt(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getCenterX() {
        return x + width / 2f;
    }

    public float getCenterY() {
        return y + height / 2f;
    }
}
