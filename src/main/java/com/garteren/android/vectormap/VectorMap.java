/*
 * Map view that shows vector tiles from a data directory above a MapMoveLayer and a VectorLayer
 * added at construction. setDataPath sets the global tile width and zoom range through CoordUtil,
 * replaces the "vectortiles" layer via changeDataPath, and fits clipping, zoom and center to the
 * data's bounds. pause snapshots the view and zoom range into a MapInfo and removes the layers,
 * and resume rebuilds them from it. Process-wide rendering flags are static fields guarded by the
 * class lock.
 */
package com.garteren.android.vectormap;

import android.content.Context;
import android.util.AttributeSet;

import com.garteren.android.map.core.LayeredMapView;
import com.garteren.android.map.core.MapLayer;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.layer.MapMoveLayer;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.util.CoordUtil;

import java.io.File;

public class VectorMap extends LayeredMapView
{
	public static final int DEFAULT_MIN_OSM_ZOOM = 4;

	public static final int DEFAULT_MAX_OSM_ZOOM = 18;

	private static final int DEFAULT_VECTOR_MAP_LAYER_THREADS = 2;

	private File mDataPath         = null;
	private MapInfo mMapInfo         = null;
	private float mDensity           = 1.0f;
	private int mThreadCount         = DEFAULT_VECTOR_MAP_LAYER_THREADS;

	/**
	 * Stored inverted so the default false means the bitmap cache is enabled.
	 */
	private static boolean mmBitmapCacheDisabled = false;

	private static boolean mmBackgroundFadeEnabled = false;

	private static int mmMinimumOverzoom = 0;

	public VectorMap(final Context context)
	{
		super(context);

		init();
	}

	public VectorMap(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	private void init()
	{
		final Context context = getContext();

		setUseAutoBulkMode(true);

		addLayer(new MapMoveLayer(context), "move");
		addLayer(new VectorLayer(), "vector");
	}

	public File getDataPath()
	{
		return mDataPath;
	}

	/**
	 * Stellt die Kartendaten ein.
	 *
	 * @param dataPath Pfad zu den Kartendaten.
	 * @param density  von der App gewünschte tatsächliche Kartensymbolgröße in Relation zur Standardgröße.
	 * @param threadCount Anzahl der Threads
	 */
	public void setDataPath(final File dataPath, final float density, final int threadCount)
	{
		// This width is global, not per view: display density 2.0 and density 1.5 give 2.0 × 1.5 ×
		// 256 = 768 pixels.
		CoordUtil.TILE_WIDTH = (int) (getContext().getResources().getDisplayMetrics().density * density * 256.0f);
		mDensity = density;

		changeDataPath(dataPath, threadCount);

		if ( dataPath != null )
		{
			// Reads the bounds and zoom range from the layer that changeDataPath just added.
			final VectorMapLayer layer = (VectorMapLayer)getLayer("vectortiles");

			final double lonLeft  = layer.getLeftEdge();
			final double lonRight = layer.getRightEdge();
			final double latUp    = layer.getTopEdge();
			final double latLower = layer.getBottomEdge();
			final int minZoom     = layer.getMinZoom();
			final int maxZoom     = layer.getMaxZoom();

			CoordUtil.useOSMZoomLevels(minZoom, maxZoom);

			// Bereich auf die Kartendaten einstellen
			final Rectangle rect = Rectangle.fromPoints(lonLeft, latLower, lonRight, latUp);
			mTargetView.setClipRect(rect);
			mVisibleView.setClipRect(rect);

			mTargetView.setZoom(maxZoom - minZoom);
			mTargetView.setCenter(new Point((lonLeft + lonRight) / 2, (latUp + latLower) / 2));
		}
		else
		{
			// Without data, the zoom range falls back to OSM levels 4 to 18.
			CoordUtil.useOSMZoomLevels(DEFAULT_MIN_OSM_ZOOM, DEFAULT_MAX_OSM_ZOOM);
		}
	}

	public void setDataPath(final File dataPath, final float density)
	{
		setDataPath(dataPath, density, DEFAULT_VECTOR_MAP_LAYER_THREADS);
	}

	public void setDataPath(final File dataPath)
	{
		setDataPath(dataPath, 1.0f, DEFAULT_VECTOR_MAP_LAYER_THREADS);
	}

	/**
	 * Builds the replacement layer, carries the old layer's external server URL over to it and
	 * inserts it relative to the "vector" layer. Clearing mMapInfo drops any paused snapshot, so a
	 * later pause records a fresh one.
	 */
	public void changeDataPath(final File dataPath, final int threadCount)
	{
		final VectorMapLayer layer = new VectorMapLayer(dataPath, threadCount);

		String currentExternalURL = null;

		mMapInfo = null;
		mDataPath = dataPath;
		mThreadCount = threadCount;

		final VectorMapLayer oldLayer = (VectorMapLayer)getLayer("vectortiles");

		if (oldLayer != null)
		{
			currentExternalURL = oldLayer.getExternalServerURL();

			removeLayer("vectortiles");
		}

		layer.setExternalServerURL(currentExternalURL);

		addLayer(layer, "vectortiles", getLayer("vector"));
	}

	public void changeDataPath(final File dataPath)
	{
		changeDataPath(dataPath, DEFAULT_VECTOR_MAP_LAYER_THREADS);
	}

	/**
	 * Expects the "vectortiles" layer that changeDataPath adds.
	 */
	public void setExternalServerURL(final String externalURL)
	{
		final VectorMapLayer layer = (VectorMapLayer)getLayer("vectortiles");

		layer.setExternalServerURL(externalURL);
	}

	/**
	 * Derives the level rather than storing it. It takes the smart-unit width of a fixed span,
	 * scales it by 360 / 45, divides by the tile width at CoordUtil.MAX_ZOOM_LEVEL and rounds the
	 * base-2 logarithm of the ratio. getMaxOSMZoom does the same with the tile width at level 0.
	 */
	public int getMinOSMZoom()
	{
		Point x0y0  = new Point(0.0, 0.0);
		Point x8y0  = new Point(4.5E06, 0.0);

		x0y0 = CoordUtil.geoDecimal2SmartUnit(x0y0);
		x8y0 = CoordUtil.geoDecimal2SmartUnit(x8y0);

		return (int) Math.round(Math.log((x8y0.getX() - x0y0.getX()) / 45.0 * 360.0 / CoordUtil.getTileWidth(CoordUtil.MAX_ZOOM_LEVEL)) / Math.log(2));
	}

	/**
	 * Keeps the on-screen scale and position. It captures the tile width at the current zoom
	 * before the level mapping changes, converts it back to the new level with that width, and
	 * then restores the center.
	 */
	public void setMinOSMZoom(final int minOSMZoom)
	{
		final double tileWidth = CoordUtil.getTileWidth(mTargetView.getZoom());
		final Point center = mTargetView.getCenter();

		CoordUtil.useOSMZoomLevels(minOSMZoom, getMaxOSMZoom());

		mTargetView.setZoom(CoordUtil.getLevelForTileWidth(tileWidth));

		mTargetView.setCenter(center);
	}

	public int getMaxOSMZoom()
	{
		Point x0y0  = new Point(0.0, 0.0);
		Point x8y0  = new Point(4.5E06, 0.0);

		x0y0 = CoordUtil.geoDecimal2SmartUnit(x0y0);
		x8y0 = CoordUtil.geoDecimal2SmartUnit(x8y0);

		return (int) Math.round(Math.log((x8y0.getX() - x0y0.getX()) / 45.0 * 360.0 / CoordUtil.getTileWidth(0.0)) / Math.log(2));
	}

	/**
	 * Same scale-preserving steps as setMinOSMZoom.
	 */
	public void setMaxOSMZoom(final int maxOSMZoom)
	{
		final double tileWidth = CoordUtil.getTileWidth(mTargetView.getZoom());
		final Point center = mTargetView.getCenter();

		CoordUtil.useOSMZoomLevels(getMinOSMZoom(), maxOSMZoom);

		mTargetView.setZoom(CoordUtil.getLevelForTileWidth(tileWidth));

		mTargetView.setCenter(center);
	}

	/**
	 * Pausiert die Karte. Die Kartenebenen werden entfernt, die aktuelle Position und die Zoom-Einstellungen
	 * werden intern gespeichert.
	 *
	 * Um die Kartenanzeige nach der Pause wiederherzustellen, muss resume() aufgerufen werden.
	 */
	public void pause()
	{
		// Snapshots only once and only with data loaded, so a second pause cannot overwrite the
		// saved state.
		if(mMapInfo == null && mDataPath != null)
		{
			mMapInfo = new MapInfo(this);
			mMapInfo.pause();
		}
	}

	/**
	 * Erneuert die Einstellungen der VectorMap. Wird dabei auf die zuvor geladenen Kartendaten zurückgegriffen. Ursprünglich gewählte Zoom-Level
	 * und Center-Koordinaten werden wiederhergestellt.
	 */
	public void resume()
	{
		// Does nothing if pause took no snapshot.
		if(mMapInfo != null)
		{
			mMapInfo.resume();
		}
	}

	public static void setBitmapCacheEnabled(boolean enable)
	{
		synchronized(VectorMap.class)
		{
			mmBitmapCacheDisabled = !enable;
		}
	}

	public static boolean isBitmapCacheEnabled()
	{
		synchronized(VectorMap.class)
		{
			return !mmBitmapCacheDisabled;
		}
	}

	public static void setBackgroundFadeEnabled(boolean enable)
	{
		synchronized(VectorMap.class) {
			mmBackgroundFadeEnabled = enable;
		}
	}

	public static boolean isBackgroundFadeEnabled() {
		synchronized(VectorMap.class) {
			return mmBackgroundFadeEnabled;
		}
	}

	public static void setMinimumOverzoom(final int overzoom)
	{
		synchronized(VectorMap.class){
			mmMinimumOverzoom = overzoom;
		}
	}

	public static int getMinimumOverzoom()
	{
		synchronized(VectorMap.class)
		{
			return mmMinimumOverzoom;
		}
	}

	/**
	 * Holds the state pause needs to rebuild the map. It keeps the removed "vector" layer object
	 * so resume can re-add that same instance.
	 */
	private static class MapInfo
	{
		private VectorMap mMap;
		private MapLayer mVectorLayer;
		private File mDataPath;
		private double mZoom;
		private Point mCenter;
		private int mMinOSMZoom;
		private int mMaxOSMZoom;
		private String mExternalURL;

		public MapInfo(final VectorMap map)
		{
			mMap = map;
		}

		public void pause()
		{
			mVectorLayer = mMap.getLayer("vector");

			mZoom = mMap.getTargetView().getZoom();
			mCenter = mMap.getTargetView().getCenter();

			mMinOSMZoom = mMap.getMinOSMZoom();
			mMaxOSMZoom = mMap.getMaxOSMZoom();

			mDataPath = mMap.getDataPath();

			mExternalURL = ((VectorMapLayer)mMap.getLayer("vectortiles")).getExternalServerURL();

			// The URL must be read before the "vectortiles" layer is removed.
			mMap.removeLayer("vectortiles");
			mMap.removeLayer("vector");
		}

		public void resume()
		{
			// Re-added before setDataPath, which inserts the new tile layer relative to "vector".
			mMap.addLayer(mVectorLayer, "vector");
			// Reloads with the density and thread count last set.
			mMap.setDataPath(mDataPath, mMap.mDensity, mMap.mThreadCount);
			mMap.setExternalServerURL(mExternalURL);

			// setDataPath has reset the range to the data's own. If the saved minimum is not below
			// the current maximum, raising the maximum first keeps the range from inverting in
			// between. Example: current 10..14 and saved 15..18 set 18 first, then 15.
			if(mMinOSMZoom >= mMap.getMaxOSMZoom())
			{
				mMap.setMaxOSMZoom(mMaxOSMZoom);
				mMap.setMinOSMZoom(mMinOSMZoom);
			}
			else
			{
				mMap.setMinOSMZoom(mMinOSMZoom);
				mMap.setMaxOSMZoom(mMaxOSMZoom);
			}

			// Restored last because setDataPath and the zoom setters each move the view.
			mMap.getTargetView().setZoom(mZoom);
			mMap.getTargetView().setCenter(mCenter);
		}
	}
}
