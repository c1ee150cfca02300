/*
 * Builds a routing-service request from a start address, a destination, optional via points and
 * route options, sends it as a JSON request, and checks the response before handing it to a
 * delegate. A Router is built either from address objects passed in or from values stored in the
 * default shared preferences. start() either builds and starts a JSONRequest or, when too many
 * route info categories are selected, posts a runnable that reports an error instead.
 * processResult validates the response, rewrites POI station fields, adds the start time and
 * forwards it; processError clears the pending request and forwards the error. Static helpers
 * format distances, money, times, durations and a two-line route summary.
 */
package com.garteren.android.adacmap.routing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.garteren.android.adacmap.ADACPOISubCategory;
import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.POICategories;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.Statistics;
import com.garteren.android.adacmap.data.AddressSupport;
import com.garteren.android.adacmap.manager.POIManager;
import com.garteren.android.asynchttp.HttpUtils;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.remote.io.JSONRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Router implements JSONRequest.JSONRequestDelegate 
{
	/**
	 * Values of "viaPointKind" in a via point's options. createRequest turns AUTOMATIC into EXACT
	 * or NEAR, and only NEAR sends "true" as the via flag.
	 */
	public static int VIA_POINT_AUTOMATIC = 0;
	public static int VIA_POINT_NEAR = 1;
	public static int VIA_POINT_EXACT = 2;
	
	/**
	 * Formats the TravelDate parameter; Locale.US keeps the digits ASCII whatever the device
	 * locale.
	 */
	private static final DateFormat mmRouteDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
	/**
	 * The three formatters are created on first use by their format methods and are then shared by
	 * every caller.
	 */
	private static DecimalFormat mmDistanceFormatter = null;
	private static DecimalFormat mmCurrencyFormatter = null;
	private static DateFormat mmTimeFormatter = null;
	private Context mContext;
	private boolean mInteractive;
	private JSONObject mFromAddress;
	private JSONObject mToAddress;
	/**
	 * Number of via points; mViaAddresses and mViaOptions are indexed 0 to count-1 with the same
	 * index.
	 */
	private int mViaPointCount;
	private JSONObject[] mViaAddresses;
	private JSONObject[] mViaOptions;
	private RouterDelegate mDelegate;
	/**
	 * '|'-separated list of route info categories. Empty means no corridor parameter is sent and
	 * start() never takes the error path.
	 */
	private String mRouteCategories;
	private RouteOptions mOptions;
	
	private Handler mHandler;
	private JSONRequest mRequest;
	/**
	 * Set only when a TravelDate is sent; for summer or winter mode it stays 0, and that 0 is what
	 * goes into the result as "actualStartDate".
	 */
	private long mActualStartDate;
	
	/**
	 * viaAddresses must be non-null because its length is read here. viaOptions needs at least as
	 * many entries, since createRequest reads it with each via index; null entries mean automatic.
	 * No route categories are used.
	 */
	public Router(Context context, JSONObject fromAddress, JSONObject toAddress, JSONObject[] viaAddresses, JSONObject[] viaOptions, RouteOptions options) 
	{
		mHandler = new Handler();
		mRequest = null;
		mDelegate = null;
		
		mContext = context;
		mInteractive = false;
		
		mFromAddress = fromAddress;
		mToAddress = toAddress;
		mViaAddresses = viaAddresses;
		mViaOptions = viaOptions;
		mViaPointCount = mViaAddresses.length;
		
		mOptions = options;
		mRouteCategories = "";
	}
	
	public Router(Context context, boolean interactive) 
	{
		mHandler = new Handler();
		mRequest = null;
		mDelegate = null;
		
		mContext = context;
		mInteractive = interactive;
		
		// Start, destination and via points come from preference keys holding JSON strings. A
		// string that fails to parse becomes a RuntimeException.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String fromAddressString = sp.getString("routeEntry.routeFrom.searchResult", null);
		String toAddressString = sp.getString("routeEntry.routeTo.searchResult", null);
			
		try 
		{
			mFromAddress = new JSONObject(fromAddressString);
			mToAddress = new JSONObject(toAddressString);
		} 
		catch (JSONException e) 
		{
			// Should not happen
			throw new RuntimeException("Error parsing address for routing");
		}
			
		mViaPointCount = sp.getInt("routeEntry.viaPointCount", 0);
		mViaAddresses = new JSONObject[mViaPointCount];
		mViaOptions = new JSONObject[mViaPointCount];
	
		// Via keys are numbered from 1 while the arrays start at 0. A missing options string
		// leaves a null entry, which createRequest treats as automatic.
		for(int index = 1; index <= mViaPointCount; ++index) 
		{
			String addressString = sp.getString("routeEntry.routeVia" + index + ".searchResult", null);
			String optionsString = sp.getString("routeEntry.routeVia" + index + ".searchOptions", null);
			
			try 
			{
				mViaAddresses[index - 1] = new JSONObject(addressString);
				if(optionsString != null)
				{
					mViaOptions[index - 1] = new JSONObject(optionsString);
				}
			} 
			catch (JSONException e) 
			{
				// Should not happen
				throw new RuntimeException("Error parsing address for routing");
			}
		}
		
		mOptions = RouteOptions.createFromPreferences(context);
		
		// Corridor categories are requested only for interactive routing with the show-info option
		// on.
		if(mInteractive && mOptions.showInfo)
		{
			mRouteCategories = getSelectedRouteCategories(mContext);
		}
		else
		{
			mRouteCategories = "";
		}
	}
	
	/**
	 * Allows at most one fraction digit and always at least one integer digit, using the default
	 * locale's separators; 12.34 gives 12.3 and 0.25 gives 0.2.
	 */
	public static String formatDistance(double distance)
	{
		if(mmDistanceFormatter == null)
		{
			mmDistanceFormatter = new DecimalFormat();
			mmDistanceFormatter.setMaximumFractionDigits(1);
			mmDistanceFormatter.setMinimumIntegerDigits(1);
		}
		
		return mmDistanceFormatter.format(distance);
	}
	
	/**
	 * Always shows at least two fraction digits, so 7.5 gives 7.50 and 0 gives 0.00.
	 */
	public static String formatCurrency(double amount)
	{
		if(mmCurrencyFormatter == null)
		{
			mmCurrencyFormatter = new DecimalFormat();
			mmCurrencyFormatter.setMinimumFractionDigits(2);
			mmCurrencyFormatter.setMinimumIntegerDigits(1);
		}
		
		return mmCurrencyFormatter.format(amount);
	}
	
	public static String formatTime(Date date)
	{
		if(mmTimeFormatter == null)
		{
			mmTimeFormatter = new SimpleDateFormat("HH:mm", Locale.US);
		}
		
		return mmTimeFormatter.format(date);
	}
	
	/**
	 * Whole hours come from floor and minutes from rounding the remainder, so 7170 s gives 1 hour
	 * and round(59.5) = 60 minutes. That carries over to "2:00 h:min". 3690 s gives "1:02 h:min",
	 * and under an hour only minutes are shown, as "59 min".
	 */
	public static String formatDuration(double seconds)
	{
		double hours = Math.floor(seconds / 3600.0);
		double minutes = Math.round((seconds - hours * 3600.0) / 60.0);
		
		if(minutes == 60.0)
		{
			hours++;
			minutes = 0;
		}
		
		StringBuilder sb = new StringBuilder();
		
		if(hours > 0.0)
		{
			sb.append((int)hours);
			sb.append(':');
			
			if(minutes < 10.0)
			{
				sb.append('0');
			}
			
			sb.append((int)minutes);
			sb.append(" h:min");
		}
		else
		{
			sb.append((int)minutes);
			sb.append(" min");
		}
		
		return sb.toString();
	}
	
	public static void formatRouteSummary(JSONObject jsonData, View layoutView)
	{
		double distance = jsonData.optDouble("totalDistance", 0.0);
		double time = jsonData.optDouble("totalTime", 0.0) * 60.0;
		double tollFees = jsonData.optDouble("totalFees", 0.0);
		boolean vignette = jsonData.optBoolean("Vignette", false);
		double delay = jsonData.optDouble("delayMinutes", 0.0) * 60.0;
		RelativeSizeSpan sizeSpan;
		ForegroundColorSpan colorSpan;
		SpannableStringBuilder ssb = new SpannableStringBuilder(Router.formatDuration(time));
		// Marks where the appended delay text begins, so the size span and the red colour apply
		// only to that suffix, not to the travel time.
		int startOffset = ssb.length();
		
		if(delay > 0.0)
		{
			ssb.append(" + ");
			ssb.append(Router.formatDuration(delay));
			ssb.append(" Verzögerung");
			sizeSpan = new RelativeSizeSpan(14.0f / 15.0f);
			colorSpan = new ForegroundColorSpan(Color.RED);
		}
		else
		{	
			ssb.append(" - keine Verzögerung");
			sizeSpan = new RelativeSizeSpan(13.0f / 15.0f);
			colorSpan = null;
		}
		
		int endOffset = ssb.length();
		
		ssb.setSpan(sizeSpan, startOffset, endOffset, 0);
		if(colorSpan != null)
		{
			ssb.setSpan(colorSpan, startOffset, endOffset, 0);
		}
		
		TextView tv = (TextView)layoutView.findViewById(R.id.RouteSummaryLine1);
		tv.setText(ssb);
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(Router.formatDistance(distance));
		sb.append(" km, ");
		
		// When a vignette is required and no toll is due, only the vignette notice is shown;
		// otherwise the toll amount is always printed.
		if(vignette)
		{
			if(tollFees == 0)
			{
				sb.append("Vignette erforderlich");
			}
			else
			{
				sb.append("Maut: ");
				sb.append(Router.formatCurrency(tollFees));
				sb.append(" € zzgl. Vignette");
			}
		}
		else
		{
			sb.append("Maut: ");
			sb.append(Router.formatCurrency(tollFees));
			sb.append(" €");
		}
		
		tv = (TextView)layoutView.findViewById(R.id.RouteSummaryLine2);
		tv.setText(sb);
	}
	
	/**
	 * Joins the categories of the selected route POI subcategories with "|" for the corridor
	 * parameter.
	 */
	public static String getSelectedRouteCategories(Context context)
	{
		ArrayList<String> categories = new ArrayList<String>();
		for(ADACPOISubCategory aCat : POICategories.getRouteCategories(context))
		{
			if(aCat.getSelected())
			{
				categories.add(aCat.getCategory());
			}
		}
		
		return POIManager.buildPOICategoryString(categories, "|", true);
	}
	
	public void setDelegate(RouterDelegate delegate)
	{
		mDelegate = delegate;
	}
	
	public RouterDelegate getDelegate()
	{
		return mDelegate;
	}
	
	/**
	 * Throws while a request is pending. mRequest is set back to null once a result or error
	 * arrives, or on cancel.
	 */
	public void start()
	{
		if(mRequest != null)
		{
			throw new IllegalStateException("Router already started");
		}
		
		int routeCategoryCount = 0;
		int length = mRouteCategories.length();
		
		if(length > 0)
		{
			// Counts '|' characters by comparing lengths; "a|b|c" gives 5 - 3 = 2.
			routeCategoryCount = length - mRouteCategories.replace("|", "").length();
		}
		
		if(routeCategoryCount >= 10)
		{
			// The error is posted rather than reported here, so the delegate hears of it after
			// start() returns, as it would with a real request.
			mHandler.post(mPseudoRequestRunnable);
		}
		else
		{
			createRequest();
			// The delegate must be set before starting so that the response reaches processResult
			// and processError below.
			mRequest.setDelegate(this);
			mRequest.start();
		}
	}
	
	/**
	 * Drops a pending request and any posted error runnable without telling the delegate.
	 */
	public void cancel()
	{
		if(mRequest != null)
		{
			mRequest.cancel();
			mRequest = null;
		}
		
		mHandler.removeCallbacks(mPseudoRequestRunnable);
	}
	
	/**
	 * With a CountryCode the label is "CC:Zip:Town:Street", and missing fields become empty
	 * strings; {"CountryCode":"D","Zip":"12345"} gives "D:12345::". Without a CountryCode the
	 * plain "Label" is used.
	 */
	private String labelForAddress(JSONObject address)
	{
		String label;
		String cc = address.optString("CountryCode", null);
		
		if(cc == null)
		{
			label = address.optString("Label");
		}
		else
		{
			StringBuilder sb = new StringBuilder(cc);
			
			sb.append(':');
			sb.append(address.optString("Zip"));
			sb.append(':');
			sb.append(address.optString("Town"));
			sb.append(':');
			sb.append(address.optString("Street"));
			label = sb.toString();
		}
		
		return label;
	}
	
	/**
	 * The stations parameter lists start, via points and destination as "x~y~label" items. x and y
	 * are rounded Mercator coordinates, and %7C (an encoded '|') separates the items. The
	 * remaining options are appended as further query parameters.
	 */
	private void createRequest()
	{
		Point fromPoint = AddressSupport.mercPointOfAddress(mFromAddress);
		Point toPoint = AddressSupport.mercPointOfAddress(mToAddress);
		String fromLabel = labelForAddress(mFromAddress);
		String toLabel = labelForAddress(mToAddress);
		
		try 
		{
			StringBuilder sb = new StringBuilder();
			String baseURL = GlobalResources.getGlobalResources().getURLManager().getString("routing-service");
			
			if(baseURL != null)
			{
				sb.append(baseURL);
			}
			
			sb.append("?stations=");
			sb.append(Math.round(fromPoint.getX()));
			sb.append('~');
			sb.append(Math.round(fromPoint.getY()));
			sb.append('~');
			sb.append(HttpUtils.encodeURIComponent(fromLabel));
			sb.append("%7C");
			
			for(int i = 0; i < mViaPointCount; ++i)
			{
				JSONObject viaAddress = mViaAddresses[i];
				Point viaPoint = AddressSupport.mercPointOfAddress(viaAddress);
				// Via points use their "Label" directly, not labelForAddress, and also get
				// "~near:population" appended.
				String viaLabel = viaAddress.optString("Label");
				
				sb.append(Math.round(viaPoint.getX()));
				sb.append('~');
				sb.append(Math.round(viaPoint.getY()));
				sb.append('~');
				sb.append(HttpUtils.encodeURIComponent(viaLabel));
				sb.append('~');
				
				int viaPointType = VIA_POINT_AUTOMATIC;
				JSONObject viaOptions = mViaOptions[i];
				
				if(viaOptions != null)
				{
					viaPointType = viaOptions.optInt("viaPointKind", VIA_POINT_AUTOMATIC);
				}
				
				// An automatic via point is exact when it has a street or a POI id; otherwise, as
				// with a bare town, the route only needs to pass near it.
				if(viaPointType == VIA_POINT_AUTOMATIC)
				{
					if(viaAddress.has("Street") || viaAddress.has("POIID"))
					{
						viaPointType = VIA_POINT_EXACT;
					}
					else
					{
						viaPointType = VIA_POINT_NEAR;
					}
				}
				
				sb.append(viaPointType == VIA_POINT_NEAR ? "true" : "false");
				sb.append(':');
				sb.append(viaAddress.optString("Population"));
				sb.append("%7C");
			}
			
			sb.append(Math.round(toPoint.getX()));
			sb.append('~');
			sb.append(Math.round(toPoint.getY()));
			sb.append('~');
			sb.append(HttpUtils.encodeURIComponent(toLabel));
			
			sb.append("&TypeOfVehicle=");
			// meansOfTransport values other than 1 to 4 fall back to PKW. A kind other than 0 or 1
			// omits RouteType entirely.
			if(mOptions.meansOfTransport == 1)
			{
				sb.append("PEDESTRIAN");
			}
			else if(mOptions.meansOfTransport == 2)
			{
				sb.append("MOTORBIKE");
			}
			else if(mOptions.meansOfTransport == 3)
			{
				sb.append("CARWITHTRAILER");
			}
			else if(mOptions.meansOfTransport == 4)
			{
				sb.append("CAMPER");
			}
			else
			{
				sb.append("PKW");
			}
			
			if(mOptions.kind == 0)
			{
				sb.append("&RouteType=STANDARD");
			}
			else if(mOptions.kind == 1)
			{
				sb.append("&RouteType=SHORTEST");
			}

			// Summer or winter mode sends only a season. Any other mode sends a TravelDate: the
			// chosen start date for DATE_MODE_DATE_TIME, else the current time.
			if(mOptions.dateMode == RouteOptions.DATE_MODE_SUMMER)
			{
				sb.append("&TravelType=SOMMER");
			}
			else if(mOptions.dateMode == RouteOptions.DATE_MODE_WINTER)
			{
				sb.append("&TravelType=WINTER");
			}
			else
			{
				Date date;
				
				sb.append("&TravelDate=");
				if(mOptions.dateMode == RouteOptions.DATE_MODE_DATE_TIME)
				{
					date = new Date(mOptions.startDate);
				}
				else
				{
					date = new Date(); // now
				}
				
				mActualStartDate = date.getTime();
				sb.append(HttpUtils.encodeURIComponent(mmRouteDateFormat.format(date)));
			}
			
			sb.append("&NoMotorway=");
			sb.append(mOptions.avoidHighways ? "TRUE" : "FALSE");
			
			sb.append("&NoToll=");
			sb.append(mOptions.avoidToll ? "TRUE" : "FALSE");
			
			String countries = mOptions.getAvoidVignetteCountriesString();
			
			if(countries.length() != 0)
			{
				sb.append("&AvoidVignette4Countries=");
				
				// Each comma-separated item must contain ';' and only the part before it is sent.
				// An item without ';' makes substring(0, -1) throw.
				String[] array = countries.split(",");
				int index = 0;
				
				for(String item : array)
				{
					String cc = item.substring(0, item.indexOf(';'));
					
					if(index != 0)
					{
						sb.append(',');
					}
					
					sb.append(cc);
					index++;
				}
			}
			
			if(mOptions.avoidTunnels == 1)
			{
				sb.append("&AvoidTunnels=50");
			}
			else if(mOptions.avoidTunnels == 2)
			{
				sb.append("&AvoidTunnels=500");
			}
			else if(mOptions.avoidTunnels == 3)
			{
				sb.append("&AvoidTunnels=1000");
			}
			else if(mOptions.avoidTunnels == 4)
			{
				sb.append("&AvoidTunnels=5000");
			}
			
			if(mOptions.avoidFerries)
			{
				sb.append("&avoidFerries=true");
			}
			
			countries = mOptions.getExcludedCountriesString();
			
			if(countries.length() != 0)
			{
				sb.append("&ExcludeCountries=");
				
				String[] array = countries.split(",");
				int index = 0;
				
				for(String item : array)
				{
					// Excluded countries send the part after the first ';'. An item without ';' is
					// sent whole, since indexOf gives -1 and adding 1 gives 0.
					String cc = item.substring(item.indexOf(';') + 1);
					
					if(index != 0)
					{
						sb.append(',');
					}
					
					sb.append(cc);
					index++;
				}
			}
			
			if(mRouteCategories.length() != 0)
			{
				sb.append("&corridor=");
				sb.append(HttpUtils.encodeURIComponent(mRouteCategories));
			}
						
			// A URISyntaxException from the assembled string is rethrown unchecked, so start()
			// fails at once instead of reporting to the delegate.
			mRequest = new JSONRequest(new URI(sb.toString()), GlobalResources.getGlobalResources().getHttpClient());
			mRequest.setTimeout(40000);
		} 
		catch (URISyntaxException e) 
		{
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void processResult(JSONRequest self, Object result)
	{
		// Statistics are sent before validation, so failed responses are counted too.
		if(mInteractive)
		{
			Statistics.sendStatisticsRequest(mContext, "Route");
		}
		
		if(!(result instanceof JSONObject))
		{
			processError(self, new RouterException("Invalid server response"));
			return;
		}
		
		JSONObject jsonResult = (JSONObject)result;
		
		// Any "Fehlertext" in the response is passed on as the error message.
		String errorText = jsonResult.optString("Fehlertext", null);
		
		if(errorText != null)
		{
			processError(self, new RouterException(errorText));
			return;
		}
		
		JSONArray stations = jsonResult.optJSONArray("stations");
		
		if(stations == null)
		{
			processError(self, new RouterException("No stations in route response"));
			return;
		}
		
		int count = stations.length();
		
		if(count < 2)
		{
			processError(self, new RouterException("Too few stations in route response"));
			return;
		}
		
		// Every station must be an object with numeric x and y. A station with "Typ" must also
		// have "ID" and is rewritten in place into the POICategory, POIID, Label and Point1_X/Y
		// fields. The first invalid station ends processing with one error.
		for(int i = 0; i < count; ++i)
		{
			boolean success = false;
			JSONObject aStation = stations.optJSONObject(i);
			
			if(aStation != null)
			{
				double x = aStation.optDouble("x");
				double y = aStation.optDouble("y");
				
				if((!Double.isNaN(x)) && (!Double.isNaN(y)))
				{
					success = true;
					
					String poiCategory = aStation.optString("Typ", null);
			
					if(poiCategory != null)
					{
						String poiID = aStation.optString("ID", null);
				
						if(poiID == null)
						{
							success = false;
						}
						else
						{	
							try
							{
								aStation.remove("Typ");
								aStation.remove("ID");
								aStation.put("POICategory", poiCategory);
								aStation.put("POIID", poiID);
								aStation.put("Label", aStation.optString("description"));
								aStation.put("Point1_X", x);
								aStation.put("Point1_Y", y);
							} 
							catch (JSONException e) 
							{
								// Should not happen
								throw new IllegalStateException("Unexpected JSONException", e);
							}
						}
					}
				}
			}
			
			if(!success)
			{
				processError(self, new RouterException("Invalid station in route response"));
				return;
			}
		}
		
		try 
		{
			// Adds the start time used for the request, or 0 when none was sent, so the receiver
			// can work out arrival times.
			jsonResult.put("actualStartDate", mActualStartDate);
		} 
		catch (JSONException e) 
		{
			// Should not happen
			throw new IllegalStateException("Unexpected JSONException", e);
		}
		
		// Cleared before the delegate runs, so start() no longer throws for this Router.
		mRequest = null;
		
		if(mDelegate != null)
		{
			mDelegate.processResult(this, jsonResult);
		}
	}

	/**
	 * Also called by the posted runnable with a null request, so implementations must not rely on
	 * self.
	 */
	@Override
	public void processError(JSONRequest self, Exception e)
	{
		mRequest = null;
		
		if(mDelegate != null)
		{
			mDelegate.processError(this, e);
		}
	}
	
	/**
	 * Posted by start() when ten or more '|' separators are found. Its message tells the user to
	 * select fewer route info types.
	 */
	private Runnable mPseudoRequestRunnable = new Runnable()
	{
		
		@Override
		public void run() 
		{
			processError(null, new Exception("Mehr als 10 Infoarten an der Route werden nicht unterstützt. Bitte wählen Sie weniger Infoarten aus oder berechnen Sie die Route ohne die Option \"Infos entlang der Route\"."));
		}
	};
	
	/**
	 * Carries the messages from failed response checks in processResult.
	 */
	public static class RouterException extends Exception 
	{
		private static final long serialVersionUID = 1L;

		public RouterException()
		{
			super();
		}
		
		public RouterException(String message) 
		{
			super(message);
		}
		
		public RouterException(Throwable cause) 
		{
			super(cause);
		}
		
		public RouterException(String message, Throwable cause) 
		{
			super(message, cause);
		}
	}
	
	/**
	 * Receives the validated route data, with its stations rewritten and actualStartDate added, or
	 * the error that ended the request.
	 */
	public static interface RouterDelegate
	{
		public void processResult(Router self, JSONObject routeData);
		public void processError(Router self, Exception e);
	}
}
