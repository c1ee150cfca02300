package com.garteren.android.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.garteren.android.map.core.AbsoluteLayout;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapChangedEvent;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.core.TouchEvent;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.DraggableElement;
import com.garteren.android.map.vector.TooltipElement;
import com.garteren.android.map.vector.TopLevelViewHandler;
import com.garteren.android.map.vector.VectorElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * This class can be used to draw vector graphics (points, labels etc.) onto
 * the map view.
 * <p>
 * <strong>Painting Strategy:</strong><br/>
 * Elements which use a canvas are painted by a paint strategy: either into an
 * offscreen bitmap which is drawn onto the map canvas or shown by an
 * ImageView, or directly by a View in its onDraw method. Elements which are
 * top level view handlers position their own views.
 */
public class VectorLayer extends AbstractMapLayer {
  /**
   * The elements of this layer, sorted by priority before painting.
   */
  protected ArrayList<VectorElement> elemList;
  /**
   * The elements which position their own top level views.
   */
  protected ArrayList<VectorElement> mTopLevelViewHandlers;
  /**
   * The tooltip elements of this layer (unordered).
   */
  protected ArrayList<TooltipElement> mTooltips;
  /**
   * The tooltip waiting for deferred opening, see
   * {@link #openTooltip(TooltipElement, boolean)}.
   */
  protected TooltipElement mPendingTooltip;

  /**
   * The tooltip that is currently open.
   */
  protected TooltipElement mCurrentTooltip;
  /**
   * The draggable element (if any) that is currently being dragged.
   */
  protected DraggableElement mDragElement;
  /**
   * A monotonic counter which is used for assigning a unique id to elements
   * added to this layer.
   */
  protected int nextId;
  /**
   * The element for a given id (see {@link VectorElement#getId()}).
   */
  protected HashMap<Object, VectorElement> elemMap;
  /**
   * Set when canvas-based elements have changed since the offscreen content
   * was last painted.
   */
  protected boolean mOffscreenIsDirty = false;
  /**
   * The strategy which renders the elements; created when the layer is
   * opened and released when it is closed.
   */
  protected PaintStrategy mPaintStrategy;
  /**
   * The zoom value for which the current offscreen content was painted,
   * together with {@link #mOffscreenCenter}.
   * Note: see flag mOffscreenIsDirty
   */
  protected double mOffscreenZoom;
  /**
   * The map center for which the current offscreen content was painted,
   * together with {@link #mOffscreenZoom}.
   * Note: see flag mOffscreenIsDirty
   */
  protected Point mOffscreenCenter;

  protected Comparator<VectorElement> vectorElementComparator = new Comparator<VectorElement>() {
    private int getPriority(VectorElement el) {
      return el.getPriority();
    }

    @Override
    public int compare(VectorElement object1, VectorElement object2) {
      int priority1 = getPriority(object1);
      int priority2 = getPriority(object2);
      if (priority1 < priority2) {
        return -1;
      } else if (priority1 > priority2) {
        return 1;
      } else {
        return 0;
      }
    }
  };

  /**
   * This flag gets set as soon as new elements have been added to this layer
   * for which automatic sorting by priority will change the existing
   * drawing order. Actual sorting is deferred until the next paint event.
   */
  protected boolean elemListNeedsSorting;

  protected static final int TOP_LEVEL_VIEW_LAYOUT_NEEDED = 2552;

  private boolean mInteractionEnabled = true;
  private static final Paint FILTER_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
  private static final Paint PLAIN_PAINT = new Paint();

  /**
   * This constructor creates a new vector layer that is initially empty.
   */
  public VectorLayer() {
    this.nextId = 1;
    this.elemList = new ArrayList<VectorElement>();
    this.mTopLevelViewHandlers = new ArrayList<VectorElement>();
    this.mTooltips = new ArrayList<TooltipElement>();
    this.elemMap = new HashMap<Object, VectorElement>();
  }

  /**
   * Adds the given element to this VectorLayer using the given priority.
   * Priorities are initialized so that larger values mean higher priorities.
   * This ordering of values means that elements with higher priorities are
   * drawn later whereas elements with lower priorities are drawn first, so
   * elements with higher priorities will be drawn <i>on top</i> of elements
   * with lower priorities.
   *
   * @param v The vector element to be added to this VectorLayer.
   * @param priority The priority for drawing, see above.
   * @return A unique id that can be used to refer to this vector element
   *  again later.
   */
  public Object add(VectorElement v, int priority) {
    v.setPriority(priority);
    return add(v);
  }

  /**
   * Adds the given element to this VectorLayer. The priority used for drawing
   * this element will be the value that has been associated with it by setting
   * {@link VectorElement#setPriority(int)} or by calling
   * {@code add(VectorElement, int)}.
   * <p>
   * Priority values are initialized so that larger values mean higher
   * priorities. This ordering of values means that elements with higher
   * priorities are drawn later whereas elements with lower priorities are drawn
   * first, so elements with higher priorities will be drawn <i>on top</i> of
   * elements with lower priorities.
   *
   * @param v The vector element to be added to this VectorLayer.
   * @return A unique id that can be used to refer to this vector element
   *  again later.
   */
  public Object add(VectorElement v) {
    // Ids are Integers from a per-layer counter starting at 1 and are never reused within the
    // layer.
    Object id = new Integer(this.nextId++);
    v.setId(id);
    if (this.elemList.size() > 0) {
      // Reorder added elements in paint() if necessary (this is a cheap check
      // to avoid having to sort every time when we just get sorted elements
      // added, which is the common situation in practice)
      int size = this.elemList.size();
      VectorElement lastElement = this.elemList.get(size - 1);
      // Only the last element is compared, so appending in non-decreasing priority order never
      // triggers a sort. Equal priorities do not set the flag either.
      if (v.getPriority() < lastElement.getPriority()) {
        this.elemListNeedsSorting = true;
      }
    }
    this.elemMap.put(id, v);
    this.elemList.add(v);
    if (v instanceof TopLevelViewHandler) {
      this.mTopLevelViewHandlers.add(v);
    }
    if (v instanceof TooltipElement) {
      this.mTooltips.add((TooltipElement)v);
    }
    // Elements are linked to the layer only while it is attached to a map or is an offscreen
    // layer. Otherwise open() links them later.
    if (this.map != null || isOffscreenVectorLayer()) {
      v.setVectorLayer(this);
    }
    onElementChanged(v.usesCanvas());
    return id;
  }

  /**
   * Returns the element for the given id, if available.
   *
   * @param id The element id as returned by {@link #add(VectorElement)}.
   * @return The element for the given id, or {@code null}.
   */
  public VectorElement getElement(Object id) {
    return this.elemMap.get(id);
  }

  /**
   * Removes the given element from the LayeredMap and from this VectorLayer.
   *
   * @param v The vector element to be removed.
   */
  public void remove(VectorElement v) {
    v.setVectorLayer(null);
    this.elemMap.remove(v.getId());
    this.elemList.remove(v);
    if (v instanceof TopLevelViewHandler) {
      this.mTopLevelViewHandlers.remove(v);
    }
    if (v instanceof TooltipElement) {
      this.mTooltips.remove(v);
      // Pending, open and dragged references are cleared so they never point to an element that
      // has been removed.
      if (this.mPendingTooltip == v) {
        this.mPendingTooltip = null;
      }
      if (this.mCurrentTooltip == v) {
        this.mCurrentTooltip = null;
      }
    }
    if (v == this.mDragElement) {
      this.mDragElement = null;
    }
    onElementChanged(v.usesCanvas());
  }

  /**
   * Removes the vector element belonging to the given id (as returned when
   * adding it to this {@code VectorLayer}) from the LayeredMap. Does nothing
   * if there is no such element.
   *
   * @param id  The id of the element to be removed.
   */
  public void removeById(Object id) {
    VectorElement v = this.elemMap.get(id);
    if (v != null) {
      remove(v);
    }
  }

  /**
   * This method removes all elements from this layer and the LayeredMap.
   */
  public void removeAll() {
    // The loop runs over a snapshot, so it is not affected if setVectorLayer changes elemList.
    VectorElement[] tmp = this.elemList.toArray(new VectorElement[
        this.elemList.size()]);
    for (VectorElement elem : tmp) {
      elem.setVectorLayer(null);
    }
    this.elemMap.clear();
    this.elemList.clear();
    this.mTopLevelViewHandlers.clear();
    this.mTooltips.clear();
    this.mPendingTooltip = null;
    this.mCurrentTooltip = null;
    this.mDragElement = null;
    // Passing true always marks the offscreen content dirty, even if none of the removed elements
    // used the canvas.
    onElementChanged(true);
  }

  /**
   * This method is called by a VectorElement if it has changed in a way that
   * affects painting of the offscreen content. It marks the offscreen content
   * as dirty and informs the paint strategy about it.
   *
   * @param usesCanvas  Whether the changed element paints on a canvas.
   */
  public void onElementChanged(boolean usesCanvas) {
    if (usesCanvas) {
      // Notify the strategy only on the first change since the last paint
      boolean notDirtyBefore = !this.mOffscreenIsDirty;
      this.mOffscreenIsDirty = true;
      if (notDirtyBefore && this.mPaintStrategy != null) {
        this.mPaintStrategy.onOffscreenIsDirty();
      }
    }
  }

  protected interface PaintStrategy {
    /**
     * To be called only once at the start, returns the view
     */
    View createView(Context activityContext);
    boolean paint(Canvas canvas);
    void onOffscreenIsDirty();
    void onViewChanged(MapChangedEvent event);
    void close();
  }

  /**
   * Paints the elements into an offscreen bitmap which is shown by an
   * ImageView; updates are posted to a handler.
   *
   * @see OffscreenBitmapRenderer
   */
  protected class ImageViewPaintStrategy implements PaintStrategy {
    private OffscreenBitmapRenderer mOffscreenBitmapRenderer;

    protected Handler mHandler;
    protected Runnable mUpdateOffscreen;
    protected boolean mOffscreenUpdatePlanned;
    private AbsoluteLayout mContainer;
    protected ImageView mOffscreenView;

    public ImageViewPaintStrategy() {
      mOffscreenBitmapRenderer = new OffscreenBitmapRenderer();
      mOffscreenUpdatePlanned = false;
    }

    /**
     * We create an ImageView showing the offscreen bitmap inside a container.
     */
    public View createView(Context activityContext) {
      mOffscreenView = new ImageView(activityContext);
      updateOffscreenImage();
      mContainer = new AbsoluteLayout(activityContext);
      mContainer.addView(mOffscreenView);
      return mContainer;
    }

    /**
     * Called by the base class, see {@link VectorLayer#onElementChanged(boolean)}.
     */
    public void onOffscreenIsDirty() {
      // At most one update runnable is queued at a time. The Handler is created on the first call
      // and is bound to that thread's Looper.
      if (!mOffscreenUpdatePlanned) {
        if (mHandler == null) {
          mHandler = new Handler();
          mUpdateOffscreen = new Runnable() {
            @Override
            public void run() {
              // The flag is cleared first so that changes made during the update can post a new
              // one. If the view is not stable, the update is skipped and is left to a later
              // onViewChanged.
              mOffscreenUpdatePlanned = false;
              if (map.inStableView()) {
                updateOffscreenImage();
                positionView();
              }
            }
          };
        }
        mHandler.post(mUpdateOffscreen);
        mOffscreenUpdatePlanned = true;
      }
    }

    /**
     * Called by the base class
     */
    public void onViewChanged(MapChangedEvent e) {
      // Choose how to update content in case of dirty view
      boolean newOffscreen;
      // A width or height change always forces new content. Otherwise new content is needed only
      // in a stable view, and only when it is dirty or was painted for a different center or zoom.
      if (!e.includes(MapChangedEvent.WIDTH_CHANGED | MapChangedEvent.HEIGHT_CHANGED)) {
        if (map.inStableView()) {
          MapView view = map.getTargetView();
          newOffscreen = VectorLayer.this.mOffscreenIsDirty ||
          !(view.getCenter().equals(VectorLayer.this.mOffscreenCenter) &&
            view.getZoom() == VectorLayer.this.mOffscreenZoom);
        } else {
          newOffscreen = false;
        }
      } else {
        newOffscreen = true;
      }
      if (newOffscreen) {
        updateOffscreenImage();
      }
      // Set layout params and offset of the offscreen view if necessary
      if (newOffscreen || e.includes(2104))
      {
        positionView();
      }
    }

    public void close() {
      if (mHandler != null) {
        // Removes a queued update so it cannot run against the view references cleared below.
        mHandler.removeCallbacks(mUpdateOffscreen);
        mOffscreenUpdatePlanned = false;
      }
      if (mOffscreenView != null) {
        mOffscreenView.setImageBitmap(null);
      }
      mOffscreenBitmapRenderer.close();
      mContainer = null;
      mOffscreenView = null;
    }

    protected void updateOffscreenImage() {
      boolean dirty = mOffscreenBitmapRenderer.updateBitmap();
      // A replaced bitmap has to be handed to the ImageView and sized to match at position 0,0,
      // and positionView then moves it. If the same bitmap was repainted in place, an invalidate
      // is enough.
      if (dirty) {
        Bitmap bm = mOffscreenBitmapRenderer.getBitmap();
        mOffscreenView.setImageBitmap(bm);
        if (bm != null) {
          int bmWidth = bm.getWidth();
          int bmHeight = bm.getHeight();
          AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(bmWidth,
              bmHeight, 0, 0);
          mOffscreenView.setLayoutParams(params);
        }
      } else {
        mOffscreenView.invalidate();
      }
    }

    protected void positionView() {
      Bitmap bm = mOffscreenBitmapRenderer.getBitmap();
      if (bm != null) {
        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();
        positionSubView(mOffscreenView, mOffscreenCenter, mOffscreenZoom,
            bmWidth, bmHeight);
      }
    }

    public boolean paint(Canvas canvas) {
      // The ImageView paints itself
      return false;
    }


  }

  /**
   * Uses a View whose onDraw method paints the elements.
   */
  protected class PlainViewPaintStrategy implements PaintStrategy {
    protected View mOffscreenView;
    private AbsoluteLayout mContainer;

    public PlainViewPaintStrategy() {
    }

    /**
     * We create a View with our custom rendering method, which is then used
     * for drawing.
     */
    public View createView(Context activityContext) {
      mOffscreenView = new View(activityContext) {
        @Override
        public void onDraw(Canvas canvas) {
          super.onDraw(canvas);
          // paintOffscreen records the current center and zoom, so positionView must run after it
          // to place the view for the content just drawn.
          paintOffscreen(canvas);
          positionView();
        }
      };
      updateViewSize();
      mContainer = new AbsoluteLayout(activityContext);
      mContainer.addView(mOffscreenView);
      return mContainer;
    }

    /**
     * Called by the base class
     */
    public void onOffscreenIsDirty() {
      mOffscreenView.invalidate();
    }

    /**
     * Called by the base class
     */
    public void onViewChanged(MapChangedEvent e) {
      // Choose how to update content in case of dirty view
      boolean needRedraw;
      if (e.includes(MapChangedEvent.WIDTH_CHANGED | MapChangedEvent.HEIGHT_CHANGED)) {
        updateViewSize();
        needRedraw = true;
      } else if (map.inStableView()) {
        MapView view = map.getTargetView();
        needRedraw = VectorLayer.this.mOffscreenIsDirty ||
            !(view.getCenter().equals(VectorLayer.this.mOffscreenCenter) &&
            view.getZoom() == VectorLayer.this.mOffscreenZoom);
      } else {
        needRedraw = false;
      }
      if (needRedraw) {
        mOffscreenView.invalidate();
      } else if (e.includes(2104))
      {
        positionView();
      }
    }

    public void close() {
      mContainer = null;
      mOffscreenView = null;
    }

    protected void updateViewSize() {
      int width = map.getDrawWidth();
      int height = map.getDrawHeight();
      // Before the map has a positive draw size, the layout parameters are left unchanged.
      if (width > 0 && height > 0) {
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, 0, 0);
        this.mOffscreenView.setLayoutParams(params);
      }
    }

    @Override
    public boolean paint(Canvas canvas) {
      // We use a subview to paint the content
      return false;
    }

    protected void positionView() {
      positionSubView(mOffscreenView, mOffscreenCenter, mOffscreenZoom,
          map.getDrawWidth(), map.getDrawHeight());
    }

  }

  protected class CanvasPaintStrategy implements PaintStrategy {
    private OffscreenBitmapRenderer mOffscreenBitmapRenderer;

    public CanvasPaintStrategy() {
      mOffscreenBitmapRenderer = new OffscreenBitmapRenderer();
    }

    /**
     * Called by the base class, see {@link VectorLayer#onElementChanged(boolean)}.
     */
    public void onOffscreenIsDirty() {
      VectorLayer.this.onLayerNeedsRepaint();
    }

    /**
     * Called by the base class
     */
    public void onViewChanged(MapChangedEvent e) {
      // The bitmap is updated in paint(), so we have nothing to do here
    }

    public void close() {
      mOffscreenBitmapRenderer.close();
    }

    public View createView(Context activityContext) {
      // No separate view, we paint directly to the canvas in paint()
      return null;
    }

    public boolean paint(Canvas canvas) {
      mOffscreenBitmapRenderer.updateBitmap();
      Bitmap bm = mOffscreenBitmapRenderer.getBitmap();
      if (bm != null) {
        // The bitmap is mapped from the center and zoom it was painted for onto the visible view,
        // so during animation the old content is transformed rather than repainted. Filtering is
        // skipped while animating unless FILTER_DURING_ANIMATION is set. If no matrix is returned,
        // nothing is drawn.
        boolean filter = FILTER_DURING_ANIMATION || !map.inAnimation();
        MapView view = map.getVisibleView();
        Matrix txf = view.createAreaViewMatrix(mOffscreenCenter,
            mOffscreenZoom, bm.getWidth(), bm.getHeight());
        if (txf != null) {
          canvas.drawBitmap(bm, txf, filter ? FILTER_PAINT : PLAIN_PAINT);
        }
      }
      return false;
    }

  }

  protected class OffscreenBitmapRenderer {
    /**
     * The offscreen bitmap used for rendering canvas-based elements
     */
    protected Bitmap mBitmap;
    /**
     * The canvas used while painting into the buffer bitmap
     */
    protected Canvas mCanvas;

    public OffscreenBitmapRenderer() {
      mBitmap = null;
      mCanvas = null;
    }

    public Bitmap getBitmap() {
      return mBitmap;
    }

    /**
     * Returns true only when the bitmap object itself was replaced or released, not when the same
     * bitmap was repainted in place; callers use this to decide whether the view needs the new
     * bitmap or only an invalidate.
     */
    public boolean updateBitmap() {
      Bitmap oldBitmap = mBitmap;
      int oldBmWidth, oldBmHeight;
      if (mBitmap != null) {
        oldBmWidth = mBitmap.getWidth();
        oldBmHeight = mBitmap.getHeight();
      } else {
        oldBmWidth = 0;
        oldBmHeight = 0;
      }

      // Optimize the size of the bitmap we will use to our screen size
      MapView view = map.getTargetView();
      int w = map.getDrawWidth();
      // The 2048 cap applies only when the map itself is at most 2000 pixels wide. For example, a
      // draw width of 3000 on a 1080-wide map gives 2048, and without mmUseBigImages the next step
      // lowers it to 1080.
      if (w > 2048 && map.getWidth() <= 2000) {
        w = 2048;
      }
      int h = map.getDrawHeight();
      if (h > 2048 && map.getHeight() <= 2000) {
        h = 2048;
      }
      if (!mmUseBigImages) {
        // Allocate no more than the current view size
        int currentWidth = map.getWidth();
        int currentHeight = map.getHeight();
        if (w > currentWidth) {
          w = currentWidth;
        }
        if (h > currentHeight) {
          h = currentHeight;
        }
      }

      // Initialize our bitmap/canvas if necessary
      Canvas c = null;
      if (w > 0 && h > 0) {
        Point centerNow = view.getCenter();
        boolean hasViewChanged = !centerNow.equals(
            VectorLayer.this.mOffscreenCenter) ||
            view.getZoom() != VectorLayer.this.mOffscreenZoom ||
            oldBmWidth != w || oldBmHeight != h;

        // Nothing is repainted while the view is unstable, so the bitmap keeps its last content
        // and still carries the center and zoom it was painted for.
        boolean needUpdate = map.inStableView() && (mOffscreenIsDirty ||
            hasViewChanged);
        if (needUpdate) {
          // A new bitmap is allocated only when the size changes; otherwise the existing one is
          // cleared to transparent and reused. The old bitmap is recycled before the replacement
          // is created.
          if (oldBmWidth != w || oldBmHeight != h) {
            if (mBitmap != null) {
              mBitmap.recycle();
            }
            this.mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            this.mCanvas = new Canvas();
            this.mCanvas.setBitmap(this.mBitmap);
          } else {
            this.mBitmap.eraseColor(0);
          }
          c = mCanvas;
        }
      } else {
        // We can't have an empty bitmap, so release it
        if (mBitmap != null) {
          this.mBitmap.recycle();
          this.mBitmap = null;
        }
        mCanvas = null;
      }

      if (c != null) {
        paintOffscreen(c);
      }
      boolean bitmapChanged = mBitmap != oldBitmap;
      return bitmapChanged;
    }

    public void close() {
      if (mBitmap != null) {
        mBitmap.recycle();
        mBitmap = null;
      }
      mCanvas = null;
    }

  }

  /**
   * Creates and returns a new View object that can be displayed in the
   * hierarchy of the LayeredMap.
   */
  @Override
  public View createView(Context activityContext) {
    return this.mPaintStrategy.createView(activityContext);
  }

  /**
   * Updates the offscreen bitmap drawing if necessary and displays it on a
   * map canvas.
   */
  @Override
  public boolean paint(Canvas canvas) {
    return this.mPaintStrategy.paint(canvas);

  }

  /**
   * Paints all elements on a canvas (the one from the offscreen bitmap).
   */
  protected void paintOffscreen(Canvas canvas) {
    // Remember the view the offscreen content is painted for
    MapView view = map.getTargetView();
    this.mOffscreenCenter = view.getCenter();
    this.mOffscreenZoom = view.getZoom();
    this.mOffscreenIsDirty = false;

    // Create the matrix describing the mapping "virtual units"->"view pixels"
    int canvasWidth = canvas.getWidth();
    int canvasHeight = canvas.getHeight();
    double unitsPerPixel = CoordUtil.getSmartUnitsPerPixel(
        this.mOffscreenZoom);
    double pixelsPerUnit = 1/unitsPerPixel;
    // The offsets put the recorded center in the middle of the canvas, with Y taking the opposite
    // sign to X. With center (1000, 500), 0.5 pixels per unit and an 800x600 canvas, offsX = -500
    // + 400 = -100 and offsY = 250 + 300 = 550. Then 1000*0.5 + offsX = 400 and offsY - 500*0.5 =
    // 300.
    double offsX = -this.mOffscreenCenter.getX() * pixelsPerUnit +
        (double)canvasWidth / 2;
    double offsY = this.mOffscreenCenter.getY() * pixelsPerUnit +
        (double)canvasHeight / 2;
    Point offset = new Point(offsX, offsY);

    paint(canvas, pixelsPerUnit, offset);
  }

  /**
   * Paints all elements on a canvas with the given content scale and offset.
   *
   * @param canvas  The canvas to be used for rendering
   * @param scale   The scale factor (smart virtual units) -> (pixels)
   * @param offset  The offset (in pixels) of the content origin (0,0)
   * @return Always <code>false</code>
   */
  public boolean paint(Canvas canvas, double scale, Point offset) {
    // Reorder elements if needed
    if (this.elemListNeedsSorting) {
      // Collections.sort is stable, so elements with equal priority keep their insertion order and
      // are painted in the order they were added.
      Collections.sort(this.elemList, this.vectorElementComparator);
      this.elemListNeedsSorting = false;
    }

    for (VectorElement elem : this.elemList) {
      // Disabled elements and elements that do not use the canvas are skipped.
      if (elem.isEnabled() && elem.usesCanvas()) {
        elem.paint(canvas, scale, offset);
      }
    }
    return false;
  }

  /**
   * Repositions top level views, opens a pending tooltip and forwards view
   * changes to the paint strategy.
   */
  @Override
  public void onViewChanged(MapChangedEvent e) {
    super.onViewChanged(e);
    int msg = e.getChangesMask();
    // (msg & 0x38) != msg is true when msg has any bit outside 0x38. Top level views are
    // repositioned only then, or when the rendered view is invalid, and a relayout is requested
    // only if some handler reports a change.
    if ((msg & TOP_LEVEL_VIEW_LAYOUT_NEEDED) != 0) {
      if ((msg & 0x38) != msg ||
          !this.map.isRenderedViewValid()) {
        boolean doRelayout = false;
        for (VectorElement elem : this.mTopLevelViewHandlers) {
          if (elem.isEnabled() &&
              ((TopLevelViewHandler)elem).positionTopLevelView())
          {
            doRelayout = true;
          }
        }
        if (doRelayout) {
          this.map.requestTopLevelViewLayout();
        }
      }
    }
    // openTooltip with deferred set to false ignores a tooltip that is no longer in mTooltips. The
    // pending tooltip is cleared whether or not it was opened.
    if ((msg & MapChangedEvent.VIEW_STABLE) != 0 && this.mPendingTooltip != null) {
      openTooltip(this.mPendingTooltip, false);
      this.mPendingTooltip = null;
    }
    // The strategy may be null when the layer is attached through setMap, which creates none.
    if (this.mPaintStrategy != null && ((msg & 0x38) != msg ||
        !this.map.isRenderedViewValid()))
    {
      this.mPaintStrategy.onViewChanged(e);
    }
  }

  /**
   * Handles tooltip opening and simple dragging of draggable elements,
   * relaying to {@link DraggableElement#dragStarted(Point)},
   * {@link DraggableElement#dragMoved(Point)} and
   * {@link DraggableElement#dragEnded()}.
   *
   * @return  <code>true</code> if this layer has handled the event,
   *          <code>false</code> otherwise.
   */
  @Override
  public boolean onTouchEvent(TouchEvent e) {
    int action = e.getAction();
    // While this layer is active, ACTION_MOVE continues the drag. Any other action ends it and
    // releases the active layer, and false is returned so the event can still be handled
    // elsewhere.
    if (this.map.getActiveLayer() == this) {
      // We are the active layer, i.e. a drag was started previously, so keep
      // operating on it as long as the drag goes on.
      if (action == TouchEvent.ACTION_MOVE) {
        if (mDragElement != null) {
          mDragElement.dragMoved(e.getTouchPoints()[0]);
        }
        return true;
      } else {
        DraggableElement elem = this.mDragElement;
        if (elem != null) {
          elem.dragEnded();
          this.mDragElement = null;
        }
        this.map.setActiveLayer(null);
        return false;
      }
    }

    if (action != TouchEvent.ACTION_TAP && action != TouchEvent.ACTION_MOVE_START) {
      return false;
    }
    Point[] tp = e.getTouchPoints();
    if (tp.length != 1) {
      return false;
    }
    Point clickPos = tp[0];
    double nearestDist = -1;

    TooltipElement newOpenTooltip = null;
    if (action == TouchEvent.ACTION_TAP && isInteractionEnabled()) {
      // New search for the nearest tooltip element
      int nearestZindex = 0;
      for (TooltipElement elem : this.mTooltips) {
        double elemDist = elem.squareDistanceFrom(clickPos);
        // A negative square distance means the tooltip was not hit. A higher priority wins over a
        // shorter distance. With equal priority and equal distance, the later tooltip in mTooltips
        // wins because of the <= comparison.
        if (elemDist >= 0) {
          int elemZindex = elem.getPriority();
          boolean newOneNearer = nearestDist < 0;
          if (!newOneNearer) {
              // Prefer higher priorities; if priorities are the same, prefer
              // the tooltip which is nearer to the touch point
              if (elemZindex > nearestZindex || (elemZindex == nearestZindex &&
                  elemDist <= nearestDist))
              {
                newOneNearer = true;
              }
          }
          if (newOneNearer) {
            newOpenTooltip = elem;
            nearestDist = elemDist;
            nearestZindex = elemZindex;
          }
        }
      }
      // A touch that hits no tooltip closes the current one. eventHandled is reported only when
      // the open tooltip actually changes.
      if (newOpenTooltip != this.mCurrentTooltip) {
        // Close old overlay
        if (this.mCurrentTooltip != null) {
          this.mCurrentTooltip.close();
        }
        // Set new overlay and open it
        this.mCurrentTooltip = newOpenTooltip;
        this.mPendingTooltip = null;
        if (this.mCurrentTooltip != null) {
          this.mCurrentTooltip.open();
        }
        this.map.eventHandled();
      }

    } else if (action == TouchEvent.ACTION_MOVE_START) {
      // See if we touched a draggable element (the nearest one counts)
      DraggableElement nextDraggedElem = null;
      for (VectorElement elem : this.elemList) {
        if (elem instanceof DraggableElement) {
          DraggableElement draggableElem = (DraggableElement)elem;
          if (draggableElem.isDraggable()) {
            double elemDist = draggableElem.squareDistanceFrom(clickPos);
            // The strict < comparison means that among draggable elements at equal distance, the
            // earliest in elemList wins.
            if (elemDist >= 0 && (nearestDist < 0 || elemDist < nearestDist)) {
              nextDraggedElem = draggableElem;
              nearestDist = elemDist;
            }
          }
        }
      }
      if (nextDraggedElem != null) {
        // Start dragging
        this.map.setActiveLayer(this);
        this.mDragElement = nextDraggedElem;
        this.mDragElement.dragStarted(clickPos);
        return true;
      }
    }
    return false;
  }

  @Override
  public void setEnabled(boolean enable) {
    // We pass null as vector layer for the elements, which prevents many
    // operations on them with regard to invalidating rendered layer content
    if (enable != isEnabled()) {
      VectorLayer vl;
      if (enable) {
        vl = this;
      } else {
        vl = null;
      }
      for (VectorElement elem : this.elemList) {
        elem.setVectorLayer(vl);
      }
    }
    super.setEnabled(enable);
  }

  // Tooltips
  // --------

  /**
   * Enables/disables the interactive use of tooltip elements (if any). This
   * property gets checked when a touch event would open a tooltip. It
   * disables the interactive opening of tooltips but leaves explicit calls of
   * {@link #openTooltip(TooltipElement, boolean)} and closing operations
   * (incl. {@link #closeTooltip()}) unaffected. It has a default value of
   * <code>true</code>.
   *
   * @param enable  <code>true</code> to enable the interactive use of tooltips,
   *        <code>false</code> to disable it.
   */
  public void setInteractionEnabled(boolean enable) {
    this.mInteractionEnabled = enable;
  }

  /**
   * Checks whether the interactive use of tooltip elements (if any) is enabled
   * or not. For a detailed description of the function of this property see
   * {@link #setInteractionEnabled(boolean)}.
   *
   * @return  <code>true</code> if the interactive use of tooltips has been
   *          enabled, <code>false</code> if it has been disabled.
   */
  public boolean isInteractionEnabled() {
    return this.mInteractionEnabled;
  }

  /**
   * This method lets you open the given tooltip. If another tooltip is
   * currently open, it will be replaced.
   * <p>
   * If you pass <code>false</code> for <code>deferred</code>, the tooltip is
   * opened immediately. If you pass <code>true</code> instead, the opening is
   * deferred until a later view change (see
   * {@link #onViewChanged(MapChangedEvent)}).
   * <p>
   * Note: If there is an open or pending tooltip, you can again call
   * {@link #closeTooltip()} to close/cancel it.
   *
   * @param tooltip  The tooltip to be opened. This has to be a tooltip already
   *        added to this {@code VectorLayer}.
   * @param deferred  <code>false</code> to open the tooltip immediately,
   *        <code>true</code> to defer its opening.
   */
  public void openTooltip(TooltipElement tooltip, boolean deferred) {
    if (!deferred) {
      // Only open tooltips that have been added to this VectorLayer
      int size = this.mTooltips.size();
      for (int i = 0; i < size; i++) {
        TooltipElement elem = this.mTooltips.get(i);
        if (elem == tooltip) {
          // Opening the tooltip that is already open does nothing. A tooltip that is not in
          // mTooltips is silently ignored.
          if (elem != this.mCurrentTooltip) {
            if (this.mCurrentTooltip != null) {
              this.mCurrentTooltip.close();
            }
            this.mCurrentTooltip = elem;
            this.mPendingTooltip = null;
            this.mCurrentTooltip.open();
          }
          return;
        }
      }
    } else {
      // The tooltip is not checked against mTooltips until it is actually opened, and it replaces
      // any earlier pending tooltip.
      this.mPendingTooltip = tooltip;
    }
  }

  /**
   * This method lets you close the tooltip which is currently open, if any.
   * It will also cancel a tooltip which is scheduled for deferred opening.
   */
  public void closeTooltip() {
    if (this.mCurrentTooltip != null) {
      this.mCurrentTooltip.close();
      this.mCurrentTooltip = null;
    }
    this.mPendingTooltip = null;
  }

  /**
   * Returns the tooltip which is currently open for this {@code VectorLayer}.
   *
   * @return The currently open tooltip for this {@code VectorLayer}, or
   *         <code>null</code> if no tooltip is open at the moment.
   */
  public TooltipElement getOpenTooltip() {
    return this.mCurrentTooltip;
  }

  private void open(LayeredMap map, boolean usesOffscreenBitmap) {
    // An offscreen vector layer cannot be attached to a map at all.
    if (isOffscreenVectorLayer()) {
      throw new IllegalStateException(
          "You can't add an offscreen vector layer to a map");
    }
    super.open(map);
    // setMap passes false here, which leaves mPaintStrategy null.
    if (usesOffscreenBitmap) {
      this.mPaintStrategy = this.isCanvasRenderingMode() ? new CanvasPaintStrategy() :
        new ImageViewPaintStrategy();
    }
    // The loop runs over a snapshot, so it is not affected if setVectorLayer changes elemList.
    VectorElement[] tmp = this.elemList.toArray(new VectorElement[
          this.elemList.size()]);
    for (VectorElement elem : tmp) {
      elem.setVectorLayer(this);
    }
  }

  @Override
  public final void open(LayeredMap map) {
    open(map, true);
  }

  @Override
  public final void close() {
    // The strategy is closed and set to null before removeAll, so the onElementChanged(true) in
    // removeAll does not notify a closed strategy.
    if (mPaintStrategy != null) {
      mPaintStrategy.close();
      this.mPaintStrategy = null;
    }
    // Closing drops all elements, so a reopened layer starts empty.
    removeAll();
    super.close();
  }

  /**
   * Attaches this layer to the given map without creating a paint strategy,
   * or closes it if <code>null</code> is passed.
   *
   * @param map  The map onto which this {@code MapLayer} was placed or
   *        <code>null</code> if it has been removed.
   */
  protected void setMap(LayeredMap map) {
    if (map != null) {
      open(map, false);
    } else {
      close();
    }
  }

  /**
   * Subclasses that return true cannot be opened on a map. add() still links their elements.
   */
  protected boolean isOffscreenVectorLayer() {
    return false;
  }

}
