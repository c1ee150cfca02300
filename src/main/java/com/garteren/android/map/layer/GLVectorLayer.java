package com.garteren.android.map.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.GLTextureLayer.ManagedBitmap;
import com.garteren.android.map.layer.GLTextureLayer.OverlayProducer;
import com.garteren.android.map.layer.GLTextureLayer.TileImageInfo;
import com.garteren.android.map.layer.GLTextureLayer.TileImageInfo.DisplayState;
import com.garteren.android.map.layer.GLTextureLayer.TileImageInfo.ImageState;
import com.garteren.android.map.layer.GLTextureLayer.TileInfo;
import com.garteren.android.map.layer.GLTextureLayer.TilePresenter;
import com.garteren.android.map.layer.GLTextureLayer.TileProducer;
import com.garteren.android.map.overlay.Overlay;
import com.garteren.android.map.overlay.OverlayWrapper;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.VectorElement;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A specialized VectorLayer which renders its elements and overlays into tile bitmaps for a GLTextureLayer.
 */
public class GLVectorLayer extends VectorLayer implements GLTextureLayer.TileProducer {

   /**
    * At most this many tile bitmaps may be in generation or waiting to be presented at one time.
    */
   private static final int MAX_ACTIVE_IMAGES = 3;
   /**
    * Shared placeholder for tiles without overlay groups; group lists are only replaced, never
    * filled, so this instance stays empty.
    */
   private static final ArrayList<TileOverlayGroup> EMPTY_GROUP_LIST = new ArrayList<TileOverlayGroup>();

   // number of bitmap generations currently in progress
   private int mActiveCount;

   /** the tile list shared with GLTextureLayer (do not change!) */
   private ArrayList<? extends TileInfo> mTiles;
   private TilePresenter mPresenter;
   
   /** the producer's index (negative if this layer is not part of the GLTextureLayer) */
   private int mProducerIndex;

   private ArrayList<OverlayProducer> mOverlayProducers = new ArrayList<OverlayProducer>();

   // holds dynamically generated overlays (and combinations thereof)
   private HashMap<String, OverlayedTile> mOverlayedTiles = new HashMap<String, GLVectorLayer.OverlayedTile>();
   private int mPreviousOverlayZoom = -1;
   private int mCurrentOverlayZoom = -1;

   private boolean mApplyZoomTranslucency = true;

   private Handler mHandler = new Handler(Looper.getMainLooper());
   private ArrayList<TileImageInfo> mProducedBitmaps = new ArrayList<GLTextureLayer.TileImageInfo>();

   private boolean mTimeoutCheckScheduled = false;
   /**
    * Runs on the main looper after the 200 ms overlay grace period to retry tiles that were held
    * back.
    */
   private Runnable mTimeoutCheckRunnable = new Runnable() {
      @Override
      public void run() {
         synchronized (mTiles) {
            mTimeoutCheckScheduled = false;
            tilesChanged();
         }
      }
   };

   private boolean mObsoletionScheduled = false;
   /**
    * Coalesces element changes: however many requests arrive, one pass sorts the elements if
    * needed and marks all of this producer's tiles obsolete.
    */
   private Runnable mObsoletionRunnable = new Runnable() {
      @Override
      public void run() {
         mObsoletionScheduled = false;

         if (elemListNeedsSorting) {
            synchronized (GLVectorLayer.this) {
               // Sorted under the layer lock because add, remove and getBitmap() use the same lock
               // on elemList.
               Collections.sort(elemList, vectorElementComparator);
            }
            elemListNeedsSorting = false;
         }

         synchronized (mTiles) {
            if (mProducerIndex < 0)
               return;
            mPresenter.makeObsolete(mProducerIndex);
            tilesChanged();
         }
      }
   };

   /**
    * Creates a new instance.
    *
    * @param a_Map
    *            the map to which this layer belongs
    */
   public GLVectorLayer(LayeredMap a_Map) {
      this.map = a_Map;
   }

   /**
    * Only one obsoletion pass is queued at a time; the flag is cleared when it runs.
    */
   private void makeObsolete() {
      if (!mObsoletionScheduled) {
         mObsoletionScheduled = true;
         mHandler.post(mObsoletionRunnable);
      }
   }

   @Override
   public void setMap(LayeredMap a_Map) {
      super.setMap(a_Map);
   }

   @Override
   public synchronized Object add(VectorElement a_VectorElement, int a_Priority) {
      return super.add(a_VectorElement, a_Priority);
   }

   @Override
   public synchronized Object add(VectorElement a_VectorElement) {
      return super.add(a_VectorElement);
   }

   @Override
   public synchronized void remove(VectorElement a_VectorElement) {
      super.remove(a_VectorElement);
   }

   @Override
   public synchronized void removeById(Object a_VectorElementId) {
      super.removeById(a_VectorElementId);
   }

   @Override
   public synchronized void removeAll() {
      super.removeAll();
   }

   @Override
   public void onElementChanged(boolean a_LocationChanged) {
      if (a_LocationChanged) {
         makeObsolete();
      }
   }

   @Override
   public void setEnabled(boolean a_IsEnabled) {
      // we don't want to be changed separately
      throw new IllegalStateException("Don't call setEnabled() on the GLVectorLayer (remove it from the GLTextureLayer instead)");
   }

   /**
    * mTiles also serves as the lock for tile and image state throughout this class.
    */
   @Override
   public void init(ArrayList<? extends TileInfo> a_Tiles, TilePresenter a_Presenter) {
      mTiles = a_Tiles;
      mPresenter = a_Presenter;
   }

   @Override
   public void setProducerIndex(int a_ProducerIndex) {
      mProducerIndex = a_ProducerIndex;
   }
   
   @Override
   public int getProducerIndex() {
      return mProducerIndex;
   }

   @Override
   public boolean shouldApplyZoomTranslucency() {
      return mApplyZoomTranslucency;
   }

   /**
    * Whether the translucence effect for not-yet-rendered levels shall or shall
    * not be used.
    *
    * @param a_Enabled
    *           <code>true</code> for enabling the effect (default),
    *           <code>false</code> otherwise
    */
   public void applyZoomTranslucency(boolean a_Enabled) {
      mApplyZoomTranslucency = a_Enabled;
   }

   @Override
   public void tilesChanged() {
      // Bitmaps still waiting for the presenter count against MAX_ACTIVE_IMAGES just like
      // generations in progress.
      int numberOfImagesToPresent = mProducedBitmaps.size();

      // clean up ready list
      for (int i = mProducedBitmaps.size() - 1; i >= 0; i--) {
         // Entries whose state moved away from HAVE_BITMAP have been taken by the presenter or
         // reset, and no longer count.
         if (mProducedBitmaps.get(i).imageState == ImageState.HAVE_BITMAP)
            continue;

         // the tile is no longer associated with our bitmap, so get rid of it
         mProducedBitmaps.remove(i);
         numberOfImagesToPresent--;
      }

      // Example: one generation running and two bitmaps awaiting presentation gives 3, so nothing
      // new is started.
      if (mActiveCount + numberOfImagesToPresent >= MAX_ACTIVE_IMAGES) {
         // we have too many active images
         return;
      }

      if (mProducerIndex < 0) {
         // not part of the GLTextureLayer instance
         return;
      }

      long now = System.currentTimeMillis();

      synchronized (mOverlayedTiles) {
         // More cached overlay entries than tiles means some entries belong to tiles that are
         // gone.
         if (mOverlayedTiles.size() > mTiles.size()) {
            // we probably have more tiles left, so clean up to avoid memory leaks
            removeObsoleteOverlayedTiles();
         }

         ArrayList<OverlayProducer> localOverlayProducers = null;
         if (mOverlayProducers.size() > 0) {
            localOverlayProducers = new ArrayList<OverlayProducer>(mOverlayProducers);
         }

         for (TileInfo tileInfo : mTiles) {
            TileImageInfo image = tileInfo.images[mProducerIndex];

            // The loop ends at the first tile without an image for this producer or not in the
            // foreground, so only the leading run of foreground tiles starts generations.
            if (image == null || image.displayState != DisplayState.FOREGROUND) {
               break;
            }
            if (image.error || image.imageState != ImageState.INITIAL) {
               continue;
            }

            boolean drawOnTile = true;
            // Key format shared by all overlay lookups: "zoom/x/y", e.g. "12/2150/1400".
            String key = tileInfo.stdZoom + "/" + tileInfo.stdX + "/" + tileInfo.stdY;
            OverlayedTile overlays = mOverlayedTiles.get(key);

            if (overlays == null) {
               // A fresh entry starts the 200 ms grace period from now.
               overlays = new OverlayedTile(tileInfo.stdX, tileInfo.stdY, EMPTY_GROUP_LIST);
               mOverlayedTiles.put(key, overlays);
            }
            if (!overlayPresent(overlays, localOverlayProducers)) {
               // A tile without real overlays waits up to 200 ms after its entry was created; a
               // negative elapsed time (clock set back) draws it at once.
               long elapsed = now - overlays.timestamp;
               if (elapsed >= 0 && elapsed < 200) {
                  drawOnTile = false;
               }
            }

            if (!drawOnTile) {
               // a tile without overlays is given a short time to receive them before it is drawn
               if (!mTimeoutCheckScheduled) {
                  // Only one delayed check is pending at a time; it re-runs tilesChanged() for all
                  // held-back tiles.
                  mTimeoutCheckScheduled = true;
                  mHandler.postDelayed(mTimeoutCheckRunnable, 200);
               }
               continue;
            }

            // Set before posting so the next tilesChanged() call does not start a second
            // generation for this image.
            image.imageState = ImageState.GENERATING_BITMAP;
            // The task is created and executed on the main thread, where AsyncTask expects to be
            // started.
            mHandler.post(new Runnable() {
               @Override
               public void run() {
                  new AsyncTask<TileImageInfo, Void, Void>() {
                     @Override
                     protected Void doInBackground(TileImageInfo... params) {
                        final TileInfo ti;
                        final ArrayList<OverlayProducer> overlays;
                        final TileImageInfo image = params[0];

                        // The image may have been dropped while the task waited; resetting it to
                        // INITIAL lets it be requested again, and mActiveCount is released on
                        // every exit path.
                        synchronized (mTiles) {
                           if (image.displayState == DisplayState.GONE) {
                              image.imageState = ImageState.INITIAL;
                              mActiveCount--;
                              tilesChanged();

                              return null;
                           }

                           // (obtain the correct TileInfo under the same
                           // lock as the image state check
                           ti = image.tileInfo;
                           // A copy taken under the lock, so producers added or removed during
                           // rendering do not affect this pass.
                           synchronized (mOverlayedTiles) {
                              if (mOverlayProducers.size() > 0) {
                                 overlays = new ArrayList<OverlayProducer>(mOverlayProducers);
                              } else {
                                 overlays = null;
                              }
                           }
                        }

                        ManagedBitmap mb = getBitmap(ti.stdZoom, ti.stdX, ti.stdY, image, overlays);

                        // Checked again after rendering, since the tile may have gone while
                        // drawing; the bitmap is then handed back via recycle().
                        synchronized (mTiles) {
                           if (image.displayState == DisplayState.GONE) {
                              mb.recycle();
                              image.imageState = ImageState.INITIAL;
                              mActiveCount--;
                              tilesChanged();
                              return null;
                           }
                           image.imageState = ImageState.HAVE_BITMAP;
                           image.bitmap = mb;
                           // Kept in the ready list until the presenter changes its state,
                           // counting against MAX_ACTIVE_IMAGES meanwhile.
                           mProducedBitmaps.add(image);
                           mActiveCount--;
                           mPresenter.tilesChanged();
                        }

                        return null;
                     }
                  }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image);
               }
            });

            // Counted here on the calling thread, not in the task, so the limit check below
            // already includes this generation.
            mActiveCount++;

            if (mActiveCount + numberOfImagesToPresent >= MAX_ACTIVE_IMAGES) {
               break;
            }
         }
      }
   }

   
   @Override
   public boolean isOpaque() {
      return false;
   }


   private ManagedBitmap getBitmap(int a_StdZoom, int a_StdX, int a_StdY, TileImageInfo a_ImageInfo,
                             ArrayList<OverlayProducer> a_Producers) {
      // get the underlying image to avoid costly re-allocations
      ManagedBitmap result = ManagedBitmap.getTileBitmap();
      ArrayList<VectorElement> elements;

      // The element list is copied under the same lock used by add and remove, then painted
      // without holding it.
      synchronized (this) {
         final int efound = elemList.size();
         elements = new ArrayList<VectorElement>(efound);
         for (VectorElement elem : elemList) {
            // only enabled elements that paint on the canvas are processed here
            if (elem.usesCanvas() && elem.isEnabled()) {
               elements.add(elem);
            }
         }
      }

      ArrayList<TileOverlayGroup> tileOverlays = null;

      synchronized (mOverlayedTiles) {
         OverlayedTile ot = getOverlayedTile(a_StdZoom, a_StdX, a_StdY, a_Producers);

         if (ot != null) {
            tileOverlays = ot.tileOverlayGroups;
         }
      }

      final int efound = elements.size();
      // With nothing to draw, the bitmap is returned as obtained, without clearing.
      if (efound == 0 && tileOverlays == null) {
         return result;
      }

      final double tileZoomFactor;
      final Point tileOffset;
      if (efound != 0) {
         // Pixels per standard unit at this zoom: at zoom 0 the whole world width fits one tile,
         // and each zoom level doubles it. The offset moves the world corner to this tile's
         // top-left pixel.
         tileZoomFactor = Math.pow(2, a_StdZoom) * CoordUtil.TILE_WIDTH / CoordUtil.WORLD_WIDTH_SU;
         tileOffset = new Point(-CoordUtil.WORLD_LEFT_TOP_SU.x * tileZoomFactor - a_StdX * (double) CoordUtil.TILE_WIDTH,
               CoordUtil.WORLD_LEFT_TOP_SU.y * tileZoomFactor - a_StdY * (double) CoordUtil.TILE_WIDTH);
      } else {
         tileZoomFactor = 0;
         tileOffset = null;
      }

      final Bitmap bitmap = result.getBitmap();
      Canvas canvas = new Canvas(bitmap);
      // The bitmap is reused, so earlier content must be erased first.
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

      if (tileOverlays == null) {
         for (VectorElement elem : elements) {
            elem.paint(canvas, tileZoomFactor, tileOffset);
         }
      } else {
         final int ggroups = tileOverlays.size();

         // merge the two lists of vector elements and overlays according to their render order
         int egindex = 0;
         int gindex = 0;
         // Both lists are assumed sorted by ascending priority; on equal priority the overlay
         // group is painted before the element.
         while (egindex < efound || gindex < ggroups) {
            boolean renderGroup = false;
            TileOverlayGroup tog = null;
            VectorElement elem = null;

            if (gindex < ggroups) {
               tog = tileOverlays.get(gindex);
            }
            if (egindex < efound) {
               elem = elements.get(egindex);
            }

            if (tog != null && (elem == null || tog.priority <= elem.getPriority())) {
               renderGroup = true;
            }

            if (renderGroup) {
               // Interpolated groups come from another zoom level and are passed to paint() with
               // false.
               final boolean needsAdaptation = tog.interpolated;
               int index = 0;

               for (Overlay ol : tog.overlays) {
                  // The tile is checked for removal every 5 overlays (before the 6th, 11th, ...),
                  // so long overlay lists can be abandoned early.
                  if (index != 0 && (index % 5) == 0) {
                     synchronized (mTiles) {
                        // A partly drawn bitmap is returned; the task sees GONE afterwards and
                        // recycles it.
                        if (a_ImageInfo.displayState == DisplayState.GONE) {
                           // we have lost the tile while rendering it, so
                           // indicate to upper layers that this bitmap should
                           // be discarded
                           return result;
                        }
                     }
                  }

                  ol.paint(canvas, needsAdaptation ? 0f : 1f);
                  index++;
               }

               gindex++;
            } else {
               // Elements are checked only once, before the first one is painted.
               if (egindex == 0) {
                  synchronized (mTiles) {
                     if (a_ImageInfo.displayState == DisplayState.GONE) {
                        // we have lost the tile while rendering it, so
                        // indicate to upper layers that this bitmap should
                        // be discarded
                        return result;
                     }
                  }
               }

               elem.paint(canvas, tileZoomFactor, tileOffset);

               egindex++;
            }
         }
      }

      return result;
   }

   // caller must synchronize on mOverlayedTiles
   private boolean overlayPresent(OverlayedTile a_Tile, ArrayList<OverlayProducer> a_Producers) {
      // NOTE: non-interpolated groups are always present
      for (TileOverlayGroup tog : a_Tile.tileOverlayGroups) {
         // Only a non-interpolated group counts; the producer list is not consulted.
         if (!tog.interpolated) {
            return true;
         }
      }

      return false;
   }

   @SuppressWarnings("unused")
   private String dumpOverlayState(int a_StdZoom, int a_StdX, int a_StdY, ArrayList<OverlayProducer> a_Producers) {
      StringBuilder sb = new StringBuilder();
      String key = a_StdZoom + "/" + a_StdX + "/" + a_StdY;
      OverlayedTile ot = mOverlayedTiles.get(key);

      // key first
      sb.append(key + ": ");

      // Per producer: "x" for a real group, "i" for interpolated, "-" for none, e.g. "12/5/3:
      // x/-/i".
      int producerCount = (a_Producers == null ? 0 : a_Producers.size());

      for (int i = 0; i < producerCount; i++) {
         if (i != 0) {
            sb.append("/");
         }

         boolean hasGroup = false;

         if (ot != null) {
            for (TileOverlayGroup tog : ot.tileOverlayGroups) {
               // we need a reference equality check here
               if (tog.source == a_Producers.get(i)) {
                  sb.append(tog.interpolated ? "i" : "x");
                  hasGroup = true;

                  break;
               }
            }
         }
         if (!hasGroup) {
            sb.append("-");
         }
      }

      return sb.toString();
   }

   /**
    * Builds interpolated overlay groups for producers this tile lacks, by scaling the real groups
    * of the parent tile (zooming in) or of the sub-tiles (zooming out) at the previous overlay
    * zoom. Caller must synchronize on mOverlayedTiles.
    */
   private OverlayedTile getOverlayedTile(int a_StdZoom, int a_StdX, int a_StdY, ArrayList<OverlayProducer> a_Producers) {
      String key = a_StdZoom + "/" + a_StdX + "/" + a_StdY;
      OverlayedTile result = mOverlayedTiles.get(key);

      if (a_Producers == null) {
         return result;
      }

      // update zoom levels
      if (a_StdZoom != mCurrentOverlayZoom) {
         mPreviousOverlayZoom = mCurrentOverlayZoom;
         mCurrentOverlayZoom = a_StdZoom;
      }

      if (mPreviousOverlayZoom < 0) {
         // we don't have _any_ suitable previous zoom level
         return result;
      }

      final int zoomDiff = a_StdZoom - mPreviousOverlayZoom;
      float oldTileZoomFactor;
      int tileFactor;
      float newTileZoomFactor;

      if (zoomDiff > 0) {
         // Zooming in: e.g. zoomDiff 2 gives tileFactor 4, old content is scaled up 4 times and
         // one old tile spans 4x4 new tiles.
         tileFactor = 1 << zoomDiff;
         newTileZoomFactor = tileFactor;
         oldTileZoomFactor = CoordUtil.TILE_WIDTH;
      } else {
         // Zooming out: e.g. zoomDiff -1 gives tileFactor 2, scale 0.5, and each old sub-tile
         // covers TILE_WIDTH/2 pixels of the new tile.
         tileFactor = 1 << -zoomDiff;
         newTileZoomFactor = 1.0f / tileFactor;
         oldTileZoomFactor = CoordUtil.TILE_WIDTH * newTileZoomFactor;
      }

      boolean missingProducersExist = false;
      ArrayList<TileOverlayGroup> tileOverlayGroups = (result == null ? null : result.tileOverlayGroups);
      ArrayList<TileOverlayGroup> newTileOverlayGroups = null;
      Set<String> cachedKeys = null;
      String prevZoomPrefix = null;

      // first, we find out whether our new partial tiles provide overlays that we are missing
      for (OverlayProducer producer : a_Producers) {
         boolean foundProducer = false;

         // check pass 1: do we have it already?
         if (tileOverlayGroups != null) {
            for (TileOverlayGroup tog : tileOverlayGroups) {
               if (tog.source == producer) {
                  if (!tog.interpolated) {
                     // we have the *real* thing, so we don't need interpolated overlays at all
                     foundProducer = true;
                  } else {
                     // an interpolated group is rebuilt, so the tile needs an update
                     foundProducer = false;
                     missingProducersExist = true;
                  }

                  break;
               }
            }
         }
         if (foundProducer) {
            continue;
         }

         // check pass 2: search whether there are matching candidates
         if (cachedKeys == null) {
            // Previous-zoom entries are found by key prefix, e.g. "11/"; the slash keeps "1/" from
            // matching "11/".
            cachedKeys = mOverlayedTiles.keySet();
            prevZoomPrefix = mPreviousOverlayZoom + "/";
         }

         // we do careful overlay inserting (i.e., priority-based)
         ArrayList<Overlay> producerOverlays = null;
         int tempGroup = 0;

         for (String key2 : cachedKeys) {
            if (!key2.startsWith(prevZoomPrefix))
               continue;

            OverlayedTile ot = mOverlayedTiles.get(key2);
            final int refStdX = ot.x;
            final int refStdY = ot.y;
            float xOffset, yOffset;
            RectF intersectionBox = null;

            if (zoomDiff > 0) {
               // The parent is found by shifting: at zoomDiff 1, tile (5,3) has parent (2,1) and
               // sits at sub-position (1,1).
               if ((a_StdX >> zoomDiff) != refStdX || (a_StdY >> zoomDiff) != refStdY) {
                  // we are looking for the parent tile of this one
                  continue;
               }

               // Example with zoomDiff 1 and sub-position (1,1): the offset is -TILE_WIDTH on both
               // axes and the box is the parent's lower-right quarter, from TILE_WIDTH/2 to
               // TILE_WIDTH.
               xOffset = -(a_StdX % tileFactor) * oldTileZoomFactor;
               yOffset = -(a_StdY % tileFactor) * oldTileZoomFactor;
               intersectionBox = new RectF(-xOffset / tileFactor, -yOffset / tileFactor, (-xOffset + CoordUtil.TILE_WIDTH) / tileFactor, (-yOffset + CoordUtil.TILE_WIDTH) / tileFactor);
            } else {
               if ((refStdX >> -zoomDiff) != a_StdX || (refStdY >> -zoomDiff) != a_StdY) {
                  // we are looking for the sub-tiles of this one
                  continue;
               }

               // Each sub-tile lands at its position inside the new tile, e.g. sub-tile (5,3) at
               // zoomDiff -1 is placed at (TILE_WIDTH/2, TILE_WIDTH/2); no box filter is needed
               // since all of it lies inside.
               xOffset = (refStdX % tileFactor) * oldTileZoomFactor;
               yOffset = (refStdY % tileFactor) * oldTileZoomFactor;
            }

            int otGroups = ot.tileOverlayGroups.size();

            for (int g = 0; g < otGroups; g++) {
               TileOverlayGroup tog = ot.tileOverlayGroups.get(g);

               // Only real groups are used as a source, so interpolations are never built from
               // interpolations.
               if (tog.source != producer || tog.interpolated) {
                  continue;
               }

               ArrayList<Overlay> oldOverlays = tog.overlays;
               final int oldOverlayCount = oldOverlays.size();

               // lazy generation
               if (producerOverlays == null) {
                  producerOverlays = new ArrayList<Overlay>(oldOverlayCount);

                  // The interpolated group takes the priority of the first real group found for
                  // this producer.
                  tempGroup = tog.priority;
               }

               for (Overlay o : oldOverlays) {
                  if (intersectionBox != null) {
                     if (!o.intersectsLoosely(intersectionBox.left, intersectionBox.top, intersectionBox.right, intersectionBox.bottom)) {
                        continue;
                     }
                  }

                  producerOverlays.add(new OverlayWrapper(o, newTileZoomFactor, xOffset, yOffset, false));
               }

               // Only the first real group of this producer per reference tile is used.
               break;
            }

            // there is only one parent tile, but several sub-tiles
            if (zoomDiff > 0) {
               break;
            }
         }

         if (producerOverlays != null) {
            missingProducersExist = true;

            TileOverlayGroup tog = new TileOverlayGroup(producer, producerOverlays, tempGroup, true);

            // Sorted insert: placed after the last group with priority <= its own, so equal
            // priorities keep arrival order.
            if (newTileOverlayGroups != null) {
               // we search from the end of the list (i.e., the highest priorities)
               for (int i = newTileOverlayGroups.size() - 1; i >= 0; i--) {
                  if (newTileOverlayGroups.get(i).priority <= tempGroup) {
                     newTileOverlayGroups.add(i + 1, tog);
                     break;
                  } else if (i == 0) {
                     // no prior groups -> we are first
                     newTileOverlayGroups.add(0, tog);
                  }
               }
            } else {
               newTileOverlayGroups = new ArrayList<TileOverlayGroup>(a_Producers.size());
               newTileOverlayGroups.add(tog);
            }
         }
      }

      if (!missingProducersExist) {
         // nothing is missing, so the tile stays as it is
         return result;
      }

      // check pass 1b: merge the missing interpolated data with the remaining old one
      if (tileOverlayGroups != null) {
         // Old groups are kept except interpolated groups of current producers, which were rebuilt
         // above or are dropped when no source was found.
         groupLoop: for (TileOverlayGroup oldTog : tileOverlayGroups) {
            if (oldTog.interpolated) {
               OverlayProducer oldProducer = oldTog.source;

               for (OverlayProducer producer : a_Producers) {
                  if (oldProducer == producer) {
                     // the old interpolated group of a current producer is dropped
                     continue groupLoop;
                  }
               }
            }

            if (newTileOverlayGroups == null) {
               newTileOverlayGroups = new ArrayList<TileOverlayGroup>(tileOverlayGroups.size());
               newTileOverlayGroups.add(oldTog);
            } else {
               final int oldTogPriority = oldTog.priority;

               // we search from the end of the list (i.e., the highest priorities)
               for (int i = newTileOverlayGroups.size() - 1; i >= 0; i--) {
                  if (newTileOverlayGroups.get(i).priority <= oldTogPriority) {
                     newTileOverlayGroups.add(i + 1, oldTog);
                     break;
                  } else if (i == 0) {
                     // no prior groups -> we are first
                     newTileOverlayGroups.add(0, oldTog);
                  }
               }
            }
         }
      }

      if (newTileOverlayGroups == null) {
         if (result != null) {
            // no overlay is left for this tile
            result.tileOverlayGroups = EMPTY_GROUP_LIST;
         }
      } else {
         if (result == null) {
            result = new OverlayedTile(a_StdX, a_StdY, newTileOverlayGroups);
            mOverlayedTiles.put(key, result);
         } else {
            result.tileOverlayGroups = newTileOverlayGroups;
         }
      }

      return result;
   }

   /**
    * Discards all cached overlayed tiles that are no longer referenced by
    * mTiles.
    *
    * Caller must synchronize on mOverlayedTiles.
    */
   private void removeObsoleteOverlayedTiles() {
      // Rebuilds the map with only the entries of current tiles; tiles that never had an entry
      // stay absent.
      int tileCount = mTiles.size();
      String[] keys = new String[tileCount];
      OverlayedTile[] ots = new OverlayedTile[tileCount];
      int i = 0;

      for (i = 0; i < tileCount; i++) {
         TileInfo tileInfo = mTiles.get(i);
         keys[i] = tileInfo.stdZoom + "/" + tileInfo.stdX + "/" + tileInfo.stdY;
         ots[i] = mOverlayedTiles.get(keys[i]);
      }
      mOverlayedTiles.clear();
      for (i = 0; i < tileCount; i++) {
         if (ots[i] == null) {
            // not present anyway
            continue;
         }

         mOverlayedTiles.put(keys[i], ots[i]);
      }
   }

   /**
    * Removes the groups of the given producer from the tile stored under the given key.
    * Caller must synchronize on mOverlayedTiles.
    */
   private void removeOverlayProducerForKey(OverlayProducer a_Producer, String a_Key) {
      // The key comes from the map itself, so the entry exists; a new list is assigned instead of
      // editing the old one.
      OverlayedTile ot = mOverlayedTiles.get(a_Key);
      ArrayList<TileOverlayGroup> tempGroups = ot.tileOverlayGroups;
      ArrayList<TileOverlayGroup> newGroups = new ArrayList<GLVectorLayer.TileOverlayGroup>();

      for (TileOverlayGroup tog : tempGroups) {
         if (tog.source != a_Producer) {
            newGroups.add(tog);
         }
      }

      ot.tileOverlayGroups = newGroups;
   }

   /**
    * Adds the specified overlay provider to the end of the production chain.
    *
    * @param a_Producer
    *           The producer to add.
    */
   public void addOverlayProducer(OverlayProducer a_Producer) {
      synchronized (mOverlayedTiles) {
         mOverlayProducers.add(a_Producer);
      }
   }

   /**
    * Resets this OverlayProducer by discarding all overlays it has produced. Other overlay producers remain
    * unaffected.
    *
    * @param a_Producer
    *           The OverlayProducer instance to reset. The internal position
    *           remains unchanged.
    */
   public void resetOverlayProducer(OverlayProducer a_Producer) {
      // this is the brute-force version
      synchronized (mOverlayedTiles) {
         for (String key : new HashSet<String>(mOverlayedTiles.keySet())) {
            removeOverlayProducerForKey(a_Producer, key);
         }
      }
      synchronized (mTiles) {
         if (mProducerIndex < 0)
            return;

         // All tiles of this producer are redrawn, since any of them may have shown the reset
         // overlays.
         mPresenter.makeObsolete(mProducerIndex);
         tilesChanged();
      }
   }

   /**
    * Removes the given OverlayProducer.
    *
    * @param a_Producer
    *           The OverlayProducer to remove.
    *
    */
   public void removeOverlayProducer(OverlayProducer a_Producer) {
      synchronized (mOverlayedTiles) {
         for (String key : new HashSet<String>(mOverlayedTiles.keySet())) {
            removeOverlayProducerForKey(a_Producer, key);
         }

         mOverlayProducers.remove(a_Producer);
      }

      synchronized (mTiles) {
         if (mProducerIndex < 0)
            return;

         mPresenter.makeObsolete(mProducerIndex);
         tilesChanged();
      }
   }

   /**
    * Removes background overlays produced by the given producer (i.e., from all
    * not-in-foreground tiles).
    *
    * This is useful when a lot of data is known to change, and hence, one does
    * not want the old overlays to remain in the (background) tiles.
    *
    * @param a_Producer
    *           the producer whose background overlays shall be removed
    */
   public void removeBackgroundOverlays(OverlayProducer a_Producer) {
      if (mProducerIndex < 0) {
         return;
      }

      HashSet<String> validKeys = new HashSet<String>();

      synchronized (mTiles) {
         final int tiles = mTiles.size();

         // build up our valid-key index ...
         for (int i = 0; i < tiles; i++) {
            TileInfo ti = mTiles.get(i);
            TileImageInfo tii = ti.images[mProducerIndex];

            if (tii == null) {
               continue;
            }

            // Tiles not in the foreground are marked obsolete so they are rebuilt without the removed
            // overlays; only foreground tiles keep this producer's groups.
            if (tii.displayState != DisplayState.FOREGROUND) {
               // mark obsolete
               ti.makeObsolete(mProducerIndex);
               continue;
            }

            StringBuilder key = new StringBuilder();
            key.append(ti.stdZoom);
            key.append("/");
            key.append(ti.stdX);
            key.append("/");
            key.append(ti.stdY);
            validKeys.add(key.toString());
         }
      }

      // ... and trigger our overlay removal with it
      synchronized (mOverlayedTiles) {
         for (String key : new HashSet<String>(mOverlayedTiles.keySet())) {
            if (!validKeys.contains(key)) {
               removeOverlayProducerForKey(a_Producer, key);
            }
         }
      }
   }

   /**
    * Interface for 3x3 asynchronous edge detection.
    *
    * @param a_Source
    *           the tile producer for which we use the requested neighbors
    * @param a_StdZoom
    *           standard zoom of the tile
    * @param a_StdX
    *           standard X coordinate of a tile
    * @param a_StdY
    *           standard Y coordinate of a tile
    * @return the 3x3 array of the neighbors' non-interpolated overlay lists of the source (null where there is none)
    */
   public ArrayList<Overlay>[][] getNeighborOverlays(TileProducer a_Source, int a_StdZoom, int a_StdX, int a_StdY) {
      // Generic arrays cannot be created directly, hence Array.newInstance. Indexed [nx+1][ny+1],
      // so [0][0] holds (x-1, y-1) and the centre [1][1] stays null.
      ArrayList<Overlay> result[][] = (ArrayList<Overlay>[][]) Array.newInstance(ArrayList.class, 3, 3);

      synchronized (mOverlayedTiles) {
         for (int nx = -1; nx <= 1; nx++) {
            for (int ny = -1; ny <= 1; ny++) {
               if (nx == 0 && ny == 0)
                  continue;

               String key = a_StdZoom + "/" + (a_StdX + nx) + "/" + (a_StdY + ny);
               OverlayedTile overlays = mOverlayedTiles.get(key);

               if (overlays == null)
                  continue;

               for (TileOverlayGroup group : overlays.tileOverlayGroups) {
                  // If several real groups of the source exist, the last one wins.
                  if (group.source == a_Source && !group.interpolated) {
                     result[nx + 1][ny + 1] = group.overlays;
                  }
               }
            }
         }
      }
      return result;
   }

   /**
    * Interface for asynchronous overlay setting.
    *
    * @param a_Source
    *           the overlay source
    * @param a_StdZoom
    *           standard zoom of the tile
    * @param a_StdX
    *           standard X coordinate of the tile
    * @param a_StdY
    *           standard Y coordinate of the tile
    * @param a_Overlays
    *           The container of the overlays to be used as result. The producer is not allowed to mess with the content
    *           once this method returns. <code>null</code> removes the source's overlays from the tile.
    * @param a_Priority
    *           the priority of the overlay group (for render order)
    */
   public void setOverlays(OverlayProducer a_Source, int a_StdZoom, int a_StdX, int a_StdY, ArrayList<Overlay> a_Overlays,
         int a_Priority) {
      String key = a_StdZoom + "/" + a_StdX + "/" + a_StdY;
      TileOverlayGroup tog;

      if (a_Overlays == null) {
         tog = null;
      } else {
         tog = new TileOverlayGroup(a_Source, a_Overlays, a_Priority, false);
      }

      synchronized (mOverlayedTiles) {
         OverlayedTile oto = mOverlayedTiles.get(key);

         // A null list for an unknown tile needs no entry.
         if (oto == null) {
            // allocate new tile
            if (tog == null) {
               return;
            }

            ArrayList<TileOverlayGroup> groupList = new ArrayList<GLVectorLayer.TileOverlayGroup>(1);
            groupList.add(tog);
            OverlayedTile ot = new OverlayedTile(a_StdX, a_StdY, groupList);
            mOverlayedTiles.put(key, ot);
         } else {
            ArrayList<TileOverlayGroup> oldGroups = oto.tileOverlayGroups;
            ArrayList<TileOverlayGroup> groups = new ArrayList<GLVectorLayer.TileOverlayGroup>(oldGroups.size() + 1);
            boolean waitingForInsert = (tog != null);

            for (TileOverlayGroup og : oldGroups) {
               if (og.source == a_Source) {
                  continue;
               }
               // Inserted before the first group with a higher priority, so it follows existing
               // groups of equal priority; the source's old group is dropped.
               if (waitingForInsert && og.priority > a_Priority) {
                  groups.add(tog);
                  waitingForInsert = false;
               }
               groups.add(og);
            }
            if (waitingForInsert) {
               groups.add(tog);
            }
            oto.tileOverlayGroups = groups;
         }
      }

      // Only the tile with exactly this zoom and position is redrawn; makeObsolete() returning
      // true triggers a new generation pass.
      synchronized (mTiles) {
         if (mProducerIndex < 0)
            return;

         for (TileInfo ti : mTiles) {
            if (ti.stdZoom == a_StdZoom && ti.stdX == a_StdX && ti.stdY == a_StdY) {
               if (ti.images[mProducerIndex] != null && ti.makeObsolete(mProducerIndex)) {
                  tilesChanged();
               }
               break;
            }
         }
      }
   }

   /** helper class for a group of <code>Overlay</code> instances */
   private static class TileOverlayGroup {
      final OverlayProducer source;
      final ArrayList<Overlay> overlays;

      /**
       * the priority of the tile overlay group (lower values are painted first). This number is used to determine
       * the render order with vector elements.
       */
      final int priority;
      /**
       * True for groups scaled from another zoom level; a real group from setOverlays() replaces
       * them, and they never serve as interpolation sources.
       */
      final boolean interpolated;

      private TileOverlayGroup(OverlayProducer a_Source, ArrayList<Overlay> a_Overlays, int a_Priority, boolean a_Interpolated) {
         source = a_Source;
         overlays = a_Overlays;
         priority = a_Priority;
         interpolated = a_Interpolated;
      }
   }

   /** helper class for overlays of a <code>Tile</code> container */
   private static class OverlayedTile {
      // our local tile coordinates, duplicated for convenience
      final int x, y;
      /**
       * This list is never modified after it is assigned; every change builds a new list and swaps
       * it in, so getBitmap() can iterate a reference taken under the lock after releasing it.
       */
      ArrayList<TileOverlayGroup> tileOverlayGroups;
      /**
       * Creation time only; replacing the groups does not update it, so the 200 ms grace in
       * tilesChanged() counts from when the entry was made.
       */
      long timestamp;

      public OverlayedTile(int a_X, int a_Y, ArrayList<TileOverlayGroup> a_Groups) {
         x = a_X;
         y = a_Y;
         tileOverlayGroups = a_Groups;
         timestamp = System.currentTimeMillis();
      }
   }

}
