/*
 * Loads car-pool trip offers through a CarPoolRouter and lists them in a ListView, with the
 * fragment as the router's delegate. onSuccess stores the trips and onError stores error text, and
 * each then refreshes the adapter. Until trips arrive, the list shows a single message row for
 * loading or error, and tapping an error row calls reload to retry. Once trips are shown, tapping
 * a row opens its link in a view Intent. A non-null mRouter marks a pending request.
 */
package com.garteren.android.adacmap.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.manager.RouteManager;
import com.garteren.android.adacmap.routing.AbstractPTRouter;
import com.garteren.android.adacmap.routing.CarPoolRouter;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarPoolRoutesFragment extends BaseFragment implements
		AbstractPTRouter.PTRouterDelegate {

	private Context mContext;
	private RouteManager mRouteManager;
	private BaseAdapter mAdapter;
	/**
	 * Both null means loading. Only mErrorText set means the request failed. mTrips set means
	 * results are listed.
	 */
	private String mErrorText;
	private JSONArray mTrips;
	private CarPoolRouter mRouter;

	private static final int ITEM_TYPE_ROUTE = 0;
	private static final int ITEM_TYPE_MSG = 1;

	/**
	 * The request starts here, before onCreateView, so the adapter is still null and the callbacks
	 * skip the refresh.
	 */
	public CarPoolRoutesFragment(Context context, RouteManager routeManager) {
		super();
		mContext = context;
		mRouteManager = routeManager;
		reload();
	}

	/**
	 * Resetting both fields first makes getCount and getItemViewType show the loading row until a
	 * callback arrives.
	 */
	private void reload() {
		mTrips = null;
		mErrorText = null;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mRouter = new CarPoolRouter(mContext, mRouteManager);
		mRouter.setDelegate(this);
		mRouter.startRequest();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.routes_listview, container, false);

		mAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// Once trips arrive, every row is a trip; an empty array gives an empty list.
				if (mTrips != null) {
					return mTrips.length();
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
				// The count must match ITEM_TYPE values 0 and 1, so recycled views come back only
				// for rows of the same layout.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				if (mTrips == null) {
					return ITEM_TYPE_MSG;
				} else {
					return ITEM_TYPE_ROUTE;
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The inflater is fetched only when no recycled view is supplied.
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
				} else if (itemType == ITEM_TYPE_ROUTE) {
					if (convertView == null) {
						convertView = inflater.inflate(
								R.layout.routes_carpoolroute, null);
					}
					fillRouteItem(convertView, position);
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
				// A tap on the loading row falls through both branches and does nothing.
				if (mTrips == null && mErrorText != null) {
					reload();
				} else if (mTrips != null) {
					// Positions map one-to-one to trip indices because this list has no header
					// row.
					JSONObject trip = mTrips.optJSONObject(position);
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
		});

		// Restart a request that was cancelled when the previous view was destroyed.
		if (mTrips == null && mErrorText == null && mRouter == null) {
			reload();
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		// mRouter is null once a callback has arrived, so only a request that is still pending
		// gets cancelled. It is started again when the view is recreated.
		if (mRouter != null) {
			mRouter.cancel();
			mRouter = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onSuccess(AbstractPTRouter router) {
		// Clearing mRouter afterwards tells onDestroyView and onCreateView that no request is
		// pending.
		mTrips = mRouter.getTrips();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mRouter = null;
	}

	@Override
	public void onError(AbstractPTRouter router, Exception ex) {
		// Only a PTRouterException message is shown; any other exception, or a null message, gets
		// the generic text below.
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
	 * A missing trip becomes an empty object, so all four views are hidden. Every field sets its
	 * visibility both ways, so a recycled row never keeps a view that an earlier trip hid or
	 * filled.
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

		tv = (TextView) v.findViewById(R.id.CapacityTextView);
		String capacity = trip.optString("seats", null);
		if (capacity == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(capacity);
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
