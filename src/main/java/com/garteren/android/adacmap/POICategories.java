/*
 * Reads the POI category tree from a bundled JSON asset on the first call of getPOICategories and
 * caches it in static fields, together with several derived views: the categories with and without
 * program actions, and flat lists of auto-refresh, on-route, gas and program-action sub
 * categories. Which categories and sub categories are kept, and whether they are purchasable or
 * come as a free sample, depends on the version flags from Globals and on whether a mapVersion
 * preference exists. Each other getter runs the same load when its field is still null, so callers
 * may use any of them first. createFilteredPOICategories and the bookmark check then work on this
 * cached data.
 */
package com.garteren.android.adacmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.android.adacmap.util.AndroidUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class POICategories {
	/**
	 * Prefix of a sub category's category name that puts it into the gas list.
	 */
	public static String BPD_CATEGORY = "BPD";

	/**
	 * Used by createFilteredPOICategories: returning false drops a sub category, unless its id is
	 * in the current selection.
	 */
	public interface POICategoryFilter {
		public boolean keepPOISubCategory(ADACPOICategory category, ADACPOISubCategory subCategory);
	}

	/**
	 * Top-level categories holding only regular sub categories; it stays null until a load
	 * completes, and that null is what tells getPOICategories to parse.
	 */
	private static ADACPOICategory[] mmPOICategories = null;
	/**
	 * The same categories as separate objects whose sub category arrays also hold program actions;
	 * a category with only program actions appears only here.
	 */
	private static ADACPOICategory[] mmPOICategoriesAndProgramActions = null;
	/**
	 * Sub category ids that get a free sample when they are purchasable and a mapVersion
	 * preference exists.
	 */
	private static HashSet<String> mmLegacyIds = null;
	/**
	 * Maps some category names onto the name whose bookmark rule applies, e.g. apotheke_24h is
	 * checked as Apotheken.
	 */
	private static HashMap<String, String> mmCategoryMappings;
	
	/**
	 * Flat views filled in the same pass; one sub category can be in several of them, and program
	 * actions are only in the last one.
	 */
	static private ADACPOISubCategory mmRefreshCategories[] = null;
	static private ADACPOISubCategory mmRouteCategories[] = null;
	static private ADACPOISubCategory mmGasCategories[] = null;
	static private ADACPOISubCategory mmProgramActionCategories[] = null;

	/**
	 * Title of the fuelprices category, or empty when that category ends up without regular sub
	 * categories.
	 */
	static private String mmGasTitle = null;
	
	/**
	 * Holds category names (the sub category's category field, not its id) whose entries set
	 * preventBookmark.
	 */
	static private HashSet<String> mmNoBookmarkIds;
	
	public static ADACPOICategory[] getPOICategories(Context context) {
		if (mmPOICategories == null) {
			mmLegacyIds = new HashSet<String>();
			
			mmLegacyIds.add("VIV");
			mmLegacyIds.add("LOS");
			mmLegacyIds.add("VIB");
			mmLegacyIds.add("TankUndRast");
			mmLegacyIds.add("Umweltzonen");
			mmLegacyIds.add("alpineroads");
			mmLegacyIds.add("TrafficCams");
			mmLegacyIds.add("travelweather");
			mmLegacyIds.add("travelnews");
			mmLegacyIds.add("Bilder");
			mmLegacyIds.add("Videos");
			mmLegacyIds.add("webCams");
			mmLegacyIds.add("Restaurants");
			mmLegacyIds.add("hotels");
			mmLegacyIds.add("museum");
			mmLegacyIds.add("architecture");
			mmLegacyIds.add("experiencenature");
			mmLegacyIds.add("entertainment");
			mmLegacyIds.add("themeparks");
			mmLegacyIds.add("waterparks");
			mmLegacyIds.add("shopping");
			mmLegacyIds.add("Apotheken");
			mmLegacyIds.add("trainstations");
			mmLegacyIds.add("airports");
			mmLegacyIds.add("hospitals");
			mmLegacyIds.add("touristinformation");
			mmLegacyIds.add("marinas");
			mmLegacyIds.add("bootscheck");
			
			mmCategoryMappings = new HashMap<String, String>();
			
			mmCategoryMappings.put("PI_Stat_belegt", "PI_Stat");
			mmCategoryMappings.put("PI_Stat_frei", "PI_Stat");
			mmCategoryMappings.put("Stuetzpunktmarina", "Marinas");
			mmCategoryMappings.put("apotheke_24h", "Apotheken");
			
			// Recreated here, so a load that runs again after a failure starts empty.
			mmNoBookmarkIds = new HashSet<String>();

			try {
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				
				ArrayList<ADACPOICategory> listPOICategories = new ArrayList<ADACPOICategory>();
				ArrayList<ADACPOICategory> listPOICategoriesAndProgramActions = new ArrayList<ADACPOICategory>();
				ArrayList<ADACPOISubCategory> listRefreshCategories = new ArrayList<ADACPOISubCategory>();
				ArrayList<ADACPOISubCategory> listRouteCategories = new ArrayList<ADACPOISubCategory>();
				ArrayList<ADACPOISubCategory> listGasCategories = new ArrayList<ADACPOISubCategory>();
				ArrayList<ADACPOISubCategory> listProgramActionsCategories = new ArrayList<ADACPOISubCategory>();

				// does this version handle only gas prices?
				boolean isGasPriceVersion = Globals
						.isGasPriceVersion(context);
				boolean isMembersVersion = Globals
						.isMembersVersion(context);
				// Only read outside the members version; it later decides free samples for legacy
				// ids.
				boolean hasMapVersion = false;
				if (!isMembersVersion) {
					hasMapVersion = sharedPreferences
							.contains("mapVersion");
				}
				boolean isPreInstalledVersion = Globals
						.isPreInstalledVersion(context);

				// which POI categories do we use?
				String categoryFileName = "DefaultPOICategories.json";

				// do we use the version for gas price-only handling?
				if (isGasPriceVersion) {
					categoryFileName = "DefaultPOICategories_gas_prices.json";
				}

				String gasTitle = "";
				
				// read POI categories
				InputStream is = context.getAssets().open(categoryFileName);
				// The whole asset is read as UTF-8 text and parsed as one object whose categories
				// array drives the loop below.
				JSONObject json = new JSONObject(IOUtils.toString(is, "UTF-8"));
				is.close();

				JSONArray jsonCategories = json.getJSONArray("categories");

				for (int i = 0, maxCategories = jsonCategories.length(); i < maxCategories; ++i) {
					JSONObject jsonCategory = jsonCategories.getJSONObject(i);
					boolean membersOnly = jsonCategory.optBoolean("membersOnly", false);

					// Members-only categories are dropped outside the members version; the same
					// rule is applied again to each sub category.
					if (membersOnly && !isMembersVersion) {
						continue;
					}
					
					String categoryId = jsonCategory.getString("id");

					// If only gas prices are provided, check if the current
					// category is not the one for fuel prices. Otherwise, the
					// category is ignored.
					if (!isGasPriceVersion
							|| (isGasPriceVersion && "fuelprices"
									.equals(categoryId))) {

						// Reached for every category outside the gas-price version, and only for
						// fuelprices inside it.
						String categoryTitle = jsonCategory
								.getString("title");

						String allIcon = jsonCategory
								.getString("allIcon");
						// The icon file name loses its extension and gets a poi_ prefix for the
						// drawable lookup, e.g. Fuel.png becomes poi_Fuel; a name without a dot
						// makes substring throw, which surfaces as the RuntimeException below.
						int allIconResId = AndroidUtil
								.getDrawableIdByName("poi_"
										+ allIcon
												.substring(0,
														allIcon
																.lastIndexOf(".")));
						String iapBundle = jsonCategory.optString("iapBundle", null);

						String footerHeader = jsonCategory.optString("footerHeader", null);
						String footerText = jsonCategory.optString("footerText", null);
						JSONArray footerImages = jsonCategory.optJSONArray("footerImages");
						// Defaults to true when the key is absent.
						boolean showAllSwitch = jsonCategory.optBoolean("showAllSwitch", true);

						List<String> footerImageList = null;

						if (footerImages != null) {
							footerImageList = new ArrayList<String>();
							
							for (int c = 0; c < footerImages.length(); c++) {
								footerImageList.add((String)footerImages.get(c));
							}
						}

						// Two category objects are built from the same values so that each can
						// hold its own sub category array; the sub category objects themselves are
						// shared between them.
						ADACPOICategory category = new ADACPOICategory(categoryId, categoryTitle, allIconResId, iapBundle, footerHeader, footerText, footerImageList != null ? footerImageList.toArray(new String[footerImageList.size()]) : null, showAllSwitch);
						ADACPOICategory categoryAndProgramActions = new ADACPOICategory(categoryId, categoryTitle, allIconResId, iapBundle, footerHeader, footerText, footerImageList != null ? footerImageList.toArray(new String[footerImageList.size()]) : null, showAllSwitch);

						ArrayList<ADACPOISubCategory> listPOISubCategories = new ArrayList<ADACPOISubCategory>();
						ArrayList<ADACPOISubCategory> listPOISubCategoriesAndProgramActions = new ArrayList<ADACPOISubCategory>();

						JSONArray jsonSubCategories = jsonCategory
								.getJSONArray("subCategories");

						for (int j = 0, maxSubCategories = jsonSubCategories.length(); j < maxSubCategories; ++j) {
							JSONObject jsonSubCategory = jsonSubCategories.getJSONObject(j);
							boolean subCategoryMembersOnly = jsonSubCategory.optBoolean("membersOnly", false);

							if (subCategoryMembersOnly && !isMembersVersion) {
								continue;
							}
							
							String subCategoryId = jsonSubCategory
									.getString("id");
							String subCategoryTitle = jsonSubCategory
									.getString("title");
							// Sub category icons are lower-cased with Locale.US before the same
							// lookup, e.g. Hotel.PNG gives poi_hotel; category icons are not
							// lower-cased.
							String subCategoryIcon = jsonSubCategory
									.getString("icon")
									.toLowerCase(Locale.US);
							int subCategoryIconResId = AndroidUtil
									.getDrawableIdByName("poi_"
											+ subCategoryIcon
													.substring(
															0,
															subCategoryIcon
																	.lastIndexOf(".")));
							String categoryName = jsonSubCategory
									.getString("category");
							String gasKindId = jsonSubCategory
									.optString("gasKindId", null);
							// Taken from the restricted key and true when that key is absent.
							boolean useOffBoardPOISearch = jsonSubCategory
									.optBoolean("restricted", true);
							boolean autoRefresh = jsonSubCategory
									.optBoolean("autoRefresh", false);
							boolean preventBookmarks = jsonSubCategory
									.optBoolean("preventBookmark", false);
							boolean notOnRoute = jsonSubCategory
									.optBoolean("notOnRoute", false);
							boolean iap = jsonSubCategory.optBoolean("iap",
									false);
							boolean obsolete = jsonSubCategory.optBoolean("obsolete", false);
							boolean programAction = jsonSubCategory.optBoolean("programAction", false);
							
							// Checked before the members override below, so a purchasable
							// members-only entry makes loading fail in every version.
							if (iap && (subCategoryMembersOnly || membersOnly)) {
								throw new IllegalStateException("Inconsistent POI categories");
							}
							
							// In the members version nothing is purchasable and off-board search
							// is off.
							if (isMembersVersion) {
								useOffBoardPOISearch = false;
								iap = false;
							}
							
							String[] iapBundles = null;
							boolean freeSample = false;

							// A purchasable sub category needs its category's iapBundle and an
							// iapBundles list that contains it; otherwise loading fails.
							if (iap) {
								JSONArray jsonIapBundles = jsonSubCategory
										.getJSONArray("iapBundles");
								
								if (iapBundle == null) {
									throw new IllegalStateException("Missing iapBundle for purchasable category");
								}
								
								int cnt = jsonIapBundles.length();
								boolean foundCurrentBundleId = false;

								iapBundles = new String[cnt];

								for (int k = 0; k < cnt; ++k) {
									String iapB = jsonIapBundles.getString(k);
									
									iapBundles[k] = iapB;
									
									if (iapB.equals(iapBundle)) {
										foundCurrentBundleId = true;
									}
								}

								if (!foundCurrentBundleId) {
									throw new IllegalStateException("Missing current iapBundle in purchasable sub category");
								}

								// A free sample is given when a mapVersion preference exists and
								// the id is a legacy id, or always in the pre-installed version;
								// entries that are not purchasable keep false.
								freeSample = (hasMapVersion && mmLegacyIds.contains(subCategoryId)) || isPreInstalledVersion;
							}

							ADACPOISubCategory poiSubCategory;

							if (programAction) {
								poiSubCategory = new ADACProgramActionCategory(
										subCategoryId, subCategoryTitle,
										subCategoryIconResId, categoryName,
										useOffBoardPOISearch, autoRefresh, iap,
										iapBundles, freeSample, obsolete);								
							} else {
								poiSubCategory = new ADACPOISubCategory(
										subCategoryId, subCategoryTitle,
										subCategoryIconResId, categoryName, gasKindId,
										useOffBoardPOISearch, autoRefresh, iap,
										iapBundles, freeSample, obsolete);
							}

							// Stored settings are applied right after construction, keyed by the
							// parent category id.
							poiSubCategory.loadSettings(context,
									sharedPreferences, categoryId);

							listPOISubCategoriesAndProgramActions.add(poiSubCategory);
							
							// Program actions go only to the program-action list; the refresh,
							// route, gas and bookmark sets only take regular sub categories.
							if (programAction) {
								listProgramActionsCategories.add(poiSubCategory);
							}
							else {
								listPOISubCategories.add(poiSubCategory);

								if (autoRefresh) {
									listRefreshCategories.add(poiSubCategory);
								}

								if (!notOnRoute) {
									listRouteCategories.add(poiSubCategory);
								}

								// Gas means a category name with the BPD prefix or any gasKindId.
								if (categoryName.startsWith(BPD_CATEGORY)
										|| (gasKindId != null)) {
									listGasCategories.add(poiSubCategory);
								}
								
								if (preventBookmarks) {
									mmNoBookmarkIds.add(categoryName);
								}
							}
						}

						// A category without regular sub categories is left out of the main list,
						// and gasTitle is only taken from a fuelprices category that has some.
						int len = listPOISubCategories.size();
						
						if (len > 0) {
							category.setSubCategories(listPOISubCategories
									.toArray(new ADACPOISubCategory[len]));
							listPOICategories.add(category);

							if ("fuelprices".equals(categoryId)) {
								gasTitle = categoryTitle;
							}
						}						
						
						len = listPOISubCategoriesAndProgramActions.size();
						
						if (len > 0) {
							categoryAndProgramActions.setSubCategories(listPOISubCategoriesAndProgramActions
									.toArray(new ADACPOISubCategory[len]));
							listPOICategoriesAndProgramActions.add(categoryAndProgramActions);
						}						
					}
				}
				
				// All results are assigned only after the whole asset has parsed, so a failure
				// leaves mmPOICategories null and the next call parses again.
				mmPOICategories = listPOICategories.toArray(new ADACPOICategory[listPOICategories.size()]);
				mmPOICategoriesAndProgramActions = listPOICategoriesAndProgramActions.toArray(new ADACPOICategory[listPOICategoriesAndProgramActions.size()]);
				mmRefreshCategories = listRefreshCategories.toArray(new ADACPOISubCategory[listRefreshCategories.size()]);
				mmRouteCategories = listRouteCategories.toArray(new ADACPOISubCategory[listRouteCategories.size()]);
				mmGasCategories = listGasCategories.toArray(new ADACPOISubCategory[listGasCategories.size()]);
				mmProgramActionCategories = listProgramActionsCategories.toArray(new ADACPOISubCategory[listProgramActionsCategories.size()]);
				mmGasTitle = gasTitle;
			} catch (Exception ex) {
				// Any failure, including the IllegalStateExceptions above, reaches the caller as
				// this unchecked exception.
				throw new RuntimeException("Can't read POI categories", ex);
			}
		}

		return mmPOICategories;
	}

	/**
	 * Loads the tree if needed, then applies stored preferences again to every regular sub
	 * category; program actions are not in mmPOICategories and so are not reloaded here.
	 */
	public static void reloadPOISettings(Context context) {
		if (mmPOICategories == null) {
			getPOICategories(context);
		}
		
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		for (ADACPOICategory category : mmPOICategories) {
			String categoryId = category.getId();

			for (ADACPOISubCategory subCategory : category
					.getSubCategories()) {
				subCategory.loadSettings(context,
						sharedPreferences, categoryId);
			}
		}
	}
	
	/**
	 * Like the getters below, this one only loads the tree if needed and returns the cached array
	 * itself, the same one for every caller.
	 */
	public static ADACPOICategory[] getPOICategoriesAndProgramActions(Context context) {
		if (mmPOICategoriesAndProgramActions == null) {
			getPOICategories(context);
		}

		return mmPOICategoriesAndProgramActions;
	}

	public static ADACPOISubCategory[] getRefreshCategories(Context context) {
		if (mmRefreshCategories == null) {
			getPOICategories(context);
		}

		return mmRefreshCategories;

	}

	public static ADACPOISubCategory[] getRouteCategories(Context context) {
		if (mmRouteCategories == null) {
			getPOICategories(context);
		}

		return mmRouteCategories;
	}

	public static ADACPOISubCategory[] getGasCategories(Context context) {
		if (mmGasCategories == null) {
			getPOICategories(context);
		}

		return mmGasCategories;
	}

	public static ADACPOISubCategory[] getProgramActionCategories(Context context) {
		if (mmGasCategories == null) {
			getPOICategories(context);
		}

		return mmProgramActionCategories;
	}
	
	public static String getGasTitle(Context context) {
		if (mmGasCategories == null) {
			getPOICategories(context);
		}

		return mmGasTitle;
	}

	/**
	 * Builds a list for display: obsolete sub categories are dropped unless purchased, then the
	 * filter may drop others, except ids in the selection. With flattenHierarchy the result holds
	 * the sub categories themselves; otherwise it holds new category copies with only the kept sub
	 * categories, and categories left empty are omitted.
	 */
	public static ArrayList<ADACPOICategoryBase> createFilteredPOICategories(ADACPOICategory[] categories, boolean flattenHierarchy, ArrayList<ADACPOICategoryBase> selectedCategories, POICategoryFilter filter) {
		try {
			HashMap<String, ADACPOICategoryBase> selectedIds;

			if (selectedCategories != null) {
				selectedIds = new HashMap<String, ADACPOICategoryBase>();

				// A selected category counts as selecting each of its sub categories, so they all
				// pass the filter by id.
				for (ADACPOICategoryBase selectedCategory : selectedCategories) {
					if (selectedCategory instanceof ADACPOICategory) {
						for (ADACPOISubCategory subCategory : ((ADACPOICategory) selectedCategory).getSubCategories()) {
							selectedIds.put(subCategory.getId(), subCategory);
						}
					} else {
						selectedIds.put(selectedCategory.getId(), selectedCategory);
					}
				}
			} else {
				selectedIds = null;
			}

			ArrayList<ADACPOICategoryBase> cats = new ArrayList<ADACPOICategoryBase>();

			for (ADACPOICategory category : categories) {
				ArrayList<ADACPOISubCategory> subCategoryList = null;
				
				if (!flattenHierarchy) {
					subCategoryList = new ArrayList<ADACPOISubCategory>();
				}
				
				for (ADACPOISubCategory subCategory : category.getSubCategories()) {
					if (subCategory.isObsolete() && !subCategory.getPurchased()) {
						continue;
					}
					
					String id = subCategory.getId();

					// With a null filter every sub category that is not obsolete, or is purchased,
					// is kept; the selection only matters when a filter is given.
					if (filter != null && (selectedIds == null || !selectedIds.containsKey(id)) && !filter.keepPOISubCategory(category, subCategory)) {
						continue;
					}
					
					if (flattenHierarchy) {
						cats.add(subCategory);
					} else {
						subCategoryList.add(subCategory);
					}
				}

				if (!flattenHierarchy) {					
					int len = subCategoryList.size();

					if (len == 0) {
						continue;
					}

					// A new copy is made so the input category's own sub category array stays
					// unchanged.
					ADACPOICategory filteredCategory = new ADACPOICategory(category.getId(), category.getTitle(), category.getIconId(), category.getPurchaseBundle(), category.getFooterHeader(), category.getFooterText(), category.getFooterImages(), category.getShowAllSwitch());
					
					filteredCategory.setSubCategories(subCategoryList.toArray(new ADACPOISubCategory[len]));
					
					cats.add(filteredCategory);
				}
			}
			
			return cats;
		} catch(Exception ex) {
			throw new RuntimeException("Invalid POI category structure", ex);
		}
	}

	/**
	 * Loads the tree if needed, maps the name through mmCategoryMappings, and allows bookmarks
	 * unless the resulting name was marked by preventBookmark; names not in that set are allowed.
	 */
	public static boolean bookmarkAllowedForCategory(Context context, String category) {
		if (mmCategoryMappings == null) {
			getPOICategories(context);
		}
		
		String mappedCategory = mmCategoryMappings.get(category);
		
		return !mmNoBookmarkIds.contains(mappedCategory != null ? mappedCategory : category);
	}

	/**
	 * True as soon as one auto-refresh sub category is selected; false when none is or the list is
	 * empty.
	 */
	public static boolean isPOIAutoRefreshCategorySelected(Context context) {
		for (ADACPOISubCategory category : getRefreshCategories(context)) {	
			if (category.getSelected()) {
				return true;
		}
		}
		
		return false;
	}

}
