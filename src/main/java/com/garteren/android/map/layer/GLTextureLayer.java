package com.garteren.android.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapChangedEvent;
import com.garteren.android.map.core.MapLayer;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.core.TouchEvent;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A layer made of square map tiles in the standard (OSM/XYZ) grid whose images come from
 * {@link TileProducer}s. It keeps the tile list shared with its producers (which is also the lock
 * for the tile and image state), puts the tiles covering the map in front, takes the bitmaps the
 * producers finish and draws them, the images of each tile in the order the producers were added.
 * Tiles of an earlier view stay in the background until the new ones are complete.
 * <p>
 * Producers that are map layers themselves (GLVectorLayer, GLRemoteMapLayer) are attached to the
 * map through {@link TileProducer#setMap(LayeredMap)} and get the view changes, touch events and
 * bulk mode calls of this layer.
 * <p>
 * Stands in for the OpenGL renderer, which is not rebuilt: the tile bitmaps are drawn with Canvas.
 */
public class GLTextureLayer extends AbstractMapLayer {

    /** target, visible view and size changes */
    private static final int TILE_CHANGES_MASK = 0xFF;
    /** fading of images shown at another zoom level, as for the remote map image */
    private static final double ZOOM_TRANSPARENCY_FACTOR = 0.8;
    private static final double MIN_ZOOM_OPACITY = 0.2;

    private final ArrayList<TileInfo> mTiles = new ArrayList<TileInfo>();
    /** indexed by producer index, null for a free index */
    private final ArrayList<TileProducer> mProducers = new ArrayList<TileProducer>();
    private final Presenter mPresenter = new Presenter();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mTakeScheduled;

    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Runnable mTakeBitmaps = new Runnable() {
        @Override
        public void run() {
            takeBitmaps();
        }
    };

    /**
     * Adds a producer on top of the ones added before: it gets the next producer index, the
     * tile list and the presenter, and is attached to the map if it is a layer.
     */
    public void addProducer(TileProducer producer) {
        synchronized (mTiles) {
            int index = mProducers.size();
            mProducers.add(producer);
            for (TileInfo tile : mTiles) {
                tile.setSlot(index, true);
            }
            producer.setProducerIndex(index);
            producer.init(mTiles, mPresenter);
        }
        if (map != null) {
            producer.setMap(map);
        }
        synchronized (mTiles) {
            producer.tilesChanged();
        }
        onLayerNeedsRepaint();
    }

    private TileProducer[] getProducers() {
        synchronized (mTiles) {
            return mProducers.toArray(new TileProducer[mProducers.size()]);
        }
    }

    @Override
    public void open(LayeredMap map) {
        super.open(map);
        updateTiles();
        for (TileProducer producer : getProducers()) {
            if (producer != null) {
                producer.setMap(map);
            }
        }
    }

    @Override
    public void close() {
        for (TileProducer producer : getProducers()) {
            if (producer != null) {
                producer.setMap(null);
            }
        }
        synchronized (mTiles) {
            for (TileInfo tile : mTiles) {
                tile.release();
            }
            mTiles.clear();
        }
        super.close();
    }

    @Override
    protected View createView(Context context) {
        return new CanvasPaintingView(context);
    }

    @Override
    public void onViewChanged(MapChangedEvent event) {
        if (event.includes(TILE_CHANGES_MASK)) {
            updateTiles();
        }
        for (TileProducer producer : getProducers()) {
            if (producer instanceof MapLayer) {
                ((MapLayer) producer).onViewChanged(event);
            }
        }
        if (mView != null) {
            mView.invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(TouchEvent touchEvent) {
        TileProducer[] producers = getProducers();
        for (int i = producers.length - 1; i >= 0; i--) {
            if (producers[i] instanceof MapLayer && ((MapLayer) producers[i]).onTouchEvent(touchEvent)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onEnterBulkMode() {
        for (TileProducer producer : getProducers()) {
            if (producer instanceof MapLayer) {
                ((MapLayer) producer).onEnterBulkMode();
            }
        }
    }

    @Override
    public void onLeaveBulkMode() {
        for (TileProducer producer : getProducers()) {
            if (producer instanceof MapLayer) {
                ((MapLayer) producer).onLeaveBulkMode();
            }
        }
    }

    /*
     * Tiles
     */

    /**
     * Puts the tiles covering the target view (and the visible view, if it shows the same level)
     * in front, nearest to the center first, and keeps tiles of earlier views that have images
     * and lie in the visible view as background.
     */
    private void updateTiles() {
        if (map.getWidth() <= 0 || map.getHeight() <= 0) {
            return;
        }
        MapView target = map.getTargetView();
        MapView visible = map.getVisibleView();
        int zoom = (int) Math.ceil(target.getZoom());
        int stdZoom = (int) Math.max(0, Math.min(30,
                Math.round(Math.log(CoordUtil.WORLD_WIDTH_SU / CoordUtil.getTileWidth(zoom)) / Math.log(2))));
        double[] visibleBox = getBounds(visible);
        synchronized (mTiles) {
            HashMap<String, TileInfo> oldTiles = new HashMap<String, TileInfo>();
            for (TileInfo tile : mTiles) {
                oldTiles.put(tile.getKey(), tile);
            }
            ArrayList<TileInfo> tiles = new ArrayList<TileInfo>();
            HashSet<String> keys = new HashSet<String>();
            addCoveringTiles(target, zoom, stdZoom, oldTiles, keys, tiles);
            if (Math.ceil(visible.getZoom()) == zoom) {
                addCoveringTiles(visible, zoom, stdZoom, oldTiles, keys, tiles);
            }
            int foregroundCount = tiles.size();
            // the old tiles not covering the view
            for (TileInfo tile : mTiles) {
                if (oldTiles.get(tile.getKey()) != tile) {
                    continue;
                }
                if (tiles.size() < 3 * foregroundCount && tile.hasBitmaps() && tile.intersects(visibleBox)) {
                    tile.setDisplayState(TileImageInfo.DisplayState.BACKGROUND);
                    tiles.add(tile);
                } else {
                    tile.release();
                }
            }
            mTiles.clear();
            mTiles.addAll(tiles);
            notifyProducers();
        }
    }

    /**
     * Adds the foreground tiles covering the view that are not yet in <code>keys</code>, taking
     * them out of <code>oldTiles</code> where they exist.
     */
    private void addCoveringTiles(MapView view, int zoom, int stdZoom, HashMap<String, TileInfo> oldTiles,
            HashSet<String> keys, ArrayList<TileInfo> tiles) {
        double tileSU = CoordUtil.WORLD_WIDTH_SU / (1L << stdZoom);
        int maxIndex = (1 << stdZoom) - 1;
        double[] box = getBounds(view);
        int minX = toTileIndex((box[0] - CoordUtil.WORLD_LEFT_TOP_SU.x) / tileSU, maxIndex);
        int maxX = toTileIndex((box[2] - CoordUtil.WORLD_LEFT_TOP_SU.x) / tileSU, maxIndex);
        int minY = toTileIndex((CoordUtil.WORLD_LEFT_TOP_SU.y - box[3]) / tileSU, maxIndex);
        int maxY = toTileIndex((CoordUtil.WORLD_LEFT_TOP_SU.y - box[1]) / tileSU, maxIndex);
        final double centerX = (view.getCenter().x - CoordUtil.WORLD_LEFT_TOP_SU.x) / tileSU - 0.5;
        final double centerY = (CoordUtil.WORLD_LEFT_TOP_SU.y - view.getCenter().y) / tileSU - 0.5;
        ArrayList<TileInfo> newTiles = new ArrayList<TileInfo>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                String key = zoom + "/" + x + "/" + y;
                if (keys.add(key)) {
                    TileInfo tile = oldTiles.remove(key);
                    if (tile == null) {
                        tile = new TileInfo(zoom, stdZoom, x, y, mProducers);
                    }
                    tile.setDisplayState(TileImageInfo.DisplayState.FOREGROUND);
                    newTiles.add(tile);
                }
            }
        }
        Collections.sort(newTiles, new Comparator<TileInfo>() {
            @Override
            public int compare(TileInfo a, TileInfo b) {
                return Double.compare(a.distance(centerX, centerY), b.distance(centerX, centerY));
            }
        });
        tiles.addAll(newTiles);
    }

    private static int toTileIndex(double value, int maxIndex) {
        return (int) Math.max(0, Math.min(maxIndex, Math.floor(value)));
    }

    /**
     * @return minX, minY, maxX, maxY of the view's corners in smart units
     */
    private double[] getBounds(MapView view) {
        double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        int w = map.getWidth(), h = map.getHeight();
        for (Point corner : new Point[] { new Point(0, 0), new Point(w, 0), new Point(0, h), new Point(w, h) }) {
            Point su = view.viewPix2SmartUnits(corner);
            box[0] = Math.min(box[0], su.x);
            box[1] = Math.min(box[1], su.y);
            box[2] = Math.max(box[2], su.x);
            box[3] = Math.max(box[3], su.y);
        }
        return box;
    }

    /** Caller holds the tiles lock. */
    private void notifyProducers() {
        for (TileProducer producer : mProducers) {
            if (producer != null) {
                producer.tilesChanged();
            }
        }
    }

    /**
     * Takes the finished bitmaps for display, lets the producers go on and drops the background
     * tiles once every foreground tile shows the images of all producers that show any.
     */
    private void takeBitmaps() {
        synchronized (mTiles) {
            mTakeScheduled = false;
            int slots = mProducers.size();
            boolean[] presenting = new boolean[slots];
            int foregroundCount = 0;
            for (TileInfo tile : mTiles) {
                for (int i = 0; i < tile.images.length; i++) {
                    TileImageInfo image = tile.images[i];
                    if (image != null && image.imageState == TileImageInfo.ImageState.HAVE_BITMAP) {
                        tile.show(i, image.bitmap);
                        image.bitmap = null;
                        image.imageState = TileImageInfo.ImageState.PRESENTED;
                    }
                }
                if (tile.getDisplayState() == TileImageInfo.DisplayState.FOREGROUND) {
                    foregroundCount++;
                    for (int i = 0; i < slots; i++) {
                        TileImageInfo image = tile.images[i];
                        presenting[i] |= image != null && image.imageState == TileImageInfo.ImageState.PRESENTED;
                    }
                }
            }
            boolean complete = true;
            for (int t = 0; t < foregroundCount && complete; t++) {
                TileInfo tile = mTiles.get(t);
                for (int i = 0; i < slots; i++) {
                    TileImageInfo image = tile.images[i];
                    if (presenting[i] && !image.error && image.imageState != TileImageInfo.ImageState.PRESENTED) {
                        complete = false;
                    }
                }
            }
            if (complete) {
                while (mTiles.size() > foregroundCount) {
                    mTiles.remove(mTiles.size() - 1).release();
                }
            }
            notifyProducers();
        }
        onLayerNeedsRepaint();
    }

    /**
     * Draws background tiles first, then the foreground tiles, each with the images of all
     * producers in producer order.
     */
    @Override
    public boolean paint(Canvas canvas) {
        MapView view = map.getVisibleView();
        double zoom = view.getZoom();
        Point center = view.getCenterInPixel();
        Matrix toView = view.getToViewMatrix();
        synchronized (mTiles) {
            for (int t = mTiles.size() - 1; t >= 0; t--) {
                TileInfo tile = mTiles.get(t);
                double tileSU = CoordUtil.WORLD_WIDTH_SU / (1L << tile.stdZoom);
                Point topLeft = CoordUtil.smartUnit2Pixel(new Point(CoordUtil.WORLD_LEFT_TOP_SU.x + tile.stdX * tileSU,
                        CoordUtil.WORLD_LEFT_TOP_SU.y - tile.stdY * tileSU), zoom);
                // faded by the scale difference, like the remote map image
                double opacity = Math.max(MIN_ZOOM_OPACITY, 1 - Math.abs(1 - CoordUtil.getTileWidth(tile.zoom)
                        / CoordUtil.getTileWidth(zoom)) * ZOOM_TRANSPARENCY_FACTOR);
                // images below the topmost opaque one are hidden
                int first = tile.mShown.length - 1;
                while (first > 0 && !(tile.mShown[first] != null && first < mProducers.size()
                        && mProducers.get(first) != null && mProducers.get(first).isOpaque())) {
                    first--;
                }
                for (int i = Math.max(first, 0); i < tile.mShown.length; i++) {
                    ManagedBitmap shown = tile.mShown[i];
                    if (shown == null) {
                        continue;
                    }
                    Bitmap bitmap = shown.getBitmap();
                    float scale = (float) (tileSU / CoordUtil.getSmartUnitsPerPixel(zoom) / bitmap.getWidth());
                    mMatrix.setScale(scale, scale);
                    mMatrix.postTranslate((float) (topLeft.x - center.x), (float) (topLeft.y - center.y));
                    mMatrix.postConcat(toView);
                    TileProducer producer = i < mProducers.size() ? mProducers.get(i) : null;
                    mPaint.setAlpha(producer != null && producer.shouldApplyZoomTranslucency() ? (int) Math.round(opacity * 255) : 255);
                    canvas.drawBitmap(bitmap, mMatrix, mPaint);
                }
            }
        }
        return false;
    }

    /**
     * The presenter handed to the producers.
     */
    private class Presenter implements TilePresenter {

        @Override
        public void tilesChanged() {
            // Called by producers from their threads while they hold the tiles lock.
            synchronized (mTiles) {
                if (mTakeScheduled) {
                    return;
                }
                mTakeScheduled = true;
            }
            mHandler.post(mTakeBitmaps);
        }

        @Override
        public void makeObsolete(int producerIndex) {
            synchronized (mTiles) {
                for (TileInfo tile : mTiles) {
                    tile.makeObsolete(producerIndex);
                }
            }
        }
    }

    /*
     * Types shared with the producers
     */

    /**
     * Produces the images of one slot of each tile. The producer is informed through
     * {@link #tilesChanged()} whenever the tile list or the state of its images changed, always
     * while the caller holds the tile list's lock.
     */
    public interface TileProducer {

        /**
         * Called once when the producer is added, before it is asked for images.
         *
         * @param tiles the shared tile list, foreground tiles first; also the lock for the tile and
         *            image state
         * @param presenter to be told about finished images and obsolete content
         */
        void init(ArrayList<? extends TileInfo> tiles, TilePresenter presenter);

        void tilesChanged();

        /**
         * @param producerIndex the index of this producer's image in {@link TileInfo#images},
         *            negative while the producer is not part of a GLTextureLayer
         */
        void setProducerIndex(int producerIndex);

        int getProducerIndex();

        /**
         * @return true if the images cover everything below them
         */
        boolean isOpaque();

        /**
         * @return true if images of another zoom level are drawn translucently
         */
        boolean shouldApplyZoomTranslucency();

        /**
         * Attaches a producer that is also a map layer to the map, or detaches it (null).
         */
        void setMap(LayeredMap map);
    }

    /**
     * Base class of producers that are no map layers.
     */
    public static abstract class AbstractTileProducer implements TileProducer {

        protected int mProducerIndex = -1;

        @Override
        public void setProducerIndex(int producerIndex) {
            mProducerIndex = producerIndex;
        }

        @Override
        public int getProducerIndex() {
            return mProducerIndex;
        }

        @Override
        public boolean shouldApplyZoomTranslucency() {
            return true;
        }

        @Override
        public void setMap(LayeredMap map) {
            // not a layer
        }
    }

    /**
     * Marks producers that deliver overlays to a GLVectorLayer.
     */
    public interface OverlayProducer {
    }

    /**
     * What producers tell the GLTextureLayer.
     */
    public interface TilePresenter {

        /**
         * Some images have a new bitmap (state HAVE_BITMAP); returns at once.
         */
        void tilesChanged();

        /**
         * Asks for new images of this producer for all tiles; the old ones stay visible until
         * replaced.
         */
        void makeObsolete(int producerIndex);
    }

    /**
     * A tile of the standard grid and its images, one per producer.
     */
    public static class TileInfo {

        /** indexed by producer index; null where there is no producer */
        public TileImageInfo[] images;
        /** the zoom level of the map (see {@link CoordUtil}) this tile was made for */
        public int zoom;
        public int stdZoom;
        /** counted from the west */
        public int stdX;
        /** counted from the north */
        public int stdY;

        private TileImageInfo.DisplayState mDisplayState = TileImageInfo.DisplayState.FOREGROUND;
        /** the bitmaps on screen, per producer index */
        private ManagedBitmap[] mShown;

        TileInfo(int zoom, int stdZoom, int stdX, int stdY, ArrayList<TileProducer> producers) {
            this.zoom = zoom;
            this.stdZoom = stdZoom;
            this.stdX = stdX;
            this.stdY = stdY;
            images = new TileImageInfo[producers.size()];
            mShown = new ManagedBitmap[producers.size()];
            for (int i = 0; i < images.length; i++) {
                setSlot(i, producers.get(i) != null);
            }
        }

        /**
         * Replaces this producer's image by a new one to be produced; the old content stays
         * visible until then.
         *
         * @return true if there was an image that is now replaced
         */
        public boolean makeObsolete(int producerIndex) {
            TileImageInfo image = images[producerIndex];
            if (image == null || (image.imageState == TileImageInfo.ImageState.INITIAL && !image.error)) {
                return false;
            }
            image.discard();
            images[producerIndex] = new TileImageInfo(this, mDisplayState);
            return true;
        }

        String getKey() {
            return zoom + "/" + stdX + "/" + stdY;
        }

        TileImageInfo.DisplayState getDisplayState() {
            return mDisplayState;
        }

        void setDisplayState(TileImageInfo.DisplayState displayState) {
            mDisplayState = displayState;
            for (TileImageInfo image : images) {
                if (image != null) {
                    image.displayState = displayState;
                }
            }
        }

        /**
         * Creates (used) or drops (not used) the image of a producer index.
         */
        void setSlot(int index, boolean used) {
            if (index >= images.length) {
                TileImageInfo[] images = new TileImageInfo[index + 1];
                System.arraycopy(this.images, 0, images, 0, this.images.length);
                this.images = images;
                ManagedBitmap[] shown = new ManagedBitmap[index + 1];
                System.arraycopy(mShown, 0, shown, 0, mShown.length);
                mShown = shown;
            }
            if (images[index] != null) {
                images[index].discard();
            }
            images[index] = used ? new TileImageInfo(this, mDisplayState) : null;
            show(index, null);
        }

        void show(int index, ManagedBitmap bitmap) {
            if (mShown[index] != null) {
                mShown[index].recycle();
            }
            mShown[index] = bitmap;
        }

        boolean hasBitmaps() {
            for (ManagedBitmap bitmap : mShown) {
                if (bitmap != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @param box minX, minY, maxX, maxY in smart units
         */
        boolean intersects(double[] box) {
            double tileSU = CoordUtil.WORLD_WIDTH_SU / (1L << stdZoom);
            double left = CoordUtil.WORLD_LEFT_TOP_SU.x + stdX * tileSU;
            double top = CoordUtil.WORLD_LEFT_TOP_SU.y - stdY * tileSU;
            return left < box[2] && left + tileSU > box[0] && top > box[1] && top - tileSU < box[3];
        }

        double distance(double x, double y) {
            return (stdX - x) * (stdX - x) + (stdY - y) * (stdY - y);
        }

        /**
         * Drops all images and shown bitmaps of a tile that leaves the list.
         */
        void release() {
            setDisplayState(TileImageInfo.DisplayState.GONE);
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null) {
                    images[i].discard();
                }
                show(i, null);
            }
        }
    }

    /**
     * The image of one producer for one tile. Producers move it from INITIAL through
     * GENERATING_BITMAP to HAVE_BITMAP (or back to INITIAL, with error set if it failed); the
     * layer then takes the bitmap (PRESENTED). Only the layer changes the display state.
     */
    public static class TileImageInfo {

        public enum DisplayState {
            /** covers the current view, to be produced */
            FOREGROUND,
            /** shown until the foreground is complete, not produced */
            BACKGROUND,
            /** no longer used; results for it are to be discarded */
            GONE
        }

        public enum ImageState {
            INITIAL, GENERATING_BITMAP, HAVE_BITMAP, PRESENTED
        }

        public final TileInfo tileInfo;
        public DisplayState displayState;
        public ImageState imageState = ImageState.INITIAL;
        public boolean error;
        public ManagedBitmap bitmap;

        TileImageInfo(TileInfo tileInfo, DisplayState displayState) {
            this.tileInfo = tileInfo;
            this.displayState = displayState;
        }

        /**
         * Marks the image as gone; a bitmap nobody took is released, so that producers no longer
         * count it as waiting.
         */
        void discard() {
            displayState = DisplayState.GONE;
            if (imageState == ImageState.HAVE_BITMAP) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = null;
                imageState = ImageState.INITIAL;
            }
        }
    }

    /**
     * A bitmap with a reference count that starts at 1. When the count drops to 0, a tile bitmap
     * goes back to the pool, any other bitmap is recycled.
     */
    public static class ManagedBitmap {

        private static final int MAX_POOL_SIZE = 32;
        private static final ArrayList<Bitmap> mmPool = new ArrayList<Bitmap>();

        private final Bitmap mBitmap;
        private final boolean mPooled;
        private int mReferences = 1;

        public ManagedBitmap(Bitmap bitmap) {
            this(bitmap, false);
        }

        private ManagedBitmap(Bitmap bitmap, boolean pooled) {
            mBitmap = bitmap;
            mPooled = pooled;
        }

        /**
         * @return a cleared ARGB bitmap of {@link CoordUtil#TILE_WIDTH} pixels square, from the
         *         pool if there is one
         */
        public static ManagedBitmap getTileBitmap() {
            int size = CoordUtil.TILE_WIDTH;
            Bitmap bitmap = null;
            synchronized (mmPool) {
                while (bitmap == null && !mmPool.isEmpty()) {
                    bitmap = mmPool.remove(mmPool.size() - 1);
                    if (bitmap.getWidth() != size) {
                        // left from an earlier tile width
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
            }
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            } else {
                bitmap.eraseColor(Color.TRANSPARENT);
            }
            return new ManagedBitmap(bitmap, true);
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public synchronized void retain() {
            mReferences++;
        }

        public void recycle() {
            synchronized (this) {
                if (--mReferences != 0) {
                    return;
                }
            }
            if (mPooled) {
                synchronized (mmPool) {
                    if (mmPool.size() < MAX_POOL_SIZE) {
                        mmPool.add(mBitmap);
                        return;
                    }
                }
            }
            mBitmap.recycle();
        }
    }
}
