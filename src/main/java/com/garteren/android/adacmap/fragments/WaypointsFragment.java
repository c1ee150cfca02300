/*
 * Lists a route's entries in a pull-to-refresh list and keeps the highlighted row in step with the
 * current waypoint in the RouteManager. The adapter rows come in a fixed order: optional hint rows
 * (route, country and toll hints, then a separator), then an "overview" row, then one row per
 * station. hintCount is the number of rows before the overview, separator included. Adapter
 * position minus hintCount is the RouteManager waypoint index, so index 0 is the overview row.
 * Clicking a hint opens its HTML in a WebView dialog, and clicking a waypoint moves the
 * RouteManager to it. On phones, that click then finishes the fragment with RESULT_OK. A listener
 * registered with the RouteManager repaints the rows and scrolls to the new current waypoint;
 * onDestroyView removes it.
 */
package com.garteren.android.adacmap.fragments;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.activity.BaseActivity;
import com.garteren.android.adacmap.manager.GasManager;
import com.garteren.android.adacmap.manager.RouteManager;
import com.garteren.android.adacmap.routing.Router;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaypointsFragment
	extends LoginHandlingFragment
{
	/**
	 * The route is expected to hold a "stations" array; both onCreateView and the waypoint
	 * listener read its length without a null check.
	 */
	private JSONObject mRoute;
	private ArrayAdapter<JSONObject> mAdapter;

	public WaypointsFragment(JSONObject route)
	{
		mRoute = route;
	}

	/**
	 * Shows the given HTML in a dialog with only a close button. The content is loaded after
	 * show() with a null base URL.
	 */
	private void showHTMLDialog(String title, String html)
	{
		AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
		builder.setNegativeButton("Schließen", null);
		AlertDialog dlg = builder.create();
		dlg.setTitle(title);

		ViewGroup container = new RelativeLayout(getActivity());
		container.setBackgroundColor(Color.WHITE);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// The huge minimums make the container ask for as much room as the dialog gives it.
		container.setMinimumWidth(Integer.MAX_VALUE);
		container.setMinimumHeight(Integer.MAX_VALUE);

		WebView webView = new WebView(getActivity());
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		container.addView(webView);

		dlg.setView(container, 0, 0, 0, 0);
		dlg.show();
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	/**
	 * Scrolls only when the row is outside the visible range or is the last visible row;
	 * out-of-range indexes and a null list do nothing.
	 */
	public static void ensureVisible(ListView listView, int index)
	{
		if (listView == null)
			return;

		if (index < 0 || index >= listView.getCount())
			return;

		int firstIndex = listView.getFirstVisiblePosition();
		int lastIndex = listView.getLastVisiblePosition();

		if (index < firstIndex)
		{
			listView.setSelection(index);
		}
		else if (index >= lastIndex)
		{
			index += 1; // also show the following item
			// The list is scrolled so the row after index lands at the bottom. Example: visible
			// 10..15 and index 15 gives index 16, selection 16 - 5 = 11, showing 11..16.
			listView.setSelection(index - (lastIndex - firstIndex));
		}
	}

	private int getCurrentWaypointIndex()
	{
		ADACMapsContext context = (ADACMapsContext) getActivity();
		return context.getRouteManager().getCurrentWaypointIndex();
	}

	private void setCurrentWaypointIndex(int index)
	{
		ADACMapsContext context = (ADACMapsContext) getActivity();
		context.getRouteManager().showWaypoint(index);
	}

	private void showInfoAtWaypointIndex(int index)
	{
		ADACMapsContext context = (ADACMapsContext) getActivity();
		context.getRouteManager().showInfoAtIndex(index);
	}

	private void registerWaypointChangedListener()
	{
		RouteManager.WaypointChangedListener listener = new RouteManager.WaypointChangedListener()
		{
			@Override
			public void onWaypointChanged()
			{
				mAdapter.notifyDataSetChanged();
				PullToRefreshListView pullToRefresh = (PullToRefreshListView)findViewById(R.id.WaypointList);
				ListView list = pullToRefresh.getRefreshableView();
				// Rows minus the overview row minus the stations leaves the hint rows, separator
				// included, which is the same value as hints.size() in onCreateView.
				int hintCount = mAdapter.getCount() - 1 - mRoute.optJSONArray("stations").length();
				// Changes the waypoint index into a list position by adding the hint rows and any
				// list header views.
				ensureVisible(list, getCurrentWaypointIndex() + hintCount + list.getHeaderViewsCount());
			}
		};

		ADACMapsContext context = (ADACMapsContext) getActivity();
		context.getRouteManager().setWaypointChangedListener(listener);
	}

	private void unregisterListeners()
	{
		ADACMapsContext context = (ADACMapsContext) getActivity();
		context.getRouteManager().setWaypointChangedListener(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.waypoints_fragment, container, false);

		// <RouteSummary>
		JSONObject route = mRoute;
		Router.formatRouteSummary(route, findViewById(R.id.RouteSummary));
		Button btn = (Button) findViewById(R.id.RouteSummaryButton);
		if (AndroidUtil.isTablet(getActivity()))// tablet
		{
			btn.setVisibility(View.GONE);
		}
		else // phone
		{
			btn.setText("KARTE");
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					setResult(FragmentActivity.RESULT_OK);
					finish();
				}
			});
		}
		// </RouteSummary>

		// <WaypointList>
		PullToRefreshListView pullToRefresh = (PullToRefreshListView) findViewById(R.id.WaypointList);
		// A pull-to-refresh gesture closes the fragment with RESULT_FIRST_USER, not RESULT_OK, so
		// the caller can tell the two apart.
		pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				setResult(FragmentActivity.RESULT_FIRST_USER);
				finish();
			}

		});
		final ListView waypointList = pullToRefresh.getRefreshableView();
		if (waypointList != null)
		{
			// Each hint is a one-key JSONObject whose key marks its type. Its value is the
			// unescaped HTML shown later in showHTMLDialog.
			final ArrayList<JSONObject> hints = new ArrayList<JSONObject>();
			try
			{
				if (route.has("RouteHints"))
				{
					JSONObject status = new JSONObject();
					String content = route.optString("RouteHints");
					content = AndroidUtil.unescapeHTML(content);
					status.put("RouteHints", content);
					hints.add(status);
				}
				if (route.has("CountryHints"))
				{
					JSONObject status = new JSONObject();
					String content = route.optString("CountryHints");
					content = AndroidUtil.unescapeHTML(content);
					status.put("CountryHints", content);
					hints.add(status);
				}
				if (route.has("TollHints"))
				{
					JSONObject status = new JSONObject();
					String content = route.optString("TollHints");
					content = AndroidUtil.unescapeHTML(content);
					status.put("TollHints", content);
					hints.add(status);
				}
				// The separator is added only when at least one hint exists and is counted in
				// hintCount.
				if (hints.size() > 0)
				{
					JSONObject separator = new JSONObject();
					separator.put("HintSeparator", "Wegbeschreibung");
					hints.add(separator);
				}
			}
			catch (JSONException ex)
			{
			}

			JSONArray jStations = route.optJSONArray("stations");

			final int hintCount = hints.size();
			int stationCount = jStations.length();

			// Example: route and toll hints plus 5 stations give hintCount 3 (two hints and the
			// separator). The array then holds 9 entries: hints at 0..2, the overview at 3 and the
			// stations at 4..8.
			JSONObject[] waypoints = new JSONObject[stationCount + 1 + hintCount];

			JSONObject overview = new JSONObject();
			try
			{
				overview.putOpt("description", "Übersicht");
			}
			catch (JSONException e)
			{
			}

			if (hintCount > 0)
			{
				for (int i = 0; i < hintCount; ++i)
				{
					waypoints[i] = hints.get(i);
				}
				waypoints[hintCount] = overview;
			}
			else
			{
				waypoints[0] = overview;
			}

			for (int i = 0; i < stationCount; ++i)
			{
				waypoints[i + 1 + hintCount] = jStations.optJSONObject(i);
			}

			mAdapter = new ArrayAdapter<JSONObject>(getActivity(), R.layout.searchbar_item, waypoints)
			{
				@Override
				public boolean isEnabled(int position)
				{
					JSONObject entry = getItem(position);
					// The separator row cannot be clicked or selected.
					if (entry.has("HintSeparator"))
						return false;

					return super.isEnabled(position);
				}

				@Override
				public View getView(final int position, View recycledView, ViewGroup parent)
				{
					ViewGroup view = null;
					final JSONObject station = getItem(position);
					if (recycledView != null)
					{
						view = (ViewGroup) recycledView;
					}
					else
					{
						view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.waypoint_item, null);
					}

					// A match here means a hint row. All three sections get a visibility in every
					// branch, so a recycled row keeps no state from its previous use.
					if (hints.contains(station))
					{
						view.findViewById(R.id.WaypointInfos).setVisibility(View.GONE);
						if (station.has("HintSeparator"))
						{
							view.findViewById(R.id.RouteInfos).setVisibility(View.GONE);
							view.findViewById(R.id.HintSeparator).setVisibility(View.VISIBLE);
						}
						else
						{
							view.findViewById(R.id.RouteInfos).setVisibility(View.VISIBLE);
							view.findViewById(R.id.HintSeparator).setVisibility(View.GONE);

							TextView text = (TextView) view.findViewById(R.id.InfoDescription);
							if (station.has("RouteHints"))
							{
								text.setText("Routenhinweise");
								text.setTextColor(Color.RED);
							}
							else if (station.has("CountryHints"))
							{
								text.setText("Länderinformationen");
								text.setTextColor(Color.BLACK);
							}
							else if (station.has("TollHints"))
							{
								text.setText("Maut und Gebühren");
								text.setTextColor(Color.BLACK);
							}
						}
					}
					else
					{
						view.findViewById(R.id.RouteInfos).setVisibility(View.GONE);
						view.findViewById(R.id.HintSeparator).setVisibility(View.GONE);
						view.findViewById(R.id.WaypointInfos).setVisibility(View.VISIBLE);

						String description = station.optString("description");
						ImageView marker = (ImageView) view.findViewById(R.id.WaypointMarker);
						// The marker shows on the row whose position minus hintCount equals the
						// RouteManager index, so index 0 marks the overview.
						if (position - hintCount == getCurrentWaypointIndex())
						{
							marker.setVisibility(View.VISIBLE);
						}
						else
						{
							marker.setVisibility(View.INVISIBLE);
						}

						TextView descView = (TextView) view.findViewById(R.id.WaypointDescription);
						descView.setText(description);

						TextView distanceView = (TextView) view.findViewById(R.id.WaypointDistance);
						// Distances show only from the second station on, since position hintCount
						// is the overview and hintCount + 1 is the first station.
						if (position > hintCount + 1 && station.has("distance"))
						{
							// The stored distance is multiplied by 1000 to get meters. For
							// example, 0.45 becomes 450 m, and 12.3456 becomes 12345.6, cut to
							// 12345 and shown as 12.345 km.
							double distanceMeters = station.optDouble("distance", 0d) * 1000d;
							String formattedStr;
							if ((int) distanceMeters < 1000)
							{
								formattedStr = Router.formatDistance(distanceMeters) + " m";
							}
							else
							{
								formattedStr = Router.formatDistance(((int) distanceMeters) / 1000d) + " km";
							}
							distanceView.setText(formattedStr);
							distanceView.setVisibility(View.VISIBLE);
						}
						else
						{
							distanceView.setVisibility(View.GONE);
						}

						Drawable iconImage = null;
						final ImageView iconView = (ImageView) view.findViewById(R.id.WaypointIcon);
						final View poiDetailsBtn = view.findViewById(R.id.WaypointDetailButton);
						String poiCategory = station.optString("POICategory", null);
						if (poiCategory != null)
						{
							// this is a POI Waypoint
							poiDetailsBtn.setVisibility(View.VISIBLE);
							poiDetailsBtn.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// Tablets show the POI info through the RouteManager at its
									// waypoint index. Phones open a DetailViewFragment with the
									// station's JSON as a string argument, through the host
									// fragment.
									if (AndroidUtil.isTablet(getActivity()))
										showInfoAtWaypointIndex(position - hintCount);
									else
									{
										DetailViewFragment f = new DetailViewFragment();
										Bundle args = new Bundle();
										args.putString("com.garteren.android.adacmap.ADDRESS", station.toString());
										f.setArguments(args);
										((BaseFragment) getHostFragment()).startFragmentForResult(f, "DetailViewFragment", BaseActivity.REQUEST_CODE_DETAILS);
									}
								}
							});

							String poiIcon = station.optString("icon");
							// Icon lookup order: a gas category image when the station has no
							// icon, then "poi_" plus the icon name, then "poi_" plus the category.
							// The row hides the icon if all three fail.
							if (poiIcon.length() == 0 && GasManager.isGasCategory(getActivity(), poiCategory))
							{
								iconImage = getResources().getDrawable(GasManager.getCategoryImageId(getActivity(), poiCategory));
							}

							if (iconImage == null && poiIcon.length() > 0)
							{
								iconImage = AndroidUtil.getDrawableByFileName("poi_", poiIcon, getResources());
							}

							if (iconImage == null)
							{
								iconImage = AndroidUtil.getDrawableByFileName("poi_", poiCategory, getResources());
							}
						}
						else
						{
							poiDetailsBtn.setVisibility(View.GONE);
							// Non-POI stations use "routeicon_" plus their icon name; there is no
							// fallback.
							iconImage = AndroidUtil.getDrawableByFileName("routeicon_", station.optString("icon", null),
									getResources());
						}
						if (iconImage != null)
						{
							iconView.setImageDrawable(iconImage);
							iconView.setVisibility(View.VISIBLE);
						}
						else
						{
							iconView.setVisibility(View.GONE);
						}
					}

					return view;
				}
			};

			waypointList.setAdapter(mAdapter);

			// When the current waypoint is the overview and hints exist, the list starts at the
			// top so the hints are seen; otherwise it starts at the current waypoint's row.
			if (getCurrentWaypointIndex() == 0 && hintCount > 0)
			{
				waypointList.setSelection(0);
			}
			else
				waypointList.setSelection(getCurrentWaypointIndex() + hintCount + waypointList.getHeaderViewsCount());

			waypointList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parentView, View itemView, final int position, long itemId)
				{
					// Click positions include list header views, so they are taken off before the
					// position is compared with the hint range.
					final int hintIndex = position - waypointList.getHeaderViewsCount();
					if (hintIndex >= 0 && hintIndex < hintCount)
					{
						// The separator falls in this range too but has none of the three keys, so
						// it opens no dialog.
						JSONObject hint = mAdapter.getItem(hintIndex);
						if (hint.has("RouteHints"))
						{
							showHTMLDialog("Routenhinweise", hint.optString("RouteHints"));
						}
						else if (hint.has("CountryHints"))
						{
							showHTMLDialog("Länderinformationen", hint.optString("CountryHints"));
						}
						else if (hint.has("TollHints"))
						{
							showHTMLDialog("Maut und Gebühren", hint.optString("TollHints"));
						}
					}

					// Hint rows give a negative index and stop here. The overview row gives 0 and
					// is passed on like any waypoint.
					int waypointIndex = position - hintCount - waypointList.getHeaderViewsCount();
					if (waypointIndex < 0)
						return;

					setCurrentWaypointIndex(waypointIndex);
					if (!AndroidUtil.isTablet(getActivity()))
					{
						setResult(FragmentActivity.RESULT_OK);
						finish();
					}
				}
			});
		}
		// </WaypointList>

		registerWaypointChangedListener();

		return mView;
	}

	@Override
	public void onDestroyView()
	{
		// The listener is removed first, so the RouteManager no longer calls findViewById on a
		// destroyed view.
		unregisterListeners();
		super.onDestroyView();
	}
}
