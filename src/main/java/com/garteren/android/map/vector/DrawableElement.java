package com.garteren.android.map.vector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.garteren.android.map.geometry.Point;

/**
 * Positions any {@link android.graphics.drawable.Drawable} view onto the map.
 */
public class DrawableElement extends AbstractTopLevelViewElement {
	private ImageView mImageView;
	/**
	 * Kept to load drawables later in setDrawableId.
	 */
	private Context mContext;

	/**
	 * Constructor
	 * @param context
	 *            context used to load the drawable
	 * @param drawableId
	 *            drawable resource id
	 * @param locationSu
	 *            location (anchor) in smart units
	 */
	public DrawableElement(Context context, int drawableId, Point locationSu) {
		super(locationSu);
		mContext = context;

		Drawable drawable = context.getResources().getDrawable(drawableId);

		mImageView = new ImageView(context);
		mImageView.setImageDrawable(drawable);
		setTopLevelView(mImageView, false);
	}

	/**
	 * Reassign a drawable.
	 * @param drawableId
	 *            drawable resource id
	 */
	public void setDrawableId(int drawableId) {
		Drawable drawable = mContext.getResources().getDrawable(drawableId);
		
		mImageView.setImageDrawable(drawable);
		// The same ImageView is passed, so it is not re-added, only repositioned, because the new
		// drawable may change its measured size.
		setTopLevelView(mImageView, false);
	}

}
