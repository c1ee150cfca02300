/*
 * Shows the legs of one public-transport trip as a list, built from a JSON object whose "details"
 * array gives one row per leg and whose optional "link" string adds a final row that opens that
 * URL in an external viewer. The constructor pulls both values out once. The adapter counts detail
 * rows plus the link row, picks a layout by position, and hands detail rows to fillDetailItem,
 * which fills times, stop names, a description and an icon from each leg. The phone action bar
 * shadow is switched on when the view is created and off when it is destroyed.
 */
package com.garteren.android.adacmap.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.widget.LineView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PTRouteDetailsFragment extends BaseFragment {

	
	/**
	 * View type ids must run from 0 to getViewTypeCount() - 1, here 0 and 1, or ListView's view
	 * recycling breaks.
	 */
	private static final int ITEM_TYPE_DETAIL = 0;
	private static final int ITEM_TYPE_LINK = 1;
	
	
	private JSONArray mRouteDetails;
	private String mLink;
	
	
	/**
	 * A null route is treated as empty and a missing "details" array becomes an empty one, so the
	 * adapter never sees null; mLink stays null when "link" is absent, which suppresses the link
	 * row.
	 */
	public PTRouteDetailsFragment(JSONObject route) {
		if (route == null) route = new JSONObject();
		mRouteDetails = route.optJSONArray("details");
		if (mRouteDetails == null) mRouteDetails = new JSONArray();
		mLink = route.optString("link", null);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.routes_listview, container, false);
		
		setTitle("Details");
		
		// Create list
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// For example, 3 details and a link give 4 rows, with the link at index 3.
				return mRouteDetails.length() + (mLink == null ? 0 : 1);
			}

			
			@Override
			public Object getItem(int position) {
				return null;
			}

			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			
			@Override
			public int getItemViewType(int position) {
				// The index equal to the detail count is the link row; without a link getCount
				// never reaches that index.
				if (position == mRouteDetails.length()) {
					return ITEM_TYPE_LINK;
				} else {
					return ITEM_TYPE_DETAIL;
				}
			}
				
			
			@Override
			public int getViewTypeCount() {
				return 2;
			}
			
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				LayoutInflater inflater = null;
				
				// The inflater is only needed, and only used, when there is no recycled view to
				// reuse.
				if (convertView == null) {
					inflater = LayoutInflater.from(getActivity());
				}
				
				final int itemType = getItemViewType(position);
				
				// The link row binds no data, so a recycled link view is returned as is.
				if (itemType == ITEM_TYPE_LINK) {
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.routes_ptroute_link, null);
					}
				}
				else if (itemType == ITEM_TYPE_DETAIL) {
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.routes_ptroute_detail, null);
					}
					fillDetailItem(convertView, position);
				}				
				
				return convertView;
			}
		};
		
		// Add list to list view
		ListView listView = (ListView) v.findViewById(R.id.RoutesList);
		// On SDK 19 and lower a transparent overscroll footer is set on the list.
		if (Build.VERSION.SDK_INT <= 19) {
			listView.setOverscrollFooter(new ColorDrawable(0));
		}
		listView.setAdapter(adapter);
		
		
		// Item click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the link row reacts to taps, and it exists only when mLink is non-null;
				// detail rows ignore clicks.
				if (position == mRouteDetails.length()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(mLink));
					// Set so the viewer can be launched as its own task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		
		// Enable action bar shadow on phone
		ADACMapsContext ctx = (ADACMapsContext) getActivity();
		// Paired with the reset in onDestroyView so the shadow only shows while this list is
		// visible.
		ctx.setActionbarShadowEnabledOnPhone(true);
		
		return v;
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Disable action bar shadow on phone
		ADACMapsContext ctx = (ADACMapsContext) getActivity();
		ctx.setActionbarShadowEnabledOnPhone(false);
	}
	
	
	/**
	 * Non-object entries in the details array become an empty object, so every field is null and
	 * every view in the row is hidden.
	 */
	private void fillDetailItem(View itemView, int position) {
		JSONObject routeDetail = mRouteDetails.optJSONObject(position);
		if (routeDetail == null) routeDetail = new JSONObject();
		
		String timeStart = routeDetail.optString("timestart", null);
		String timeEnd = routeDetail.optString("timeend", null);
		String txtStart = routeDetail.optString("txtstart", null);
		String txtEnd = routeDetail.optString("txtend", null);
		String desc1 = routeDetail.optString("desc", null);
		String desc2 = routeDetail.optString("desc2", null);

		// Description
		String descStr = desc1;
		// Length of the prefix of descStr styled as a header; it stays 0 unless both description
		// parts exist.
		int headerLength = 0;
		
		if (desc1 != null) {
			if (desc2 != null) {
				// For example, "Bus 42" and "towards Center" give "Bus 42, towards Center" with
				// headerLength 6, so only "Bus 42" gets the header style.
				descStr = desc1 + ", " + desc2;
				headerLength = desc1.length();
			}
		}
		
		
		// With no description, a lone start or end stop name becomes the description and is
		// cleared so it is not also shown as a node; when both or neither exist, descStr stays
		// null.
		if (descStr == null) {
			if (txtStart != null && txtEnd == null) {
				// Start ==> Desc
				descStr = txtStart;
				txtStart = null;
			} else if (txtStart == null && txtEnd != null) {
				// End ==> Desc
				descStr = txtEnd;
				txtEnd = null;
			} else {
				// Start --- End, no description
			}
		}

		// Node timestart
		TextView view = (TextView) itemView.findViewById(R.id.TimestartTextView);

		// Each node's time and name views are kept in step: if either value exists both are shown,
		// with the missing one set to empty text so the row stays aligned, and only when both are
		// null are they hidden.
		if (timeStart == null) {
			if (txtStart == null) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				view.setText("");				
			}
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(timeStart);
		}
		
		// Node start
		view = (TextView) itemView.findViewById(R.id.StartTextView);

		if (txtStart == null) {
			if (timeStart == null) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				view.setText("");				
			}
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(txtStart);
		}
		
		// Edge description
		view = (TextView) itemView.findViewById(R.id.DescTextView);
		
		if (descStr == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);

			SpannableStringBuilder sb = new SpannableStringBuilder(descStr);
			if (headerLength != 0) {
				// The header prefix is coloured, enlarged by 1.1428572 and made bold.
				sb.setSpan(new ForegroundColorSpan(0xff6c8db8), 0, headerLength, 0);
				sb.setSpan(new RelativeSizeSpan(1.1428572f), 0, headerLength, 0);
				sb.setSpan(new StyleSpan(Typeface.BOLD), 0, headerLength, 0);
			}
			
			view.setText(sb);
		}

		
		// Node timeend
		view = (TextView) itemView.findViewById(R.id.TimeendTextView);
		
		if (timeEnd == null) {
			if (txtEnd == null) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				view.setText("");				
			}
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(timeEnd);
		}
		
		// Node end
		view = (TextView) itemView.findViewById(R.id.EndTextView);
		
		if (txtEnd == null) {
			if (timeEnd == null) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				view.setText("");				
			}
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(txtEnd);
		}

		// Line
		LineView lineView = (LineView) itemView.findViewById(R.id.TimeLineView);
		// The timeline is drawn dashed whenever either end time is unknown.
		lineView.setDashEnabled(timeStart == null || timeEnd == null);
		
		
		// Image
		ImageView imageView = (ImageView) itemView.findViewById(R.id.ImageView);
		// The icon name gets the "pt_" prefix; when no drawable results the image view is hidden.
		Drawable icon = AndroidUtil.getDrawableByFileName("pt_", routeDetail.optString("icon", null), getResources());
		
		if (icon == null) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(icon);			
		}
	}
}
