package com.garteren.android.map.util;

import com.garteren.android.map.geometry.Point;

/**
 * Util class for transformation between coordinates
 *
 */
public class CoordUtil {
    /** number of available zoom levels */
    private static int ZOOM_LEVEL_COUNT = 24;

    /** factor for the tile width of two neighboured zoom levels */
    private static double ZOOM_LEVEL_FACTOR = 1.5874;

    /** the maximum tile width at the highest level. determines the base */
    private static double ZOOM_MAX_TILE_WIDTH = 1040384.0;

    /** precalculated values for ln(ZOOM_LEVEL_FACTOR) */
    private static double ZOOM_LOG_LEVEL_FACTOR = Math.log(ZOOM_LEVEL_FACTOR);

    /** precalculated base for the exponential calculation (tw=base*fac^lvl) */
    private static double ZOOM_BASE = ZOOM_MAX_TILE_WIDTH / Math.pow(ZOOM_LEVEL_FACTOR, ZOOM_LEVEL_COUNT-1);

    public static double MAX_ZOOM_LEVEL = 23;
    public static double MIN_ZOOM_LEVEL = 0;

    /* 
     * These values are used for context "smart units".
     * They are a second Mercator-oriented coordinate system,
     * but they have their origin at the lower left of the map
     * and the extent is like 8000000
     * (the x-axis points east, the y-axis points north)
     */

    public static final double SMART_OFFSET = 20015087;
    public static final double SMART_UNIT = 4.809543;

    /**
     * Precalculated factor to convert the Mercator x coordinate to geographic decimal coordinates.
     */
    private static double MERC_2_GEO_X_HELPER = 0.8993216059187306;
    /**
     * Precalculated factor to convert the Mercator y coordinate to geographic decimal coordinates.
     */
    private static double MERC_2_GEO_Y_HELPER = 11459155.902616465;

    /**
     * Precalculated factor to convert the geographic decimal x coordinate to Mercator coordinates.
     */
    private static double GEO_2_MERC_X_HELPER = 1.1119492664455874;
    /**
     * Precalculated factor to convert the geographic decimal y coordinate to Mercator coordinates.
     */
    private static double GEO_2_MERC_Y_HELPER = 8.726646259971647e-08;

    /**
     * Index i holds ZOOM_BASE * factor^i, so the last entry equals ZOOM_MAX_TILE_WIDTH (1040384 by
     * default), the widest tile, and level 0 has the smallest tiles. useOSMZoomLevels replaces
     * this array, so a reference held by a caller keeps the old widths.
     */
    public static double TILE_WIDTHS[] = new double[ZOOM_LEVEL_COUNT];
    
    public static final double WORLD_WIDTH_SU;
    public static final Point WORLD_LEFT_TOP_SU;
    public static final Point WORLD_RIGHT_BOTTOM_SU;
    
    static {
        double base = CoordUtil.ZOOM_MAX_TILE_WIDTH / Math.pow(CoordUtil.ZOOM_LEVEL_FACTOR, TILE_WIDTHS.length-1);
        for (int i=0; i<CoordUtil.ZOOM_LEVEL_COUNT; i++) {
            TILE_WIDTHS[i] = base * Math.pow(CoordUtil.ZOOM_LEVEL_FACTOR, i);
        }
        
        // Geo decimal values are degrees times 100000, so these are -180 and +180 degrees. The
        // mercator x of 180 degrees is about 20015087 (SMART_OFFSET), which puts the left edge at
        // smart x 0 and gives a world width of about 40030174 / 4.809543, roughly 8323072 SU.
        Point leftTopGeo = new Point(-18000000, 0);
        Point rightBottomGeo = new Point(18000000, 0);
        Point leftMercator = CoordUtil.geoDecimal2Mercator(leftTopGeo);
        Point rightMercator = CoordUtil.geoDecimal2Mercator(rightBottomGeo);
        // the world is square, so the y extent equals the x extent
        Point leftTopMercator = new Point(leftMercator.getX(), rightMercator.getX());
        Point rightBottomMercator = new Point(rightMercator.getX(), leftTopMercator.getX());
        
        // Computed once here; useOSMZoomLevels does not update these world bounds.
        WORLD_LEFT_TOP_SU = CoordUtil.mercator2SmartUnit(leftTopMercator);
        WORLD_RIGHT_BOTTOM_SU = CoordUtil.mercator2SmartUnit(rightBottomMercator);
        WORLD_WIDTH_SU = WORLD_RIGHT_BOTTOM_SU.getX() - WORLD_LEFT_TOP_SU.getX();
    }
    
    /** Minimum x coordinate for smart units, therefore it is 0 */
    public static double SMART_MIN_X = 0.0;
    
    /** 
     * Minimum y coordinate for a tile in smart units
     */
    public static double SMART_MIN_Y = 2080768.0688165177;
    
    /** 
     * Maximum x coordinate for a tile in smart units
     */
    public static double SMART_MAX_X = 8323072.275266071;
    
    /** 
     * Maximum y coordinate for a tile in smart units = smartMaxX because 
     * the map is an equilateral square
     */
    public static double SMART_MAX_Y = 8323072.275266071;
    
    /** the default tile width in pixel */
    public static int TILE_WIDTH = 256;

    
    /**
     * Method to set the Zoom for the OSM Zoom levels
     * @param osmMinZoom
     * @param osmMaxZoom
     */
    public static void useOSMZoomLevels(int osmMinZoom, int osmMaxZoom) {
    	
    	// 45 degrees in the degrees-times-100000 geo decimal scale. Mercator x is linear in
    	// longitude, so any span gives units per degree.
    	double mercatorWorldWidth = 4500000;
    	
    	Point leftBorder4326 = new Point(0.0, 0.0);
    	Point rightBorder4326 = new Point(mercatorWorldWidth, 0.0);
    	Point leftSmartUnitPoint = CoordUtil.geoDecimal2SmartUnit(leftBorder4326);
    	Point rightSmartUnitPoint = CoordUtil.geoDecimal2SmartUnit(rightBorder4326);
    	double worldWidthInSmartUnits = rightSmartUnitPoint.getX() - leftSmartUnitPoint.getX();
    	// smart units per degree of longitude (the measured span is 45 degrees)
    	double osmMaxTileWidth = worldWidthInSmartUnits / 45;
    	
    	// Sets important variables for zooming
    	ZOOM_LEVEL_COUNT = osmMaxZoom - osmMinZoom + 1;
    	ZOOM_LEVEL_FACTOR = 2.0;
    	ZOOM_LOG_LEVEL_FACTOR = Math.log(ZOOM_LEVEL_FACTOR);
    	// The full 360-degree width divided by 2^osmMinZoom is the tile width at osmMinZoom, and
    	// it becomes the widest level. Example: zoom range 0..18 gives 19 levels; level 18 is the
    	// whole world, and level i matches zoom 18 - i.
    	ZOOM_MAX_TILE_WIDTH = (osmMaxTileWidth * 360) / Math.pow(ZOOM_LEVEL_FACTOR, osmMinZoom);
        ZOOM_BASE = ZOOM_MAX_TILE_WIDTH / Math.pow(ZOOM_LEVEL_FACTOR, ZOOM_LEVEL_COUNT-1);
    	
    	// Sets the max zoom level
    	MAX_ZOOM_LEVEL = ZOOM_LEVEL_COUNT - 1;
        
    	// Sets the tile widths in smart units for each zoom level
    	TILE_WIDTHS = new double[ZOOM_LEVEL_COUNT];
        double base = CoordUtil.ZOOM_MAX_TILE_WIDTH / Math.pow(CoordUtil.ZOOM_LEVEL_FACTOR, TILE_WIDTHS.length-1);
        for (int tileCount = 0; tileCount < CoordUtil.ZOOM_LEVEL_COUNT; tileCount++) {
            TILE_WIDTHS[tileCount] = base * Math.pow(CoordUtil.ZOOM_LEVEL_FACTOR, tileCount);
        }	
    }
    
    /**
     * Calculates the two-dimensional distance of two points in smart units 
     * (and returns the result in meters).
     * 
     * Pity for us - no nonlinear change increment of our smart unit to calculate 
     * correctly the distance between two points
     * 
     * While the values of the x-axis stay the same the values of the y-axis increase
     * from 0 (south pole) to 2*SMART_OFFSET (north pole) 
     * All calculations are done in smart units (SU), almost square-meter
     *
     * Example: (next page)
     * Values of equator: The distance of the tile between 4 and 5 is calculated 
     * at a latitude of (4+5)/2 = 4.5 due to our use of the middle of 2 tiles
     * when deciding which zoomLevel we need
     *   
     * 4         5
     * |----x----|---
     * A    |    B
     * |    |    |
     * |    |    E
     * T--S-o-l--F--Z-
     * |    |    D
     * |    |    |
     * D    |    C
     * |----y----|---
     *  3       4
     *  
     * (The magnification of the letters are wrong)
     * @param pntOne
     * @param pntTwo
     * @return double
     */
    public static double distanceOfSmartUnitPoints(Point pntOne, Point pntTwo) {
        // A flat distance in SU, scaled by the meters per SU at the mean y of both points. It is
        // close only while the points are near each other in latitude.
        double dis = Math.sqrt(Math.pow((pntOne.getX() - pntTwo.getX()), 2) 
                + Math.pow((pntOne.getY() - pntTwo.getY()), 2)) 
                * meterPerSmartUnit((pntOne.getY() + pntTwo.getY()) / 2);
        return dis;
    }

    
    /**
     * Scale factor for the given latitude (as there is an equidistant circle in mercator oriented maps)
     * @param lat
     * @return the meters for one smart unit at given latitude
     */
    public static double meterPerSmartUnit(double lat) {
        // The argument is a smart-unit y, not degrees. It is turned back into mercator y and then
        // into latitude, and the cosine shrinks the scale. Example: y = SMART_OFFSET / SMART_UNIT
        // (about 4161536) is mercator 0, latitude 0, giving 4.809543 m per SU.
        return SMART_UNIT * Math.cos(Math.toRadians(
                ((Math.atan(Math.exp((lat * SMART_UNIT - SMART_OFFSET) / 6371000)) 
                - Math.PI / 4) * 2) * 180 / Math.PI));
    }

    /**
     * Transforms a coordinate of the Mercator projection into smart units
     * @param mercatorPnt
     * @return Point
     */
    public static Point mercator2SmartUnit(Point mercatorPnt) {
        // The offset moves the origin so that in-world coordinates are non-negative. Example:
        // mercator (0,0) becomes about (4161536, 4161536), half the world width.
        return new Point((mercatorPnt.getX() + SMART_OFFSET) / SMART_UNIT,
                (mercatorPnt.getY() + SMART_OFFSET) / SMART_UNIT);
    }
    
    /**
     * Transforms a coordinate from smart units into the Mercator projection
     * @param smartPnt
     * @return Point
     */
    public static Point smartUnit2Mercator(Point smartPnt) {
        return new Point((smartPnt.getX() * SMART_UNIT - SMART_OFFSET),
                (smartPnt.getY() * SMART_UNIT - SMART_OFFSET));
    }

    /**
     * Converts from Mercator coordinates to geographic decimal coordinates WGS84,
     * the EPSG-code of this system is 4326
     * @param mercatorPnt
     * @return Point
     */
    public static Point mercator2GeoDecimal(Point mercatorPnt) {
        return new Point(
                MERC_2_GEO_X_HELPER * mercatorPnt.getX(),
                (Math.atan(Math.exp(mercatorPnt.getY() / 6371000)) - Math.PI / 4) * MERC_2_GEO_Y_HELPER);
    }
    
    /**
     * Converts from geographic decimal coordinates WGS84 coordinates to Mercator coordinates,
     * the EPSG-code of the input system is 4326
     * @param geoDecimalPnt
     * @return Point
     */
    public static Point geoDecimal2Mercator(Point geoDecimalPnt) {
        return new Point(
                GEO_2_MERC_X_HELPER * geoDecimalPnt.getX(),
                 Math.log(Math.tan(
                         ((geoDecimalPnt.getY() * GEO_2_MERC_Y_HELPER) + Math.PI / 4)))
                            * 6371000);
    }
    
    /**
     * Converts a given point in geographic decimal Coordinates to an point in smart unit coordinates
     * 
     * @param geoPoint
     * @return Point
     */
    public static Point geoDecimal2SmartUnit(Point geoPoint) {
        return mercator2SmartUnit(geoDecimal2Mercator(geoPoint));
    }
    
    /**
     * Tranforms an array of given points in geographic decimal coordinates to an array 
     * of points in smart unit coordinates
     * 
     * @param geoPoints
     * @return Point[]
     */
    public static Point[] geoDecimalArray2SmartUnitArray (Point[] geoPoints) {
        if (geoPoints == null)
            return null;
        Point[] ret = new Point[geoPoints.length];
        for (int i = 0; i < geoPoints.length; i++) {
            ret[i] = geoDecimal2SmartUnit(geoPoints[i]);
        }
        return ret;
    }

    /**
     * Reverse function for the geoDecimal2SmartUnit() function.
     * 
     * @param smartPoint
     * @return Point
     */
    public static Point smartUnit2GeoDecimal (Point smartPoint) {
        return mercator2GeoDecimal(smartUnit2Mercator(smartPoint));
    }

    /**
     * Reverse function for the <code>geoDecimalArray2SmartUnitArray()</code> function.
     * 
     * @param smartPoints
     * @return Point[]
     */
    public static Point[] smartUnitArray2GeoDecimalArray (Point[] smartPoints) {
        if (smartPoints == null)
            return null;
        Point[] ret = new Point[smartPoints.length];
        for (int i = 0; i < smartPoints.length; i++) {
            ret[i] = smartUnit2GeoDecimal(smartPoints[i]);
        }
        return ret;
    }
    
    /**
     * Transforms the specified smart unit point to tile-coordinates for the specified level.
     * Returns x coordinate first, y coordinate last.
     * 
     * @param point
     * @param level the zoom level for which the tile should be returned
     * @return Point
     */
    public static Point smartUnit2Tile(Point point, int level) {
        // level indexes the table directly; outside 0..ZOOM_LEVEL_COUNT-1 this throws.
        double tileWidth = TILE_WIDTHS[level];
        return new Point(point.getX() / tileWidth, point.getY() / tileWidth);
    }
    
    /**
     * Transforms the specified tile point to smart units for the specified level.
     * 
     * @param point
     * @param level the zoom level for which the smart unit point should be returned
     * @return Point
     */
    public static Point tile2SmartUnit(Point point, int level) {
        double tileWidth = TILE_WIDTHS[level];
        return new Point(point.getX() * tileWidth, point.getY() * tileWidth);
    }

    /**
     * Transforms the specified tile point to a tile-Id
     * 
     * @param point
     * @return int
     */
    public static int tile2TileId(Point point) {
        // x goes in the high 16 bits and y in the low 16 bits; fractions are dropped and higher
        // bits are lost. Example: tile (3,5) gives 0x00030005.
        int tileId = ((int)point.getX()&0xFFFF) << 16;
        int y = ((int) point.getY()) & 0xFFFF;
        tileId = tileId | y;
        return tileId;
    }
    
    /**
     * Transforms the specified tileId to a point
     * 
     * @param tileId
     * @return Point
     */
    public static Point tileId2Tile(int tileId) {
        // The shift keeps the sign, so an x of 0x8000 or more comes back negative; only x in
        // 0..32767 round-trips.
        int x = tileId >> 16;
        int y = tileId & 0xFFFF;
        return new Point(x, y);
    }
    
    /**
     * Transforms the specified smart unit point to pixel coordinates for the specified level.
     * Returns x coordinate first, y coordinate last.
     * A positive y-axis of the pixel system is the equivalent to a negative y-axis in smart units.
     * 
     * @param point
     * @param level the zoom level for which the tile should be returned
     * @return Point
     */
    public static Point smartUnit2Pixel(Point point, double level) {
        return smartUnit2Pixel(point, level, false);
    }
    
    /**
     * Transforms the specified smart unit point to pixel coordinates for the specified level.
     * Returns x coordinate first, y coordinate last.
     * A positive y-axis of the pixel system is the equivalent to a negative y-axis in smart units.
     * 
     * @param point
     * @param level the zoom level for which the tile should be returned
     * @param smoothing to get a rounded ret value for drawing purposes
     * @return Point
     */
    public static Point smartUnit2Pixel(Point point, double level, boolean smoothing) {
        double retX = 0;
        double retY = 0;
        // The table is used only for whole levels in range; fractional or out-of-range levels fall
        // back to the continuous getTileWidth. Example: at level 23 with the default table, x =
        // 1040384 SU becomes 256 px. Pixel y grows downward, hence the sign flip.
        if (level >= 0 && level < CoordUtil.ZOOM_LEVEL_COUNT && (Math.floor(level) == level)) {
            int intLevel = (int)level;
            double tileWidth = CoordUtil.TILE_WIDTHS[intLevel];
            
            retX = (point.getX() / tileWidth) * (double)CoordUtil.TILE_WIDTH;
            retY = (point.getY() / tileWidth) * -1 * (double)CoordUtil.TILE_WIDTH;
        } else {
            Point pxPnt = smartUnit2PixelByTileWidth(point, getTileWidth(level));
            // Without smoothing the fallback result is returned as is; with it, it is rounded
            // below like the table path.
            if (!smoothing)
                return pxPnt;
            retX = pxPnt.getX();
            retY = pxPnt.getY();
        }
        if (smoothing) {
            retX = Math.round(retX);
            retY = Math.round(retY);
        }
        return new Point(retX, retY);
    }
    
    /**
     * Transforms the specified pixel coordinates point to smart units coordinates for the specified level.
     * Returns x coordinate first, y coordinate last. 
     * A positive y-axis of the pixel system is the equivalent to a negative y-axis in smart units.
     * 
     * @param point pixel Point
     * @param level the zoom level for which the point should be returned
     * @return Point 
     */
    public static Point pixel2SmartUnit(Point point, double level) {
        if (level >= 0 && level < CoordUtil.ZOOM_LEVEL_COUNT && (Math.floor(level) == level)) {
            int intLevel = (int)level;
            double tileWidth = CoordUtil.TILE_WIDTHS[intLevel];
            
            double retX = (point.getX() * tileWidth) / (double)CoordUtil.TILE_WIDTH;
            double retY = -1 * (point.getY() * tileWidth) / (double)CoordUtil.TILE_WIDTH;
            return new Point(retX, retY);
        } else {
            return pixel2SmartUnitByTileWidth(point, getTileWidth(level));
        }
    }
    
    /**
     * Transforms the specified smart unit point to pixel coordinates by the specified tileWidth.
     * Returns x coordinate first, y coordinate last.
     * A positive y-axis of the pixel system is the equivalent to a negative y-axis in smart units.
     * 
     * @param point
     * @param tileWidth the tile width in smart units
     * @return Point
     */
    public static Point smartUnit2PixelByTileWidth(Point point, double tileWidth) {
        double retX = (point.getX() / tileWidth) * (double)CoordUtil.TILE_WIDTH;
        double retY = (point.getY() / tileWidth) * -1 * (double)CoordUtil.TILE_WIDTH;
        return new Point(retX, retY);
    }
    
    /**
     * Transforms the specified pixel coordinates point to smart units coordinates by specified tileWidth.
     * Returns x coordinate first, y coordinate last. 
     * A positive y-axis of the pixel system is the equivalent to a negative y-axis in smart units.
     * 
     * @param point pixel Point
     * @param tileWidth the tile width in smart units
     * @return Point 
     */
    public static Point pixel2SmartUnitByTileWidth(Point point, double tileWidth) {
        double retX = (point.getX() * tileWidth) / (double)CoordUtil.TILE_WIDTH;
        double retY = -1 * (point.getY() * tileWidth) / (double)CoordUtil.TILE_WIDTH;
        return new Point(retX, retY);
    }
    
    /**
     * Returns the width of the tile for the specified level.
     * 
     * @return double
     */
    public static double getTileWidth(double level) {
        // Continuous form of TILE_WIDTHS; at whole levels it gives the same values. It reads the
        // current zoom settings, so useOSMZoomLevels changes it too.
        return ZOOM_BASE * Math.pow(ZOOM_LEVEL_FACTOR, level);
    }
    
    /**
     * Returns the level for the specified tile-width.
     * 
     * @param tileWidth
     * @return double
     */
    public static double getLevelForTileWidth(double tileWidth) {
        // Inverse of getTileWidth; the result may be fractional and may lie outside the level
        // range.
        return Math.log(tileWidth / ZOOM_BASE) / ZOOM_LOG_LEVEL_FACTOR;
    }
    
    /**
     * Returns the correct smart-units per pixel whereas the tileWidth and pixelTileWidth needs to be considered.
     * 
     * @param level
     * @return double
     */
    public static double getSmartUnitsPerPixel(double level) {
        double tileWidth = getTileWidth(level);
        return tileWidth / (double)TILE_WIDTH;
    }
    
    /**
     * Returns the correct meters per pixel whereas the tileWidth and pixelTileWidth needs to be considered.
     * Therefore the returned value itself does not have a linear relation to the zoom level.
     * 
     * @param level
     * @return double
     */
    public static double getMercatorPerPixel(double level) {
        double tileWidth = getTileWidth(level);
        // These are mercator units per pixel. They match ground meters only at the equator, where
        // meterPerSmartUnit equals SMART_UNIT.
        return (tileWidth / (double)TILE_WIDTH) * CoordUtil.SMART_UNIT;
    }
    
    /**
     * Returns the necessary level for the given smartUnitsPerPixel value.
     * 
     * @param smartUnitsPerPixel
     * @return double
     */
    public static double getLevelForSmartUnitsPerPixel(double smartUnitsPerPixel) {
        return getLevelForTileWidth(smartUnitsPerPixel * TILE_WIDTH);
    }

    /**
     * Calculates the pixel size of the given map units on a tile for the given zoom level.
     * @param mapUnits
     * @param level the zoom level for which the tile should be returned
     * @return double
     */
	public static double smartUnitToPixels(double mapUnits, int level) {
        double tileWidth = CoordUtil.TILE_WIDTHS[level];
        return (mapUnits * (double)CoordUtil.TILE_WIDTH) / tileWidth;
	}
}
