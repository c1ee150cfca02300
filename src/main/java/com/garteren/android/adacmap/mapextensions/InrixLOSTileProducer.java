/*
 * Loads traffic images for visible map tiles and hands them to a vector layer as bitmap overlays
 * for each tile. Each tile is fetched as four quarter images one zoom level deeper, addressed by
 * quadkey, with at most three tiles loading at once. tilesChanged drives the work: it cancels
 * loads for tiles that left the foreground and starts new ones. Responses are collected in a
 * response processor, and once all four parts of a tile arrive they become overlays and the next
 * loads start. init must run before anything loads, and a generation counter raised on disable and
 * refresh keeps stale results from being installed.
 */
package com.garteren.android.adacmap.mapextensions;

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
import com.garteren.android.map.overlay.BitmapDataOverlay;
import com.garteren.android.map.overlay.Overlay;
import com.garteren.android.map.util.CoordUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Produces INRIX traffic image overlays for the map tiles
 */
public class InrixLOSTileProducer extends GLTextureLayer.AbstractTileProducer implements GLTextureLayer.OverlayProducer {
  /**
   * One tile being loaded: its image slot, plus the pending request and the received bytes for
   * each part index 0 to 3.
   */
  private static class LoadingTile {
    public GLTextureLayer.TileImageInfo image;
    public HashMap<Integer, AsyncHttpRequest> requests = new HashMap<Integer, AsyncHttpRequest>();
    public HashMap<Integer, byte[]> data = new HashMap<Integer, byte[]>();
  }
  
  public InrixLOSTileProducer(AsyncHttpClient httpClient, GLVectorLayer destinationLayer, int priority) {
    mHttpClient = httpClient;
    mDestinationLayer = destinationLayer;
    mPriority = priority;
  }
  
  public boolean isEnabled() {
    return mEnabled;
  }
  
  public void setEnabled(boolean enable) {
    if (mEnabled == enable)
      return;
    synchronized (this) {
      if (mTiles == null) {    // Not initialized yet; init registers later
        mEnabled = enable;
        return;
      }
      // Locks this and then the tile list, the same order the response processor uses, and the
      // flag changes under both locks.
      synchronized (mTiles) {
        mEnabled = enable;
        if (mProducerIndex < 0)    // It seems we are not initialized right now
          return;
        if (enable) {
          mLastRefreshTime = System.currentTimeMillis();
          mDestinationLayer.addOverlayProducer(this);
        } else {
          mDestinationLayer.removeOverlayProducer(this);
          // Disabling raises the generation and marks this producer's images obsolete, so loads
          // still in flight cannot install overlays afterwards. tilesChanged then cancels queued
          // loads because the flag is off.
          ++mGeneration;
          mPresenter.makeObsolete(mProducerIndex);
        }
        tilesChanged();
      }
    }
  }
  
  public void refresh() {
    synchronized (this) {
      if (mTiles == null)    // It seems we are not initialized right now
        return;
      synchronized (mTiles) {
        if (!mEnabled || mProducerIndex < 0)    // It seems we are not initialized right now
          return;
        mLastRefreshTime = System.currentTimeMillis();
        // Refresh drops the current overlays, invalidates in-flight results through the
        // generation, and reloads from scratch.
        mDestinationLayer.removeBackgroundOverlays(this);
        ++mGeneration;
        mPresenter.makeObsolete(mProducerIndex);
        tilesChanged();
      }
    }
  }
  
  /**
   * Returns the last refresh time of the INRIX tile data
   * @return Milliseconds since epoch
   */
  public long getLastRefreshTime() {
    return mLastRefreshTime;
  }
  
  @Override
  public void init(ArrayList<? extends GLTextureLayer.TileInfo> tiles, GLTextureLayer.TilePresenter presenter) {
    // Stores the shared tile list and presenter. If the producer was enabled before init,
    // registration with the layer happens here.
    mTiles = tiles;
    mPresenter = presenter;
    if (mEnabled) {
      mLastRefreshTime = System.currentTimeMillis();
      mDestinationLayer.addOverlayProducer(this);
    }
  }
  
  private void cancelLoadingTile(LoadingTile t) {
    // Dequeues every part request and removes the tile from the queue. Callers reset the image
    // state themselves if the tile should be loaded again.
    for (Integer key : t.requests.keySet())
      t.requests.get(key).dequeue();
    mNetworkQueue.remove(t);
  }
  
  private StringBuilder quadkey(int zoom, int partX, int partY) {
    StringBuilder q = new StringBuilder();
    // Emits one digit per zoom level, starting from the highest bit: a set x bit adds 1 and a set
    // y bit adds 2. For zoom 2, x=1, y=2 the digits are '2' then '1', giving "21".
    while (zoom > 0) {
      char digit = '0';
      int flag = 1 << (zoom - 1);
      if ((partX & flag) != 0)
        ++digit;
      if ((partY & flag) != 0)
        digit += 2;
      q.append(digit);
      --zoom;
    }
    return q;
  }
  
  private HttpUriRequest createHttpRequest(String uri) {
    HttpUriRequest httpRequest = new HttpGet(uri);
    httpRequest.addHeader("Accept-Encoding", "gzip");
    return httpRequest;
  }
  
  @Override
  public void tilesChanged() {
    // Cancel requests of tiles which are no longer relevant
    for (int i = mNetworkQueue.size() - 1; i >= 0; --i) {
      LoadingTile t = mNetworkQueue.get(i);
      if (t.image.displayState != GLTextureLayer.TileImageInfo.DisplayState.FOREGROUND || !mEnabled) {
        cancelLoadingTile(t);
        t.image.imageState = GLTextureLayer.TileImageInfo.ImageState.INITIAL;
      }
    }
    
    if (!mEnabled)
      return;
    // The cap counts tiles, not requests, so up to three tiles with four requests each can be
    // pending.
    if (mNetworkQueue.size() >= MAX_ACTIVE_REQUESTS)
      return;
    if (mProducerIndex < 0)
      return;
    String url = GlobalResources.getGlobalResources().getURLManager().getString("inrix-los-service");
    if (url == null)
      return;
    
    // Start loading the visible tiles
    for (GLTextureLayer.TileInfo tile : mTiles) {
      GLTextureLayer.TileImageInfo image = tile.images[mProducerIndex];
      if (image == null)
        break;
      if (image.displayState != GLTextureLayer.TileImageInfo.DisplayState.FOREGROUND)
        break;
      if (image.error)
        continue;
      if (image.imageState != GLTextureLayer.TileImageInfo.ImageState.INITIAL)
        continue;
      
      LoadingTile t = new LoadingTile();
      t.image = image;
      
      // Translate zoom level
      int frcLevelIndex = Math.min(Math.max(tile.stdZoom, 0), FRC_LEVELS_BY_ZOOM.length - 1);
      int penWidthIndex = Math.min(Math.max(tile.stdZoom, 0), PEN_WIDTH_BY_ZOOM.length - 1);
      String frcLevel = FRC_LEVELS_BY_ZOOM[frcLevelIndex];
      String penWidth = PEN_WIDTH_BY_ZOOM[penWidthIndex];
      
      // Create http requests, since we need four parts
      for (int i = 0; i < PARTS; ++i) {
        // Each part sits one zoom deeper at twice the tile coordinates plus its offsets. Tile x=5,
        // y=2 at zoom 3 has part 2 (offsets 1,0) at zoom 4, x=11, y=4, which gives quadkey "1211".
        HttpUriRequest httpRequest = createHttpRequest(url + "/" + quadkey(image.tileInfo.stdZoom + PART_ZOOM_OFFSET,
            image.tileInfo.stdX*PART_ZOOM_FACTOR + PART_X_OFFSETS[i],
            image.tileInfo.stdY*PART_ZOOM_FACTOR + PART_Y_OFFSETS[i]) +
            "?frclevel=" + frcLevel +
            "&penWidth=" + penWidth +
            "&opacity=90" +
            "&subscription-key=YOUR_SUBSCRIPTION_KEY");
        AsyncHttpRequest request = new AsyncHttpRequest(httpRequest, mResponseProcessor, mResponseHandler, mHandler);
        request.setPriority(AsyncHttpRequest.PRIO_LOW);
        mHttpClient.execute(request);
        // Marking the image as generating makes later passes skip it while its parts load.
        image.imageState = GLTextureLayer.TileImageInfo.ImageState.GENERATING_BITMAP;
        t.requests.put(i, request);
      }
      
      mNetworkQueue.add(t);
      if (mNetworkQueue.size() >= MAX_ACTIVE_REQUESTS)
        break;
    }
  }
  
  private void handleResponse(LoadingTile t, int generation) {
    // Create overlay from tile data
    ArrayList<Overlay> overlays = new ArrayList<Overlay>(PARTS);
    // Each part becomes a bitmap covering one quarter of the tile, since PART_SIZE/256 is one
    // half. Part 3 (offsets 1,1) spans from half the tile width to the full width on both axes.
    for (Integer key : t.data.keySet()) {
      overlays.add(new BitmapDataOverlay(
              new RectF(CoordUtil.TILE_WIDTH*PART_SIZE/256 * PART_X_OFFSETS[key],
                        CoordUtil.TILE_WIDTH*PART_SIZE/256 * PART_Y_OFFSETS[key],
                        CoordUtil.TILE_WIDTH*PART_SIZE/256 * (PART_X_OFFSETS[key] + 1),
                        CoordUtil.TILE_WIDTH*PART_SIZE/256 * (PART_Y_OFFSETS[key] + 1)),
                        t.data.get(key)));
    }
    // The generation passed in was read when the last part arrived. If a refresh or disable
    // happened since then, the overlays are dropped.
    synchronized (this) {
      if (generation != mGeneration)
        return;
      GLTextureLayer.TileInfo tile = t.image.tileInfo;
      mDestinationLayer.setOverlays(this, tile.stdZoom, tile.stdX, tile.stdY, overlays, mPriority);
    }
  }
  
  @Override
  public boolean isOpaque() {
    return false;
  }
  
  private AsyncHttpClient mHttpClient;
  private AsyncResponseProcessor mResponseProcessor = new AsyncResponseProcessor() {
    @Override
    public Object processResponse(AsyncHttpRequest req, HttpResponse response,
        InputStream contentInputStream, byte[] contentBuffer) throws Exception {
      // Finds the loading tile that owns this request. A request found in no tile, such as one
      // already cancelled, is ignored.
      LoadingTile tile = null;
      int generation;
      synchronized (InrixLOSTileProducer.this) {
        synchronized (mTiles) {
          // Search for request, handle request (or silently cancel if the result is already outdated)
          Integer requestIndex = null;
          for (LoadingTile t : mNetworkQueue) {
            requestIndex = null;
            for (Integer key : t.requests.keySet())
              if (t.requests.get(key) == req) {
                requestIndex = key;
                break;
              }
            if (requestIndex == null)
              continue;
            
            // A tile that has gone out of view is abandoned and the queue is refilled instead of
            // storing its data.
            if (t.image.displayState == GLTextureLayer.TileImageInfo.DisplayState.GONE) {
              cancelLoadingTile(t);
              InrixLOSTileProducer.this.tilesChanged();
              return null;
            }
            
            byte[] data;
            // The body is read from the stream when the client supplied no buffer.
            if (contentBuffer == null)
              data = IOUtils.toByteArray(contentInputStream);
            else
              data = contentBuffer;
          
            t.data.put(requestIndex, data);
            // Only the fourth stored part completes the tile; earlier parts return right after
            // being stored.
            if (t.data.size() == PARTS) {
              tile = t;
              break;
            }
            
            return null;
          }
          generation = mGeneration;
        }
      }
      // Overlays are installed outside both locks. Then the finished tile leaves the queue and
      // tilesChanged starts the next loads.
      if (tile != null) {
        InrixLOSTileProducer.this.handleResponse(tile, generation);
        synchronized (mTiles) {
          mNetworkQueue.remove(tile);
          InrixLOSTileProducer.this.tilesChanged();
        }
      }
      return null;
    }
  };
  private AsyncResponseHandler mResponseHandler = new AsyncResponseHandler() {
    @Override
    public void handleError(AsyncHttpRequest req, Exception ex) throws Exception {
      // A failing part cancels the whole tile and flags its image as errored, so tilesChanged
      // skips it instead of retrying.
      synchronized (mTiles) {
        for (LoadingTile t : mNetworkQueue) {
          Integer requestIndex = null;
          for (Integer key : t.requests.keySet())
            if (t.requests.get(key) == req) {
              requestIndex = key;
              break;
            }
          if (requestIndex == null)
            continue;
          
          cancelLoadingTile(t);
          t.image.imageState = GLTextureLayer.TileImageInfo.ImageState.INITIAL;
          t.image.error = true;
          tilesChanged();
          break;
        }
      }
    }
    @Override
    public void handleResponse(AsyncHttpRequest req, HttpResponse response,
        Object o) throws Exception {
      // Responses are processed in mResponseProcessor
    }
  };
  private GLVectorLayer mDestinationLayer;
  private ArrayList<LoadingTile> mNetworkQueue = new ArrayList<LoadingTile>();
  /**
   * Handler on the main looper, given to each request.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());
  private int mPriority;
  private ArrayList<? extends GLTextureLayer.TileInfo> mTiles;
  private GLTextureLayer.TilePresenter mPresenter;
  private boolean mEnabled = false;
  /**
   * Raised on disable and refresh to mark the results of earlier loads as stale.
   */
  private int mGeneration = 0;
  private long mLastRefreshTime = 0;
  
  private static final int PARTS = 4;
  private static final float PART_SIZE = 128;
  /**
   * Part index i uses the offsets at position i of both arrays, and i is also the key in a tile's
   * requests and data maps.
   */
  private static final int[] PART_X_OFFSETS = new int[] { 0, 0, 1, 1 };
  private static final int[] PART_Y_OFFSETS = new int[] { 0, 1, 0, 1 };
  /**
   * Indexed by the clamped standard zoom and sent as the frclevel parameter, with longer lists at
   * higher zooms.
   */
  private static final String[] FRC_LEVELS_BY_ZOOM = new String[] {
     "1", "1", "1", "1", "1", "1", "1",
     "1", "1", "1", "1,2", "1,2",
     "1,2,3", "1,2,3", "1,2,3,4", "1,2,3,4",
     "1,2,3,4,5", "1,2,3,4,5", "1,2,3,4,5", "1,2,3,4,5"
  };
  /**
   * Indexed the same way and sent as penWidth.
   */
  private static final String[] PEN_WIDTH_BY_ZOOM = new String[] {
    "6", "6", "6", "6", "6", "8", "9",
    "13", "18", "18", "18", "22",
    "27", "27", "31", "36",
    "45", "49", "99", "99"
  };
  private static final int MAX_ACTIVE_REQUESTS = 3;
  private static final int PART_ZOOM_OFFSET = 1;
  private static final int PART_ZOOM_FACTOR = 2;
}
