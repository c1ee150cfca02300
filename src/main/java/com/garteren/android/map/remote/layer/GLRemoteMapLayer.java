/*
 * Turns one loaded map bitmap, rendered around a center point at a single zoom, into bitmaps for
 * individual tiles handed to a texture presenter. onImageLoaded stores the bitmap with its center
 * and zoom, then calls tilesChanged, which starts cropping jobs for tiles whose slot at this
 * producer's index is still INITIAL. Each job crops through getBitmap on a thread pool and gives
 * the result to the presenter. The stored bitmap, center, zoom and image states are changed under
 * the lock on the tile list, so init must run before any image arrives.
 */
package com.garteren.android.map.remote.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.GLTextureLayer.ManagedBitmap;
import com.garteren.android.map.layer.GLTextureLayer.TileImageInfo;
import com.garteren.android.map.layer.GLTextureLayer.TileInfo;
import com.garteren.android.map.layer.GLTextureLayer.TilePresenter;
import com.garteren.android.map.layer.GLTextureLayer.TileProducer;
import com.garteren.android.map.remote.io.RequestBuilder;
import com.garteren.android.map.util.CoordUtil;

import java.util.ArrayList;

public class GLRemoteMapLayer extends RemoteMapLayer implements TileProducer {

    /**
     * Cap on jobs in flight plus produced images still in HAVE_BITMAP state; tilesChanged starts
     * nothing once their sum reaches it.
     */
    private static final int MAX_ACTIVE_IMAGES = 3;

    private ArrayList<? extends TileInfo> mTiles;
    private TilePresenter mPresenter;
    /**
     * Slot of this producer in each tile's images array; a negative value makes tilesChanged and
     * onImageLoaded return early.
     */
    private int mProducerIndex;
    
    private boolean mApplyZoomTranslucency = true;
    
    /**
     * Last loaded map bitmap, with the center and zoom it was rendered for; replaced and recycled
     * in onImageLoaded.
     */
    private ManagedBitmap mBitmap;
    private Point mBitmapCenter;
    private int mBitmapZoom;
    /**
     * Posting through the main looper means each AsyncTask is created and started from the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Jobs posted but not finished; raised when a job is posted and lowered on every exit path of
     * the worker.
     */
    private int mActiveCount;
    
    private ArrayList<TileImageInfo> mProducedBitmaps = new ArrayList<TileImageInfo>();
    
    private static final Paint mmBitmapPaint = new Paint();
    
    
    
    public GLRemoteMapLayer(RequestBuilder builder, AsyncHttpClient httpClient) {
        super(builder, httpClient);
    }

    
    @Override
    public void setMap(LayeredMap map) {
        super.setMap(map);
    }

    @Override
    public void setProducerIndex(int producerIndex) {
        mProducerIndex = producerIndex;
    }

    @Override
    public int getProducerIndex() {
        return mProducerIndex;
    }

    @Override
    public boolean isOpaque() {
        // loaded bitmaps are transparent
        return false;
    }
    
    @Override
    public boolean shouldApplyZoomTranslucency() {
        return mApplyZoomTranslucency;
    }

    /** Hint for the presenter if he should apply the zoom translucency effect. By default, this
      * is true.
      * @param applyZoomTranslucency 
     */
    public void applyZoomTranslucency(boolean applyZoomTranslucency) {
        mApplyZoomTranslucency = applyZoomTranslucency;
    }
    
    @Override
    public void init(ArrayList<? extends TileInfo> tiles, TilePresenter presenter) {
        mTiles = tiles;
        mPresenter = presenter;
    }

    @Override
    public void tilesChanged() {
        // Drop entries the presenter has moved out of HAVE_BITMAP, walking backwards so removals
        // do not shift indices still to visit. For example, one entry left plus mActiveCount 2
        // gives 3, so nothing new starts.
        int backgroundJobs = mProducedBitmaps.size();
        for (int i = backgroundJobs-1; i >= 0; --i) {
            TileImageInfo info = mProducedBitmaps.get(i);
            if (info.imageState != TileImageInfo.ImageState.HAVE_BITMAP) {
                mProducedBitmaps.remove(i);
                --backgroundJobs;
            }
        }
        if (mActiveCount + backgroundJobs >= MAX_ACTIVE_IMAGES) {
            return;
        }
        ManagedBitmap rootBitmap = mBitmap;
        if (rootBitmap == null) {
            return;
        }

        final int producerIndex = mProducerIndex;
        if (producerIndex < 0) {
            return;
        }
        
        // The scan stops at the first tile whose slot is empty, not in the foreground, or at
        // another zoom than the loaded bitmap, so only the leading run of such tiles is served;
        // tiles with an error are skipped.
        for (final TileInfo tileInfo : mTiles) {
            final TileImageInfo image = tileInfo.images[producerIndex];
            if (image == null || image.displayState != TileImageInfo.DisplayState.FOREGROUND) {
                break;
            }
            if (image.tileInfo.zoom != mBitmapZoom) {
                break;
            }
            if (image.error) {
                continue;
            }
            if (image.imageState == TileImageInfo.ImageState.INITIAL) {
                // Set before the job runs so another call to tilesChanged does not post a second
                // job for this image.
                image.imageState = TileImageInfo.ImageState.GENERATING_BITMAP;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AsyncTask<TileImageInfo, Void, Void>() {
                            @Override
                            protected Void doInBackground(TileImageInfo... params) {
                                // Runs in a worker thread. We create the bitmap for this image
                                // by cropping the loaded map bitmap.
                                TileImageInfo info = params[0];
                                TileInfo tileInfo;
                                ManagedBitmap rootBitmap;
                                Point newCenter;
                                // The tile may have gone, or a bitmap at another zoom may have
                                // arrived, since posting; resetting to INITIAL and calling
                                // tilesChanged lets the slot be tried again once this job no
                                // longer counts.
                                synchronized (mTiles) {
                                    if (info.displayState == TileImageInfo.DisplayState.GONE
                                            || info.tileInfo.zoom != mBitmapZoom) {
                                        info.imageState = TileImageInfo.ImageState.INITIAL;
                                        --mActiveCount;
                                        tilesChanged();
                                        return null;
                                    }
                                    tileInfo = info.tileInfo;
                                    rootBitmap = mBitmap;
                                    // The retain here and the recycle after the crop bracket the
                                    // use of rootBitmap outside the lock, where onImageLoaded may
                                    // recycle mBitmap.
                                    rootBitmap.retain();
                                    newCenter = mBitmapCenter;
                                }
                                ManagedBitmap image = getBitmap(rootBitmap.getBitmap(), newCenter, tileInfo.stdZoom, tileInfo.stdX, tileInfo.stdY);
                                synchronized (mTiles) {
                                    rootBitmap.recycle();
                                    // Same check after cropping; a result no longer wanted is
                                    // recycled instead of reaching the presenter.
                                    if (info.displayState == TileImageInfo.DisplayState.GONE
                                            || info.tileInfo.zoom != mBitmapZoom) {
                                        image.recycle();
                                        info.imageState = TileImageInfo.ImageState.INITIAL;
                                        --mActiveCount;
                                        tilesChanged();
                                        return null;
                                    }
                                    info.imageState = TileImageInfo.ImageState.HAVE_BITMAP;
                                    info.bitmap = image;
                                    mProducedBitmaps.add(info);
                                    --mActiveCount;
                                    mPresenter.tilesChanged();
                                }
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image);
                    }
                });
                // Counted right after posting, before the job runs, so the check below already
                // includes it.
                mActiveCount++;
                if (mActiveCount + backgroundJobs >= MAX_ACTIVE_IMAGES) {
                    break;
                }
            }
        }
    }
    
    private ManagedBitmap getBitmap(Bitmap inputBitmap, Point newCenter, int newZoom,
            int newRootTileX, int newRootTileY) {
        
        int TILE_SIZE = CoordUtil.TILE_WIDTH;
        
        // Pixels per standard unit at newZoom are TILE_WIDTH·2^newZoom over the world width;
        // leftPx and topPx become the center's pixel position relative to the tile's top-left
        // corner, with y measured downward from the world's top edge.
        double tilesAtRootZoom = Math.pow(2, newZoom);
        double pixelsAtRootZoom = TILE_SIZE * tilesAtRootZoom;
        double pxPerSu = pixelsAtRootZoom / CoordUtil.WORLD_WIDTH_SU;

        double leftPx = -CoordUtil.WORLD_LEFT_TOP_SU.x * pxPerSu - (double) newRootTileX * TILE_SIZE;
        double topPx = CoordUtil.WORLD_LEFT_TOP_SU.y * pxPerSu - (double) newRootTileY * TILE_SIZE;
        leftPx += newCenter.x * pxPerSu;
        topPx -= newCenter.y * pxPerSu;
        
        int bitmapWidth = inputBitmap.getWidth();
        int bitmapHeight = inputBitmap.getHeight();
        // Top-left of the map bitmap in tile pixels: a center at leftPx 100 with a 400 px wide
        // bitmap gives x = round(100 − 200) = −100, so drawing starts 100 px left of the tile.
        int x = (int) Math.round(leftPx-bitmapWidth/2.0);
        int y = (int) Math.round(topPx-bitmapHeight/2.0);

        ManagedBitmap retVal = ManagedBitmap.getTileBitmap();
        
        Canvas canvas = new Canvas(retVal.getBitmap());

        // Clearing leaves the tile transparent wherever the map bitmap does not reach.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // only draw if the bitmap overlaps the tile
        if (x < TILE_SIZE && y < TILE_SIZE && x + bitmapWidth > 0 && y + bitmapHeight > 0) {
            canvas.drawBitmap (inputBitmap, x, y, mmBitmapPaint);

        }
        return retVal;
    }

    @Override
    protected void onImageLoaded(Bitmap image, Point pos, int newZoom) {
        // The superclass is passed null; this class keeps the bitmap itself.
        super.onImageLoaded(null, pos, newZoom);
        synchronized (mTiles) {
            if (mBitmap != null) {
                mBitmap.recycle();
            }
            mBitmap = new ManagedBitmap(image);
            mBitmapCenter = pos;
            mBitmapZoom = newZoom;
            final int producerIndex = mProducerIndex;
            if (producerIndex < 0) {
                return;
            }
            // Images this producer made from the previous bitmap are marked obsolete before
            // cropping from the new one starts.
            mPresenter.makeObsolete(producerIndex);
            tilesChanged();
        }
    }

}
