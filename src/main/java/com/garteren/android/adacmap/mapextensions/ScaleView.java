/*
 * Draws a map scale bar, a bracket with a label such as "2 km", whose values come either from a
 * LayeredMap through a change listener or are copied from one other ScaleView. onSizeChanged
 * derives the border and the widest allowed bar from the view size and then triggers an update.
 * updateFromMap picks a round distance that fits that width and pushes it to at most one linked
 * target, which copies the fields. onDraw renders only from these fields, so nothing shows until a
 * source has produced a positive bar width.
 */
package com.garteren.android.adacmap.mapextensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.core.MapViewChangedListener;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

/**
 * View that displays the cartographic scale at the current zoom level.
 * 
 * <p>This widget can either be connected directly to a {@link LayeredMap} to synchronize with the map's zoom level, or
 * it can be bound to another {@link ScaleView} such that it shows the same cartographic scale.
 */
public class ScaleView extends View {

  private static final int COLOR = 0xFF555555;

  private static final int HALO_COLOR = 0xFFFFFFFF;

  private static final String UNIT_NAME_KM = "km";
  private static final String UNIT_NAME_M = "m";

  private LayeredMap mMapSource = null;
  private MapViewChangedListener mMapViewChangedListener = null;
  private ScaleView mScaleViewSource = null;
  private ScaleView mScaleViewTarget = null;

  /**
   * These are density-independent sizes that the constructor scales to pixels; at density 2 the
   * line becomes 3 px wide.
   */
  float mLineWidth = 1.5f;
  float mHaloWidth = 1.0f;
  float mTextBorder = 3f;
  float mTextOffsetY = -5f;

  boolean mLeftAligned;

  Paint mBackgroundPaint;
  Paint mLinePaint;
  Paint mLineHaloPaint;
  Paint mTextPaint;
  Paint mTextHaloPaint;

  String mUnitName;
  /**
   * The bar length in pixels, while mScaleWidthUnit holds the round distance it stands for,
   * counted in mUnitName units.
   */
  int mScaleWidth;
  int mScaleWidthUnit;

  int mWidth = 0;
  int mHeight = 0;
  /**
   * One third of the view height; the background is three borders tall and the bracket spans from
   * one border down to two.
   */
  int mBorder;

  /**
   * Stays 0 until the first onSizeChanged, and updateFromMap does nothing while it is not
   * positive.
   */
  float mScaleMaxWidth = 0f;

  public ScaleView(Context context) {
    this(context, null);
  }

  public ScaleView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScaleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    final float density = context.getResources().getDisplayMetrics().density;
    mLineWidth *= density;
    mHaloWidth *= density;
    mTextBorder *= density;
    mTextOffsetY *= density;

    mBackgroundPaint = new Paint();
    mBackgroundPaint.setColor(0xB3FFFFFF);

    mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mLinePaint.setStyle(Style.STROKE);
    mLinePaint.setStrokeCap(Cap.SQUARE);
    mLinePaint.setColor(COLOR);
    mLinePaint.setStrokeWidth(mLineWidth);

    mLineHaloPaint = new Paint(mLinePaint);
    mLineHaloPaint.setColor(HALO_COLOR);
    // The halo stroke is wider by mHaloWidth on each side, so drawing it before the line leaves a
    // white rim around it; at density 1 this gives 1.5 + 2 = 3.5 px.
    mLineHaloPaint.setStrokeWidth((float) (mLineWidth + mHaloWidth * 2));

    mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The text size is 11 dp, rounded to the nearest whole pixel.
    mTextPaint.setTextSize((int) (density * 11f + 0.5f));
    mTextPaint.setStrokeCap(Cap.ROUND);
    mTextPaint.setStrokeJoin(Join.ROUND);
    mTextPaint.setStyle(Style.FILL);
    mTextPaint.setColor(COLOR);

    mTextHaloPaint = new Paint(mTextPaint);
    mTextHaloPaint.setStyle(Style.STROKE);
    mTextHaloPaint.setColor(HALO_COLOR);
    mTextHaloPaint.setStrokeWidth(mHaloWidth * 2);
  }

  /**
   * Bind this {@link ScaleView} to the given map.
   */
  public void setSource(LayeredMap mapSource) {
    // Clears the old source's back link so that source can be bound to another target.
    if (mScaleViewSource != null) {
      mScaleViewSource.mScaleViewTarget = null;
      mScaleViewSource = null;
    }
    if (mMapSource != null) {
      mMapSource.getVisibleView().removeMapViewChangedListener(mMapViewChangedListener);
      mMapViewChangedListener = null;
    }

    mMapSource = mapSource;
    if (mapSource == null) {
      return;
    }

    mMapViewChangedListener = new MapViewChangedListener() {
      @Override
      public void onMapViewChanged(int changeFlags) {
        // react only to the change kinds encoded in bits 0 and 2
        if ((changeFlags & 5) != 0) {
          updateFromMap();
        }
      }
    };
    mapSource.getVisibleView().addMapViewChangedListener(mMapViewChangedListener);
    // Takes effect at once if the view is already sized; otherwise onSizeChanged repeats the
    // update later.
    updateFromMap();
  }

  /**
   * Bind this {@link ScaleView} to the given other {@link ScaleView} instance (same width!).
   */
  public void setSource(ScaleView scaleView) {
    if (mMapSource != null) {
      mMapSource.getVisibleView().removeMapViewChangedListener(mMapViewChangedListener);
      mMapViewChangedListener = null;
      mMapSource = null;
    }
    if (mScaleViewSource != null) {
      mScaleViewSource.mScaleViewTarget = null;
    }

    mScaleViewSource = scaleView;
    if (scaleView == null) {
      return;
    }

    // A source keeps a single target field, so a second view binding to the same source is
    // rejected.
    if (scaleView.mScaleViewTarget != null) {
      throw new IllegalStateException("A ScaleView can only serve as a source for a single ScaleView");
    }
    scaleView.mScaleViewTarget = this;
    updateFromScaleView();
  }

  /**
   * Update scale with the zoom value of the {@link MapView} bound to this {@link ScaleView}. Also notify the bound
   * target.
   */
  private void updateFromMap() {
    if (mScaleMaxWidth <= 0)
      return;
    MapView mv = mMapSource.getVisibleView();
    // Converts the widest allowed bar from pixels to map units at the current zoom; the metre
    // distance from the center to a point that far east is what the bar could show.
    double ratio = CoordUtil.getSmartUnitsPerPixel(mv.getZoom()) * mScaleMaxWidth;
    Point center = mv.getCenter();
    Point p1 = new Point(center.x + ratio, center.y);

    double distInM = CoordUtil.distanceOfSmartUnitPoints(center, p1);
    if (distInM >= 1000) {
      distInM = distInM / 1000;
      mUnitName = UNIT_NAME_KM;
    } else {
      mUnitName = UNIT_NAME_M;
    }

    // The distance is rounded down to 1, 2 or 5 times a power of ten. For example, 3400 m becomes
    // 3.4 km, the power is 1 and the base is 2, so the label is 2 km and a 300 px maximum gives
    // round(300 * 2 / 3.4) = 176 px.
    double sizePow = Math.pow(10, Math.floor(Math.log10(distInM)));
    double sizeBase = distInM / sizePow;
    if (sizeBase >= 5)
      sizeBase = 5;
    else if (sizeBase >= 2)
      sizeBase = 2;
    else
      sizeBase = 1;
    mScaleWidthUnit = (int) Math.round(sizeBase * sizePow);
    mScaleWidth = (int) Math.round(mScaleMaxWidth * (mScaleWidthUnit / distInM));

    invalidate();

    if (mScaleViewTarget != null) {
      mScaleViewTarget.updateFromScaleView();
    }
  }

  /**
   * Update scale with the internal values of the source {@link ScaleView} bound to this {@link ScaleView}.
   */
  private void updateFromScaleView() {
    ScaleView scaleView = mScaleViewSource;
    // The width is copied in pixels, so it only means the same thing on views of equal width;
    // while either view is still unsized, the update is skipped quietly.
    if (scaleView.mWidth != mWidth) {
      // do not accept scale views with different width!
      if (mWidth == 0 || scaleView.mWidth == 0) {
        return;
      }
      throw new IllegalStateException("Can only update ScaleView from same-width ScaleView");
    }
    mScaleWidth = scaleView.mScaleWidth;
    mScaleWidthUnit = scaleView.mScaleWidthUnit;
    mUnitName = scaleView.mUnitName;

    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (mScaleWidth <= 0)
      return;

    // The total includes a border on both sides plus one line width, so half a stroke at each end
    // is not clipped.
    float scaleTotalWidth = mScaleWidth + mBorder * 2 + mLineWidth;
    // When not left-aligned, the box is pushed against the right edge of the view.
    float startX = mLeftAligned ? 0 : mWidth - scaleTotalWidth;
    canvas.drawRect(startX, 0, startX + scaleTotalWidth, mBorder * 3, mBackgroundPaint);

    // Moves to the center of the left stroke, so the stroke lies inside the box.
    startX += mBorder + mLineWidth / 2;

    Path path = new Path();
    // The path goes down the left tick, across the bottom and up the right tick, each inset by
    // half a stroke.
    path.moveTo(startX, mBorder + mLineWidth / 2);
    path.lineTo(startX, mBorder * 2 - mLineWidth / 2);
    path.lineTo(startX + mScaleWidth, mBorder * 2 - mLineWidth / 2);
    path.lineTo(startX + mScaleWidth, mBorder + mLineWidth / 2);

    canvas.drawPath(path, mLineHaloPaint);
    canvas.drawPath(path, mLinePaint);
    String label = mScaleWidthUnit + " " + mUnitName;

    float labelX;
    if (mLeftAligned) {
      labelX = mBorder + mLineWidth + mTextBorder;
    } else {
      // A right-aligned label is measured so that it ends at the inner edge of the right border.
      labelX = mWidth - mBorder - mLineWidth - mTextBorder - mTextPaint.measureText(label);
    }
    // The text outline is drawn before the fill; the baseline sits at twice the border, raised by
    // the negative offset.
    canvas.drawText(label, labelX, mBorder * 2 + mTextOffsetY, mTextHaloPaint);
    canvas.drawText(label, labelX, mBorder * 2 + mTextOffsetY, mTextPaint);
  }

  @Override
  public boolean isOpaque() {
    // Reports the view as not opaque because the background paint is partly transparent.
    return false;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    boolean changed = false;
    // Height is handled first, so the width-based maximum below already uses the new border.
    if (mHeight != h) {
      mHeight = h;
      mBorder = mHeight / 3;
      mScaleMaxWidth = (float) (mWidth - mBorder * 2 - mLineWidth);
      changed = true;
    }
    if (mWidth != w) {
      mWidth = w;
      mScaleMaxWidth = (float) (mWidth - mBorder * 2 - mLineWidth);
      changed = true;
    }
    // Recomputes from whichever source is bound, since the maximum width or the view width has
    // changed.
    if (changed) {
      if (mMapSource != null) {
        updateFromMap();
      } else if (mScaleViewSource != null) {
        updateFromScaleView();
      }
    }
  }
}
