/*
 * Keeps a cache of map tiles fetched over HTTP and shows them either by drawing on a canvas or
 * through one ImageView per tile inside a container view. updateTiles computes the tile grid
 * covering the target view and creates or refreshes TileInfo entries keyed by x, y, zoom and map
 * version. It then sorts them most recently used first, updates their clips and calls
 * handleLoading, which cancels stale requests, starts new ones up to the client's thread count and
 * trims unused tiles. Finished requests return through onRequestFinished, which hands the bitmap
 * to the active PaintStrategy. The tiles map and tilesSorted list hold the same entries and are
 * changed together; the strategy exists only between open and close.
 */
package com.garteren.android.map.remote.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.map.core.AbsoluteLayout;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapChangedEvent;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Insets;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.RectangleInt;
import com.garteren.android.map.layer.AbstractMapLayer;
import com.garteren.android.map.remote.io.RequestBuilder;
import com.garteren.android.map.util.CoordUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;

/**
 * Map layer that requests its tiles from a remote tile server.
 */
public class RemoteTiledMapLayer extends RemoteLayer {

	/**
	 * Duration of the fade-in for newly shown tiles, used by both the canvas alpha ramp and the
	 * ImageView AlphaAnimation.
	 */
	private static final int NEW_TILE_FADE_IN_TIME = 300; // ms
	/**
	 * Unfiltered paint, chosen by canvas painting while the map animates and filtering during
	 * animation is off.
	 */
	private static final Paint PLAIN_PAINT = new Paint();
	private static final Paint FILTER_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

	// mask for the view change flags that require the tiles to be updated
	private static final int IMG_UPDATE_NEEDED_MASK = 197;

	/**
	 * Extra tiles added around the computed range; with zero only tiles overlapping the draw area
	 * are requested.
	 */
	private static final int BORDER_TILE_COUNT = 0;
	
	/** Clip rectangle used for fully clipped tiles that need no rendering. */
	protected static final RectangleInt CLIP_ALL_RECT = new RectangleInt(0, 0, 0, 0);
	
	/**
	 * Same entries as tiles, re-sorted by mTileInfoComparator on every updateTiles, so index 0 is
	 * the most wanted tile. Removal loops walk from the end to drop the least wanted first.
	 */
	private ArrayList<TileInfo> tilesSorted;	
	/**
	 * Lookup of tiles by the key from calculateTileKey, kept in step with tilesSorted.
	 */
	private HashMap<String, TileInfo> tiles;
	private Comparator<TileInfo> mTileInfoComparator;
	/**
	 * Requests issued and not yet finished or dequeued: raised after loadTile, lowered in
	 * onRequestFinished and on a successful dequeue.
	 */
	protected int mRunningRequests;
	private int mMaxRunningRequests;
	/**
	 * Largest value of twice the visible grid size seen so far; freeUnusedTiles(false) keeps at
	 * least this many tiles.
	 */
	private int mMaxTileCount;
	/**
	 * Raised once per updateTiles; a tile whose updateCounter equals it belongs to the current
	 * view.
	 */
	private int mUpdateCounter;
	/**
	 * Cleared by updateTiles and when a fade ends; canvas painting recomputes coverage while it is
	 * false.
	 */
	private boolean mCoverageUpToDate;
	private RequestBuilder requestBuilder;
	protected AsyncHttpClient mHttpClient;
	private Handler uiHandler;
	private PaintStrategy mPaintStrategy;
	/**
	 * When true, only locked tiles are shown, and locks are moved only once no request is running,
	 * so the new view replaces the old one in a single step.
	 */
	private boolean mEmulateSingleTile;
	/**
	 * Target center at the last updateTiles, used by the comparator to break lruTime ties.
	 */
	private Point mMapCenter;
	/**
	 * Last timestamp handed out, so that each update gets a strictly larger one.
	 */
	private long previousTimestamp = 0;
	private String mMapVersion = "";
	private boolean mUpdatedTilesSinceOpen;

	public RemoteTiledMapLayer(RequestBuilder requestBuilder,
			AsyncHttpClient client, Handler uiHandler) {
		super();

		// Orders by lruTime descending, then by squared distance to the map center ascending.
		// Example: lruTime 5 against 3 returns -1, so the newer tile comes first; equal times put
		// the tile nearer the center first.
		mTileInfoComparator = new Comparator<TileInfo>() {
			public int compare(TileInfo a, TileInfo b) {
				final long aTime = a.lruTime;
				final long bTime = b.lruTime;
				if (aTime < bTime) {
					return 1;
				} else if (aTime > bTime) {
					return -1;
				} else {
					final double aSqDist = a.squareDistFrom(mMapCenter);
					final double bSqDist = b.squareDistFrom(mMapCenter);
					if (aSqDist < bSqDist) {
						return -1;
					} else if (aSqDist > bSqDist) {
						return 1;
					} else {
						return 0;
					}
				}
			}
		};
		mRunningRequests = 0;
		mMaxTileCount = 0;
		mUpdateCounter = 0;
		mCoverageUpToDate = false;
		mEmulateSingleTile = false;
		mUpdatedTilesSinceOpen = false;

		// fall back to the default handler
		if (uiHandler == null) {
			uiHandler = AsyncHttpRequest.getDefaultHandler();
		}

		this.requestBuilder = requestBuilder;

		this.mHttpClient = client;
		this.uiHandler = uiHandler;

		tiles = new HashMap<String, TileInfo>();
		tilesSorted = new ArrayList<TileInfo>();

		mPriority = AsyncHttpRequest.PRIO_LOW;
		// Requests beyond this limit are not queued; handleLoading starts them on a later call
		// once a slot frees.
		mMaxRunningRequests = client.getTotalThreadCount();
	}

	public RemoteTiledMapLayer(RequestBuilder requestBuilder,
			AsyncHttpClient client) {
		this(requestBuilder, client, null);
	}
	
	/**
	 * Set map version to request.
	 * 
	 * @param mapVersion Map version or null (same as "").
	 */
	public void setMapVersion(String mapVersion) {
		// Null is treated like the empty version.
		if (mapVersion == null)
			mapVersion = "";
		
		if (!mapVersion.equals(this.mMapVersion)) {
			this.mMapVersion = mapVersion;
			
			// The new version produces new tile keys, so tiles of the old version drop out of the
			// current update and get dequeued or freed.
			updateTiles();
			
			final PaintStrategy paintStrategy = mPaintStrategy;
			if (paintStrategy != null) {
				paintStrategy.onMapVersionChange();
			}
		}
	}

	public void open(LayeredMap map) {
		super.open(map);
		
		mUpdatedTilesSinceOpen = false;
		
		// The rendering mode decides whether tiles are drawn on a canvas or placed as ImageViews.
		if (isCanvasRenderingMode())
			mPaintStrategy = new CanvasPaintStrategy();
		else
			mPaintStrategy = new ImageViewPaintStrategy();
	}

	public void close() {
		// Walks backwards so removing an entry does not shift unvisited indices. Tiles with a
		// pending request stay; onRequestFinished drops them later when it finds no strategy.
		for (int i = tilesSorted.size() - 1; i >= 0; --i) {
			TileInfo tile = tilesSorted.get(i);
			if (tile.request == null) {
				mPaintStrategy.onTileRemoved(tile);
				
				// recycle the bitmaps
				if (tile.image != null) {
					tile.image.recycle();
					tile.image = null;
				}
				
				tiles.remove(tile.tileKey);
				tilesSorted.remove(i);
			}
		}
		mPaintStrategy = null;

		super.close();
	}

	@Override
	protected View createView(Context context) {
		return mPaintStrategy.createView(context);
	}
	
	public boolean paint(Canvas canvas) {
		return mPaintStrategy.paint(canvas);
	}

	protected void onRequestFinished(AsyncHttpRequest request, Bitmap image) {
		// Frees a request slot before anything else so handleLoading below can start another
		// request.
		mRunningRequests--;
		// The user data set in loadTile leads back to the tile this request belongs to.
		TileInfo tile = (TileInfo) request.getUserData();
		
		tile.request = null;
		if (mPaintStrategy == null) {
			// The layer was closed meanwhile: drop the tile as close does.
			if (image != null) {
				image.recycle();
			}
			tile.image = null;
			tiles.remove(tile.tileKey);
			tilesSorted.remove(tile);
			return;
		}
		tile.image = image;
		if (image != null) {
			mPaintStrategy.onTileLoaded(tile);
		} else if (!tile.triedToObsolete) {
			// mark as outdated so the tile gets freed
			tile.updateCounter = mUpdateCounter - 1;
			freeUnusedTiles(true);
		}
		
		// Uses the freed slot to start the next pending tile.
		if (map != null && enabled) {
			handleLoading();
		}
	}

	protected void updateTiles() {
		if (map == null || !enabled)
			return;

		final int drawWidth = map.getDrawWidth();
		final int drawHeight = map.getDrawHeight();

		// Nothing to cover until the map has a draw size.
		if (drawWidth <= 0 || drawHeight <= 0)
			return;

		// Once set, onViewChanged stops forcing an update on every event.
		mUpdatedTilesSinceOpen = true;

		mUpdateCounter++;

		final float tileScale = getTileScale();

		// Tiles are sized and selected at the zoom rounded from the target view, not the visible
		// one.
		final int tileWidth = (int)(CoordUtil.TILE_WIDTH * tileScale);
		final int zoom = (int)Math.round(map.getTargetView().getZoom());
		mMapCenter = map.getTargetView().getCenter();
		final Point center = CoordUtil.smartUnit2Pixel(mMapCenter, zoom);
		// Pixel bounds of the draw area around the center. Example: center x 1000, width 480 and
		// tile width 256 give back 760 and front 1240, so tile columns 2 to 4 (floor 760/256 and
		// floor 1240/256).
		double backCenterX = center.getX() - (double)drawWidth / 2;
		double backCenterY = center.getY() - (double)drawHeight / 2;
		double frontCenterX = center.getX() + (double)drawWidth / 2;
		double frontCenterY = center.getY() + (double)drawHeight / 2;
		
		final int minTileX = (int)Math.floor(backCenterX / tileWidth) - BORDER_TILE_COUNT;
		final int minTileY = (int)Math.floor(backCenterY / tileWidth) + BORDER_TILE_COUNT;
		final int maxTileX = (int)Math.floor(frontCenterX / tileWidth) + BORDER_TILE_COUNT;
		final int maxTileY = (int)Math.floor(frontCenterY / tileWidth) + BORDER_TILE_COUNT;

		// TODO: use forward and backward iteration and two lists to get rid of the expensive sorting
		long timestamp = System.currentTimeMillis();
		// A strictly increasing timestamp makes every tile touched now newer than any tile from
		// earlier updates, even if the clock stalls.
		if (timestamp <= previousTimestamp)
			timestamp = previousTimestamp + 1;
		previousTimestamp = timestamp;
		
		for (int x = minTileX; x <= maxTileX; ++x) {
			for (int y = minTileY; y <= maxTileY; ++y) {
				String key = TileInfo.calculateTileKey(x, y, zoom, mMapVersion);
				TileInfo tile = tiles.get(key);
				if (tile == null) {
					tile = new TileInfo(x, y, zoom, key, timestamp, mUpdateCounter, tileScale);
					// A fade start of 0 marks the fade as done, so single-tile mode shows tiles
					// without a fade.
					if (mEmulateSingleTile)
						tile.fadeInStartTime = 0;

					tiles.put(key, tile);
					tilesSorted.add(tile);
				} else {
					tile.lruTime = timestamp;
					tile.updateCounter = mUpdateCounter;
					// Keeps the z-order of ImageViews in line with recency.
					mPaintStrategy.bringTileToFront(tile);
					
					// Clears a stale mark set by handleLoading, so a request the view still needs
					// is not treated as obsolete.
					if (tile.request != null) {
						// Reset the obsolete flag again.
						// This way we don't obsolete requests that we still display.
						tile.request.obsolete = false;
					}
				}
			}
		}
		Collections.sort(tilesSorted, mTileInfoComparator);
		
		// update the clips
		for (final TileInfo tile : tilesSorted) {
			// Only tiles of the current zoom get new clips; other zooms keep their previous clip.
			if (tile.zoom != zoom)
				continue;

			if (tile.updateClip((int)backCenterX, (int)backCenterY, (int)frontCenterX, (int)frontCenterY, tileWidth)) {
				if (tile.image != null)
					mPaintStrategy.onTileClipChanged(tile);
			}
		}
		
		// Example: a 3 by 3 grid gives 18; the value only grows.
		mMaxTileCount = Math.max(mMaxTileCount, 2*(maxTileX - minTileX + 1) * (maxTileY - minTileY + 1));

		handleLoading();
		// The new order can change which tiles cover others.
		mCoverageUpToDate = false;
	}

	private void handleLoading() {
		int tileCount = tilesSorted.size();
		
		// remove obsolete requests (for tiles that are no longer needed)
		for (int i = 0; i < tileCount; ++i) {
			TileInfo tile = tilesSorted.get(i);
			// Pass one: a tile that is still loading but no longer in the current view and not
			// locked. A successful dequeue means the request never ran, so the tile goes away at
			// once and i steps back to re-read the shifted index; otherwise the request is only
			// marked obsolete.
			if (tile.image == null
					&& tile.request != null
					&& tile.updateCounter != mUpdateCounter
					&& (!mEmulateSingleTile || !tile.locked)) {
				if (tile.request.dequeue()) {
					mRunningRequests--;
					tiles.remove(tile.tileKey);
					tilesSorted.remove(i);
					--tileCount;
					--i;
				} else {
					tile.request.obsolete = true;
					tile.triedToObsolete = true;
				}
			}
		}
		
		// loop in correct order to add new requests
		for (int i = 0; i < tileCount; ++i) {
			TileInfo tile = tilesSorted.get(i);
			if (tile.image == null) {
				if (tile.request == null) {
					// don't request tiles more than once
					if (tile.updateCounter == mUpdateCounter) {
						if (mRunningRequests < mMaxRunningRequests) {
							loadTile(tile);
							mRunningRequests++;
							if( tile.zoom != map.getTargetView().getZoom()) {
								System.out.println("----- Loading Unnecessary tile");
							}
						}
					} else if (!mEmulateSingleTile || !tile.locked) {
						tiles.remove(tile.tileKey);
						tilesSorted.remove(i);
						--tileCount;
						--i;
					}
				}
			}
		}
		
		// With no request running, the current tiles become locked and all others unlocked in one
		// step, and the strategy is told if any lock changed.
		if (mEmulateSingleTile && mRunningRequests == 0) {
			boolean changed = false;
			for (int i = 0; i < tileCount; ++i) {
				TileInfo tile = tilesSorted.get(i);
				boolean newLocked = tile.updateCounter == mUpdateCounter;
				if (tile.locked != newLocked) {
					tile.locked = newLocked;
					changed = true;
				}
			}
			if (changed) {
				mPaintStrategy.onEmulateSingleTileChanged();
			}
		}

		// Trims unused tiles down to the tile limit after the passes above.
		freeUnusedTiles(false);
	}
	
	protected void loadTile(TileInfo tile) {
		// The request builder takes Mercator bounds; the image size stays TILE_WIDTH whatever the
		// tile scale.
		Point topLeft = CoordUtil.smartUnit2Mercator(tile.topLeftSu);
		Point bottomRight = CoordUtil.smartUnit2Mercator(tile.bottomRightSu);

		URI request = requestBuilder.buildRequest(topLeft.getX(),
				topLeft.getY(), bottomRight.getX(), bottomRight.getY(),
				CoordUtil.TILE_WIDTH, CoordUtil.TILE_WIDTH, null, mMapVersion);
		HttpGet req = new HttpGet(request);
		// When referrer sending is on, the request URI itself goes out as the Referer header.
		if (mSendReferrer)
			req.addHeader("Referer", request.toString());
		tile.request = new AsyncHttpRequest(req, imgProcessor, imgRespHandler, uiHandler);
		tile.triedToObsolete = false;
		tile.request.setPriority(mPriority);
		tile.request.enableRetries();
		// Caching is off in single-tile mode.
		tile.request.setUseCache(!mEmulateSingleTile);
		// onRequestFinished reads this back to find the tile.
		tile.request.setUserData(tile);
		mHttpClient.execute(tile.request);
	}

	/**
	 * Free all tiles that we don't need anymore.
	 * @param forceFilter if true, unused tiles are freed regardless of the tile limit
	 */
	protected void freeUnusedTiles(boolean forceFilter) {
		// Walks from the least wanted end and stops once the count reaches the limit; zero when
		// forced. Only tiles with no request, outside the current update and not locked go.
		// Example: limit 18 and 25 tiles removes up to 7 eligible tiles.
		int tileCount = tilesSorted.size();
		int tileCountMin = forceFilter ? 0 : mMaxTileCount;
		for (int i = tileCount - 1; i >= 0 && tileCount > tileCountMin; --i) {
			TileInfo tile = tilesSorted.get(i);
			if (tile.request == null && tile.updateCounter != mUpdateCounter
					&& (!mEmulateSingleTile || !tile.locked)) {
				mPaintStrategy.onTileRemoved(tile);
				
				if (tile.image != null) {
					tile.image.recycle();
					tile.image = null;
				}

				tiles.remove(tile.tileKey);
				tilesSorted.remove(i);
				--tileCount;
			}
		}
	}
	
	/**
	 * Check which tiles are completely covered by other tiles in front.
	 */
	private void checkCoverage() {
		// Marks a loaded tile as covered when some other zoom level in front fills its whole area
		// with loaded, newer, fully faded-in tiles; canvas painting skips covered tiles.
		final int tileCount = tilesSorted.size();
		final int minZoom = (int)CoordUtil.MIN_ZOOM_LEVEL;
		final int maxZoom = (int)CoordUtil.MAX_ZOOM_LEVEL;
		final int nrZooms = maxZoom - minZoom + 1;
		final double tileWidthBase = CoordUtil.TILE_WIDTH * getTileScale();
		final boolean[] zoomUsed = new boolean[nrZooms];
		boolean anyZoomFound = false;
		
		for (int i = tileCount - 1; i >= 0; --i) {
			final TileInfo tile = tilesSorted.get(i);
			if (tile.image == null || (mEmulateSingleTile && !tile.locked))
				continue;

			// Set when the previous checked tile found no tile of another zoom in front of it;
			// then every tile further in front has only same-zoom tiles before it, so none can be
			// covered and the search is skipped.
			if (anyZoomFound) {
				tile.covered = false;
				
				continue;
			}
			
			int zoom = tile.zoom;
			long lruTime = tile.lruTime;
			Point topLeft = tile.topLeftSu;
			
			for (int j = 0; j < nrZooms; ++j) {
				zoomUsed[j] = false;
			}

			boolean covered = false;
			// stays set only if no tile of another zoom level is in front
			anyZoomFound = true;
			double tileWidth = 0;
			// look for tiles of other zoom levels in front of the tile
			for (int j = i - 1; j >= 0; --j) {
				final TileInfo refTile = tilesSorted.get(j);
				if (refTile.image == null || (mEmulateSingleTile && !refTile.locked))
					continue;
				
				int refZoom = refTile.zoom;
				if (refZoom == zoom)
					continue;

				// Each other zoom level is tested at most once per tile.
				int zoomIndex = refZoom - minZoom;
				if (zoomUsed[zoomIndex])
					continue;
				
				// zoom not used yet, check if it could completely cover our tile
				zoomUsed[zoomIndex] = true;
				
				if (tileWidth == 0) {
					tileWidth = CoordUtil.getTileWidth(zoom);
				}
				
				// This tile's corner and width converted to refZoom pixels give the range of
				// refZoom tile indices it spans.
				Point refTopLeft = CoordUtil.smartUnit2Pixel(topLeft, refZoom, true);
				double refTileWidth = tileWidthBase * tileWidth / CoordUtil.getTileWidth(refZoom);
				
				// Find all tiles of this zoom level that are covered by the tile
				int startX = (int)Math.floor(refTopLeft.getX() / tileWidthBase);
				int endX = (int)Math.floor((refTopLeft.getX() + refTileWidth) / tileWidthBase);
				int startY = (int)Math.floor(refTopLeft.getY() / tileWidthBase);
				int endY = (int)Math.floor((refTopLeft.getY() + refTileWidth) / tileWidthBase);

				covered = true;
				for (int y = startY; covered && y <= endY; ++y) {
					for (int x = startX; x <= endX; ++x) {
						String key = TileInfo.calculateTileKey(x, y, refZoom, mMapVersion);
						TileInfo refTile2 = tiles.get(key);
						// Every spanned tile must exist, be loaded, be newer than this tile, have
						// finished fading and be locked in single-tile mode.
						if (refTile2 == null || refTile2.image == null
								|| refTile2.lruTime <= lruTime || refTile2.fadeInStartTime != 0
								|| (mEmulateSingleTile && !refTile2.locked)) {
							// it doesn't
							covered = false;
							break;
						}
					}
				}
				
				// A tile of another zoom was found in front, so the shortcut above must not apply
				// to the next tile.
				anyZoomFound = false;
				
				if (covered) {
					// no need to look at other zoom levels
					break;
				}
			}
			tile.covered = covered;
		}
	}
	
	@Override
	public void onViewChanged(MapChangedEvent event) {
		// Forces an update on the first view change after open; later only flagged changes
		// recompute tiles.
		if (!mUpdatedTilesSinceOpen || event.includes(IMG_UPDATE_NEEDED_MASK)) {
			updateTiles();
		}
		mPaintStrategy.onViewChanged(event);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Tiles are recomputed when the layer is enabled, since updateTiles does nothing while
		// disabled.
		if (enabled) {
			updateTiles();
		}
	}
	
	public boolean getEmulateSingleTile() {
		return mEmulateSingleTile;
	}
	
	public void setEmulateSingleTile(boolean emulateSingleTile) {
		// Only stores the flag; it takes effect on the next updateTiles or handleLoading.
		this.mEmulateSingleTile = emulateSingleTile;
	}
	
	/**
	 * @return the scale factor applied to the tile size.
	 */
	protected float getTileScale() {
		// Scales both the tile width in pixels and the area each tile covers.
		return 1.0f;
	}
	
	private static class TileInfo {
		public String tileKey;
		public RectangleInt clipRect;
		public long lruTime;
		/**
		 * -1 until first drawn, then the fade start time, and 0 once the fade is over or skipped.
		 */
		public long fadeInStartTime;
		public AsyncHttpRequest request;
		/**
		 * Set when a request could not be dequeued; loadTile clears it.
		 */
		public boolean triedToObsolete;
		public int updateCounter;
		public Bitmap image;
		public Point topLeftSu;
		public Point bottomRightSu;
		public Point centerSu;
		public Point topLeftPix;
		public int zoom;
		/**
		 * Result of checkCoverage, read by canvas painting.
		 */
		public boolean covered;
		/**
		 * Only meaningful in single-tile mode: set by handleLoading when the tile belongs to the
		 * update that finished loading.
		 */
		public boolean locked;
		public ImageView imageView;
		
		public TileInfo(int tileX, int tileY, int zoom, String tileKey, long lruTime, int updateCounter, float tileScale) {
			this.fadeInStartTime = -1;
			this.request = null;
			this.image = null;
			this.covered = false;
			this.locked = false;
			this.zoom = zoom;
			this.tileKey = tileKey;
			this.lruTime = lruTime;
			this.updateCounter = updateCounter;
			// Tile row y is negated before conversion, so row y spans from -y to -y-1 times the
			// scale.
			this.topLeftSu = CoordUtil.tile2SmartUnit(new Point(tileScale * tileX, tileScale * -tileY), zoom);
			this.topLeftPix = CoordUtil.smartUnit2Pixel(topLeftSu, zoom, true);
			this.bottomRightSu = CoordUtil.tile2SmartUnit(new Point(tileScale * (tileX + 1), tileScale * (-tileY - 1)), zoom);
			this.centerSu = new Point((topLeftSu.getX() + bottomRightSu.getX()) / 2, (topLeftSu.getY() + bottomRightSu.getY()) / 2);
		}
		
		/**
		 * Squared distance is enough, since it only orders tiles.
		 */
		public double squareDistFrom(Point center) {
			final double dx = center.getX() - this.centerSu.getX();
			final double dy = center.getY() - this.centerSu.getY();
			return dx * dx + dy * dy;
		}
		
		/**
		 * Update the clip rect of the tile according to the given boundaries.
		 * @param left (inclusive)
		 * @param top (inclusive)
		 * @param right (exclusive)
		 * @param bottom (exclusive)
		 * @param width the tile width in pixels
		 * @return true, if the clip was changed.
		 */
		public boolean updateClip(int left, int top, int right, int bottom, int width) {
			// Computes the visible part in tile pixels. Example: tile at x 700, width 256, left
			// bound 760 gives l 60 and w 196; the right edge 956 is inside a bound of 1240, so w
			// stays 196.
			int leftInc = (int)this.topLeftPix.getX();
			int topInc = (int)this.topLeftPix.getY();
			int rightEx = leftInc + width;
			int bottomEx = topInc + width;
			
			// l and t are the offset, w and h the size of the clip rect
			int l = 0;
			int t = 0;
			int w = width;
			int h = width;
			boolean clip = false;

			if (leftInc < left) {
				l = left - leftInc;
				w = width - l;
				clip = true;
			}
			if (topInc < top) {
				t = top - topInc;
				h = width - t;
				clip = true;
			}
			if (rightEx > right) {
				w -= rightEx - right;
				clip = true;
			}
			if (bottomEx > bottom) {
				h -= bottomEx - bottom;
				clip = true;
			}
			
			if (clip) {
				// No visible part: the shared CLIP_ALL_RECT marks the tile as fully clipped.
				if (l >= width || t >= width || w <= 0 || h <= 0) {
					if (this.clipRect == CLIP_ALL_RECT)
						return false;
					
					this.clipRect = CLIP_ALL_RECT;
				} else {
					// An unchanged clip returns false so the strategy is not notified.
					if (this.clipRect != null && l == this.clipRect.x && t == this.clipRect.y &&
							w == this.clipRect.width && h == this.clipRect.height)
						return false;

					this.clipRect = new RectangleInt(l, t, w, h);
				}
				return true;
			}

			// Tile fully inside: clearing a previous clip counts as a change.
			if (this.clipRect == null)
				return false;
			
			this.clipRect = null;
			return true;
		}
		
		public static String calculateTileKey(int x, int y, int zoom, String mapVersion) {
			// The version in the key keeps tiles of different map versions apart.
			return x + "_" + y + "_" + zoom + "_" + mapVersion;
		}
	}
	
	protected interface PaintStrategy {
		public View createView(Context context);
		public void onTileLoaded(TileInfo tile);
		public void onTileClipChanged(TileInfo tile);
		public void onTileRemoved(TileInfo tile);
		public void bringTileToFront(TileInfo tile);
		public void onEmulateSingleTileChanged();
		public void onViewChanged(MapChangedEvent event);
		public void onMapVersionChange();
		public boolean paint(Canvas canvas);
	}
	
	/**
	 * Draws every loaded, uncovered tile onto the canvas on each paint; no view is created.
	 */
	protected class CanvasPaintStrategy implements PaintStrategy {
		@Override
		public View createView(Context context) {
			return null;
		}
		
		public boolean paint(Canvas canvas) {
			// Coverage is recomputed lazily, only when something invalidated it.
			if (!mCoverageUpToDate) {
				mCoverageUpToDate = true;
				checkCoverage();
			}
			
			boolean canvasInvalid = false;
			final MapView view = map.getVisibleView();
			final double zoom = view.getZoom();
			final Point pixCenter = view.getCenter();
			final double targetZoom = map.getTargetView().getZoom();
			// One matrix per tile zoom per frame, scaling that zoom to the visible zoom before the
			// view transform.
			final HashMap<Integer, Matrix> matrices = new HashMap<Integer, Matrix>();
			final long currentTime = System.currentTimeMillis();
			
			// Drawn back to front, so newer tiles paint over older ones.
			for (int i = tilesSorted.size() - 1; i >= 0; --i) {
				final TileInfo tile = tilesSorted.get(i);
				if (tile.image == null || tile.covered || (mEmulateSingleTile && !tile.locked))
					continue;
				
				final int tileZoom = tile.zoom;
				Matrix matrix = matrices.get(tileZoom);
				if (matrix == null) {
					final float scale = (float) (CoordUtil.getTileWidth(tileZoom) / CoordUtil.getTileWidth(zoom));
					matrix = new Matrix();
					matrix.postScale(scale, scale);
					matrix.postConcat(view.getToViewMatrix());
					matrices.put(tileZoom, matrix);
				}
				
				final boolean filter;
				Paint paint;
				// Filtered painting unless the map animates and filtering during animation is off.
				if (AbstractMapLayer.FILTER_DURING_ANIMATION || !map.inAnimation()) {
					filter = true;
					paint = FILTER_PAINT;
				} else {
					filter = false;
					paint = PLAIN_PAINT;
				}
				
				long fadeInStartTime = tile.fadeInStartTime;
				// A tile not yet faded in is drawn only once it is at the target zoom, and its
				// fade starts then.
				if (fadeInStartTime == -1) {
					// the fadeInStartTime has to be initially set to a value to identify
					// previously new tiles on further map updates - but only the tiles
					// of the target zoom may start with the fade-in animation
					if (tileZoom != targetZoom) {
						continue;
					}

					tile.fadeInStartTime = currentTime;
					fadeInStartTime = currentTime;
				}
				
				final long deltaTime = currentTime - fadeInStartTime;
				if (deltaTime < 0) {
					// in case the clock went backwards
					tile.fadeInStartTime = 0;
				} else if (deltaTime < NEW_TILE_FADE_IN_TIME) {
					paint = new Paint(filter ? Paint.FILTER_BITMAP_FLAG : 0);
					paint.setAlpha(((int)deltaTime) * 256 / NEW_TILE_FADE_IN_TIME);
					
					canvasInvalid = true;
				} else if (tile.fadeInStartTime != 0) {
					mCoverageUpToDate = false;
					tile.fadeInStartTime = 0;
				}
				
				// Offset of the tile from the visible center in tile-zoom pixels, applied before
				// the zoom matrix.
				final Point pixelCenter = CoordUtil.smartUnit2Pixel(pixCenter, tileZoom, true);
				final float x = (float)(tile.topLeftPix.getX() - pixelCenter.getX());
				final float y = (float)(tile.topLeftPix.getY() - pixelCenter.getY());
				final Matrix m = new Matrix(matrix);
				m.preTranslate(x, y);
				
				canvas.drawBitmap(tile.image, m, paint);
			}
			
			return canvasInvalid;
		}

		@Override
		public void onTileLoaded(TileInfo tile) {
			// In single-tile mode the repaint waits for onEmulateSingleTileChanged.
			if (map != null && enabled && !mEmulateSingleTile) {
				// Only update if something relevant has changed.
				onLayerNeedsRepaint();
			}
		}

		@Override
		public void onTileClipChanged(TileInfo tile) {
		}

		@Override
		public void onTileRemoved(TileInfo tile) {
		}

		@Override
		public void bringTileToFront(TileInfo tile) {
		}

		@Override
		public void onEmulateSingleTileChanged() {
			// Changes related to loading of tiles changed
			onLayerNeedsRepaint(); // TODO make sure no canvas was cached.
		}

		@Override
		public void onViewChanged(MapChangedEvent event) {
			// No need for specific handling. View repainted with every change.
		}
		
		@Override
		public void onMapVersionChange() {
			// Bitmaps changed
			onLayerNeedsRepaint();
		}
	}
	
	/**
	 * Places one ImageView per loaded tile in a container laid out in pixels of a reference zoom
	 * and center; most view changes only move, scale and rotate the container.
	 */
	protected class ImageViewPaintStrategy implements PaintStrategy {
		private static final int FULL_CONTAINER_UPDATE_NEEDED_MASK = 197;
		/**
		 * Reference frame captured by positionTiles(true); tile positions are relative to it.
		 */
		private Point mContainerTopLeftPix;
		private Point mContainerCenterSu;
		private double mContainerZoom;
		private double mContainerTileWidth;
		private AbsoluteLayout mContainer;

		@Override
		public View createView(Context context) {
			mContainer = new AbsoluteLayout(context);
			// TODO: allow smarter clipping so overscrolling tiles can still be displayed without drawing the whole map at once
			mContainer.setClipChildren(false);
			
			// Sets the reference frame and places tiles that already have views.
			positionTiles(true);
			
			return mContainer;
		}
		
		public boolean paint(Canvas canvas) {
			return false;
		}

		@Override
		public void onTileLoaded(TileInfo tile) {
			if (tile.imageView == null) {
				tile.imageView = new ImageView(getMap().getContext());
				mContainer.addView(tile.imageView);
			}
			
			updateTileBitmap(tile);
			
			// Single-tile mode swaps tiles without fading.
			if (!mEmulateSingleTile) {
				AlphaAnimation animation = new AlphaAnimation(0, 1);
				animation.setDuration(NEW_TILE_FADE_IN_TIME);
				
				tile.imageView.setAnimation(animation);
			}
			
			positionTile(tile);
		}

		@Override
		public void onTileClipChanged(TileInfo tile) {
			updateTileBitmap(tile);
			
			positionTile(tile);
		}

		@Override
		public void onTileRemoved(TileInfo tile) {
			if (tile.imageView != null) {
				mContainer.removeView(tile.imageView);
				// Detaches the bitmap so the view no longer holds it before it is recycled.
				tile.imageView.setImageBitmap(null);
				tile.imageView = null;
			}
		}

		@Override
		public void bringTileToFront(TileInfo tile) {
			if (tile.imageView != null)
				mContainer.bringChildToFront(tile.imageView);
		}

		@Override
		public void onEmulateSingleTileChanged() {
			// Changes related to loading of tiles changed
			for (TileInfo tile : tilesSorted) {
				updateTileBitmap(tile);
				positionTile(tile);
			}
		}

		@Override
		public void onViewChanged(MapChangedEvent event) {
			boolean fullUpdate = event.includes(FULL_CONTAINER_UPDATE_NEEDED_MASK);

			// Other flagged changes only move the container without resetting the reference frame.
			if (fullUpdate || event.includes(56))
				positionTiles(fullUpdate);
		}

		@Override
		public void onMapVersionChange() {
			// No need for specific handling as no caching is done.
		}
		
		protected void positionTiles(boolean all) {
			final int width = map.getWidth();
			final int height = map.getHeight();

			// Recomputes the reference frame from the target view and repositions every tile in
			// it.
			if (all) {
				mContainerCenterSu = map.getTargetView().getCenter();
				mContainerZoom = map.getTargetView().getZoom();
				final Point pixelCenter = CoordUtil.smartUnit2Pixel(mContainerCenterSu, mContainerZoom, true);
				mContainerTopLeftPix = new Point(pixelCenter.getX() - width / 2, pixelCenter.getY() - height / 2);
				mContainerTileWidth = CoordUtil.getTileWidth(mContainerZoom);
				
				for (TileInfo tile : tilesSorted) {
					positionTile(tile);
				}
			}
			
			final MapView view = map.getVisibleView();
			final double zoom = view.getZoom();
			// Ratio of the reference zoom tile width to the visible one, applied to the whole
			// container.
			float scale = (float) (mContainerTileWidth / CoordUtil.getTileWidth(zoom));
			double heading = view.getHeading();
			final Point centerInTile = view.getCenterInPixel();
			final Point centerPixel = CoordUtil.smartUnit2Pixel(mContainerCenterSu, zoom, true);
			// Offset between the reference center and the visible center, rotated by the heading
			// so it matches the rotated container.
			double x = centerPixel.getX() - centerInTile.getX();
			double y = centerPixel.getY() - centerInTile.getY();
			
			// rotate around center
			if (heading != 0) {
				double rotZ = Math.toRadians(heading);
				double cosZ = Math.cos(rotZ);
				double sinZ = Math.sin(rotZ);
				
				double newX = cosZ * x + sinZ * y;
				double newY = cosZ * y - sinZ * x;
				
				x = newX;
				y = newY;
			}
			
			// Apply border
			Insets border = map.getCoveredBorder();
			// Shifts by half the difference of the covered insets so the center lands in the
			// uncovered area.
			x += (border.getLeft() - border.getRight()) / 2;
			y += (border.getTop() - border.getBottom()) / 2;

			mContainer.setTranslationX((float)x);
			mContainer.setTranslationY((float)y);
			mContainer.setScaleX(scale);
			mContainer.setScaleY(scale);
			mContainer.setRotation((float) heading * -1);
		}
		
		protected void updateTileBitmap(TileInfo tile) {
			Bitmap bitmap;
			RectangleInt clipRect = tile.clipRect;
			// Unlocked tiles in single-tile mode and fully clipped tiles show nothing; a partial
			// clip gets a new sub-bitmap on each call.
			if (mEmulateSingleTile && !tile.locked) {
				bitmap = null;
			} else if (clipRect == null) {
				bitmap = tile.image;
			} else if (clipRect == CLIP_ALL_RECT) {
				bitmap = null;
			} else {
				bitmap = Bitmap.createBitmap(tile.image, clipRect.x, clipRect.y, clipRect.width, clipRect.height, null, false);
			}
			
			tile.imageView.setImageBitmap(bitmap);
		}
		
		protected void positionTile(TileInfo tile) {
			final ImageView view = tile.imageView;
			if (view == null)
				return;
			
			final Point tilePositionPixel = CoordUtil.smartUnit2Pixel(tile.topLeftSu, mContainerZoom, true);
			// Scales tiles of other zooms to the reference zoom, so they keep their place while a
			// new zoom loads.
			float scale = (float) (CoordUtil.getTileWidth(tile.zoom) / mContainerTileWidth);

			// TODO: Needed? Using fractional pixels may lead to better performance but problems with tiles not alligned already exist.
			float x = Math.round(tilePositionPixel.getX() - mContainerTopLeftPix.getX());
			float y = Math.round(tilePositionPixel.getY() - mContainerTopLeftPix.getY());
			
			final RectangleInt clipRect = tile.clipRect;
			// A clipped bitmap starts at the clip offset, so the view moves by that offset scaled
			// to the container.
			if (clipRect != null) {
				x += clipRect.x * scale;
				y += clipRect.y * scale;
			}
			
			view.setTranslationX(x);
			view.setTranslationY(y);
			// Pivot at the top-left, so scaling keeps the translated corner in place.
			view.setPivotX(0);
			view.setPivotY(0);
			view.setScaleX(scale);
			view.setScaleY(scale);
		}
	}
}
