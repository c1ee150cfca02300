package com.garteren.android.map.util;

import android.graphics.Matrix;

import com.garteren.android.map.geometry.Point;

public class CoordMatrixUtil {
    
    /**
     * Transforms a given pixel to a coordinate in ViewPix.
     * @param pixel
     * @param viewCenterPix the center of the view in pixel
     * @param toViewMatrix
     * @return
     */
    public static Point pixel2ViewPix(Point pixel, Point viewCenterPix, Matrix toViewMatrix) {
        // The pixel is made relative to the view center before mapping, because the matrix rotates
        // about the origin.
        float[] coords = new float[2];
        coords[0] = (float) (pixel.getX() - viewCenterPix.getX());
        coords[1] = (float) (pixel.getY() - viewCenterPix.getY());
        
        toViewMatrix.mapPoints(coords);
        
        return new Point(coords[0], coords[1]);
    }
    
    /** 
     * Transforms a given coordinate in ViewPx to pixel by mapping it with the given matrix
     * 
     * @param viewPix
     * @param viewCenterPix
     * @param toViewMatrix
     * @return
     */
    public static Point viewPix2Pixel(Point viewPix, Point viewCenterPix, Matrix toViewMatrix) {
        float[] coords = new float[2];
        coords[0] = (float) viewPix.getX();
        coords[1] = (float) viewPix.getY();
        
        // Unlike pixel2ViewPix, the input is mapped as is and the center is added afterwards.
        toViewMatrix.mapPoints(coords);
        
        return new Point(viewCenterPix.getX() + coords[0], viewCenterPix.getY() + coords[1]);
    }
    
    /** 
     * Creates a matrix for transforming a point from pixel coordinates to an (not translated) view pix coordinate
     * 
     * @param rotation
     * @param canvasWidth
     * @param canvasHeight
     * @return
     */
    public static Matrix createToViewMatrix(double rotation, int canvasWidth, int canvasHeight) {
        return createToViewMatrix(rotation, canvasWidth, canvasHeight, 0.0f, 0.0f);
    }

    /** 
     * Creates a matrix for transforming a point from pixel coordinates to a view pix coordinate
     * 
     * @param rotation
     * @param canvasWidth
     * @param canvasHeight
     * @param xShift
     * @param yShift
     * @return
     */
    public static Matrix createToViewMatrix(double rotation, int canvasWidth, int canvasHeight, float xShift, float yShift) {
        Matrix m = new Matrix();
        // The rotation is applied before the translation, so it happens about the origin and the
        // result is then moved to the canvas center. Example: rotation 0 on a 200x100 canvas maps
        // (0,0) to (100,50).
        m.postRotate((float)rotation * -1.0f);
        m.postTranslate((float)canvasWidth/2.0f + xShift, (float)canvasHeight/2.0f + yShift);
        return m;
    }
}
