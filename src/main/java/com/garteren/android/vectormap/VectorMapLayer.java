/*
 * Renders map tiles from local vector tile files, with an optional remote tile server as fallback,
 * into bitmaps for a remote tiled map layer. The request builder encodes each tile as an
 * "internal:" URI. The response processor set up in the constructor turns that URI into zoom,
 * column and row, walks the quadtree index files for compressed JSON tile data and an optional
 * raster background, and renders it with the renderer for the current rotation. It then paints the
 * intermediate vector layer and the overlays on top. When local data is missing and a server URL
 * is set, the request is rewritten to the server, and onRequestFinished fetches the server styles
 * when no external renderer exists yet. open loads metadata, styles and rotations, creates the
 * intermediate layer and registers the heading listener; close undoes this, and map versions are
 * republished when rotation, debug display, server timestamp or intermediate contents change.
 */
package com.garteren.android.vectormap;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseProcessor;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapViewChangedListener;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.overlay.Overlay;
import com.garteren.android.map.remote.io.JSONRequest;
import com.garteren.android.map.remote.io.RequestBuilder;
import com.garteren.android.map.remote.layer.RemoteTiledMapLayer;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.VectorElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class VectorMapLayer extends RemoteTiledMapLayer {
	/**
	 * Prefix of every map version this layer publishes: "0_" normally and "1_" while tile info is
	 * shown.
	 */
	private String mBaseMapVersion = "0_";


	/**
	 * Elements drawn over every rendered tile; created in open and set to null in close.
	 */
	private IntermediateVectorLayer mIntermediateVectorLayer;

	/**
	 * Counter value last saved to preferences under "intermediateVectorLayerVersion"; updateTiles
	 * compares it with the intermediate layer's own counter and saves it when they differ.
	 */
	private int mMapVersionCount;

	private boolean mShowTileInfo = false;


	/**
	 * Parsed tiles.meta. When present, the edge and zoom getters read its minX, maxX, minY, maxY
	 * and maxZoom fields instead of walking tiles.idx.
	 */
	private JSONObject mMetaData = null;
	/**
	 * Directory of the tile, index and styles files. When null, loadTileInfo returns null and the
	 * rotation listener does nothing.
	 */
	private File mDataPath;

	/**
	 * Set in open when a btiles data file exists; makes loadTileInfo also look up raster
	 * background tiles.
	 */
	private boolean mHaveTileBitmaps;
	private long mDataTimestamp;



	/**
	 * Encodes each request as an "internal:" URI so that it passes through the HTTP client but is
	 * answered by the local processor; width, height and layer are dropped. For example x1 0, y1
	 * 30, x2 10, y2 20 with styles "s" give internal:0.0,30.0,10.0,20.0,s.
	 */
	private static class VectorMapRequestBuilder extends RequestBuilder {
		public VectorMapRequestBuilder() {
			super(null, false, null);
		}
		@Override
		public URI buildRequest(double x1, double y1, double x2, double y2, int width, int height, String layer, String styles) {
			try {
				return new URI("internal:" + x1 + "," + y1 + "," + x2 + "," + y2 + "," + styles);
			} catch (URISyntaxException e) {
				throw new IllegalStateException("Unexpected URISyntaxException", e);
			}
		}
	}

	// Subclass to synchronize vectorLayer access
	private class IntermediateVectorLayer extends VectorLayer {
		/**
		 * Outer layer that receives the published versions; the inner class also reads the outer
		 * prefix field directly.
		 */
		private VectorMapLayer mVectorMapLayer;
		/**
		 * A counter of its own, separate from the outer field of the same name. It starts from the
		 * persisted value and rises on each change that leaves elements in the list.
		 */
		private int mMapVersionCount;
		/**
		 * Write lock for every mutation, read lock for painting, lookup and hasElements. Because
		 * the lock is reentrant, a writer may also take the read lock, which updateMapVersionCount
		 * relies on when it calls hasElements inside add or remove.
		 */
		private ReentrantReadWriteLock mReadWriteLock;
		/**
		 * Version string recorded on entering bulk mode and compared on leaving it.
		 */
		private String mBulkPreviousVersion;

		/**
		 * Built in open after the map is attached, because updateMapVersionCount reads the outer
		 * map. With no elements yet, the count is not raised and the published version is only the
		 * prefix, such as "0_".
		 */
		public  IntermediateVectorLayer(VectorMapLayer layer, int version) {
			super();
			mReadWriteLock = new ReentrantReadWriteLock();
			mVectorMapLayer = layer;
			mMapVersionCount = version;
			updateMapVersionCount();
		}

		@Override
		public boolean paint(Canvas c, double scale, Point pos) {
			mReadWriteLock.readLock().lock();
			if (elemListNeedsSorting) {
				mReadWriteLock.readLock().unlock();

				mReadWriteLock.writeLock().lock();
				try {
					if (elemListNeedsSorting) {
						Collections.sort(elemList, vectorElementComparator);
						elemListNeedsSorting = false;
					}
					// Downgrade to a read lock
					mReadWriteLock.readLock().lock();
				}
				finally {
					mReadWriteLock.writeLock().unlock();
				}
			}
			try {
				return super.paint(c, scale, pos);
			}
			finally {
				mReadWriteLock.readLock().unlock();
			}
		}

		@Override
		public Object add(VectorElement element, int zOrder) {
			mReadWriteLock.writeLock().lock();
			try {
				Object result = super.add(element, zOrder);
				updateMapVersionCount();
				return result;
			}
			finally {
				mReadWriteLock.writeLock().unlock();
			}
		}

		@Override
		public Object add(VectorElement element) {
			mReadWriteLock.writeLock().lock();
			try {
				Object result = super.add(element);
				updateMapVersionCount();
				return result;
			}
			finally {
				mReadWriteLock.writeLock().unlock();
			}
		}

		@Override
		public VectorElement getElement(Object id) {
			mReadWriteLock.readLock().lock();
			try {
				return super.getElement(id);
			}
			finally {
				mReadWriteLock.readLock().unlock();
			}
		}

		@Override
		public void remove(VectorElement element) {
			mReadWriteLock.writeLock().lock();
			try {
				super.remove(element);
				updateMapVersionCount();
			}
			finally {
				mReadWriteLock.writeLock().unlock();
			}
		}

		@Override
		public void removeById(Object id) {
			mReadWriteLock.writeLock().lock();
			try {
				super.removeById(id);
				updateMapVersionCount();
			}
			finally {
				mReadWriteLock.writeLock().unlock();
			}

		}

		@Override
		public void removeAll() {
			mReadWriteLock.writeLock().lock();
			try {
				super.removeAll();
				updateMapVersionCount();
			}
			finally {
				mReadWriteLock.writeLock().unlock();
			}
		}

		public boolean hasElements() {
			mReadWriteLock.readLock().lock();
			try {
				return !elemList.isEmpty();
			}
			finally {
				mReadWriteLock.readLock().unlock();
			}
		}

		@Override
		protected boolean isOffscreenVectorLayer() {
			return true;
		}

		@Override
		public void onEnterBulkMode() {
			super.onEnterBulkMode();
			mBulkPreviousVersion = getMapVersion();
		}

		@Override
		public void onLeaveBulkMode() {
			// During bulk mode updateMapVersionCount published nothing, so a version is published
			// here only if the string differs from the one recorded on entry. For example,
			// entering with "7" and leaving with "9" publishes prefix + "9".
			String newVersion = getMapVersion();

			if (mBulkPreviousVersion != null &&
					!mBulkPreviousVersion.equals(newVersion)) {
				mVectorMapLayer.setMapVersion(mBaseMapVersion + newVersion);
				mBulkPreviousVersion = null;
			}
		}

		/**
		 * Empty while the list is empty, otherwise the counter as text: prefix "0_" with count 12
		 * is published as "0_12".
		 */
		public String getMapVersion() {
			return hasElements() ? "" + getMapVersionCount() : "";
		}

		/**
		 * Called after each mutation while the write lock is held. Outside bulk mode the new
		 * version is pushed to the outer layer at once.
		 */
		public void updateMapVersionCount() {
			if (hasElements()) {
				mMapVersionCount++;
			}
			if (!mVectorMapLayer.map.inBulkMode()) {
				mVectorMapLayer.setMapVersion(mBaseMapVersion + getMapVersion());
			}
		}

		public int getMapVersionCount() {
			return mMapVersionCount;
		}

	}

	/**
	 * Thrown by the processor when a tile must come from the server but no external renderer
	 * exists yet; onRequestFinished reacts by fetching the server styles.
	 */
	private static class NeedServerDataException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Signals a server tile produced under a timestamp other than the current one;
	 * onRequestFinished then calls updateTiles after the base handling.
	 */
	private static class NeedServerTileReloadException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Thrown when the server's JSON has an "Error" key. Being a NeedServerDataException, it also
	 * triggers a styles fetch, and onRequestFinished first drops the old external renderer and
	 * publishes a time-based version.
	 */
	private static class ServerTimestampChangedException extends NeedServerDataException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Angles in degrees. Index 0 is always 0, followed by 90, 180 and 270 for each rotated set
	 * that exists, so one index selects the angle, the file suffix and the entry of
	 * mLocalRenderers.
	 */
	private int[] mRotations;
	private VectorRenderer[] mLocalRenderers;
	/**
	 * Renderer built from the server's styles.json; null until the first fetch completes, and
	 * reset to null when the server timestamp changes.
	 */
	private VectorRenderer mExternalRenderer;

	/**
	 * Base URL of the fallback tile server; while it is null, a tile missing locally produces no
	 * image.
	 */
	private String mExternalServerURL = null;
	/**
	 * Styles timestamp of the external renderer; it is put into every server tile URL as
	 * ts_<timestamp> and compared with the URL of each response.
	 */
	private String mExternalServerTimestamp = null;
	/**
	 * Styles request in flight, or null. onRequestFinished starts no second fetch while it is set,
	 * and both delegate callbacks clear it.
	 */
	private JSONRequest mExternalServerStyleRequest = null;
	private LocalSymbolProvider mSymbolProvider;

	/**
	 * Index into mRotations chosen by the heading listener; it stays -1 until the listener first
	 * switches, and the processor treats -1 as index 0.
	 */
	private int mCurrentRotation = -1;

	private MapViewChangedListener mRotationListener = new MapViewChangedListener() {

		@Override
		public void onMapViewChanged(int changedStates) {
			if (mDataPath == null)
				return;

			// Acts only when the bit with value 2 is set in changedStates, snapping the heading to
			// the nearest available rotation.
			if ((changedStates & 2) != 0) {
				double heading = getMap().getTargetView().getHeading();
				double minDiff = Double.MAX_VALUE;

				int nearestRotationNo = -1;
				double nearestRotationDiff = -1;

				int count = mRotations.length;

				for (int rotationNo = 0; rotationNo < count; ++rotationNo) {
					double rotation = mRotations[rotationNo];
					double diff = Math.abs(heading - rotation);

					// Angular distance wraps at 360: heading 350 against rotation 0 gives 350,
					// which is folded to 10.
					if (diff > 180)
						diff = 360 - diff;

					if (nearestRotationNo == -1 || diff < nearestRotationDiff) {
						nearestRotationNo = rotationNo;
						nearestRotationDiff = diff;
					}

					// minDiff is the distance from the rotation currently in use. It stays at
					// Double.MAX_VALUE while mCurrentRotation is -1, so the first evaluation
					// always switches.
					if (rotationNo == mCurrentRotation) {
						minDiff = diff;
					}
				}

				// The switch happens only once the heading is more than 1.2 times half the spacing
				// away from the current rotation. With four rotations that limit is 54 degrees, so
				// at heading 50 the tiles stay at 0 even though 90 is nearer.
				if (nearestRotationNo != mCurrentRotation) {
					// Hysteresis
					if (minDiff > (360.0 / count / 2.0) * 1.2) {
						mCurrentRotation = nearestRotationNo;
						// A time-based version never equals one published before.
						setMapVersion(mBaseMapVersion + System.currentTimeMillis());
					}
				}
			}
		}
	};

	/**
	 * Index records are 24 bytes: byte 0 is the data file number, bytes 1-4 the big-endian data
	 * offset, bytes 5-7 the stored byte count (0 for a record without data), and bytes 8-23 four
	 * big-endian child record numbers, where 0 means absent; the root is record 0. The first
	 * record with data on a branch ends the descent. Slots 0 and 1 (x bit 0) are searched before 2
	 * and 3, the smaller result wins, and NaN means no data below.
	 */
	private double getLeftEdge(RandomAccessFile index, long parent, int level, int col) throws IOException {
		byte[] buf = new byte[24];
		index.seek(24 * parent);
		index.read(buf);
		int type = (buf[5] & 0xFF) << 16 | (buf[6] & 0xFF) << 8 | (buf[7] & 0xFF);
		if (type != 0) {
			double numXTiles = Math.pow(2.0, level);

			Point p1 = CoordUtil.geoDecimal2Mercator(new Point(-180.0*100000.0, 0));
			Point p2 = CoordUtil.geoDecimal2Mercator(new Point(180.0*100000.0, 0));
			// After the swap, p1 is the top-left corner of a square world (west x, with east x as
			// its y) and p2 the opposite corner, so the width p2.x - p1.x is also the height.
			p1 = new Point(p1.getX(), p2.getX());
			p2 = new Point(p2.getX(), p1.getX());
			// At level 2 the width is split into 4 columns, so column 1 starts a quarter of the
			// way east of the west edge.
			double tileSize = (p2.getX() - p1.getX()) / numXTiles;

			p1 = new Point(p1.getX() + col * tileSize, p1.getY());

			p1 = CoordUtil.mercator2SmartUnit(p1);
			return p1.getX();
		}

		long child1 = ((buf[8] & 0xFFL) << 24 | (buf[9] & 0xFFL) << 16 | (buf[10] & 0xFFL) << 8 | (buf[11] & 0xFFL));
		double result1 = Double.NaN;
		if (child1 != 0) {
			result1 = getLeftEdge(index, child1, level + 1, col * 2);
		}
		long child2 = ((buf[12] & 0xFFL) << 24 | (buf[13] & 0xFFL) << 16 | (buf[14] & 0xFFL) << 8 | (buf[15] & 0xFFL));
		double result2 = Double.NaN;
		if (child2 != 0) {
			result2 = getLeftEdge(index, child2, level + 1, col * 2);
		}

		if (Double.isNaN(result1) && Double.isNaN(result2)) {
			long child3 = ((buf[16] & 0xFFL) << 24 | (buf[17] & 0xFFL) << 16 | (buf[18] & 0xFFL) << 8 | (buf[19] & 0xFFL));
			if (child3 != 0) {
				result1 = getLeftEdge(index, child3, level + 1, col * 2 + 1);
			}
			long child4 = ((buf[20] & 0xFFL) << 24 | (buf[21] & 0xFFL) << 16 | (buf[22] & 0xFFL) << 8 | (buf[23] & 0xFFL));
			if (child4 != 0) {
				result2 = getLeftEdge(index, child4, level + 1, col * 2 + 1);
			}
		}

		if (Double.isNaN(result1))
			return result2;
		if (Double.isNaN(result2) || result1 < result2)
			return result1;
		return result2;
	}

	/**
	 * With metadata, minX is a fraction of the world width: 0.25 gives the point a quarter of the
	 * way east of the west edge. Otherwise tiles.idx is walked from the root, a missing file or
	 * read error becomes an IllegalStateException, and the file is closed in every case.
	 */
	public double getLeftEdge() {
		JSONObject metaData = mMetaData;
		if (metaData != null) {
			Point p1 = CoordUtil.geoDecimal2Mercator(new Point(-180.0*100000.0, 0));
			Point p2 = CoordUtil.geoDecimal2Mercator(new Point(180.0*100000.0, 0));
			p1 = new Point(p1.getX(), p2.getX());
			p2 = new Point(p2.getX(), p1.getX());
			double tileSize = p2.getX() - p1.getX();
			p1 = new Point(p1.getX() + metaData.optDouble("minX", 0) * tileSize, p1.getY());
			p1 = CoordUtil.mercator2SmartUnit(p1);
			return p1.getX();
		}
		else {
			RandomAccessFile index;
			try {
				index = new RandomAccessFile(new File(mDataPath, "tiles.idx"), "r");
			} catch (FileNotFoundException e) {
				throw new IllegalStateException("Index file not found", e);
			}
			try {
				return getLeftEdge(index, 0, 0, 0);
			} catch (IOException e) {
				throw new IllegalStateException("Unexpected IOException", e);
			} finally {
				try {
					index.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Mirror of the left-edge walk. Slots 2 and 3 (x bit 1, bytes 16-23) are searched first with
	 * column col*2+1, slots 0 and 1 only when those yield nothing, and the larger result wins.
	 */
	private double getRightEdge(RandomAccessFile index, long parent, int level, int col) throws IOException {
		byte[] buf = new byte[24];
		index.seek(24 * parent);
		index.read(buf);
		int type = (buf[5] & 0xFF) << 16 | (buf[6] & 0xFF) << 8 | (buf[7] & 0xFF);
		if (type != 0) {
			double numXTiles = Math.pow(2.0, level);

			Point p1 = CoordUtil.geoDecimal2Mercator(new Point(-180.0*100000.0, 0));
			Point p2 = CoordUtil.geoDecimal2Mercator(new Point(180.0*100000.0, 0));
			p1 = new Point(p1.getX(), p2.getX());
			p2 = new Point(p2.getX(), p1.getX());
			double tileSize = (p2.getX() - p1.getX()) / numXTiles;

			// Returns the east side of the column, (col + 1) tile widths from the west. At level
			// 1, column 1 gives the east edge of the world.
			p1 = new Point(p1.getX() + (col + 1) * tileSize, p1.getY());

			p1 = CoordUtil.mercator2SmartUnit(p1);
			return p1.getX();
		}

		long child1 = ((buf[16] & 0xFFL) << 24 | (buf[17] & 0xFFL) << 16 | (buf[18] & 0xFFL) << 8 | (buf[19] & 0xFFL));
		double result1 = Double.NaN;
		if (child1 != 0) {
			result1 = getRightEdge(index, child1, level + 1, col * 2 + 1);
		}
		long child2 = ((buf[20] & 0xFFL) << 24 | (buf[21] & 0xFFL) << 16 | (buf[22] & 0xFFL) << 8 | (buf[23] & 0xFFL));
		double result2 = Double.NaN;
		if (child2 != 0) {
			result2 = getRightEdge(index, child2, level + 1, col * 2 + 1);
		}

		if (Double.isNaN(result1) && Double.isNaN(result2)) {
			long child3 = ((buf[8] & 0xFFL) << 24 | (buf[9] & 0xFFL) << 16 | (buf[10] & 0xFFL) << 8 | (buf[11] & 0xFFL));
			if (child3 != 0) {
				result1 = getRightEdge(index, child3, level + 1, col * 2);
			}
			long child4 = ((buf[12] & 0xFFL) << 24 | (buf[13] & 0xFFL) << 16 | (buf[14] & 0xFFL) << 8 | (buf[15] & 0xFFL));
			if (child4 != 0) {
				result2 = getRightEdge(index, child4, level + 1, col * 2);
			}
		}

		if (Double.isNaN(result1))
			return result2;
		if (Double.isNaN(result2) || result1 > result2)
			return result1;
		return result2;
	}

	public double getRightEdge() {
		JSONObject metaData = mMetaData;
		if (metaData != null) {
			Point p1 = CoordUtil.geoDecimal2Mercator(new Point(-180.0*100000.0, 0));
			Point p2 = CoordUtil.geoDecimal2Mercator(new Point(180.0*100000.0, 0));
			p1 = new Point(p1.getX(), p2.getX());
			p2 = new Point(p2.getX(), p1.getX());
			double tileSize = p2.getX() - p1.getX();
			// maxX is a fraction of the world width, read the same way as minX on the left edge.
			p1 = new Point(p1.getX() + metaData.optDouble("maxX", 0) * tileSize, p1.getY());
			p1 = CoordUtil.mercator2SmartUnit(p1);
			return p1.getX();
		}
		else {
			RandomAccessFile index;
			try {
				index = new RandomAccessFile(new File(mDataPath, "tiles.idx"), "r");
			} catch (FileNotFoundException e) {
				throw new IllegalStateException("Index file not found", e);
			}
			try {
				return getRightEdge(index, 0, 0, 0);
			} catch (IOException e) {
				throw new IllegalStateException("Unexpected IOException", e);
			} finally {
				try {
					index.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Row walk: slots 0 and 2 (y bit 0, bytes 8-11 and 16-19) come first with row*2, and slots 1
	 * and 3 only when both yield nothing. y shrinks as rows go south, so the larger result is the
	 * top.
	 */
	private double getTopEdge(RandomAccessFile index, long parent, int level, int row) throws IOException {
		byte[] buf = new byte[24];
		index.seek(24 * parent);
		index.read(buf);
		int type = (buf[5] & 0xFF) << 16 | (buf[6] & 0xFF) << 8 | (buf[7] & 0xFF);
		if (type != 0) {
			double numYTiles = Math.pow(2.0, level);

			Point p1 = CoordUtil.geoDecimal2Mercator(new Point(-180.0*100000.0, 0));
			Point p2 = CoordUtil.geoDecimal2Mercator(new Point(180.0*100000.0, 0));
			p1 = new Point(p1.getX(), p2.getX());
			p2 = new Point(p2.getX(), p1.getX());
			double tileSize = (p2.getX() - p1.getX()) / numYTiles;

			// Rows count down from the top of the square; the tile size taken from the x width
			// also serves for y because the square has equal sides.
			p1 = new Point(p1.getX(), p1.getY() - row * tileSize);

			p1 = CoordUtil.mercator2SmartUnit(p1);
			return p1.getY();
		}

		long child1 = ((buf[8] & 0xFFL) << 24 | (buf[9] & 0xFFL) << 16 | (buf[10] & 0xFFL) << 8 | (buf[11] & 0xFFL));
		double result1 = Double.NaN;
		if (child1 != 0) {
			result1 = getTopEdge(index, child1, level + 1, row * 2);
		}
		long child2 = ((buf[16] & 0xFFL) << 24 | (buf[17] & 0xFFL) << 16 | (buf[18] & 0xFFL) << 8 | (buf[19] & 0xFFL));
		double result2 = Double.NaN;
		if (child2 != 0) {
			result2 = getTopEdge(index, child2, level + 1, row * 2);
		}

		if (Double.isNaN(result1) && Double.isNaN(result2)) {
			long child3 = ((buf[12] & 0xFFL) << 24 | (buf[13] & 0xFFL) << 16 | (buf[14] & 0xFFL) << 8 | (buf[15] & 0xFFL));
			if (child3 != 0) {
				result1 = getTopEdge(index, child3, level + 1, row * 2 + 1);
			}
			long child4 = ((buf[20] & 0xFFL) << 24 | (buf[21] & 0xFFL) << 16 | (buf[22] & 0xFFL) << 8 | (buf[23] & 0xFFL));
			if (child4 != 0) {
				result2 = getTopEdge(index, child4, level + 1, row * 2 + 1);
			}
		}

		if (Double.isNaN(result1))
			return result2;
		if (Double.isNaN(result2) || result1 > result2)
			return result1;
		return result2;
	}

	public double getTopEdge() {
		JSONObject metaData = mMetaData;
		if (metaData != null) {
			Point p1 = CoordUtil.geoDecimal2Mercator(new Point(-180.0*100000.0, 0));
			Point p2 = CoordUtil.geoDecimal2Mercator(new Point(180.0*100000.0, 0));
			p1 = new Point(p1.getX(), p2.getX());
			p2 = new Point(p2.getX(), p1.getX());
			// The square's height p1.y - p2.y equals its width, and minY is a fraction of it
			// measured down from the top.
			double tileSize = p1.getY() - p2.getY();
			p1 = new Point(p1.getX(), p1.getY() - metaData.optDouble("minY", 0) * tileSize);
			p1 = CoordUtil.mercator2SmartUnit(p1);
			return p1.getY();
		}
		else {
			RandomAccessFile index;
			try {
				index = new RandomAccessFile(new File(mDataPath, "tiles.idx"), "r");
			} catch (FileNotFoundException e) {
				throw new IllegalStateException("Index file not found", e);
			}
			try {
				return getTopEdge(index, 0, 0, 0);
			} catch (IOException e) {
				throw new IllegalStateException("Unexpected IOException", e);
			} finally {
				try {
					index.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Prefers slots 1 and 3 (y bit 1) with row*2+1, falls back to slots 0 and 2, and keeps the
	 * smaller y. A data record returns the bottom of its row, (row + 1) tile sizes below the top.
	 */
	private double getBottomEdge(RandomAccessFile index, long parent, int level, int row) throws IOException {
		byte[] buf = new byte[24];
		index.seek(24 * parent);
		index.read(buf);
		int type = (buf[5] & 0xFF) << 16 | (buf[6] & 0xFF) << 8 | (buf[7] & 0xFF);
		if (type != 0) {
			double numYTiles = Math.pow(2.0, level);

			Point p1 = CoordUtil.geoDecimal2Mercator(new Point(-180.0*100000.0, 0));
			Point p2 = CoordUtil.geoDecimal2Mercator(new Point(180.0*100000.0, 0));
			p1 = new Point(p1.getX(), p2.getX());
			p2 = new Point(p2.getX(), p1.getX());
			double tileSize = (p2.getX() - p1.getX()) / numYTiles;

			p1 = new Point(p1.getX(), p1.getY() - (row + 1) * tileSize);

			p1 = CoordUtil.mercator2SmartUnit(p1);
			return p1.getY();
		}

		long child1 = ((buf[12] & 0xFFL) << 24 | (buf[13] & 0xFFL) << 16 | (buf[14] & 0xFFL) << 8 | (buf[15] & 0xFFL));
		double result1 = Double.NaN;
		if (child1 != 0) {
			result1 = getBottomEdge(index, child1, level + 1, row * 2 + 1);
		}
		long child2 = ((buf[20] & 0xFFL) << 24 | (buf[21] & 0xFFL) << 16 | (buf[22] & 0xFFL) << 8 | (buf[23] & 0xFFL));
		double result2 = Double.NaN;
		if (child2 != 0) {
			result2 = getBottomEdge(index, child2, level + 1, row * 2 + 1);
		}

		if (Double.isNaN(result1) && Double.isNaN(result2)) {
			long child3 = ((buf[8] & 0xFFL) << 24 | (buf[9] & 0xFFL) << 16 | (buf[10] & 0xFFL) << 8 | (buf[11] & 0xFFL));
			if (child3 != 0) {
				result1 = getBottomEdge(index, child3, level + 1, row * 2);
			}
			long child4 = ((buf[16] & 0xFFL) << 24 | (buf[17] & 0xFFL) << 16 | (buf[18] & 0xFFL) << 8 | (buf[19] & 0xFFL));
			if (child4 != 0) {
				result2 = getBottomEdge(index, child4, level + 1, row * 2);
			}
		}

		if (Double.isNaN(result1))
			return result2;
		if (Double.isNaN(result2) || result1 < result2)
			return result1;
		return result2;
	}

	public double getBottomEdge() {
		JSONObject metaData = mMetaData;
		if (metaData != null) {
			Point p1 = CoordUtil.geoDecimal2Mercator(new Point(-180.0*100000.0, 0));
			Point p2 = CoordUtil.geoDecimal2Mercator(new Point(180.0*100000.0, 0));
			p1 = new Point(p1.getX(), p2.getX());
			p2 = new Point(p2.getX(), p1.getX());
			double tileSize = p1.getY() - p2.getY();
			p1 = new Point(p1.getX(), p1.getY() - metaData.optDouble("maxY", 0) * tileSize);
			p1 = CoordUtil.mercator2SmartUnit(p1);
			return p1.getY();
		}
		else {
			RandomAccessFile index;
			try {
				index = new RandomAccessFile(new File(mDataPath, "tiles.idx"), "r");
			} catch (FileNotFoundException e) {
				throw new IllegalStateException("Index file not found", e);
			}
			try {
				return getBottomEdge(index, 0, 0, 0);
			} catch (IOException e) {
				throw new IllegalStateException("Unexpected IOException", e);
			} finally {
				try {
					index.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Depth-first search for the record numbered maxTile, trying child slots from 3 down to 0. It
	 * returns the first depth at which that record is found, or -1 when it is not in this subtree;
	 * whether a record holds data is not checked.
	 */
	private int getMaxZoom(RandomAccessFile index, long parent, int level, long maxTile) throws IOException {
		if (parent == maxTile) {
			return level;
		}

		byte[] buf = new byte[24];
		index.seek(24 * parent);
		index.read(buf);

		long child4 = ((buf[20] & 0xFFL) << 24 | (buf[21] & 0xFFL) << 16 | (buf[22] & 0xFFL) << 8 | (buf[23] & 0xFFL));
		int result4 = -1;
		if (child4 != 0) {
			result4 = getMaxZoom(index, child4, level + 1, maxTile);
		}
		if (result4 != -1)
			return result4;

		long child3 = ((buf[16] & 0xFFL) << 24 | (buf[17] & 0xFFL) << 16 | (buf[18] & 0xFFL) << 8 | (buf[19] & 0xFFL));
		int result3 = -1;
		if (child3 != 0) {
			result3 = getMaxZoom(index, child3, level + 1, maxTile);
		}
		if (result3 != -1)
			return result3;

		long child2 = ((buf[12] & 0xFFL) << 24 | (buf[13] & 0xFFL) << 16 | (buf[14] & 0xFFL) << 8 | (buf[15] & 0xFFL));
		int result2 = -1;
		if (child2 != 0) {
			result2 = getMaxZoom(index, child2, level + 1, maxTile);
		}
		if (result2 != -1)
			return result2;

		long child1 = ((buf[8] & 0xFFL) << 24 | (buf[9] & 0xFFL) << 16 | (buf[10] & 0xFFL) << 8 | (buf[11] & 0xFFL));
		int result1 = -1;
		if (child1 != 0) {
			result1 = getMaxZoom(index, child1, level + 1, maxTile);
		}
		return result1;
	}

	/**
	 * With metadata the stored maxZoom is returned, or 0 if absent. Otherwise the target is the
	 * last record of tiles.idx: a 240-byte file holds records 0 to 9, so the depth of record 9 is
	 * returned.
	 */
	public int getMaxZoom() {
		JSONObject metaData = mMetaData;
		if (metaData != null) {
			return metaData.optInt("maxZoom");
		}
		else {
			RandomAccessFile index;
			try {
				File file = new File(mDataPath, "tiles.idx");
				index = new RandomAccessFile(file, "r");
			} catch (FileNotFoundException e) {
				throw new IllegalStateException("Index file not found", e);
			}
			try {
				return getMaxZoom(index, 0, 0, index.length() / 24 - 1);
			} catch (IOException e) {
				throw new IllegalStateException("Unexpected IOException", e);
			} finally {
				try {
					index.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Smallest depth below parent that holds a data record, visiting all four children, or -1 when
	 * none does. A data record stops the descent at its own level.
	 */
	private int getMinZoom(RandomAccessFile index, long parent, int level) throws IOException {
		byte[] buf = new byte[24];
		index.seek(24 * parent);
		index.read(buf);

		int type = (buf[5] & 0xFF) << 16 | (buf[6] & 0xFF) << 8 | (buf[7] & 0xFF);
		if (type != 0) {
			return level;
		}
		int result;

		long child1 = ((buf[8] & 0xFFL) << 24 | (buf[9] & 0xFFL) << 16 | (buf[10] & 0xFFL) << 8 | (buf[11] & 0xFFL));
		result = -1;
		if (child1 != 0) {
			result = getMinZoom(index, child1, level + 1);
		}

		long child2 = ((buf[12] & 0xFFL) << 24 | (buf[13] & 0xFFL) << 16 | (buf[14] & 0xFFL) << 8 | (buf[15] & 0xFFL));
		if (child2 != 0) {
			int currentResult = getMinZoom(index, child2, level + 1);
			if (currentResult != -1) {
				if (result == -1 || currentResult < result)
					result = currentResult;
			}
		}

		long child3 = ((buf[16] & 0xFFL) << 24 | (buf[17] & 0xFFL) << 16 | (buf[18] & 0xFFL) << 8 | (buf[19] & 0xFFL));
		if (child3 != 0) {
			int currentResult = getMinZoom(index, child3, level + 1);
			if (currentResult != -1) {
				if (result == -1 || currentResult < result)
					result = currentResult;
			}
		}

		long child4 = ((buf[20] & 0xFFL) << 24 | (buf[21] & 0xFFL) << 16 | (buf[22] & 0xFFL) << 8 | (buf[23] & 0xFFL));
		if (child4 != 0) {
			int currentResult = getMinZoom(index, child4, level + 1);
			if (currentResult != -1) {
				if (result == -1 || currentResult < result)
					result = currentResult;
			}
		}

		return result;
	}

	public int getMinZoom() {
		JSONObject metaData = mMetaData;
		if (metaData != null) {
			double extentX = metaData.optDouble("maxX", 0) - metaData.optDouble("minX", 0);
			double extentY = metaData.optDouble("maxY", 0) - metaData.optDouble("minY", 0);

			// The zoom comes from the larger of the data's width and height as fractions of the
			// world: an extent of 0.1 gives ceil(log2 10) = 4, plus 2, which is 6.
			return (int)Math.ceil(Math.log(1 / Math.max(extentX, extentY)) / Math.log(2)) + 2;
		}
		else {
			RandomAccessFile index;
			try {
				index = new RandomAccessFile(new File(mDataPath, "tiles.idx"), "r");
			} catch (FileNotFoundException e) {
				throw new IllegalStateException("Index file not found", e);
			}
			try {
				return getMinZoom(index, 0, 0);
			} catch (IOException e) {
				throw new IllegalStateException("Unexpected IOException", e);
			} finally {
				try {
					index.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Returns one tile's JSON text, or null when the index has no record at that position, the
	 * record has no data, or the stored form does not fit the request. rotation is an index into
	 * mRotations: index 0 reads tiles.idx and tiles, and an index whose angle is 90 reads
	 * tiles90.idx and tiles90.
	 */
	private String loadTile(int zoom, int x, int y, int threshold, int rotation) {
		String suffix;
		if (rotation > 0)
			suffix = String.valueOf(mRotations[rotation]);
		else
			suffix = "";

		// Wraps x into [0, 2^zoom): at zoom 3, x = -1 gives -1 % 8 = -1 and then 7, while x = 9
		// gives 1.
		int tileX = x % (1 << zoom);
		if (tileX < 0)
			tileX += 1 << zoom;

		// Position of the tile inside its threshold x threshold block
		int cellX = 0;
		if (threshold > 0) {
			// With a block size, the tile lives in the record of its block's corner tile:
			// threshold 8 and tileX 21 give cellX 5 and tileX 16.
			cellX = tileX % threshold;
			tileX -= cellX;
		}

		int tileY = y % (1 << zoom);
		if (tileY < 0)
			tileY += 1 << zoom;

		int cellY = 0;
		if (threshold > 0) {
			cellY = tileY % threshold;
			tileY -= cellY;
		}

		byte[] buf = new byte[24];

		RandomAccessFile index;
		try {
			index = new RandomAccessFile(new File(mDataPath, "tiles" + suffix + ".idx"), "r");
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Index file not found", e);
		}
		try {
			long parent = 0;

			// Each level's record is read before the loop checks whether to stop, so when the loop
			// breaks at level == zoom, buf holds the record at the requested depth.
			for (int level = 0; level <= zoom; ++level) {
				index.seek(24 * parent);
				index.read(buf);

				if (level == zoom)
					break;

				// Walk tree from root to leaf
				// Calculate child index
				int shift = zoom - level - 1;
				// Bit zoom-level-1 of each coordinate picks the quadrant, with the x bit weighing
				// 2. At zoom 2, tileX 2 (binary 10) and tileY 1 (01) take slot 2 at level 0 and
				// then slot 1 at level 1; slot n is stored at bytes 8 + 4n.
				int childIndex = ((tileX >> shift) & 1) * 2 + ((tileY >> shift) & 1);

				int byteIndex = 8 + 4 * childIndex;
				long child = (buf[byteIndex] & 0xFFL) << 24 | (buf[byteIndex + 1] & 0xFFL) << 16 | (buf[byteIndex + 2] & 0xFFL) << 8 | (buf[byteIndex + 3] & 0xFFL);

				if (child == 0) {
					// no child -> no tile
					return null;
				}

				parent = child;
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unexpected IOException", e);
		} finally {
			try {
				index.close();
			} catch (IOException e) {

			}
		}


		// A nonzero value is the stored byte count of the tile, including its 4-byte size prefix.
		int type = (buf[5] & 0xFF) << 16 | (buf[6] & 0xFF) << 8 | (buf[7] & 0xFF);
		if (type == 0)
			return null;

		int dataFileNumber = (buf[0] & 0xFF);
		long dataFileOffset = ((buf[1] & 0xFFL) << 24 | (buf[2] & 0xFFL) << 16 | (buf[3] & 0xFFL) << 8 | (buf[4] & 0xFFL));

		String tilesFileName;
		// File number 0 uses the plain name and other numbers become an extension, so number 2 in
		// the 90-degree set reads tiles90.2.
		if (dataFileNumber == 0) {
			tilesFileName = "tiles" + suffix;
		} else {
			tilesFileName = "tiles" + suffix + "." + dataFileNumber;
		}

		RandomAccessFile data;
		try {
			data = new RandomAccessFile(new File(mDataPath, tilesFileName), "r");
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Data file not found", e);
		}

		try {
			data.seek(dataFileOffset);

			byte[] lenBuf = new byte[4];
			data.read(lenBuf);
			// Big-endian length of the inflated data, used to size the output buffer.
			int uncompressedSize = (lenBuf[0] & 0xFF) << 24 | (lenBuf[1] & 0xFF) << 16 | (lenBuf[2] & 0xFF) << 8 | (lenBuf[3] & 0xFF);

			// The compressed bytes follow the 4-byte prefix, so type - 4 of them are read. The
			// buffer keeps one extra zero byte because an Inflater in nowrap mode needs a dummy
			// byte after raw deflate input.
			byte[] localBuf = new byte[type - 4 + 1];
			data.read(localBuf, 0, localBuf.length - 1);
			Inflater decompresser = new Inflater(true);
			byte[] resultBuf = new byte[uncompressedSize];
			try {
				decompresser.setInput(localBuf);
				decompresser.inflate(resultBuf);
			} finally {
				// end releases the native zlib state even when inflate throws.
				decompresser.end();
			}

			// A result that starts with '[' is an array of per-tile objects for a whole block.
			// Counting brace depth records where each top-level object starts and ends.
			if (resultBuf[0] == '[') {
				ArrayList<Integer> indices = new ArrayList<Integer>();
				ArrayList<Integer> indices2 = new ArrayList<Integer>();
				int level = 0;

				for (int i = 0; i < resultBuf.length; ++i) {
					if (resultBuf[i] == '{') {
						if (level == 0) {
							indices.add(i);
						}
						++level;
					} else if (resultBuf[i] == '}') {
						--level;
						if (level == 0) {
							indices2.add(i);
						}
					}
				}

				// The object count must equal threshold × threshold, for example 64 for threshold
				// 8; otherwise null is returned.
				if (indices.size() != threshold * threshold)
					return null;

				// Objects are ordered column by column: cellX 5 and cellY 2 with threshold 8
				// select object 42.
				int selectedElement = cellX * threshold + cellY;

				int start = indices.get(selectedElement);
				int end = indices2.get(selectedElement);
				return new String(resultBuf, start, end - start + 1, "utf-8");
			}

			// A tile stored as a single object only answers a request without a block size.
			if (threshold > 0)
				return null;

			return new String(resultBuf, "utf-8");
		} catch (IOException e) {
			throw new IllegalStateException("Unexpected IOException", e);
		} catch (DataFormatException e) {
			throw new IllegalStateException("Data format error", e);
		} finally {
			try {
				data.close();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Raster counterpart of loadTile for the btiles files. It uses the same wrapping and index
	 * walk on btiles.idx, but has no rotations or blocks, and returns the record's byte count of
	 * stored image bytes as they are, without inflating them.
	 */
	private byte[] loadTileBitmap(int zoom, int x, int y) {
		x = x % (1 << zoom);
		if (x < 0)
			x += 1 << zoom;

		y = y % (1 << zoom);
		if (y < 0)
			y += 1 << zoom;

		byte[] buf = new byte[24];

		RandomAccessFile index;
		try {
			index = new RandomAccessFile(new File(mDataPath, "btiles.idx"), "r");
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Index file not found", e);
		}

		try {
			long parent = 0;

			for (int level = 0; level <= zoom; ++level) {
				index.seek(24 * parent);
				index.read(buf);

				if (level == zoom)
					break;

				// Walk tree from root to leaf
				// Calculate child index
				int shift = zoom - level - 1;
				int childIndex = ((x >> shift) & 1) * 2 + ((y >> shift) & 1);

				int byteIndex = 8 + 4 * childIndex;
				long child = (buf[byteIndex] & 0xFFL) << 24 | (buf[byteIndex + 1] & 0xFFL) << 16 | (buf[byteIndex + 2] & 0xFFL) << 8 | (buf[byteIndex + 3] & 0xFFL);

				if (child == 0) {
					// no child -> no tile
					return null;
				}

				parent = child;
			}

			int type = (buf[5] & 0xFF) << 16 | (buf[6] & 0xFF) << 8 | (buf[7] & 0xFF);
			if (type == 0)
				return null;

			int dataFileNumber = (buf[0] & 0xFF);
			long dataFileOffset = ((buf[1] & 0xFFL) << 24 | (buf[2] & 0xFFL) << 16 | (buf[3] & 0xFFL) << 8 | (buf[4] & 0xFFL));

			String tilesFileName;
			if (dataFileNumber == 0) {
				tilesFileName = "btiles";
			} else {
				tilesFileName = "btiles" + "." + dataFileNumber;
			}

			RandomAccessFile data;
			try {
				data = new RandomAccessFile(new File(mDataPath, tilesFileName), "r");
			} catch (FileNotFoundException e) {
				throw new IllegalStateException("Data file not found", e);
			}

			try {
				data.seek(dataFileOffset);

				byte[] localBuf = new byte[type];
				data.read(localBuf);

				return localBuf;
			} catch (IOException e) {
				throw new IllegalStateException("Unexpected IOException", e);
			} finally {
				try {
					data.close();
				} catch (IOException e) {

				}
			}

		} catch (IOException e) {
			throw new IllegalStateException("Unexpected IOException", e);
		} finally {
			try {
				index.close();
			} catch (IOException e) {

			}
		}
	}


	/**
	 * Loads vector tile info for a tile from the vector tile files, falling back to lower zoom levels.
	 * Offset and scale are calculated according to the zoom level the data was found at.
	 * 
	 * @return the tile info, or null if no vector data was found for the requested tile
	 * @throws JSONException
	 */
	private VectorRenderer.VectorTileInfo loadTileInfo(int requestedZoom, int x, int y, int threshold, int rotation, int maxOverzoom) throws JSONException {
		File dataPath = mDataPath;
		if (dataPath == null)
			return null;

		double level = 0;
		double offsetX = 0;
		double offsetY = 0;
		// Climbs maxOverzoom levels before any lookup, recording where the child sits inside its
		// parent in pixels at the new scale. Zoom 15, x 5, y 2 with one step give zoom 14, x 2, y
		// 1, scale 2 and offset (-256, 0), which is the right half of the parent.
		for (int i = 0; i < maxOverzoom; ++i) {
			double scale = Math.pow(2, level) * 256;
			offsetX -= (x & 1) * scale;
			offsetY -= (y & 1) * scale;
			level++;
			requestedZoom--;
			x >>= 1;
			y >>= 1;
		}

		while (true) {
			// Tries the tile stored on its own first, then as part of an 8 × 8 block.
			String data = loadTile(requestedZoom, x, y, 0, rotation);

			if (data == null) {
				data = loadTile(requestedZoom, x, y, 8, rotation);
			}

			if (data != null) {
				JSONObject metaData = new JSONObject(data);

				// The scale 2^level is how many tile widths one stored tile covers after the
				// climb.
				VectorRenderer.VectorTileInfo result = new VectorRenderer.VectorTileInfo(metaData, Math.pow(2, level), offsetX, offsetY);
				if (!mHaveTileBitmaps)
					return result;
				else {
					byte[] bitmapData = loadTileBitmap(requestedZoom, x, y);
					// The raster search starts at the zoom where vector data was found and may
					// climb further, down to zoom 11. The bitmap can therefore get a larger scale
					// and offset than the vector data, which keeps the values it was built with.
					while (bitmapData == null && requestedZoom > 11) {
						// Try lower zoom level
						double scale = Math.pow(2, level) * 256;
						offsetX -= (x & 1) * scale;
						offsetY -= (y & 1) * scale;
						level++;
						requestedZoom--;
						x >>= 1;
						y >>= 1;
						bitmapData = loadTileBitmap(requestedZoom, x, y);
					}
					result.bitmapData = bitmapData;
					result.bitmapScale = Math.pow(2, level);
					result.bitmapTranslationX = offsetX;
					result.bitmapTranslationY = offsetY;
					return result;
				}
			}

			// Zoom 11 is the lowest level searched. If the overzoom climb already went below it,
			// only that one level is tried.
			if (requestedZoom <= 11)
				return null;

			// Try lower zoom level
			double scale = Math.pow(2, level) * 256;
			offsetX -= (x & 1) * scale;
			offsetY -= (y & 1) * scale;
			level++;
			requestedZoom--;
			x >>= 1;
			y >>= 1;
		}
	}


	public VectorMapLayer(File dataPath) {
		this(dataPath, 2);
	}

	public VectorMapLayer(File dataPath, int threads) {
		// Requests built by VectorMapRequestBuilder go through this client, and imgProcessor turns
		// every response into a bitmap, whether it is local or comes from the tile server.
		super(new VectorMapRequestBuilder(), new AsyncHttpClient("internal", threads, 0));

		// Publishes the bare prefix until later changes extend it.
		setMapVersion(mBaseMapVersion);

		mDataPath = dataPath;

		imgProcessor = new AsyncResponseProcessor() {
			// With base S, timestamp 42, zoom 14, x 3, y 5 and styles v1, this gives
			// S/tile/ts_42/14/3/5?v=v1; processResponse later splits this same shape apart.
			private String buildExternalURL(int zoom, int x, int y, String styles) {
				return mExternalServerURL + "/tile/ts_" + mExternalServerTimestamp + "/" + zoom + "/" + x + "/"+ y + "?v=" + styles;
			}

			// The tile width in smart units picks the nearest smart-unit level, whose units per
			// pixel give the paint scale. The tile's top-left corner divided by that value gives
			// the paint position.
			private void paintVectorLayer(VectorLayer vectorLayer, Canvas bitmap, int x, int y, int zoom) {
				double maxX = Math.pow(2, zoom);

				Point p1 = CoordUtil.geoDecimal2SmartUnit(new Point(-180.0*100000.0, 0));
				Point p2 = CoordUtil.geoDecimal2SmartUnit(new Point(180.0*100000.0, 0));
				p1 = new Point(p1.getX(), p2.getX());
				p2 = new Point(p2.getX(), p1.getX());
				double tileSize = (p2.getX() - p1.getX()) / maxX;
				long smartUnitLevel = Math.round(CoordUtil.getLevelForTileWidth(tileSize));
				double sus = CoordUtil.getSmartUnitsPerPixel(smartUnitLevel);

				p1 = new Point(p1.getX() + x * tileSize, p1.getY() - y * tileSize);

				vectorLayer.paint(bitmap, 1 / sus, new Point(-p1.getX() / sus, p1.getY() / sus));
			}

			@Override
			public Object processResponse(AsyncHttpRequest request,
					HttpResponse response, InputStream stream, byte[] body)
							throws Exception {
				String uri = request.getHttpRequest().getURI().toString();

				boolean internal = uri.startsWith("internal:");

				boolean backgroundFade;
				int minBackgroundFadeSteps;
				int bgColorDelta;

				// The fade settings are read together under the VectorMap class lock. bgColorDelta
				// is 2 raised to the minimum overzoom, so 2 gives 4; raster scales above it get
				// faded.
				synchronized(VectorMap.class) {
					backgroundFade = VectorMap.isBackgroundFadeEnabled();
					minBackgroundFadeSteps = VectorMap.getMinimumOverzoom();
					bgColorDelta = 1 << minBackgroundFadeSteps;
				}

				// Ratio of the configured tile width to 256; the 256-unit sizes used below are
				// multiplied by it.
				final float scale = CoordUtil.TILE_WIDTH / 256f;

				float backgroundFadeDelta = Math.abs(scale / map.getContext().getResources().getDisplayMetrics().density - 1.0f);
				boolean antiAlias = (backgroundFadeDelta < 0.01f);
				int rotation;
				VectorRenderer.VectorTileInfo tileInfo;

				// The shared index is read once, so the file set, renderer and canvas rotation
				// used for this tile agree.
				int rotationIndex = mCurrentRotation;
				if (rotationIndex == -1)
					rotationIndex = 0;

				int tmpTileX, tmpTileY, tmpZoom;
				VectorRenderer renderer;

				if (internal) {
					// substring(9) drops "internal:". args holds x1, y1, x2, y2 and, when present,
					// styles; y2 is not read because the tile is square.
					String[] args = uri.substring(9).split(",");
					double x1 = Double.valueOf(args[0]);
					double y1 = Double.valueOf(args[1]);
					double x2 = Double.valueOf(args[2]);
					String styles = (args.length <= 4) ? "" : args[4];

					Point p1 = CoordUtil.geoDecimal2Mercator(new Point(-180.0*100000.0, 0));
					Point p2 = CoordUtil.geoDecimal2Mercator(new Point(180.0*100000.0, 0));
					p1 = new Point(p1.getX(), p2.getX());
					p2 = new Point(p2.getX(), p1.getX());

					// The zoom is log2 of how many request widths fit into the world width, so a
					// request a quarter as wide as the world gives 2. Rounding the zoom, column
					// and row absorbs floating-point error.
					double exactZoom  = (Math.log((p2.getX() - p1.getX()) / (x2 - x1)) / Math.log(2));
					tmpZoom = (int)Math.round(exactZoom);
					double tileSize = (p2.getX() - p1.getX()) / Math.pow(2, tmpZoom);
					tmpTileX = (int)Math.round((x1 - p1.getX()) / tileSize);
					tmpTileY = (int)Math.round((p1.getY() - y1) / tileSize);

					// The minimum overzoom is passed as the overzoom count, so the lookup starts
					// that many levels above the requested tile.
					tileInfo = loadTileInfo(tmpZoom, tmpTileX, tmpTileY, 0, rotationIndex, minBackgroundFadeSteps);

					if (tileInfo == null) {
						// Locks are taken in the order layer, then request.
						synchronized(VectorMapLayer.this) {
							if (mExternalServerURL != null) {
								synchronized(request) {
									// Without an external renderer the request ends with no
									// retries, and onRequestFinished starts the styles fetch.
									// Otherwise the request is pointed at this tile's server URL
									// and resent by the client, with one more retry counted.
									if (mExternalRenderer == null) {
										request.setRetries(0);
										throw new NeedServerDataException();
									}
									else {
										final String myApi = buildExternalURL(tmpZoom, tmpTileX, tmpTileY, styles);
										request.setHttpRequest(new HttpGet(myApi));
										request.setRetries(request.getRetries() + 1);
										throw new AsyncHttpClient.SilentRetryException();
									}
								}
							}
						}

						// No local data and no server URL: no tile.
						return null;
					}

					// A non-null tileInfo needs mDataPath, so open has filled mLocalRenderers for
					// every index of mRotations.
					renderer = mLocalRenderers[rotationIndex];
				}
				else {
					String text;
					try {
						// The body is read fully as UTF-8, and the stream is closed even if
						// reading fails.
						text = IOUtils.toString(stream, "UTF-8");
					}
					finally {
						IOUtils.closeQuietly(stream);
					}

					JSONObject metaData = new JSONObject(text);

					// An "Error" key is taken as the server rejecting the URL's timestamp; retries
					// are cleared and the styles are fetched again.
					if (metaData.has("Error")) {
						System.out.println("-- timestamp has changed");
						request.setRetries(0);
						throw new ServerTimestampChangedException();
					}

					// match url '.../tile/ts_timestamp/zoom/x/y?v=...'
					String[] elements = uri.substring(0, uri.indexOf('?')).split("/");
					int len = elements.length;
					// For .../tile/ts_42/14/3/5 the last four path parts are ts_42, 14, 3 and 5,
					// and substring(3) strips "ts_".
					String timeStamp = elements[len - 4].substring(3);

					synchronized(VectorMapLayer.this) {
						if (mExternalRenderer == null) {
							request.setRetries(0);
							throw new NeedServerDataException();
						}
						else if (!timeStamp.equals(mExternalServerTimestamp)) {
							// A tile from an older timestamp is not rendered with the current
							// renderer; onRequestFinished refreshes the tiles instead.
							throw new NeedServerTileReloadException();
						}

						renderer = mExternalRenderer;
					}

					tmpZoom = Integer.valueOf(elements[len - 3]);
					tmpTileX = Integer.valueOf(elements[len - 2]);
					tmpTileY = Integer.valueOf(elements[len - 1]);

					// Correction for raw tile data
					double tileScale = metaData.optDouble("ozs", 1.0);
					// ozs defaults to 1. ozx and ozy are fractions of a tile turned into negative
					// pixel offsets, so ozx 0.5 gives translationX -128.
					double tileTranslationX = -metaData.optDouble("ozx", 0.0) * 256;
					double tileTranslationY = -metaData.optDouble("ozy", 0.0) * 256;

					tileInfo = new VectorRenderer.VectorTileInfo(metaData, tileScale, tileTranslationX, tileTranslationY);
				}

				// At scale 1.5 the bitmap is 384 × 384 pixels.
				final int TILE_WIDTH = (int)(256 * scale);
				final int TILE_HEIGHT = (int)(256 * scale);
				Bitmap bitmap = Bitmap.createBitmap(TILE_WIDTH, TILE_HEIGHT, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas();
				c.setBitmap(bitmap);
				Paint p = new Paint();
				p.setAntiAlias(true);
				p.setStrokeCap(Paint.Cap.ROUND);
				p.setStrokeJoin(Paint.Join.ROUND);
				p.setStyle(Paint.Style.FILL);

				// The raster goes down first, so the vector data is drawn over it. For a 256-pixel
				// image with bitmapScale 2 and translationX -256, the source rectangle starts at x
				// 128 with width 128 and is stretched over the whole target with filtering.
				if (tileInfo.bitmapData != null) {
					Bitmap tile = BitmapFactory.decodeByteArray(tileInfo.bitmapData, 0, tileInfo.bitmapData.length);
					double upscale = tileInfo.bitmapScale;
					int x = (int)(-tileInfo.bitmapTranslationX / upscale);
					int y = (int)(-tileInfo.bitmapTranslationY / upscale);
					Paint tileTransformPaint = new Paint();
					tileTransformPaint.setFilterBitmap(true);
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					Rect target = new Rect(0, 0, width, height);
					c.drawBitmap(tile, new Rect(x, y, x + (int)(tile.getWidth() / upscale), y + (int)(tile.getHeight() / upscale)), target, tileTransformPaint);
					tile.recycle();

					if (backgroundFade) {
						// Once the raster is magnified beyond bgColorDelta, white is laid over it
						// with opacity 1 - 1/fact²: bgColorDelta 4 and upscale 8 give fact 2,
						// opacity 0.75 and alpha 191.
						if (upscale > bgColorDelta) {
							double fact = upscale / bgColorDelta; 
							double opacity = 1.0 - 1.0 / (fact * fact);
							opacity = Math.round(opacity * 255);
							tileTransformPaint.setColor(Color.argb((int)opacity, 255, 255, 255));
							tileTransformPaint.setStyle(Paint.Style.FILL);
							c.drawRect(target, tileTransformPaint);
						}
					}
				}

				// A rotated tile set is drawn on a canvas turned about its centre by the set's
				// angle.
				if (rotationIndex > 0) {
					rotation = mRotations[rotationIndex];
					c.rotate(rotation, c.getWidth() / 2, c.getHeight() / 2);
					if (tileInfo.scale > 1) {
						// Translations for rotations
						// These corrections are only necessary if we use a scale bigger 1 in the styles
						double xPosTmp = tileInfo.translationX;
						// tileInfo is changed in place. At scale 2 with translation (-256, 0), 90
						// degrees gives (0, 0), 180 gives (0, -256) and 270 gives (-256, -256).
						if (rotation == 90) {
							tileInfo.translationX = tileInfo.translationY;
							tileInfo.translationY = -(xPosTmp + tileInfo.scale*256 - 256);
						}
						else if (rotation == 180) {
							tileInfo.translationX = -(tileInfo.translationX + tileInfo.scale*256 - 256);
							tileInfo.translationY = -(tileInfo.translationY + tileInfo.scale*256 - 256);
						}
						else if (rotation == 270) {
							tileInfo.translationX = -(tileInfo.translationY + tileInfo.scale*256 - 256);
							tileInfo.translationY = xPosTmp;
						}
					}
				}

				// Drawing order is tile data, then the intermediate layer, then the renderer's
				// overlays, each over the one before.
				ArrayList<Overlay> overlays = renderer.renderTile(tileInfo, c);

				// Uses the requested tile's zoom and position, not the zoom the data came from.
				paintVectorLayer(mIntermediateVectorLayer, c, tmpTileX, tmpTileY, tmpZoom);

				for (Overlay overlay : overlays) {
					overlay.paint(c, 1.0f);
				}

				// Debug view: lines along the left and top edges, and a zoom/x/y label drawn first
				// as a 3-pixel black outline and then filled. The fill is red when the data was
				// scaled up from a lower zoom.
				if (mShowTileInfo) {
					p.setStyle(Paint.Style.STROKE);
					p.setColor(0xFFFFFFFF);
					p.setStrokeWidth(1);
					c.drawLine(0.5f, 256 * scale, 0.5f, 0, p);
					c.drawLine(0, 0.5f, 256 * scale, 0.5f, p);
					float s = 14 * scale;
					p.setTextSize(s);

					String info = tmpZoom + "/" + tmpTileX + "/" + tmpTileY;

					float xPos = 2 * scale;

					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(3);
					p.setColor(0xFF000000);
					c.drawText(info, xPos, s, p);
					p.setStyle(Paint.Style.FILL);
					p.setColor((tileInfo.scale > 1.0) ? 0xFFFF0000 : 0xFFFFFFFF);
					c.drawText(info, xPos, s, p);
				}

				return bitmap;
			}
		};
	}

	public boolean getShowTileInfo() {
		return mShowTileInfo;
	}

	/**
	 * Switches the prefix and publishes a time-based version, so the new version differs from
	 * every one published before.
	 */
	public void setShowTileInfo(boolean showTileInfo) {
		mShowTileInfo = showTileInfo;
		mBaseMapVersion = showTileInfo ? "1_" : "0_";
		setMapVersion(mBaseMapVersion + System.currentTimeMillis());
	}

	@Override
	public void open(LayeredMap map) {
		super.open(map);

		mSymbolProvider = new LocalSymbolProvider(map.getContext(), mDataPath);

		if (mDataPath != null) {
			FileInputStream input = null;
			try {
				// tiles.meta is optional; without it mMetaData stays null and the getters walk
				// tiles.idx.
				File metaFile = new File(mDataPath, "tiles.meta");
				if (metaFile.exists()) {
					try {
						input = new FileInputStream(metaFile);
						String text = IOUtils.toString(input, "utf-8");
						IOUtils.closeQuietly(input);
						mMetaData = new JSONObject(text);
					} catch (FileNotFoundException e) {
						throw new IllegalStateException("Unexpected FileNotFoundException", e);
					} catch (IOException e) {
						throw new IllegalStateException("Unexpected IOException", e);
					} catch (JSONException e) {
						throw new IllegalStateException("Unexpected JSONException", e);
					}
				}

				mHaveTileBitmaps = new File(mDataPath, "btiles").exists();

				// Index 0 is always the unrotated set. A rotated set counts only if its tilesNN
				// data file exists, which keeps the angles ascending.
				ArrayList<Integer> rotationList = new ArrayList<Integer>();
				rotationList.add(0);
				if (new File(mDataPath, "tiles90").exists())
					rotationList.add(90);
				if (new File(mDataPath, "tiles180").exists())
					rotationList.add(180);
				if (new File(mDataPath, "tiles270").exists())
					rotationList.add(270);

				int nrRotations = rotationList.size();
				mRotations = new int[nrRotations];
				mLocalRenderers = new VectorRenderer[nrRotations];

				for (int i = 0; i < nrRotations; ++i) {
					mRotations[i] = rotationList.get(i);
					String suffix;
					if (i > 0)
						suffix = String.valueOf(mRotations[i]);
					else
						suffix = "";

					// styles.json for index 0, and styles90.json and so on for the others.
					File stylesFile = new File(mDataPath, "styles" + suffix + ".json");

					if (i == 0)
						mDataTimestamp = stylesFile.lastModified();

					try {
						input = new FileInputStream(stylesFile);
						String text = IOUtils.toString(input, "utf-8");
						IOUtils.closeQuietly(input);

						mLocalRenderers[i] = new VectorRenderer(map.getContext(), text, null, mSymbolProvider);
					} catch (FileNotFoundException e) {
						throw new IllegalStateException("Unexpected FileNotFoundException", e);
					} catch (IOException e) {
						throw new IllegalStateException("Unexpected IOException", e);
					} catch (JSONException e) {
						throw new IllegalStateException("Unexpected JSONException", e);
					}
				}
			} finally {
				// closeQuietly ignores null and closed streams, so it also covers an exception
				// thrown before the inline close.
				IOUtils.closeQuietly(input);
			}
		}

		// Restores the persisted counter, so new versions continue from the last saved number
		// rather than from 0.
		mMapVersionCount = PreferenceManager.getDefaultSharedPreferences(map.getContext()).getInt("intermediateVectorLayerVersion", 0);
		// Must follow super.open, because the new layer reads map in its constructor.
		mIntermediateVectorLayer = new IntermediateVectorLayer(this, mMapVersionCount);

		// Register listeners
		map.getTargetView().addMapViewChangedListener(mRotationListener);
	}

	@Override
	public void close() {
		// Removal runs in bulk mode so that at most one version is published when bulk mode ends,
		// and endBulkMode runs even if removal throws. The client is shut down last, after
		// super.close.
		map.getTargetView().removeMapViewChangedListener(mRotationListener);

		if (mIntermediateVectorLayer != null) {
			map.startBulkMode();
			try {
				mIntermediateVectorLayer.removeAll();
				mIntermediateVectorLayer = null;
			}
			finally {
				map.endBulkMode();
			}
		}

		super.close();

		mHttpClient.shutDown();
	}

	/**
	 * Persists a changed intermediate vector layer version before updating the tiles.
	 */
	@Override
	protected void updateTiles() {
		if (mIntermediateVectorLayer != null) {
			int mapVersionCount = mIntermediateVectorLayer.getMapVersionCount();

			// Writes only when the counter changed since the last save; commit writes
			// synchronously.
			if (mapVersionCount != mMapVersionCount) {
				mMapVersionCount = mapVersionCount;

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(map.getContext()).edit();
				editor.putInt("intermediateVectorLayerVersion", mMapVersionCount);
				editor.commit();
			}
		}

		super.updateTiles();
	}

	@Override
	protected void onRequestFinished(AsyncHttpRequest request, Bitmap result, Exception ex) {
		// A reload exception always refreshes tiles. A need-data exception fetches styles only
		// when no fetch is in flight.
		boolean didSetNewVectorLayer = ex instanceof NeedServerTileReloadException;
		boolean needExternalVectorLayer = ex instanceof NeedServerDataException && mExternalServerStyleRequest == null;

		if (needExternalVectorLayer) {
			synchronized (this) {
				// A changed timestamp invalidates the current renderer. A plain need-data
				// exception is dropped when another request's fetch already built the renderer,
				// and tiles are refreshed instead.
				if (ex instanceof ServerTimestampChangedException) {
					mExternalRenderer = null;
				}
				else {
					// Someone else was earlier
					if (mExternalRenderer != null) {
						didSetNewVectorLayer = true;
						needExternalVectorLayer = false;
					}
				}
			}
		}

		if (needExternalVectorLayer) {
			synchronized(this) {
				mExternalRenderer = null;
			}
			try {
				// The styles request uses the same client as the tiles. It is stored before it
				// starts, so failures arriving meanwhile start no second fetch.
				JSONRequest stylesRequest = new JSONRequest(new URI(mExternalServerURL+ "/styles.json"), mHttpClient);
				mExternalServerStyleRequest = stylesRequest;
				stylesRequest.setDelegate(new JSONRequest.JSONRequestDelegate() {
					@Override
					public void processResult(JSONRequest jsonRequest, Object result) {
						// Cleared first, so a later failure can start a new fetch even when this
						// result is unusable.
						mExternalServerStyleRequest = null;

						if (!(result instanceof JSONObject))
							return;

						synchronized(VectorMapLayer.this) {
							JSONObject json = (JSONObject) result;
							try {
								mExternalRenderer = new VectorRenderer(map.getContext(), json.toString(), null, mSymbolProvider);
							} catch (JSONException e) {
								throw new IllegalStateException("Error parsing styles");
							}
							// The renderer's timestamp becomes the one put into new tile URLs, and
							// responses carrying another one are refreshed.
							mExternalServerTimestamp = mExternalRenderer.getStylesTimestamp();
						}

						// Restart tile downloads
						updateTiles();
					}

					@Override
					public void processError(JSONRequest jsonRequest, Exception exception) {
						mExternalServerStyleRequest = null;
					}
				});
				// A time-based version is published only for a timestamp change, before the fetch
				// starts.
				if (ex instanceof ServerTimestampChangedException) {
					setMapVersion(mBaseMapVersion + System.currentTimeMillis());
				}
				stylesRequest.start();
			}
			catch (URISyntaxException e) {
				throw new IllegalStateException("Unexpected URISyntaxException", e);
			}
		}

		super.onRequestFinished(request, result, ex);

		// The refresh runs only after the base handler has processed this request.
		if (didSetNewVectorLayer) {
			updateTiles();
		}
	}

	@Override
	protected void freeUnusedTiles(boolean doBulkMode) {
		// Bulk mode is forced whenever no requests are running.
		super.freeUnusedTiles(doBulkMode || (mRunningRequests == 0));
	}

	@Override
	public VectorLayer getIntermediateVectorLayer() {
		return mIntermediateVectorLayer;
	}

	/**
	 * Synchronized like the read of this field in processResponse.
	 */
	public synchronized void setExternalServerURL(String url) {
		mExternalServerURL = url;
	}

	public String getExternalServerURL() {
		return mExternalServerURL;
	}
}
