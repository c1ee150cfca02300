/*
 * Loads bus trip offers through a BusRouter and shows them in a ListView, with the fragment acting
 * as the router's delegate. onSuccess stores the trips and an optional infobox, and onError stores
 * error text; both then refresh the adapter. Until trips arrive, the list holds one message row
 * showing either a loading text or the error, and tapping an error row retries via reload. With
 * trips, an infobox row is placed first when present and shifts every trip down by one position.
 * Tapping a row opens its URL in a view Intent. A non-null mRouter marks a pending request, which
 * onDestroyView cancels and onCreateView restarts.
 */
package com.garteren.android.adacmap.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.manager.RouteManager;
import com.garteren.android.adacmap.routing.AbstractPTRouter;
import com.garteren.android.adacmap.routing.BusRouter;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusRoutesFragment extends BaseFragment implements
		AbstractPTRouter.PTRouterDelegate {

	/**
	 * Together these fields form the screen state: mTrips and mErrorText both null means loading,
	 * only mErrorText set means failed, and mTrips set means results are shown.
	 */
	private Context mContext;
	private RouteManager mRouteManager;
	private BaseAdapter mAdapter;
	private String mErrorText;
	private JSONObject mInfobox;
	private JSONArray mTrips;
	private BusRouter mRouter;

	private static final int ITEM_TYPE_ROUTE = 0;
	private static final int ITEM_TYPE_MSG = 1;
	private static final int ITEM_TYPE_INFOBOX = 2;

	/**
	 * The request starts before any view exists, so mAdapter is still null and the callbacks skip
	 * the refresh.
	 */
	public BusRoutesFragment(Context context, RouteManager routeManager) {
		super();
		mContext = context;
		mRouteManager = routeManager;
		reload();
	}

	/**
	 * Clearing the state first makes the list fall back to the loading row before the new router
	 * is created and started.
	 */
	private void reload() {
		mTrips = null;
		mInfobox = null;
		mErrorText = null;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mRouter = new BusRouter(mContext, mRouteManager);
		mRouter.setDelegate(this);
		mRouter.startRequest();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.routes_listview, container, false);

		mAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// For example, 3 trips plus an infobox give 4 rows; without trips there is exactly
				// one message row.
				if (mTrips != null) {
					return mTrips.length() + (mInfobox != null ? 1 : 0);
				} else {
					return 1;
				}
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}

			@Override
			public long getItemId(int arg0) {
				return arg0;
			}

			@Override
			public int getViewTypeCount() {
				// The count must cover ITEM_TYPE values 0 to 2, so the ListView only hands back a
				// recycled view of the same type.
				return 3;
			}

			@Override
			public int getItemViewType(int position) {
				if (mTrips == null) {
					return ITEM_TYPE_MSG;
				} else if (position == 0 && mInfobox != null) {
					return ITEM_TYPE_INFOBOX;
				} else {
					return ITEM_TYPE_ROUTE;
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// An inflater is needed only when there is no recycled view to reuse.
				LayoutInflater inflater = convertView == null ? LayoutInflater
						.from(getActivity()) : null;
				int itemType = getItemViewType(position);

				if (itemType == ITEM_TYPE_MSG) {
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.routes_msg,
								null);
					}

					TextView tv = (TextView) convertView
							.findViewById(R.id.MessageText);

					// Are we still loading?
					if (mErrorText == null) {
						tv.setText("Lade Angebote ...");
					} else {
						SpannableStringBuilder str = new SpannableStringBuilder(
								mErrorText);
						str.setSpan(new RelativeSizeSpan(0.88888888888f), 0,
								mErrorText.length(), 0);
						tv.setText(str);
					}
				} else if (itemType == ITEM_TYPE_INFOBOX) {
					if (convertView == null) {
						convertView = inflater.inflate(
								R.layout.routes_busroute_infobox, null);
					}
					fillInfobox(convertView);
				} else if (itemType == ITEM_TYPE_ROUTE) {
					if (convertView == null) {
						convertView = inflater
								.inflate(R.layout.routes_busroute, null);
					}
					// The infobox takes position 0, so with an infobox position 1 maps to trip 0.
					fillRouteItem(convertView, position
							- (mInfobox == null ? 0 : 1));
				}

				return convertView;
			}

		};
		ListView listView = (ListView) v.findViewById(R.id.RoutesList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				// A tap on the error row retries; a tap on the loading row does nothing.
				if (mTrips == null && mErrorText != null) {
					reload();
				} else if (mTrips != null) {
					if (position == 0 && mInfobox != null) {
						// optString returns the null fallback only when the key is absent, in
						// which case the tap does nothing.
						String url = mInfobox.optString("linkurl", null);
						if (url != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					} else {
						JSONObject trip = mTrips
								.optJSONObject(position
										- (mInfobox == null ? 0 : 1));
						if (trip != null) {
							String url = trip.optString("link", null);
							if (url != null) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						}
					}
				}
			}
		});

		// A request cancelled in onDestroyView left neither trips nor an error, so start it again.
		if (mRouter == null && mTrips == null && mErrorText == null) {
			reload();
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		// mRouter is null once a callback has arrived, so only a pending request is cancelled
		// here.
		if (mRouter != null) {
			mRouter.cancel();
			mRouter = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onSuccess(AbstractPTRouter router) {
		// Setting mRouter to null afterwards marks the request as finished for onDestroyView and
		// onCreateView.
		mTrips = mRouter.getTrips();
		mInfobox = mRouter.getInfobox();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mRouter = null;
	}

	@Override
	public void onError(AbstractPTRouter router, Exception ex) {
		// Only PTRouterException messages reach the user. Other exceptions, or a null message,
		// fall through to the generic text below, and reload has already cleared any earlier
		// error.
		if (ex instanceof AbstractPTRouter.PTRouterException) {
			mErrorText = ex.getMessage();
		}

		if (mErrorText == null) {
			mErrorText = "Fehler beim Laden.";
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mRouter = null;
	}

	/**
	 * Each of the three fields is hidden when its key is missing. The link text is underlined, and
	 * tapping this row opens linkurl.
	 */
	private void fillInfobox(View v) {
		TextView tv = (TextView) v.findViewById(R.id.DescTextView);
		String desc = mInfobox.optString("desc", null);
		if (desc == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(desc);
		}

		tv = (TextView) v.findViewById(R.id.SmallDescTextView);
		desc = mInfobox.optString("desc2", null);
		if (desc == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(desc);
		}

		tv = (TextView) v.findViewById(R.id.LinkTextView);
		desc = mInfobox.optString("linktxt", null);
		if (desc == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			SpannableStringBuilder str = new SpannableStringBuilder(desc);
			str.setSpan(new UnderlineSpan(), 0, desc.length(), 0);
			tv.setText(str);
		}
	}

	/**
	 * A missing trip is treated as an empty object, so all four views are hidden instead of
	 * failing. Because rows are recycled, each field sets its visibility both ways so a reused row
	 * keeps no stale state.
	 */
	private void fillRouteItem(View v, int idx) {
		JSONObject trip = mTrips.optJSONObject(idx);

		if (trip == null) {
			trip = new JSONObject();
		}

		TextView tv = (TextView) v.findViewById(R.id.PriceTextView);
		String price = trip.optString("costs", null);
		if (price == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(price);
		}

		tv = (TextView) v.findViewById(R.id.TimeTextView);
		String time = trip.optString("timestart", null);
		if (time == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(time);
		}

		tv = (TextView) v.findViewById(R.id.DurationTextView);
		String duration = trip.optString("time", null);
		if (duration == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(duration);
		}

		tv = (TextView) v.findViewById(R.id.DescTextView);
		String desc = trip.optString("desc", null);
		if (desc == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(desc);
		}
	}
}
