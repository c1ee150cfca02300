/*
 * Fetches line data for each visible map tile from the URL registered as "los-service", turns each
 * returned polyline into colored LineOverlay strokes in the tile's pixel space, and hands them per
 * tile to a GLVectorLayer instead of drawing a bitmap. tilesChanged issues GET requests for
 * foreground tiles, keeping at most MAX_ACTIVE_REQUESTS in mNetworkQueue. mResponseProcessor
 * decodes each reply and passes it to handleResponse, then, like handleError, calls tilesChanged
 * again to fill the freed slot. mGeneration is bumped on refresh and on disable so that replies
 * finishing later are dropped. Locks are taken in the order this, then mTiles.
 */
package com.garteren.android.adacmap.mapextensions;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;
import com.garteren.android.map.layer.GLTextureLayer;
import com.garteren.android.map.layer.GLVectorLayer;
import com.garteren.android.map.overlay.LineOverlay;
import com.garteren.android.map.overlay.Overlay;
import com.garteren.android.map.util.CoordUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class LOSTileProducer extends GLTextureLayer.AbstractTileProducer implements GLTextureLayer.OverlayProducer {
	
	/**
	 * Cap on mNetworkQueue; tilesChanged stops issuing requests once this many are outstanding.
	 */
	private static final int MAX_ACTIVE_REQUESTS = 3;
	
	/**
	 * Indexed by a line's "s" value plus one after clamping in handleResponse, so index 0 serves
	 * values of -1 or less and the last entry serves 5 or more or a missing value.
	 */
	private static final int[] LOS_COLORS = {
		0xCC000000,
		0xCC129C12,
		0xCCFFF600,
		0xCCFF6600,
		0xCCBD1509,
		0xCCBD1509,
		0xCC00FFFF,
	};
	
	/**
	 * Stroke width and sideways offset in pixels for a 256-pixel tile, indexed by zoom 0 to 19,
	 * with higher zooms using the last entry; both are rescaled by TILE_WIDTH / 256.
	 */
	private static final float[] LOS_WIDTHS = { 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 2, 3, 4, 4, 4, 5, 6, 6, 7, 8, 10, 11, 12, 12 };
	private static final float[] LOS_DISPLACEMENTS = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.5f, 2.5f, 4f, 4f, 4f, 5f, 6f, 6f, 7f, 8f, 9f, 10f, 11f, 12f };
	
	/**
	 * May be set before init, and init then registers the overlay producer if it is already true.
	 */
	private boolean mEnabled = false;
	private int mPriority;
	/**
	 * Incremented by refresh and by disabling; a reply publishes overlays only if this still
	 * matches the value read when its processing began.
	 */
	private int mGeneration = 0;
	private long mLastRefreshTime = 0;
	
	/**
	 * Tile list handed over in init, also used as the lock around mNetworkQueue and the tiles'
	 * image state.
	 */
	private ArrayList<? extends GLTextureLayer.TileInfo> mTiles;
	private GLTextureLayer.TilePresenter mPresenter;
	
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private AsyncHttpClient mHttpClient;
	/**
	 * Requests issued and not yet finished, failed or dequeued; each carries its TileImageInfo as
	 * user data.
	 */
	private ArrayList<AsyncHttpRequest> mNetworkQueue = new ArrayList<AsyncHttpRequest>();
	private GLVectorLayer mDestinationLayer;
	
	public LOSTileProducer(AsyncHttpClient httpClient, GLVectorLayer destinationLayer, int priority) {
		mHttpClient = httpClient;
		mDestinationLayer = destinationLayer;
		mPriority = priority;
	}
	
	@Override
	public boolean isOpaque() {
		return false;
	}
	
	public boolean isEnabled() {
		return mEnabled;
	}
	
	public void setEnabled(boolean enabled) {
		// Compares before locking, so setting the current value does nothing. Disabling
		// unregisters the producer, bumps mGeneration so replies in flight are ignored, and lets
		// tilesChanged dequeue every pending request that is not executing.
		if (mEnabled != enabled) {
			synchronized (this) {
				synchronized (mTiles) {
					mEnabled = enabled;
					if (mProducerIndex < 0) {
						// not initialized yet
						return;
					}
					if (mEnabled) {
						mLastRefreshTime = System.currentTimeMillis();
						mDestinationLayer.addOverlayProducer(this);
					} else {
						mDestinationLayer.removeOverlayProducer(this);
						mGeneration++;
						mPresenter.makeObsolete(mProducerIndex);
					}
					tilesChanged();
				}
			}
		}
	}
	
	/**
	 * Drops this producer's background overlays, bumps mGeneration so replies already in flight
	 * are ignored, marks its images obsolete and then calls tilesChanged.
	 */
	public void refresh() {
		synchronized (this) {
			synchronized (mTiles) {
				if (!mEnabled || mProducerIndex < 0) {
					// disabled or not initialized yet
					return;
				}
				mLastRefreshTime = System.currentTimeMillis();
				mDestinationLayer.removeBackgroundOverlays(this);
				mGeneration++;
				mPresenter.makeObsolete(mProducerIndex);
				tilesChanged();
			}
		}
	}
	
	/**
	 * Time of the last enable, refresh or init while enabled, in milliseconds since the epoch.
	 */
	public long getLastRefreshTime() {
		return mLastRefreshTime;
	}

	/**
	 * Stores the tiles and presenter; it has to run before setEnabled or refresh take their locks,
	 * since both synchronize on mTiles.
	 */
	@Override
	public void init(ArrayList<? extends GLTextureLayer.TileInfo> tiles, GLTextureLayer.TilePresenter presenter) {
		mTiles = tiles;
		mPresenter = presenter;
		
		if (mEnabled) {
			mLastRefreshTime = System.currentTimeMillis();
			mDestinationLayer.addOverlayProducer(this);
		}
	}

	/**
	 * Callers in this class all hold the mTiles lock when they call it. It first drops requests
	 * that are no longer needed, then requests INITIAL foreground tiles until the queue reaches
	 * the cap.
	 */
	@Override
	public void tilesChanged() {
		// drop queued requests for tiles that are no longer in the foreground
		for (int i = this.mNetworkQueue.size() - 1; i >= 0; i--) {
			// Iterating from the end keeps the indices of unvisited entries valid when remove(i)
			// shifts the list.
			AsyncHttpRequest request = this.mNetworkQueue.get(i);
			GLTextureLayer.TileImageInfo tii = (GLTextureLayer.TileImageInfo)request.getUserData();
			if (tii.displayState != GLTextureLayer.TileImageInfo.DisplayState.FOREGROUND || !this.mEnabled) {
				if (request.dequeue()) {
					// if it was not executing, now it's safe to remove it
					this.mNetworkQueue.remove(i);
					// Back to INITIAL so a later pass can request this tile again.
					tii.imageState = GLTextureLayer.TileImageInfo.ImageState.INITIAL;
				}
			}
		}
		
		if (!this.mEnabled) {
			// stop here if the layer is disabled
			return;
		}
		
		// don't schedule more network requests if there are already too many in mNetworkQueue
		if (this.mNetworkQueue.size() >= MAX_ACTIVE_REQUESTS) {
			return;
		}
		
		if (this.mProducerIndex < 0) {
			// producer not registered yet
			return;
		}
		
		// Without a configured service URL nothing is requested and the tiles stay INITIAL.
		String javaBackend = GlobalResources.getGlobalResources().getURLManager().getString("los-service");
		if (javaBackend == null) {
			return;
		}
		
		// Tiles after the first one that has no image slot for this producer or is not in the
		// foreground are not looked at in this pass.
		for (GLTextureLayer.TileInfo ti: this.mTiles) {
			GLTextureLayer.TileImageInfo tii = ti.images[this.mProducerIndex];
			if (tii == null) {
				break;
			}
			if (tii.displayState != GLTextureLayer.TileImageInfo.DisplayState.FOREGROUND) {
				break;
			}
			if (tii.error) {
				continue;
			}
			if (tii.imageState != GLTextureLayer.TileImageInfo.ImageState.INITIAL) {
				continue;
			}
			
			// For zoom 12, X 2200 and Y 1343, the service URL gets
			// ?POITypes=LOS&Zoom=12&X=2200&Y=1343 appended.
			HttpUriRequest req = createHttpRequest(javaBackend + "?POITypes=LOS" + "&Zoom=" + tii.tileInfo.stdZoom + "&X=" + tii.tileInfo.stdX + "&Y=" + tii.tileInfo.stdY);
			AsyncHttpRequest asyncReq = new AsyncHttpRequest(req, this.mResponseProcessor, this.mResponseHandler, this.mHandler);
			asyncReq.setPriority(AsyncHttpRequest.PRIO_LOW);
			asyncReq.setUserData(tii);
			this.mHttpClient.execute(asyncReq);
			// marks the tile as requested
			tii.imageState = GLTextureLayer.TileImageInfo.ImageState.GENERATING_BITMAP;
			
			this.mNetworkQueue.add(asyncReq);
			
			if (this.mNetworkQueue.size() >= MAX_ACTIVE_REQUESTS) {
				break;
			}
		}
	}
	
	private HttpUriRequest createHttpRequest(String url) {
		HttpGet req = new HttpGet(url);
		req.addHeader("Accept-Encoding", "gzip");
		return req;
	}
	
	/**
	 * Does all reply handling, which leaves mResponseHandler.handleResponse empty. Tile info and
	 * mGeneration are read under the locks, while decoding and overlay building run outside them;
	 * the request leaves mNetworkQueue only afterwards, so it still counts toward the cap during
	 * parsing. The tile's imageState stays GENERATING_BITMAP, so tilesChanged does not request it
	 * again while that holds.
	 */
	private AsyncResponseProcessor mResponseProcessor = new AsyncResponseProcessor() {
		@Override
		public Object processResponse(AsyncHttpRequest asyncRequest, HttpResponse httpResponse, InputStream content, byte[] contentBytes) throws Exception {
			GLTextureLayer.TileInfo ti;
			int generation;
			
			synchronized (LOSTileProducer.this) {
				synchronized (LOSTileProducer.this.mTiles) {
					GLTextureLayer.TileImageInfo tii = (GLTextureLayer.TileImageInfo)asyncRequest.getUserData();
					if (tii.displayState == GLTextureLayer.TileImageInfo.DisplayState.GONE) {
						// the tile was discarded in the meantime
						LOSTileProducer.this.mNetworkQueue.remove(asyncRequest);
						LOSTileProducer.this.tilesChanged();
						return null;
					}
					ti = tii.tileInfo;
				}
				
				// Read before parsing, so a refresh or disable during parsing makes handleResponse
				// discard this result.
				generation = LOSTileProducer.this.mGeneration;
			}
			
			String json;
			// Uses contentBytes when present and otherwise reads the stream, decoding either as
			// UTF-8.
			if (contentBytes != null) {
				json = new String(contentBytes, 0, contentBytes.length, "UTF-8");
			} else {
				json = IOUtils.toString(content, "UTF-8");
			}
			
			JSONObject jsonObject = new JSONObject(json);
			
			handleResponse(ti, jsonObject, generation);
			
			synchronized (LOSTileProducer.this.mTiles) {
				LOSTileProducer.this.mNetworkQueue.remove(asyncRequest);
				LOSTileProducer.this.tilesChanged();
			}
			
			return null;
		}
	};
	
	private AsyncResponseHandler mResponseHandler = new AsyncResponseHandler() {
		@Override
		public void handleResponse(AsyncHttpRequest request, HttpResponse response, Object processedResponse) throws Exception {
			// all work is done in mResponseProcessor
		}
		
		// Acts only if the request is still queued, so a request that tilesChanged already
		// dequeued is left alone. The error flag makes tilesChanged skip the tile while it is set,
		// and the call frees the slot for another tile.
		@Override
		public void handleError(AsyncHttpRequest request, Exception ex) throws Exception {
			synchronized (LOSTileProducer.this.mTiles) {
				if (LOSTileProducer.this.mNetworkQueue.remove(request)) {
					GLTextureLayer.TileImageInfo tii = (GLTextureLayer.TileImageInfo)request.getUserData();
					tii.imageState = GLTextureLayer.TileImageInfo.ImageState.INITIAL;
					tii.error = true;
					
					LOSTileProducer.this.tilesChanged();
				}
			}
		}
	};
	
	/**
	 * Expects {"result":[{"Lines":[{"c":[x0,y0,x1,y1,...],"s":type},...]}]}; a missing level
	 * returns without publishing anything. Each line that keeps at least two points after
	 * filtering and offsetting, and whose padded bounds touch the tile, becomes one LineOverlay.
	 */
	private void handleResponse(GLTextureLayer.TileInfo ti, JSONObject jsonObject, int generation) {
		JSONArray globalResult = jsonObject.optJSONArray("result");
		if (globalResult == null) {
			return;
		}
		
		JSONObject firstResult = globalResult.optJSONObject(0);
		if (firstResult == null) {
			return;
		}
		
		JSONArray lines = firstResult.optJSONArray("Lines");
		if (lines == null) {
			return;
		}
		
		int linesLen = lines.length();
		
		// scale and offsets from the service's coordinates to pixels within this tile
		double n = Math.pow(2, ti.stdZoom);
		// lj is pixels per world unit at this zoom, since the world spans n tiles; t scales the
		// service's coordinates, and k0 and k1 move the origin to this tile's top-left corner,
		// with the service's y axis flipped through the minus signs.
		double lj = CoordUtil.TILE_WIDTH * n / CoordUtil.WORLD_WIDTH_SU;
		double t = lj / CoordUtil.SMART_UNIT;
		double ff = CoordUtil.SMART_OFFSET * t;
		double k0 = -CoordUtil.WORLD_LEFT_TOP_SU.x * lj - (double) ti.stdX * CoordUtil.TILE_WIDTH + ff;
		double k1 = CoordUtil.WORLD_LEFT_TOP_SU.y * lj - (double) ti.stdY * CoordUtil.TILE_WIDTH - ff;
		
		// Inner segments shorter than one pixel of a 256-pixel tile are dropped; with a TILE_WIDTH
		// of 512, sizeF is 2 and the squared limit is 4.
		float sizeF = CoordUtil.TILE_WIDTH / 256.0f;
		float minSegmentLengthSqr = sizeF * sizeF; // squared minimum segment length
		
		int colorsCount = LOS_COLORS.length;
		int widthsCount = LOS_WIDTHS.length;
		
		// One paint per line kind and type, created on first use and shared by every such line in
		// this reply.
		Paint[] paintsMain = new Paint[colorsCount];
		Paint[] paintsOnes = new Paint[colorsCount];
		Paint[] paintsZeros = new Paint[colorsCount];
		
		// For example, zoom 8 gives width 4 and displacement 4, and zoom 22 uses index 19 (12 and
		// 12), before scaling by TILE_WIDTH / 256.
		int widthIndex = Math.max(ti.stdZoom, 0);
		if (widthIndex >= widthsCount) {
			widthIndex = widthsCount - 1;
		}
		float lineWidth = LOS_WIDTHS[widthIndex] * CoordUtil.TILE_WIDTH / 256;
		float displacement = LOS_DISPLACEMENTS[widthIndex] * CoordUtil.TILE_WIDTH / 256;
		
		ArrayList<Overlay> layerOverlays = new ArrayList<Overlay>(linesLen);
		
		for (int i = 0; i < linesLen; i++) {
			JSONObject line = lines.optJSONObject(i);
			if (line == null) {
				continue;
			}
			
			JSONArray coords = line.optJSONArray("c");
			if (coords == null) {
				continue;
			}
			
			// Coordinates are flat x, y pairs, so an odd trailing value is ignored.
			int coordsLen = coords.length() / 2;
			if (coordsLen < 2) {
				continue;
			}
			
			int skip; // number of leading flag coordinate pairs to skip
			float lineDspl; // displacement from the original line
			float lineWdth; // line width
			Paint[] paints; // paints to use for this type of line
			
			// A first pair of exactly (1, 1) or (0, 0) selects a thinner, less offset kind with
			// its own paints and is not drawn. With lineWidth 4 and displacement 4, a (0, 0) line
			// gets width 2 and offset 2.4. Missing or non-numeric values read as 0 and so count as
			// the (0, 0) flag.
			double flag0 = coords.optDouble(0, 0);
			double flag1 = coords.optDouble(1, 0);
			if (flag0 == 1 && flag1 == 1) {
				skip = 1;
				coordsLen--;
				lineDspl = displacement * 0.8f;
				lineWdth = lineWidth * 0.9f;
				paints = paintsOnes;
			} else if (flag0 == 0 && flag1 == 0) {
				skip = 1;
				coordsLen--;
				lineDspl = displacement * 0.6f;
				lineWdth = lineWidth * 0.5f;
				paints = paintsZeros;
			} else {
				skip = 0;
				lineDspl = displacement;
				lineWdth = lineWidth;
				paints = paintsMain;
			}
			
			// Dropping the flag pair can leave fewer than two points.
			if (coordsLen < 2) {
				continue;
			}
			
			float[] xs = new float[coordsLen];
			float[] ys = new float[coordsLen];
			
			int pointCount = 0;
			float minX = 0, minY = 0, maxX = 0, maxY = 0;
			float prevX = 0, prevY = 0; // previous point, displaced before it is stored
			float prevNormalX = 0, prevNormalY = 0; // normal vector of the previous segment
			float newX, newY; // new point
			
			boolean hasPrev; // whether the previous point is stored in this step
			float segmentDX, segmentDY;
			float distanceSqr;
			float thresholdSqr;
			
			// Each step stores the previous point rather than the new one, because a vertex's
			// offset needs the normal of the segment leaving it; the extra step at j == coordsLen
			// stores the last kept point. With offset 4, points (0,0) and (10,0) give normal
			// (0,1), so they are stored as (0,4) and (10,4).
			for (int j = 0; j <= coordsLen; j++) {
				int c = (j + skip) * 2;
				if (j == coordsLen) {
					newX = prevX;
					newY = prevY;
					// If every segment was filtered, not even the first point was stored, and the
					// line is dropped below.
					if (pointCount <= 0) {
						hasPrev = false;
					} else {
						// the last point is displaced along the last segment's normal
						prevY += prevNormalY * lineDspl;
						prevX += prevNormalX * lineDspl;
						hasPrev = true;
					}
				} else {
					newX = (float)(coords.optDouble(c, 0) * t + k0);
					newY = (float)(-coords.optDouble(c + 1, 0) * t + k1);
					
					if (j == 0) {
						// first coord -- nothing to store yet
						hasPrev = false;
					} else {
						segmentDX = newX - prevX;
						segmentDY = newY - prevY;
						distanceSqr = segmentDX * segmentDX + segmentDY * segmentDY;
						
						// End segments drop only near-duplicate points, so a line's ends survive
						// unless they almost coincide with their neighbour.
						if (j == 1 || j == coordsLen - 1) {
							// first or last line segments
							thresholdSqr = 0.1f;
						} else {
							thresholdSqr = minSegmentLengthSqr;
						}
						
						// A filtered point leaves prevX and prevY unchanged, so the next
						// distance is measured from the last kept point.
						if (distanceSqr < thresholdSqr) {
							// pixel filter
							continue;
						}
						
						// With no offset the normals stay zero, so the last point is also stored
						// unshifted.
						if (lineDspl != 0) {
							// current segment's N vector
							float dist = (float)Math.sqrt(distanceSqr);
							float dX = -segmentDY / dist;
							float dY = segmentDX / dist;
							
							// N vector for the vertex: sum of the previous and
							// current N vectors, normalized if possible
							float vertexX = prevNormalX + dX;
							float vertexY = prevNormalY + dY;
							float vertexNormalLength = (float)Math.sqrt(vertexX * vertexX + vertexY * vertexY);
							// The normals sum to zero where the line doubles back, and that vertex
							// is then not shifted. At the first point prevNormalX and prevNormalY are
							// zero, so that point moves along the first segment's normal only.
							if (vertexNormalLength != 0) {
								vertexX /= vertexNormalLength;
								vertexY /= vertexNormalLength;
							}
							
							prevX += vertexX * lineDspl;
							prevY += vertexY * lineDspl;
							
							prevNormalX = dX;
							prevNormalY = dY;
						}
						hasPrev = true;
					}
				}
				
				if (hasPrev) {
					// bounding box of the stored points
					if (pointCount == 0) {
						minX = maxX = prevX;
						minY = maxY = prevY;
					} else {
						if (prevX < minX) {
							minX = prevX;
						} else if (prevX > maxX) {
							maxX = prevX;
						}
						if (prevY < minY) {
							minY = prevY;
						} else if (prevY > maxY) {
							maxY = prevY;
						}
					}
					
					xs[pointCount] = prevX;
					ys[pointCount] = prevY;
					pointCount++;
				}
				
				prevX = newX;
				prevY = newY;
			}
			
			if (pointCount < 2) {
				continue;
			}
			
			// Padding by half the stroke keeps lines that lie just outside the tile but whose
			// stroke reaches into it.
			float halfLineWidth = lineWdth / 2f;
			RectF bounds = new RectF(minX - halfLineWidth, minY - halfLineWidth, maxX + halfLineWidth, maxY + halfLineWidth);
			if (!bounds.intersects(0, 0, CoordUtil.TILE_WIDTH, CoordUtil.TILE_WIDTH)) {
				continue;
			}
			
			// Clamps "s" to -1..5 and shifts it to an index of 0..6. A missing "s" reads as
			// Integer.MAX_VALUE and gets the last color; s = 2 gives index 3.
			int type = Math.max(line.optInt("s", Integer.MAX_VALUE), -1);
			if (type >= colorsCount - 1) {
				type = colorsCount - 2;
			}
			type += 1;
			
			Paint paint = paints[type];
			if (paint == null) {
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(LOS_COLORS[type]);
				// Width is set once per paint; all lines sharing an array have the same lineWdth
				// within this reply.
				paint.setStrokeWidth(lineWdth);
				paints[type] = paint;
			}
			
			layerOverlays.add(new LineOverlay(bounds, paint, null, xs, ys, 0, pointCount, 0));
		}
		
		// Publishes only if no refresh or disable bumped mGeneration since processing began; a
		// reply whose lines were all filtered out still publishes an empty list.
		synchronized (LOSTileProducer.this) {
			if (generation == LOSTileProducer.this.mGeneration) {
				this.mDestinationLayer.setOverlays(this, ti.stdZoom, ti.stdX, ti.stdY, layerOverlays, mPriority);
			}
		}
	}
}
