/*
 * Shows a route waypoint's station description with its distance and either a details control or
 * an icon, plus previous and next stop buttons. The constructor sets the text from the station
 * JSON. setTopLevelView fills in each new view before passing it to the superclass. Stop-button
 * clicks go to a RouteTooltipListener that is read at click time, so it may be set before or after
 * the view exists.
 */
package com.garteren.android.adacmap.mapextensions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.routing.Router;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.vector.TooltipElement;

import org.json.JSONObject;

public class RouteTooltip extends TooltipElement {

	private JSONObject mStation;
	private JSONObject mAddress;
	private int mWaypointIndex;
	private RouteTooltipListener mRouteTooltipListener;
	
	public RouteTooltip(Context context, Point locationSu, JSONObject station, JSONObject address, int waypointIndex) {
		super(context, R.layout.route_tooltip, R.id.tooltip_text, locationSu);
		// station must be non-null; address may be null, which selects the icon instead of the
		// details control.
		setText(station.optString("description"));
		mStation = station;
		mAddress = address;
		mWaypointIndex = waypointIndex;
	}
	
	public int getWaypointIndex() {
		return mWaypointIndex;
	}
	
	public void setRouteTooltipListener(RouteTooltipListener listener) {
		mRouteTooltipListener = listener;
	}
	
	@Override
	protected void setTopLevelView(View view, boolean closeAnimated) {
		// Views are populated only when a different, non-null view arrives; otherwise the call
		// goes straight to the superclass.
		if (view != mTopLevelView && view != null) {
			TextView subtextView = (TextView) view.findViewById(R.id.tooltip_subtext);
			if (subtextView != null) {
				// optDouble yields NaN when "distance" is missing or not numeric, and then the
				// subtext is hidden rather than showing "km".
				double distance = mStation.optDouble("distance");
				if (Double.isNaN(distance)) {
					subtextView.setVisibility(View.GONE);
				} else {
					subtextView.setText("km " + Router.formatDistance(distance));
				}
			}

			ImageView imageView = (ImageView) view.findViewById(R.id.tooltip_image);
			
			ImageButton imageButton = (ImageButton) view.findViewById(R.id.tooltip_button);
			// The click handler is set on the button's parent, so the whole container opens
			// details. It needs mContext to be an ADACMapsContext and passes the address as a JSON
			// string.
			if (imageButton != null && mAddress != null) {
				// station details button
				if (imageView != null) imageView.setVisibility(View.GONE);
				imageButton.setVisibility(View.VISIBLE);
				View commonView = (View) imageButton.getParent();
				commonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ADACMapsContext) mContext).showDetailsForAddress(RouteTooltip.this, mAddress.toString());
					}
				});
			} else {
				// station icon
				if (imageButton != null) imageButton.setVisibility(View.GONE);
				if (imageView != null) {
					// The icon is looked up from the "icon" field with the "routeicon_" prefix; a
					// missing field or file hides the image.
					Drawable drawable = AndroidUtil.getDrawableByFileName("routeicon_", mStation.optString("icon", null), mContext.getResources());
					if (drawable != null) {
						imageView.setImageDrawable(drawable);
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.GONE);
					}
				}
			}

			// previous stop button
			ImageButton previousStopButton = (ImageButton) view.findViewById(R.id.tooltip_button_prevstop);
			if (previousStopButton != null) {
				// A null listener makes the click do nothing.
				previousStopButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mRouteTooltipListener != null) mRouteTooltipListener.onPreviousStopClick(RouteTooltip.this);
					}
				});
			}
			
			// next stop button
			ImageButton nextStopButton = (ImageButton) view.findViewById(R.id.tooltip_button_nextstop);
			if (nextStopButton != null) {
				nextStopButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mRouteTooltipListener != null) mRouteTooltipListener.onNextStopClick(RouteTooltip.this);
					}
				});
			}
		}
		
		// The superclass receives every view, including null and unchanged ones.
		super.setTopLevelView(view, closeAnimated);
	}
	
	public static interface RouteTooltipListener {
		void onPreviousStopClick(RouteTooltip sender);
		void onNextStopClick(RouteTooltip sender);
	}
}
