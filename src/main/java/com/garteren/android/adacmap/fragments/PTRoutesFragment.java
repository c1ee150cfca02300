/*
 * Lists the public-transport trips from a PTRouter request, one row per trip plus a trailing
 * footer row, and opens PTRouteDetailsFragment for a tapped trip. State sits in mTrips, mErrorText
 * and mRouter: while mTrips is null the list shows a single message row with either loading text
 * or the error, and reload clears both and starts a fresh router whose delegate callbacks fill one
 * of them. The request starts in the constructor, is cancelled in onDestroyView and is restarted
 * in onCreateView if neither result nor error arrived. Pull-to-refresh and tapping the error row
 * both reload once a result or error exists.
 */
package com.garteren.android.adacmap.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.manager.RouteManager;
import com.garteren.android.adacmap.routing.AbstractPTRouter;
import com.garteren.android.adacmap.routing.PTRouter;
import com.garteren.android.adacmap.widget.FlowLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class PTRoutesFragment extends BaseFragment implements AbstractPTRouter.PTRouterDelegate {

	/**
	 * Ids 0 to 2 match getViewTypeCount() returning 3, as ListView recycling requires.
	 */
	private static final int ITEM_TYPE_ROUTE = 0;
	private static final int ITEM_TYPE_MSG = 1;
	private static final int ITEM_TYPE_FOOTER = 2;
	
	/**
	 * Non-null only while a request is pending; the callbacks and onDestroyView clear it.
	 */
	private PTRouter mRouter;
	/**
	 * Null while loading or after an error; non-null only after onSuccess.
	 */
	private JSONArray mTrips;
	private Context mContext;
	private BaseAdapter mAdapter;
	private ListView mListView;
	private RouteManager mRouteManager;
	private View mFooterView;
	private String mErrorText;
	
	
	public PTRoutesFragment(Context context, RouteManager routeManager) {
		super();
		
		mContext = context;
		mRouteManager = routeManager;
		
		// The blank footer view exists only above SDK 19, so addFooter and removeFooter do nothing
		// on older platforms.
		if (Build.VERSION.SDK_INT > 19) {
			mFooterView = new View(mContext);
		}
		
		// The request starts before any view exists, so mAdapter and mListView are still null; the
		// callbacks check for that.
		reload();
	}

	
	private void addFooter() {
		if (mListView != null) {
			if (mFooterView != null) {
				mListView.addFooterView(mFooterView);
			}
		}
	}
	
	
	private void removeFooter() {
		if (mListView != null) {
			if (mFooterView != null) {
				mListView.removeFooterView(mFooterView);
			}
		}
	}
	
	
	private void reload() {
		// The footer is removed only in onSuccess, so it is re-added only when leaving the loaded
		// state; after an error it is still attached.
		if (mTrips != null) {
			addFooter();
		}
		mTrips = null;
		mErrorText = null;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		
		// Each reload creates a new router rather than reusing the previous one.
		mRouter = new PTRouter(mContext, mRouteManager);
		mRouter.setDelegate(this);
		mRouter.startRequest();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.routes_pulltorefresh_listview, container, false);
		final PullToRefreshListView pullView = (PullToRefreshListView) v
				.findViewById(R.id.RoutesList);
		// Enable pull to refresh
		pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The pull indicator is dismissed at once; the message row shows loading progress
				// instead.
				pullView.onRefreshComplete();
				
				// Ignored while a request is pending, when both fields are null.
				if (mTrips != null || mErrorText != null) {
					reload();					
				}				
			}
		});
		
		// Create list
		mAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// For example, null trips give 1 message row, an empty array gives 0 rows, and 5
				// trips give 6 rows with the footer at index 5.
				return mTrips == null ? 1 :
					(mTrips.length() == 0 ? 0 : mTrips.length() + 1);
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
				// While not loaded every position is the message row; getCount is 1 then.
				if (mTrips == null) {
					return ITEM_TYPE_MSG;
				}
				else if (position == mTrips.length()) {
					return ITEM_TYPE_FOOTER;
				}
				else {
					return ITEM_TYPE_ROUTE;
				}
			}
			
			
			@Override
			public int getViewTypeCount() {
				return 3;
			}

			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				LayoutInflater inflater = null;
				
				if (convertView == null) {
					inflater = LayoutInflater.from(getActivity());
				}
				
				final int itemType = getItemViewType(position);
				
				if (itemType == ITEM_TYPE_MSG) {
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.routes_msg, null);
					}
					
					TextView view = (TextView) convertView.findViewById(R.id.MessageText);
					// A fixed loading text is shown until the error text is set.
					if (mErrorText == null) {
						view.setText("Lade Verbindungen ...");
					} else {
						SpannableStringBuilder sb = new SpannableStringBuilder(mErrorText);
						// The error text is shown at 0.8888889 of the normal size.
						sb.setSpan(new RelativeSizeSpan(0.8888889f), 0, mErrorText.length(), 0);
						view.setText(sb);
					}					
				} else if (itemType == ITEM_TYPE_FOOTER) {
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.routes_ptroutes_footer, null);
					}
				} else if (itemType == ITEM_TYPE_ROUTE) {
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.routes_ptroute, null);
					}
					fillRouteItem(convertView, position);
				}

				return convertView;
			}		
		};
		
		// Add list to list view
		mListView = pullView.getRefreshableView();
		if (Build.VERSION.SDK_INT <= 19) {
			mListView.setFooterDividersEnabled(false);
			mListView.setOverscrollFooter(new ColorDrawable(0));
		}
		// A view recreated while loading still needs the footer attached.
		if (mTrips == null) {
			addFooter();			
		}
		mListView.setAdapter(mAdapter);
		// A request cancelled when the previous view was destroyed starts again here.
		if (mRouter == null && mTrips == null && mErrorText == null) {
			reload();
		}
		
		// Item click listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the error message retries the request.
				if (mTrips == null && mErrorText != null) {
					reload();
				} else {
					// Click positions include header views, so they are subtracted; for example,
					// with 1 header, position 3 maps to trip 2. The footer index equals the trip
					// count and is skipped.
					final int headerCount = mListView.getHeaderViewsCount();
					final int routeIndex = position - headerCount;
					if (mTrips != null && routeIndex < mTrips.length()) {
						PTRouteDetailsFragment fragment = new PTRouteDetailsFragment(mTrips.optJSONObject(routeIndex));
						((BaseFragment) getHostFragment()).startFragment(fragment, "PTRouteDetailsFragment");	
					}
				}
			}
		});
		
		
		return v;
	}
	
	
	@Override
	public void onDestroyView() {
		// Cancelling and clearing mRouter lets onCreateView detect an unfinished request and start
		// it again.
		if (mRouter != null) {
			mRouter.cancel();
			mRouter = null;
		}
		super.onDestroyView();
	}

	
	@Override
	public void onSuccess(AbstractPTRouter router) {
		// Removing the footer and refreshing the adapter switches the list from the message row to
		// trip rows.
		mTrips = mRouter.getTrips();
		removeFooter();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();			
		}
		// Clearing the router marks that no request is pending, which lets onCreateView skip
		// restarting.
		mRouter = null;
	}

	
	@Override
	public void onError(AbstractPTRouter router, Exception exc) {
		// Only PTRouterException messages are shown; other exceptions, and a null message, fall
		// back to a generic text because reload reset mErrorText to null.
		if (exc instanceof AbstractPTRouter.PTRouterException) {
			mErrorText = exc.getMessage();
		}		
		if (mErrorText == null) {
			mErrorText = "Fehler beim Laden.";
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mRouter = null;
	}

	
	private void fillRouteItem(View itemView, int position) {
		// Non-object trip entries become an empty object, so their fields are hidden.
		JSONObject trip = mTrips.optJSONObject(position);
		if (trip == null) trip = new JSONObject();
		
		TextView view;
		
		// Duration
		view = (TextView) itemView.findViewById(R.id.DurationTextView);		
		
		String time = trip.optString("time", null);
		if (time == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(time);
		}
		
		// Detail
		view = (TextView) itemView.findViewById(R.id.DetailTextView);
		
		// For example, "10:05-10:40" and "1 transfer" give "10:05-10:40  |  1 transfer"; if only
		// one exists, it is shown alone.
		String timespan = trip.optString("timespan", null);
		String transfer = trip.optString("transfer", null);
		
		if (timespan == null && transfer == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			if (timespan == null) {
				timespan = transfer;
			} else {
				if (transfer != null) {
					timespan += "  |  " + transfer;
				}
			}
			view.setText(timespan);
		}
		
		// MOT
		FlowLayout motLayout = (FlowLayout) itemView.findViewById(R.id.MOTLayout);
		// Rows are recycled, so labels left from an earlier trip must be cleared first.
		motLayout.removeAllViews();
		
		JSONArray categories = trip.optJSONArray("category");
		if (categories != null) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			int count = categories.length();
			// A separator goes before every label except the first; entries without "catshort" add
			// nothing, so three categories with the middle one lacking it give label, separator,
			// label.
			boolean separator = false;
			for (int i = 0; i < count; i++) {
				JSONObject category = categories.optJSONObject(i);
				if (category == null) continue;
				String catShort = category.optString("catshort", null);
				if (catShort != null) {
					if (separator) {
						View separatorView = inflater.inflate(R.layout.routes_ptroute_motseparator, null);
						motLayout.addView(separatorView);
					} else {
						separator = true;
					}
					TextView catShortView = (TextView) inflater.inflate(R.layout.routes_ptroute_motlabel, null);
					catShortView.setText(catShort);
					motLayout.addView(catShortView);
				}
			}
		}
	}

	
}
