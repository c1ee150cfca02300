/*
 * Positions a map tooltip beside a location given in smart units and draws a balloon background
 * whose tip points at that location. positionTopLevelView converts the location to view pixels and
 * measures the content. It then picks a horizontal and vertical alignment against the map border,
 * computes the view translation and a sideways tip shift, and passes the alignment and shift to
 * the inner PopupBackgroundDrawable, which builds its outline from them in draw. open installs
 * that drawable and the matching padding before the first positioning, and setMapBorder positions
 * again.
 */
package com.garteren.android.adacmap.mapextensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.vector.AbstractAreaElement;
import com.garteren.android.map.vector.TooltipBackgroundDrawable;
import com.garteren.android.map.vector.TooltipElement;

/**
 * A {@link TooltipElement} that shows custom text on a balloon-like background
 * and tries to align itself in a smart way on the screen, based on the position
 * of the element's SmartUnits coordinates.
 * 
 */
public class PopupTooltip extends TooltipElement {

	/**
	 * Left and top are read as distances from the map's left and top edges, but right and bottom
	 * are read as insets from the map's right and bottom edges (borderRight = map width - right);
	 * null means the whole map area is usable.
	 */
	private RectF mMapBorder = null;
	private Object mUserInfo = null;
	
	public PopupTooltip(Context context, int layoutId, int textViewId, Point locationSu) {
		super(context, layoutId, textViewId, locationSu);
	}

	/**
	 * Tip length is 21 dp plus 0.5 so that truncating callers round: at density 2 this gives 42.5,
	 * and (int) gives 42. The same value serves as the view padding, as the drawable's inset and
	 * as the distance the tip reaches outward.
	 */
	public static float getTipSize(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return 21.0f * density + 0.5f;
	}
	
	/**
	 * Sets the map border - the map area not occupied by other UI elements.
	 * @param mapBorder as RectF (in pixel coordinates)
	 */
	public void setMapBorder(RectF mapBorder) {
		mMapBorder = mapBorder;
		// Positioning returns early while the tooltip has no top-level view or layer, so the
		// border can be set before open and takes effect there.
		positionTopLevelView();
	}
	
	RectF getMapBorder() {
		return mMapBorder;
	}
	
	/**
	 * Sets an Object that is attached to the tooltip and can be retrieved later using getUserInfo().
	 * @param userInfo the Object to attache
	 */
	public void setUserInfo(Object userInfo) {
		mUserInfo = userInfo;
	}

	/**
	 * @return the Object that was attached to the tooltip earlier using setUserInfo()
	 */
	public Object getUserInfo() {
		return mUserInfo;
	}

	@Override
	public void open() {
		super.open();
		
		// Each open installs a fresh background drawable. Padding equal to the tip size leaves
		// room between the content and the view edge for the tip, which draw paints inside that
		// padding.
		mTopLevelView.setBackgroundDrawable(new PopupBackgroundDrawable(mContext).mutate());
		int padding = (int) getTipSize(mContext);
		mTopLevelView.setPadding(padding, padding, padding, padding);

		positionTopLevelView();
	}

	@Override
	public boolean positionTopLevelView() {
		if (mTopLevelView == null || vectorLayer == null)
			return false;

		LayeredMap map = vectorLayer.getMap();
		if (map == null)
			return false;

		// The rendered view is used when it is valid, so the position matches what is on screen;
		// otherwise the visible view converts the location.
		Point viewPix = (map.isRenderedViewValid() ? map.getRenderedView() : map.getVisibleView())
				.smartUnits2ViewPix(locationSu);
		double x = viewPix.getX();
		double y = viewPix.getY();
		// clip to avoid problems with float conversion
		if (x < -2e6) {
			x = -2e6;
		} else if (x > +2e6) {
			x = +2e6;
		}
		if (y < -2e6) {
			y = -2e6;
		} else if (y > +2e6) {
			y = +2e6;
		}
		
		// An unspecified measure lets the content report its natural size; a separate measurement
		// view is preferred when one exists.
		View contentView = mMeasurementView != null ? mMeasurementView : mTopLevelView;
		contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = contentView.getMeasuredWidth();
		int height = contentView.getMeasuredHeight();
		
		double borderLeft = mMapBorder == null ? 0.0 : mMapBorder.left;
		double borderTop = mMapBorder == null ? 0.0 : mMapBorder.top;
		// Example: map width 1000 with a border right inset of 200 gives borderRight 800.
		double borderRight = mMapBorder == null ? map.getWidth() : map.getWidth() - mMapBorder.right;
		double borderBottom = mMapBorder == null ? map.getHeight() : map.getHeight() - mMapBorder.bottom;
		
		// The vertical checks below use integer height/4, so about a quarter of the height may
		// overflow at the top or bottom before the balloon is moved above or below the point.
		double topMargin = y - height / 2.0; // top of the content area if tip is vertically centered ("bestFit" heuristic)
		
		double tipOffsetX = offsetX;
		double tipOffsetY = offsetY;
		int tipOffsetPix = 0;

		// Example for the bottom check with height 100 and borderBottom 800: y=760 gives topMargin
		// 710 and an overflow of 10, which is within 25, so the balloon stays centered; y=790
		// overflows by 40, so it goes above the point.
		if (x + width < borderRight) {
			// object fits next to map border - because it doesn't stick out right

			if ((borderBottom - (topMargin + height)) > -(height / 4)) {
				// "bestFit": if at least 75% of the height can be POSITIVELY confirmed
				// to fit on the screen, leave the default alignment, otherwise use top or bottom
				if ((topMargin - borderTop) >= -(height / 4)) {
					// default alignment LEFT and CENTER
					horizontalAlign = AbstractAreaElement.HorizontalAlign.LEFT;
					verticalAlign = AbstractAreaElement.VerticalAlign.CENTER;
				} else {
					// move the balloon below the coordinates
					horizontalAlign = AbstractAreaElement.HorizontalAlign.CENTER;
					verticalAlign = AbstractAreaElement.VerticalAlign.TOP;
				}
			} else {
				// move the balloon above the coordinates
				horizontalAlign = AbstractAreaElement.HorizontalAlign.CENTER;
				verticalAlign = AbstractAreaElement.VerticalAlign.BOTTOM;
			}

		} else if (x >= borderLeft + width) {
			// fits next to the map border
			
			if ((borderBottom - (topMargin + height)) > -(height / 4)) {
				// default alignment RIGHT and CENTER
				if ((topMargin - borderTop) >= -(height / 4)) {
					// default alignment RIGHT and CENTER
					horizontalAlign = AbstractAreaElement.HorizontalAlign.RIGHT;
					verticalAlign = AbstractAreaElement.VerticalAlign.CENTER;
				} else {
					// move the balloon below the coordinates
					horizontalAlign = AbstractAreaElement.HorizontalAlign.CENTER;
					verticalAlign = AbstractAreaElement.VerticalAlign.TOP;
				}
			} else {
				// move the balloon above the coordinates
				horizontalAlign = AbstractAreaElement.HorizontalAlign.CENTER;
				verticalAlign = AbstractAreaElement.VerticalAlign.BOTTOM;
			}
			
		} else {
			// move the balloon above or below the coordinates to show it with full width
			if (y < (borderTop + borderBottom) / 2) {
				// move the balloon below the coordinates
				horizontalAlign = AbstractAreaElement.HorizontalAlign.CENTER;
				verticalAlign = AbstractAreaElement.VerticalAlign.TOP;
			} else {
				// move the balloon above the coordinates
				horizontalAlign = AbstractAreaElement.HorizontalAlign.CENTER;
				verticalAlign = AbstractAreaElement.VerticalAlign.BOTTOM;
			}
		}

		// These shifts turn the chosen alignment into the offset of the top-left corner from the
		// point. For example, RIGHT moves the balloon a full width left so its right edge, where
		// the tip sits, meets the point.
		if (horizontalAlign == AbstractAreaElement.HorizontalAlign.RIGHT) {
			tipOffsetX -= width;
		} else if (horizontalAlign == AbstractAreaElement.HorizontalAlign.CENTER) {
			tipOffsetX -= width / 2.0; // move the anchor outside the center to position the contents to the left
		}
		
		if (verticalAlign == AbstractAreaElement.VerticalAlign.BOTTOM) {
			tipOffsetY -= height;
		} else if (verticalAlign == AbstractAreaElement.VerticalAlign.CENTER) {
			tipOffsetY -= height / 2.0;
		}

		// improved rounding of tip position - avoid < vs <= problems:
		int posX = (int) Math.round(x + 0.001) + (int) Math.round(tipOffsetX - 0.001);
		int posY = (int) Math.round(y + 0.001) + (int) Math.round(tipOffsetY - 0.001);

		// make sure the tooltip is not outside its allowed area
		if (horizontalAlign == AbstractAreaElement.HorizontalAlign.CENTER) {
			// A centered balloon is slid back inside the border, and tipOffsetPix records the
			// slide so the tip can be moved the other way and still point at the location. The
			// slide is capped at half the width minus 1.5 tip sizes: width 300 with tip 42.5 gives
			// 86.25, used as 86.
			double maxOffsetPix = width / 2 - getTipSize(mContext) * 1.5;
			// Sticking out on the right gives a positive tip offset and moves the balloon left; a
			// zero map width skips this.
			if (posX + width > borderRight && map.getWidth() > 0) {
				tipOffsetPix = (int) (posX + width - borderRight);
				int maxOffsetPixInt = (int) maxOffsetPix;
				// don't let the tip border touch the opposite side of the container
				if (tipOffsetPix > maxOffsetPixInt) {
					posX -= maxOffsetPixInt;
					tipOffsetPix = maxOffsetPixInt;
				} else {
					posX -= tipOffsetPix;
				}
			} else if (posX < borderLeft) {
				// Sticking out on the left gives a negative offset. For example, posX -30 with
				// borderLeft 0 sets posX to 0 and the tip to -30. posX -120 exceeds the cap of 86,
				// so posX becomes -34 and the tip -86, and part of the balloon stays outside.
				tipOffsetPix = (int) (posX - borderLeft);
				int maxOffsetPixInt = (int) maxOffsetPix;
				// don't let the tip border touch the opposite side of the container
				if (-tipOffsetPix > maxOffsetPixInt) {
					posX = (int) borderLeft - (-tipOffsetPix - maxOffsetPixInt);
					tipOffsetPix = -maxOffsetPixInt;
				} else {
					posX = (int) borderLeft;
				}
			}
		}
		
		// For LEFT or RIGHT alignment the tip offset stays 0.
		setTipAlignmentAndOffset(tipOffsetPix);
		
		mTopLevelView.setTranslationX(posX);
		mTopLevelView.setTranslationY(posY);
		
		// Both successful and early paths return false.
		return false;
	}
	
	/**
	 * The tip goes on the side facing the point: LEFT alignment puts it on the balloon's left
	 * edge. Horizontal alignment is checked first, so vertical TOP or BOTTOM applies only for
	 * CENTER. If both are CENTER, nothing changes. A layout pass is requested only when the offset
	 * or side actually changed.
	 */
	private void setTipAlignmentAndOffset(int tipOffsetPix) {
		if (mTopLevelView == null) return;
		if (!(mTopLevelView.getBackground() instanceof PopupBackgroundDrawable)) return;
		
		PopupBackgroundDrawable background = (PopupBackgroundDrawable) mTopLevelView.getBackground();
		
		int oldTipOffset = background.getTipOffset();
		int oldTipAlignment = background.getTipAlignment();
		if (horizontalAlign == HorizontalAlign.LEFT) {
			background.setTipAlignmentAndOffset(PopupBackgroundDrawable.TIP_ALIGNMENT_LEFT, tipOffsetPix);
		} else if (horizontalAlign == HorizontalAlign.RIGHT) {
			background.setTipAlignmentAndOffset(PopupBackgroundDrawable.TIP_ALIGNMENT_RIGHT, tipOffsetPix);
		} else if (verticalAlign == VerticalAlign.TOP) {
			background.setTipAlignmentAndOffset(PopupBackgroundDrawable.TIP_ALIGNMENT_TOP, tipOffsetPix);
		} else if (verticalAlign == VerticalAlign.BOTTOM) {
			background.setTipAlignmentAndOffset(PopupBackgroundDrawable.TIP_ALIGNMENT_BOTTOM, tipOffsetPix);
		}
		if (oldTipOffset != background.getTipOffset() || oldTipAlignment != background.getTipAlignment()) {
			mTopLevelView.requestLayout();
		}
	}

	/**
	 * A {@link TooltipBackgroundDrawable} with a simpler style and resizable content text area.
	 *
	 */
	private class PopupBackgroundDrawable extends TooltipBackgroundDrawable {

		/**
		 * Tip sides used by draw to choose which edge carries the tip.
		 */
		public static final int TIP_ALIGNMENT_LEFT = 0;
		public static final int TIP_ALIGNMENT_TOP = 1;
		public static final int TIP_ALIGNMENT_RIGHT = 2;
		public static final int TIP_ALIGNMENT_BOTTOM = 3;

		/**
		 * When false, draw uses straight lines for the corners instead of arcs; it keeps its
		 * initial value in this class.
		 */
		private int mTipAlignment = TIP_ALIGNMENT_LEFT;
		private boolean mRoundedCorners = false;
		
		public PopupBackgroundDrawable(Context context) {
			super(context);
		}

		/**
		 * offsetUnchanged is captured before setTipOffset. This way an explicit invalidateSelf
		 * happens only when the alignment alone changed; offset changes go through the base class
		 * setter.
		 */
		public void setTipAlignmentAndOffset(int tipAlignment, int tipOffset) {
			boolean offsetUnchanged = (tipOffset == getTipOffset());
			if (tipAlignment != mTipAlignment || tipOffset != getTipOffset()) {
				mTipAlignment = tipAlignment;
				setTipOffset(tipOffset);
				if (offsetUnchanged) invalidateSelf();
			}
		}
		
		public int getTipAlignment() {
			return mTipAlignment;
		}
		
		@Override
		public void draw(Canvas canvas) {
			// The content rectangle is the bounds inset by the tip size on every side, so the tip
			// apex lands on the drawable's own edge.
			float density = PopupTooltip.this.mContext.getResources().getDisplayMetrics().density;
			// Base width of the tip, 12 dp rounded.
			int tipW = (int) (12.0f * density + 0.5f);
			int paddingX = (int) getTipSize(PopupTooltip.this.mContext);
			int paddingY = (int) getTipSize(PopupTooltip.this.mContext);
			
			Rect bounds = getBounds();
			
			int left = bounds.left + paddingX;
			int top = bounds.top + paddingY;
			int right = bounds.right - paddingX;
			int bottom = bounds.bottom - paddingY;

			int boundsWidth = right - left;
			int boundsHeight = bottom - top;

			int cornerRadius = (int) (density * 5.0f + 0.5f);
			int strokeWidthPix = (int) (density * 1.0f + 0.5f);

			// The negative half-stroke pushes every edge outward so the stroke's inner edge lies
			// on the content rectangle: at density 2 the stroke is 2 and the edges move out by 1.
			float tipOffset = -0.5f * strokeWidthPix;
			
			Path path = new Path();
			
			if (mTipAlignment == TIP_ALIGNMENT_LEFT) {
				// tip2y = boundsHeight/2 - tip offset, so a positive offset moves a side tip up.
				// Example: height 100 with offset 10 gives 40.
				float tip1y = boundsHeight * 0.5f + getTipOffset();
				float tip2y = boundsHeight - tip1y;
				if (mRoundedCorners) {
					float r = cornerRadius;
					RectF arc = new RectF(left + tipOffset, top + tipOffset, left + tipOffset + 2 * r, top + tipOffset + 2 * r);
					path.arcTo(arc, 180.0f, 90.0f);
					arc = new RectF(left + boundsWidth - 2 * r - tipOffset, top + tipOffset, left + boundsWidth - tipOffset, top + tipOffset + 2 * r);
					path.arcTo(arc, 270.0f, 90.0f);
					arc = new RectF(left + boundsWidth - 2 * r - tipOffset, top + boundsHeight - 2 * r - tipOffset, left + boundsWidth - tipOffset, top + boundsHeight - tipOffset);
					path.arcTo(arc, 0.0f, 90.0f);
					arc = new RectF(left + tipOffset, top + boundsHeight - 2 * r - tipOffset, left + tipOffset + 2 * r, top + boundsHeight - tipOffset);
					path.arcTo(arc, 90.0f, 90.0f);
				} else {
					path.moveTo(left + tipOffset, top + tipOffset);
					path.lineTo(left + boundsWidth - tipOffset, top + tipOffset);
					path.lineTo(left + boundsWidth - tipOffset, top + boundsHeight - tipOffset);
					path.lineTo(left + tipOffset, top + boundsHeight - tipOffset);
				}
				// The outline runs clockwise from the top-left corner, then up the left edge into
				// the tip, whose apex is at bounds.left.
				path.lineTo(left + tipOffset, top + tip2y + tipW * 0.5f - tipOffset);
				path.lineTo(left - paddingX - tipOffset, top + tip2y);
				path.lineTo(left + tipOffset, top + tip2y - tipW * 0.5f + tipOffset);
			} else if (mTipAlignment == TIP_ALIGNMENT_RIGHT) {
				float tip1y = boundsHeight * 0.5f + getTipOffset();
				float tip2y = boundsHeight - tip1y;
				if (mRoundedCorners) {
					float r = cornerRadius;
					RectF arc = new RectF(left + tipOffset, top + tipOffset, left + tipOffset + 2 * r, top + tipOffset + 2 * r);
					path.arcTo(arc, 180.0f, 90.0f);
					arc = new RectF(left + boundsWidth - 2 * r - tipOffset, top + tipOffset, left + boundsWidth - tipOffset, top + tipOffset + 2 * r);
					path.arcTo(arc, 270.0f, 90.0f);
				} else {
					path.moveTo(left + tipOffset, top + tipOffset);
					path.lineTo(left + boundsWidth - tipOffset, top + tipOffset);
				}
				path.lineTo(left + boundsWidth - tipOffset, top + tip2y - tipW * 0.5f + tipOffset);
				path.lineTo(left + boundsWidth + paddingX - tipOffset, top + tip2y);
				path.lineTo(left + boundsWidth - tipOffset, top + tip2y + tipW * 0.5f - tipOffset);
				if (mRoundedCorners) {
					float r = cornerRadius;
					RectF arc = new RectF(left + boundsWidth - 2 * r - tipOffset, top + boundsHeight - 2 * r - tipOffset, left + boundsWidth - tipOffset, top + boundsHeight - tipOffset);
					path.arcTo(arc, 0.0f, 90.0f);
					arc = new RectF(left + tipOffset, top + boundsHeight - 2 * r - tipOffset, left + tipOffset + 2 * r, top + boundsHeight - tipOffset);
					path.arcTo(arc, 90.0f, 90.0f);
				} else {
					path.lineTo(left + boundsWidth - tipOffset, top + boundsHeight - tipOffset);
					path.lineTo(left + tipOffset, top + boundsHeight - tipOffset);
				}
			} else if (mTipAlignment == TIP_ALIGNMENT_TOP) {
				// tip1x is the left end of the tip base, centered and then shifted by the offset.
				// Example: width 200 and tipW 24 give 88 + offset.
				float tip1x = (boundsWidth - tipW) * 0.5f + getTipOffset();
				if (mRoundedCorners) {
					float r = cornerRadius;
					RectF arc = new RectF(left + tipOffset, top + tipOffset, left + tipOffset + 2 * r, top + tipOffset + 2 * r);
					path.arcTo(arc, 180.0f, 90.0f);
				} else {
					path.moveTo(left + tipOffset, top + tipOffset);
				}
				path.lineTo(left + tip1x - tipOffset, top + tipOffset);
				// The apex reaches top - paddingY, which is the drawable's top edge, where the
				// point lies for VerticalAlign.TOP.
				path.lineTo(left + tip1x + tipW * 0.5f, top - paddingY - tipOffset);
				path.lineTo(left + tip1x + tipW + tipOffset, top + tipOffset);
				if (mRoundedCorners) {
					float r = cornerRadius;
					RectF arc = new RectF(left + boundsWidth - 2 * r - tipOffset, top + tipOffset, left + boundsWidth - tipOffset, top + tipOffset + 2 * r);
					path.arcTo(arc, 270.0f, 90.0f);
					arc = new RectF(left + boundsWidth - 2 * r - tipOffset, top + boundsHeight - 2 * r - tipOffset, left + boundsWidth - tipOffset, top + boundsHeight - tipOffset);
					path.arcTo(arc, 0.0f, 90.0f);
					arc = new RectF(left + tipOffset, top + boundsHeight - 2 * r - tipOffset, left + tipOffset + 2 * r, top + boundsHeight - tipOffset);
					path.arcTo(arc, 90.0f, 90.0f);
				} else {
					path.lineTo(left + boundsWidth - tipOffset, top + tipOffset);
					path.lineTo(left + boundsWidth - tipOffset, top + boundsHeight - tipOffset);
					path.lineTo(left + tipOffset, top + boundsHeight - tipOffset);
				}
			} else if (mTipAlignment == TIP_ALIGNMENT_BOTTOM) {
				float tip1x = (boundsWidth - tipW) * 0.5f + getTipOffset();
				if (mRoundedCorners) {
					float r = cornerRadius;
					RectF arc = new RectF(left + tipOffset, top + tipOffset, left + tipOffset + 2 * r, top + tipOffset + 2 * r);
					path.arcTo(arc, 180.0f, 90.0f);
					arc = new RectF(left + boundsWidth - 2 * r - tipOffset, top + tipOffset, left + boundsWidth - tipOffset, top + tipOffset + 2 * r);
					path.arcTo(arc, 270.0f, 90.0f);
					arc = new RectF(left + boundsWidth - 2 * r - tipOffset, top + boundsHeight - 2 * r - tipOffset, left + boundsWidth - tipOffset, top + boundsHeight - tipOffset);
					path.arcTo(arc, 0.0f, 90.0f);
				} else {
					path.moveTo(left + tipOffset, top + tipOffset);
					path.lineTo(left + boundsWidth - tipOffset, top + tipOffset);
					path.lineTo(left + boundsWidth - tipOffset, top + boundsHeight - tipOffset);
				}
				// The bottom tip is drawn right to left, since the outline runs clockwise along
				// the bottom edge.
				float tipY = top + boundsHeight;
				path.lineTo(left + tip1x + tipW - tipOffset, tipY - tipOffset);
				path.lineTo(left + tip1x + tipW * 0.5f, tipY + paddingY - tipOffset);
				path.lineTo(left + tip1x + tipOffset, tipY - tipOffset);
				if (mRoundedCorners) {
					float r = cornerRadius;
					RectF arc = new RectF(left + tipOffset, tipY - tipOffset - 2 * r, left + tipOffset + 2 * r, tipY - tipOffset);
					path.arcTo(arc, 90.0f, 90.0f);
				} else {
					path.lineTo(left + tipOffset, tipY - tipOffset);
				}
			}
			// The same closed path is filled white and then stroked dark gray, so the outline
			// covers the fill's edge.
			path.close();
			
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, paint);
			paint.setColor(Color.DKGRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidthPix);
			canvas.drawPath(path, paint);
		}
	}
}
