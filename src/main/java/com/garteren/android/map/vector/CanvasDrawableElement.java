package com.garteren.android.map.vector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.GLVectorLayer;
import com.garteren.android.map.layer.VectorLayer;

/**
 * Vector element used to paint a straight-forward {@link Drawable} onto the
 * Canvas.
 */
public class CanvasDrawableElement extends AbstractPaintableAreaElement {
	/**
	 * Drawable to paint
	 */
	private Drawable mDrawable;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            A context used to access the drawable resource
	 * @param drawableId
	 *            The drawable ID
	 * @param location
	 *            Location of the element in smart units
	 */
	public CanvasDrawableElement(Context context, int drawableId,
			Point location) {
		// 255 is fully opaque, so the drawable is used without mutating it.
		this(context, drawableId, location, 255);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            A context used to access the drawable resource
	 * @param drawableId
	 *            The drawable ID
	 * @param location
	 *            Location of the element in smart units
	 * @param alpha
	 *            Alpha transparency value
	 */
	public CanvasDrawableElement(Context context, int drawableId,
			Point location, int alpha) {
		super(location);
		mDrawable = context.getResources().getDrawable(drawableId);
		// mutate() gives this element its own drawable state, so the alpha does not change other
		// drawables loaded from the same resource.
		if (alpha != 255) {
			mDrawable.mutate().setAlpha(alpha);
		}
	}

	@Override
	public void setVectorLayer(VectorLayer layer) {
		// Rejected with IllegalStateException before super runs, so the element keeps its previous
		// layer.
		if (layer instanceof GLVectorLayer) {
			throw new IllegalStateException("CanvasDrawableElement cannot be used with GLVectorLayer");
		} else {
			super.setVectorLayer(layer);
		}
	}
	
	/**
	 * @return Returns the intrinsic width of the drawable.
	 *         <p>
	 *         This representation is mainly used for setting layout parameters,
	 *         and should be the size the drawable should be based on any
	 *         default scaling that will take place.
	 */
	public int getIntrinsicWidth() {
		return mDrawable.getIntrinsicWidth();
	}

	/**
	 * @return Returns the intrinsic height of the drawable.
	 *         <p>
	 *         This representation is mainly used for setting layout parameters,
	 *         and should be the size the drawable should be based on any
	 *         default scaling that will take place.
	 */
	public int getIntrinsicHeight() {
		return mDrawable.getIntrinsicHeight();
	}

	@Override
	protected int getAreaWidth() {
		// Width and height are the intrinsic size, the same size paintArea draws, so the alignment
		// matches the painted bounds.
		return mDrawable.getIntrinsicWidth();
	}

	@Override
	protected int getAreaHeight() {
		return mDrawable.getIntrinsicHeight();
	}

	@Override
	protected void paintArea(Canvas canvas, int x, int y) {
		// x,y is the top-left corner computed by the superclass after alignment and offsets.
		mDrawable.setBounds(x, y, x + mDrawable.getIntrinsicWidth(), y
				+ mDrawable.getIntrinsicHeight());
		mDrawable.draw(canvas);
	}
}
