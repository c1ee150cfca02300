/*
 * Static helper that lazily builds lookup tables from the gas POI subcategories and uses them to
 * parse price strings, name fuel kinds, pick icons and fill the price part of a tooltip view.
 * ensureCategoriesPresent fills the three tables and the parse date format once, on first use.
 * Every method that reads the tables calls it first. Selection state is read live from the cached
 * category objects.
 */
package com.garteren.android.adacmap.manager;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteren.android.adacmap.ADACPOISubCategory;
import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.POICategories;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.widget.DigitalPriceView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diese Helfer-Klasse verwaltet alle Eigenschaften, die specifisch mit der
 * Verwendung des BPD-Angebots zu tun haben.
 */
public class GasManager {
	/**
	 * Keyed by fuel-kind id; filled together with the category-id map and the id list, which keeps
	 * category order.
	 */
	private static HashMap<String, ADACPOISubCategory> mmGasKindCategories;
	private static HashMap<String, ADACPOISubCategory> mmCategoryIdToCategoryMapping;
	private static ArrayList<String> mmGasKindIds;

	private static DateFormat mmGasPriceParseDateFormat;
	private static DateFormat mmGasPriceOutputDateFormat;

	/*
	 * Map: Kraftstoff-ID -> Kategorie
	 */
	private static HashMap<String, ADACPOISubCategory> getGasKindCategories(Context context) {
		ensureCategoriesPresent(context);

		return mmGasKindCategories;
	}

	private static void ensureCategoriesPresent(Context context) {
		if (mmGasKindCategories == null) {

			mmGasKindCategories = new HashMap<String, ADACPOISubCategory>();
			mmCategoryIdToCategoryMapping = new HashMap<String, ADACPOISubCategory>();
			mmGasKindIds = new ArrayList<String>();

			ADACPOISubCategory[] categories = POICategories.getGasCategories(context);

			int num = categories.length;
			final int subCategoryStartIndex = POICategories.BPD_CATEGORY.length();

			for (int i = 0; i < num; ++i) {
				ADACPOISubCategory category = categories[i];

				String gasKindId;

				// Without an explicit id, the substring skips as many characters as BPD_CATEGORY
				// has, without checking the prefix; for example, that prefix followed by "3" gives
				// id "3". A repeated id replaces the earlier map entry but appears twice in
				// mmGasKindIds.
				if (category.getGasKindId() != null) {
					gasKindId = category.getGasKindId();
				} else {
					// ohne eigene Kraftstoff-ID wird sie aus der Kategorie-ID abgeleitet
					gasKindId = category.getCategory().substring(subCategoryStartIndex);
				}

				mmGasKindCategories.put(gasKindId, category);
				mmGasKindIds.add(gasKindId);

				mmCategoryIdToCategoryMapping.put(category.getCategory(), category);
			}

			// Price dates are parsed as Berlin local time, regardless of the device time zone.
			mmGasPriceParseDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
			mmGasPriceParseDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		}
	}

	/*
	 * Format: "Kraftstoff-ID#Preis#Preisdatum|Kraftstoff-ID#Preis#Preisdatum|..."
	 */
	public static ArrayList<JSONObject> getGasPrices(Context context, String indexServerFormattedGasPricesString) {
		// Each "|"-separated entry must split into exactly three "#" fields. Entries with another
		// field count, an unknown or unselected fuel kind, or an unparsable date or price are
		// skipped silently. An empty string yields an empty list.
		HashMap<String, ADACPOISubCategory> gasKindCategories = getGasKindCategories(context);

		ArrayList<JSONObject> list = new ArrayList<JSONObject>();

		String[] splits = indexServerFormattedGasPricesString.split("\\|");
		for (String split : splits) {
			String[] splitsWithin = split.split("#");

			if (splitsWithin.length == 3) {
				String gasKindId = splitsWithin[0];

				ADACPOISubCategory category = gasKindCategories.get(gasKindId);

				if (category != null && category.getSelected()) {
					Date date;

					try {
						date = mmGasPriceParseDateFormat.parse(splitsWithin[2]);
					} catch (ParseException e) {
						continue;
					}

					double price;

					try {
						price = Double.valueOf(splitsWithin[1]);
					} catch (NumberFormatException e) {
						continue;
					}

					// Prices arrive in thousandths, so "1459" becomes 1.459, while 0 is stored as
					// -1.
					if (price == 0)
						price = -1;
					else
						price /= 1000;

					JSONObject obj = new JSONObject();
					try {
						obj.put("GasKindId", gasKindId);
						obj.put("GasKindName", category.getTitle());
						obj.put("Price", price);
						// PriceDate is stored as epoch milliseconds, which showPriceInTooltip
						// turns back into a Date.
						obj.put("PriceDate", date.getTime());
					} catch (JSONException e) {
						// A price such as "NaN" or "Infinity" parses but makes put fail, which
						// surfaces here as IllegalStateException.
						throw new IllegalStateException("Unexpected JSONException", e);
					}
					list.add(obj);
				}
			}
		}

		return list;
	}

	/**
	 * Returns the cached list itself, in category order, so callers must not modify it.
	 */
	public static ArrayList<String> getGasKindIds(Context context) {
		ensureCategoriesPresent(context);
		return mmGasKindIds;
	}

	public static String getGasKindName(Context context, String gasKindId) {
		return getGasKindCategories(context).get(gasKindId).getTitle();
	}

	/**
	 * Created on first use and, unlike the parse format, given no explicit time zone, so it
	 * formats in the default one.
	 */
	public static String formatGasPriceDate(Date date) {
		if (mmGasPriceOutputDateFormat == null)
			mmGasPriceOutputDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

		return mmGasPriceOutputDateFormat.format(date);
	}

	/**
	 * True for the bare BPD_CATEGORY id or any known subcategory id; null returns false without
	 * building the tables.
	 */
	public static boolean isGasCategory(Context context, String categoryId) {
		if (categoryId == null)
			return false;

		ensureCategoriesPresent(context);

		return categoryId.equals(POICategories.BPD_CATEGORY) || mmCategoryIdToCategoryMapping.containsKey(categoryId);
	}

	/**
	 * Any id starting with BPD_CATEGORY, including subcategory ids, gets the shared
	 * "poi_tankundrast" drawable; other ids are looked up in the category map, and null returns
	 * -1.
	 */
	public static int getCategoryImageId(Context context, String categoryId) {
		if (categoryId == null)
			return -1;

		ensureCategoriesPresent(context);

		if (categoryId.startsWith(POICategories.BPD_CATEGORY)) {
			return AndroidUtil.getDrawableIdByName("poi_tankundrast");
		} else {
			return mmCategoryIdToCategoryMapping.get(categoryId).getIconId();
		}
	}

	/**
	 * Only fuel-kind id "6" selects the first source image; every other id, including null,
	 * selects the second.
	 */
	public static int getPriceSourceImageId(String gasKindId) {
		if ("6".equals(gasKindId))
			return R.drawable.source_gibgas;
		else
			return R.drawable.source_mts;
	}
	
	/**
	 * True as soon as one fuel-kind category is selected; false when there are none.
	 */
	public static boolean anyBPDCategoryEnabled(Context context) {
		HashMap<String, ADACPOISubCategory> map = getGasKindCategories(context);
		for (ADACPOISubCategory cat : map.values()) {
			if (cat.getSelected())
				return true;
		}
		return false;
	}

	/**
	 * A null priceInfo hides both the price container and the source icon. Otherwise the view
	 * shows price, fuel name and date from a JSON object shaped like those from getGasPrices, with
	 * the opt* defaults used for missing keys.
	 */
	public static void showPriceInTooltip(Activity activity, View view, String gasStationId, JSONObject priceInfo) {
		View priceContainer = view.findViewById(R.id.PriceContainer);
		ImageView computerView = (ImageView) view.findViewById(R.id.InfoSource);
		
		if (priceInfo == null) {
			priceContainer.setVisibility(View.GONE);
			computerView.setVisibility(View.GONE);
		} else {
			priceContainer.setVisibility(View.VISIBLE);

			DigitalPriceView priceView = (DigitalPriceView) priceContainer.findViewById(R.id.PriceView);
			priceView.setPrice(priceInfo.optDouble("Price"));
			if (gasStationId == null) {
				priceView.setOnClickListener(null);
			} else {
				priceView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}

			((TextView) view.findViewById(R.id.PriceInfoTop)).setText(priceInfo.optString("GasKindName"));
			((TextView) view.findViewById(R.id.PriceInfoBottom)).setText(GasManager.formatGasPriceDate(new Date(priceInfo.optLong("PriceDate"))));

			computerView.setVisibility(View.VISIBLE);
			computerView.setImageResource(GasManager.getPriceSourceImageId(priceInfo.optString("GasKindId")));
		}
	}
	
	/**
	 * Prices are sent only when the membership utility reports unrestricted use.
	 */
	public static boolean shouldSendPrices() {
		return !GlobalResources.getGlobalResources().getMembershipUtil().isUseRestricted();
	}
}
