/*
 * Holds a route request's settings: vehicle, departure mode and time, route kind, the POI info
 * flag, the things to avoid, and the excluded countries. It moves them between the default shared
 * preferences, a JSON object with German keys, and German display strings. Most numeric fields are
 * indexes into the string arrays, so the text methods need them in range. Country selections are
 * maps keyed by "plate;number" identifiers from the static countries table, and the static block
 * builds lookup maps from that table. A plain new instance has null maps until reset or
 * createFromPreferences fills them.
 */
package com.garteren.android.adacmap.routing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteOptions {

	/**
	 * Indexed by meansOfTransport. The order matches the JSON codes in overrideFromJSON and
	 * overrideJSON: 0 pkw, 1 fuss, 2 motorrad, 3 gespann, 4 wohnmobil. createFromPreferences also
	 * uses its length as the upper bound.
	 */
	public static final String[] MEANS_OF_TRANSPORT_STRINGS = new String[] {
		"PKW", "zu Fuß", "Motorrad", "Gespann", "Wohnmobil (bis 3,5t)"
	};
	/**
	 * Indexed the same way as MEANS_OF_TRANSPORT_STRINGS and used only as the first item of
	 * getOptionsSummary; only the walking entry differs in capitalisation.
	 */
	private static final String[] MEANS_OF_TRANSPORT_STRINGS_FOR_OPTIONS_SUMMARY = new String[] {
		"PKW", "Zu Fuß", "Motorrad", "Gespann", "Wohnmobil (bis 3,5t)"
	};
	public static final String[] KIND_STRINGS = new String[] {
		"Schnellste", "Kürzeste"
	};
	/**
	 * Indexed by kind: 0 is fastest ("schnellste" in JSON), 1 is shortest ("kuerzeste").
	 */
	private static final String[] KIND_STRINGS_FOR_OPTIONS_SUMMARY = new String[] {
		"schnellste Route", "kürzeste Route"
	};
	/**
	 * Indexed by avoidTunnels 0 to 4. In JSON, index 1 maps to TunnelLaenge "0", 2 to "500", 3 to
	 * "1000" and 4 to "5000"; index 0 means Tunnel is false.
	 */
	public static final String[] AVOID_TUNNELS_STRINGS = new String[] {
		"Keine Tunnel vermeiden", "Alle Tunnel vermeiden",
		"Tunnel länger als 500m vermeiden", "Tunnel länger als 1000m vermeiden",
		"Tunnel länger als 5000m vermeiden",
	};
	public static final String[] AVOID_TUNNELS_STRINGS_SHORT = new String[] {
		"Keine", "Alle", "> 500m", "> 1000m", "> 5000m"
	};
	/**
	 * Entry 0 is empty so that getOptionsSummary leaves tunnels out when none are avoided.
	 */
	private static final String[] AVOID_TUNNELS_STRINGS_SHORT_FOR_OPTIONS_SUMMARY = new String[] {
		"", "alle Tunnel", "Tunnel > 500m", "Tunnel > 1000m", "Tunnel > 5000m"
	};
	/**
	 * Indexed by the AVOID_STREETS_*_INDEX constants below; the short array uses the same
	 * positions.
	 */
	public static final String[] AVOID_STREETS_STRINGS = new String[] {
		"Autobahn", "Mautpflicht", "Vignettenpflicht"
	};
	private static final String[] AVOID_STREETS_STRINGS_SHORT = new String[] {
		"Autobahn", "Maut", "Vignette"
	};
	/**
	 * Indexed by the DATE_MODE_* constants. The Summer and Winter entries are also reused after
	 * "im " in the short start-date text.
	 */
	public static final String[] DATE_MODE_STRINGS = new String[] {
		"Jetzt", "Sommer", "Winter", "Anderes Datum und Uhrzeit"
	};
	public static final int AVOID_STREETS_HIGHWAYS_INDEX = 0;
	public static final int AVOID_STREETS_TOLL_INDEX = 1;
	public static final int AVOID_STREETS_VIGNETTE_INDEX = 2;
	public static final int DATE_MODE_NOW = 0;
	public static final int DATE_MODE_SUMMER = 1;
	public static final int DATE_MODE_WINTER = 2;
	public static final int DATE_MODE_DATE_TIME = 3;

	/**
	 * Display format with two-digit day and month, a four-digit year and 24-hour time, applied in
	 * the default time zone.
	 */
	private static final DateFormat DESCRIPTION_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);

	public int meansOfTransport;
	public int dateMode;
	/**
	 * Milliseconds since the epoch. It is shown only in DATE_MODE_DATE_TIME; overrideJSON also
	 * sends it for any mode other than now, summer or winter.
	 */
	public long startDate;
	public int kind;
	public boolean showInfo;
	public int avoidTunnels;
	public boolean avoidHighways;
	public boolean avoidToll;
	/**
	 * Keys are full identifiers such as "A;43". The short text uses size() as the count of
	 * selected countries, and the maps built in this class only ever hold true values.
	 */
	public HashMap<String, Boolean> avoidVignetteCountries;
	public boolean avoidFerries;
	/**
	 * Same key form as avoidVignetteCountries. getAvoidCountriesString counts entries by size(),
	 * while the JSON and string writers emit only keys whose value is true.
	 */
	public HashMap<String, Boolean> excludedCountries;

	public static class RouteCountry
	{
		/**
		 * Plate code, a semicolon, then a number, e.g. "D;49". The part before ';' is the code
		 * used in the JSON country lists.
		 */
		public final String identifier;
		public final String name;

		public RouteCountry(String identifier, String name) {
			this.identifier = identifier;
			this.name = name;
		}
	}

	/**
	 * The order of this table fixes the order of createCountriesString output and is the source
	 * for every lookup map.
	 */
	public static final RouteCountry[] countries = new RouteCountry[] {
		new RouteCountry("AL;55",		    "Albanien"),
		new RouteCountry("AND;62",		    "Andorra"),
		new RouteCountry("B;32",			"Belgien"),
		new RouteCountry("BIH;87",		    "Bosnien und Herzegowina"),
		new RouteCountry("BG;59",			"Bulgarien"),
		new RouteCountry("DK;45",			"Dänemark"),
		new RouteCountry("D;49",			"Deutschland"),
		new RouteCountry("MK;89",		    "E.J.R.Mazedonien"),
		new RouteCountry("EST;11",		    "Estland"),
		new RouteCountry("FIN;58",		    "Finnland"),
		new RouteCountry("F;33",			"Frankreich"),
		new RouteCountry("GBZ;50",		    "Gibraltar"),
		new RouteCountry("GR;30",			"Griechenland"),
		new RouteCountry("GB;44",		    "Großbritannien"),
		new RouteCountry("IRL;53",		    "Irland"),
		new RouteCountry("IS;54",		    "Island"),
		new RouteCountry("I;39",			"Italien"),
		new RouteCountry("KOS;381",		    "Kosovo"),
		new RouteCountry("HR;85",		    "Kroatien"),
		new RouteCountry("LV;13",		    "Lettland"),
		new RouteCountry("FL;75",		    "Liechtenstein"),
		new RouteCountry("LT;14",		    "Litauen"),
		new RouteCountry("L;52",			"Luxemburg"),
		new RouteCountry("M;56",			"Malta"),
		new RouteCountry("MD;15",		    "Moldawien"),
		new RouteCountry("MC;93",		    "Monaco"),
		new RouteCountry("MNE;382",		    "Montenegro"),
		new RouteCountry("NL;31",		    "Niederlande"),
		new RouteCountry("N;47",			"Norwegen"),
		new RouteCountry("A;43",			"Österreich"),
		new RouteCountry("PL;48",		    "Polen"),
		new RouteCountry("P;51",			"Portugal"),
		new RouteCountry("RO;40",		    "Rumänien"),
		new RouteCountry("RUS;16",		    "Russland"),
		new RouteCountry("RSM;7",		    "San Marino"),
		new RouteCountry("S;46",			"Schweden"),
		new RouteCountry("CH;41",		    "Schweiz"),
		new RouteCountry("SRB;81",		    "Serbien"),
		new RouteCountry("SK;2",			"Slowakei"),
		new RouteCountry("SLO;86",		    "Slowenien"),
		new RouteCountry("E;34",			"Spanien"),
		new RouteCountry("CZ;1",			"Tschechien"),
		new RouteCountry("TR;90",		    "Türkei"),
		new RouteCountry("UA;17",		    "Ukraine"),
		new RouteCountry("H;36",			"Ungarn"),
		new RouteCountry("V;96",			"Vatikanstadt"),
		new RouteCountry("BY;18",	        "Weißrussland"),
		new RouteCountry("CY;57",		    "Zypern"),
	};
	/**
	 * Used both to parse the text after "date~" in "Reisezeit" and to write it back, so reading
	 * and writing stay symmetric.
	 */
	public static final DateFormat jsonDateFormat = new SimpleDateFormat("dd-MM-yyyy~HH-mm", Locale.US);
	/**
	 * Full identifier to country; createCountriesMap uses it to drop unknown identifiers.
	 */
	private static final HashMap<String, RouteCountry> mmCountriesHash;
	/**
	 * Lower-cased plate code to country, used to resolve the tilde-separated codes in incoming
	 * JSON.
	 */
	public static final HashMap<String, RouteCountry> countriesByLowercaseLicensePlateHash;
	/**
	 * Subset of countries that offer per-country vignette avoidance. Its length tells the short
	 * text whether every vignette country is selected.
	 */
	public static final RouteCountry[] vignetteCountries;
	public static final HashMap<String, RouteCountry> vignetteCountriesHash;

	static {
		// hashtables
		mmCountriesHash = new HashMap<String, RouteOptions.RouteCountry>();
		countriesByLowercaseLicensePlateHash = new HashMap<String, RouteOptions.RouteCountry>();
		for (RouteCountry country : countries) {
			String identifier = country.identifier;
			mmCountriesHash.put(identifier, country);
			// Takes the text before ';' and lower-cases it with Locale.US so that matching does
			// not depend on the device locale; e.g. "BIH;87" becomes "bih".
			countriesByLowercaseLicensePlateHash.put(identifier.substring(0, identifier.indexOf(';')).toLowerCase(Locale.US), country);
		}

		// Resolved through mmCountriesHash, so it must follow the loop above that fills that map.
		vignetteCountries = new RouteCountry[] {
			mmCountriesHash.get("A;43"),	// Österreich
			mmCountriesHash.get("CH;41"),	// Schweiz
			mmCountriesHash.get("SLO;86"),	// Slowenien
			mmCountriesHash.get("H;36"),	// Ungarn
			mmCountriesHash.get("CZ;1"),	// Tschechien
			mmCountriesHash.get("SK;2"),	// Slowakei
			mmCountriesHash.get("RO;40"),	// Rumänien
			mmCountriesHash.get("BG;59"),	// Bulgarien
		};
		vignetteCountriesHash = new HashMap<String, RouteOptions.RouteCountry>();
		for (RouteCountry country : vignetteCountries) {
			vignetteCountriesHash.put(country.identifier, country);
		}
	}

	public String getAvoidCountriesString() {
		return getAvoidCountriesString(false);
	}

	/**
	 * Long form gives "Keine", "1 Land" or e.g. "3 Länder". Short form returns "" for zero so the
	 * summary skips the entry.
	 */
	private String getAvoidCountriesString(boolean shortForm) {
		int selectedCountries = excludedCountries.size();
		String string;
		if (selectedCountries == 0) {
			string = shortForm ? "" : "Keine";
		} else if (selectedCountries == 1) {
			string = "1 Land";
		} else {
			string = selectedCountries + " Länder";
		}
		return string;
	}

	public String getAvoidStreetsString() {
		return getAvoidStreetsString(false);
	}

	/**
	 * In the long form, toll plus any vignette country collapses to "Gebühren"; the short form
	 * lists "Maut" and "Vignette" separately. Example: highways, toll and 2 of the 8 vignette
	 * countries give "Autobahn, Gebühren" in the long form and "Autobahn, Maut, Vignette (2
	 * Länder)" in the short form.
	 */
	private String getAvoidStreetsString(boolean shortForm) {
		int selectedVignetteCountries = avoidVignetteCountries.size();
		StringBuilder avoidString = new StringBuilder();
		if (avoidHighways) {
			if (avoidString.length() > 0) {
				avoidString.append(", ");
			}
			avoidString.append(AVOID_STREETS_STRINGS_SHORT[AVOID_STREETS_HIGHWAYS_INDEX]);
		}
		if (avoidToll && selectedVignetteCountries > 0 && !shortForm) {
			if (avoidString.length() > 0) {
				avoidString.append(", ");
			}
			avoidString.append("Gebühren");
		} else {
			if (avoidToll) {
				if (avoidString.length() > 0) {
					avoidString.append(", ");
				}
				avoidString.append(AVOID_STREETS_STRINGS_SHORT[AVOID_STREETS_TOLL_INDEX]);
			}
			if (selectedVignetteCountries > 0) {
				if (avoidString.length() > 0) {
					avoidString.append(", ");
				}
				avoidString.append(AVOID_STREETS_STRINGS_SHORT[AVOID_STREETS_VIGNETTE_INDEX]);
				// The count is added only for a partial selection; all 8 vignette countries give
				// plain "Vignette".
				if (shortForm && (selectedVignetteCountries < vignetteCountries.length)) {
					avoidString.append(" (");
					if (selectedVignetteCountries == 1) {
						avoidString.append("1 Land");
					} else {
						avoidString.append(selectedVignetteCountries + " Länder");
					}
					avoidString.append(")");
				}
			}
		}
		// With nothing selected, the long form says "Keine"; the short form says nothing so the
		// summary omits it.
		if (avoidString.length() == 0) {
			return shortForm ? "" : "Keine";
		}
		return avoidString.toString();
	}

	public String getStartDateString() {
		return getStartDateString(false);
	}

	/**
	 * Long form is the formatted date or the mode label. Short form is "Abfahrt <date>", "im
	 * Sommer", "im Winter", or "" for now, so a departure of now adds nothing to the summary.
	 */
	private String getStartDateString(boolean shortForm) {
		String startString;
		if (dateMode == DATE_MODE_DATE_TIME) {
			String dateString = DESCRIPTION_DATE_FORMAT.format(new Date(startDate));
			startString = shortForm ? ("Abfahrt " + dateString) : dateString;
		} else {
			if (shortForm && ((dateMode == DATE_MODE_SUMMER) || (dateMode == DATE_MODE_WINTER))) {
				startString = "im " + DATE_MODE_STRINGS[dateMode];
			} else {
				startString = shortForm ? "" : DATE_MODE_STRINGS[dateMode];
			}
		}
		return startString;
	}

	public String getAvoidFerriesString() {
		return getAvoidFerriesString(false);
	}

	/**
	 * Short form yields "Fähren" only when ferries are avoided; otherwise "" so that
	 * getOptionsSummary drops it.
	 */
	private String getAvoidFerriesString(boolean shortForm) {
		String avoidString;
		if (avoidFerries) {
			avoidString = shortForm ? "Fähren" : "An";
		} else {
			avoidString = shortForm ? "" : "Aus";
		}
		return avoidString;
	}

	public String getShowInfoString() {
		return getShowInfoString(false);
	}

	/**
	 * Same on/off pattern as ferries: the short text appears only when showInfo is set.
	 */
	private String getShowInfoString(boolean shortForm) {
		String showString;
		if (showInfo) {
			showString = shortForm ? "Infos anzeigen" : "An";
		} else {
			showString = shortForm ? "" : "Aus";
		}
		return showString;
	}

	/**
	 * Joins the short forms: vehicle, optional start, kind and optional info, then "; Vermeiden: "
	 * with only the non-empty avoid parts. Example: car, now, fastest, no info, ferries avoided,
	 * one excluded country gives "PKW, schnellste Route; Vermeiden: Fähren, 1 Land".
	 */
	public String getOptionsSummary() {
		StringBuilder summary = new StringBuilder();
		// first part: means of transport
		summary.append(MEANS_OF_TRANSPORT_STRINGS_FOR_OPTIONS_SUMMARY[meansOfTransport]);
		// start date / date mode, if route action is something other
		// than "now"
		String startDateString = getStartDateString(true);
		if (startDateString.length() > 0) {
			summary.append(", ");
			summary.append(startDateString);
		}
		// kind of route: fastest, shortest, ...
		summary.append(", ");
		summary.append(RouteOptions.KIND_STRINGS_FOR_OPTIONS_SUMMARY[kind]);
		// show POI information?
		String showInfoString = getShowInfoString(true);
		if (showInfoString.length() > 0) {
			summary.append(", ");
			summary.append(showInfoString);
		}
		// avoid options
		StringBuilder avoidString = new StringBuilder();
		String avoidStreetsString = getAvoidStreetsString(true);
		if (avoidStreetsString.length() > 0) {
			if (avoidString.length() > 0) {
				avoidString.append(", ");
			}
			avoidString.append(avoidStreetsString);
		}
		// avoid tunnels
		String tunnelText = AVOID_TUNNELS_STRINGS_SHORT_FOR_OPTIONS_SUMMARY[avoidTunnels];
		if (tunnelText.length() > 0) {
			if (avoidString.length() > 0) {
				avoidString.append(", ");
			}
			avoidString.append(tunnelText);
		}
		// avoid ferries
		String avoidFerriesString = getAvoidFerriesString(true);
		if (avoidFerriesString.length() > 0) {
			if (avoidString.length() > 0) {
				avoidString.append(", ");
			}
			avoidString.append(avoidFerriesString);
		}
		// avoid countries
		String avoidCountriesString = getAvoidCountriesString(true);
		if (avoidCountriesString.length() > 0) {
			if (avoidString.length() > 0) {
				avoidString.append(", ");
			}
			avoidString.append(avoidCountriesString);
		}
		// summary of avoid options:
		if (avoidString.length() > 0) {
			summary.append("; Vermeiden: ");
			summary.append(avoidString);
		}
		return summary.toString();
	}

	/**
	 * Reads every setting with a default and range-checks dateMode, kind and avoidTunnels so that
	 * later array lookups stay in bounds; meansOfTransport is checked only against the upper
	 * bound.
	 */
	public static RouteOptions createFromPreferences(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		RouteOptions options = new RouteOptions();
		// means of transport
		options.meansOfTransport = preferences.getInt("routeEntry.meansOfTransport", 0);
		if (options.meansOfTransport >= MEANS_OF_TRANSPORT_STRINGS.length) {
			options.meansOfTransport = 0;
		}
		// date mode
		options.dateMode = preferences.getInt("routeEntry.routeDateMode", DATE_MODE_NOW);
		if ((options.dateMode < 0) || (options.dateMode >= DATE_MODE_STRINGS.length)) {
			options.dateMode = DATE_MODE_NOW;
		}
		// start date in milliseconds
		options.startDate = preferences.getLong("routeEntry.routeStartDate", 0L);
		// show POI info
		options.showInfo = preferences.getBoolean("routeEntry.routePOIs", false);
		// kind of route
		options.kind = preferences.getInt("routeEntry.routeKind", 0);
		if ((options.kind < 0) || (options.kind >= KIND_STRINGS.length)) {
			options.kind = 0;
		}
		// avoid highways
		options.avoidHighways = preferences.getBoolean("routeEntry.routeAvoidHighways", false);
		// avoid toll
		options.avoidToll = preferences.getBoolean("routeEntry.routeAvoidToll", false);
		// the old vignette flag selects all vignette countries
		if (preferences.getBoolean("routeEntry.routeAvoidVignette", false)) {
			// saveToPreferences removes this legacy key, so the migration applies only until the
			// options are next saved.
			options.avoidVignetteCountries = RouteOptions.createCountriesMap(vignetteCountries);
		} else {
			// Stored as comma-separated identifiers, as written by createCountriesString;
			// identifiers not in the table are dropped by createCountriesMap.
			options.avoidVignetteCountries = RouteOptions.createCountriesMap(preferences.getString("routeEntry.routeAvoidVignetteCountries", ""));
		}
		// avoid tunnels
		options.avoidTunnels = preferences.getInt("routeEntry.routeAvoidTunnels", 0);
		if ((options.avoidTunnels < 0) || (options.avoidTunnels >= RouteOptions.AVOID_TUNNELS_STRINGS.length)) {
			options.avoidTunnels = 0;
		}
		// avoid ferries
		options.avoidFerries = preferences.getBoolean("routeEntry.routeAvoidFerries", false);
		// avoid countries
		options.excludedCountries = RouteOptions.createCountriesMap(preferences.getString("routeEntry.routeAvoidCountries", mmDefaultExcludedCountries));
		return options;
	}

	private static final String mmDefaultExcludedCountries = "RUS;16";

	/**
	 * Writes each field under the same keys that createFromPreferences reads. apply() updates the
	 * in-memory preferences at once and writes to disk asynchronously.
	 */
	public void saveToPreferences(Context context)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// means of transport
		editor.putInt("routeEntry.meansOfTransport", meansOfTransport);
		// date mode
		editor.putInt("routeEntry.routeDateMode", dateMode);
		// start date
		editor.putLong("routeEntry.routeStartDate", startDate);
		// show POIs
		editor.putBoolean("routeEntry.routePOIs", showInfo);
		// kind of route
		editor.putInt("routeEntry.routeKind", kind);
		// highways
		editor.putBoolean("routeEntry.routeAvoidHighways", avoidHighways);
		// toll
		editor.putBoolean("routeEntry.routeAvoidToll", avoidToll);
		// vignette countries
		editor.putString("routeEntry.routeAvoidVignetteCountries", getAvoidVignetteCountriesString());
		// Removes the legacy all-vignettes flag; if it stayed, the next load would again select
		// every vignette country and ignore the saved list.
		editor.remove("routeEntry.routeAvoidVignette");
		// tunnels
		editor.putInt("routeEntry.routeAvoidTunnels", avoidTunnels);
		// ferries
		editor.putBoolean("routeEntry.routeAvoidFerries", avoidFerries);
		// countries
		editor.putString("routeEntry.routeAvoidCountries", getExcludedCountriesString());
		// commit
		editor.apply();
	}

	/**
	 * Changes only the fields whose keys are present. String values that are not recognised leave
	 * vehicle, kind and tunnels unchanged. getBoolean throws when a key is missing or not a
	 * boolean or "true"/"false" string, and the catch blocks then keep the old value, so the
	 * "True"/"False" strings written by overrideJSON read back correctly.
	 */
	public void overrideFromJSON(JSONObject jsonObject)
	{
		String strValue;

		// means of transport
		strValue = jsonObject.optString("Fahrzeug", null);
		if (strValue != null) {
			if (strValue.equals("pkw")) {
				meansOfTransport = 0;
			} else if (strValue.equals("fuss")) {
				meansOfTransport = 1;
			} else if (strValue.equals("motorrad")) {
				meansOfTransport = 2;
			} else if (strValue.equals("gespann")) {
				meansOfTransport = 3;
			} else if (strValue.equals("wohnmobil")) {
				meansOfTransport = 4;
			}
		}

		// excluded countries, given as license plate codes
		strValue = jsonObject.optString("LaenderAusschluss", null);
		if (strValue != null) {
			// An empty string clears all exclusions. Otherwise the codes are tilde-separated and
			// matched case-insensitively, and unknown codes are skipped; e.g. "D~a~xx" gives
			// {"D;49", "A;43"}.
			if (strValue.length() == 0) {
				excludedCountries = RouteOptions.createCountriesMap("");
			} else {
				strValue = strValue.toLowerCase(Locale.US);
				HashMap<String, Boolean> newExcluded = new HashMap<String, Boolean>();
				for (String lp : strValue.split("~")) {
					RouteCountry country = countriesByLowercaseLicensePlateHash.get(lp);
					if (country != null) {
						newExcluded.put(country.identifier, true);
					}
				}
				excludedCountries = newExcluded;
			}
		}

		// avoid highways
		try {
			avoidHighways = jsonObject.getBoolean("Autobahn");
		} catch (JSONException e) {
			// keep previous setting
		}
		// avoid toll
		try {
			avoidToll = jsonObject.getBoolean("Maut");
		} catch (JSONException e) {
			// keep previous setting
		}

		// vignette countries, given as license plate codes
		try {
			// Vignette false clears the selection. True with VignetteLaender keeps only the codes
			// that belong to vignette countries, so "A~D" gives only "A;43". True without that key
			// leaves the selection as it was.
			if (jsonObject.getBoolean("Vignette")) {
				strValue = jsonObject.optString("VignetteLaender", null);
			} else {
				strValue = "";
			}
			if (strValue != null) {
				if (strValue.length() == 0) {
					avoidVignetteCountries = RouteOptions.createCountriesMap("");
				} else {
					strValue = strValue.toLowerCase(Locale.US);
					HashMap<String, Boolean> newAvoid = new HashMap<String, Boolean>();
					for (String lp : strValue.split("~")) {
						RouteCountry country = countriesByLowercaseLicensePlateHash.get(lp);
						if (country != null) {
							String identifier = country.identifier;
							if (vignetteCountriesHash.get(identifier) != null) {
								newAvoid.put(identifier, true);
							}
						}
					}
					avoidVignetteCountries = newAvoid;
				}
			}
		} catch (JSONException e) {
			// keep previous setting
		}

		// date mode
		strValue = jsonObject.optString("Reisezeit", null);
		if (strValue != null) {
			if (strValue.equals("summer")) {
				dateMode = DATE_MODE_SUMMER;
			} else if (strValue.equals("winter")) {
				dateMode = DATE_MODE_WINTER;
			} else {
				dateMode = DATE_MODE_NOW;
				// Any other value resets to now, unless it is "date~" followed by a parsable date
				// more than 15 minutes (900000 ms) ahead. A date 10 minutes ahead, a past date or
				// a parse failure all stay at now.
				if (strValue.startsWith("date~")) {
					try {
						Date date = jsonDateFormat.parse(strValue.substring(5));
						long difference = date.getTime() - (new Date()).getTime();
						// the date must lie more than 15 minutes ahead to be treated as a specific start date
						if (difference > 15 * 60 * 1000) {
							dateMode = DATE_MODE_DATE_TIME;
							startDate = date.getTime();
						}
					} catch (ParseException p) {}
				}
			}
		}

		// kind of route
		strValue = jsonObject.optString("Route", null);
		if (strValue != null) {
			if (strValue.equals("schnellste")) {
				kind = 0;
			} else if (strValue.equals("kuerzeste")) {
				kind = 1;
			}
		}

		// route options: tunnels
		try {
			// Tunnel false clears avoidance. Tunnel true with a missing or unmatched TunnelLaenge
			// leaves avoidTunnels unchanged.
			if (jsonObject.getBoolean("Tunnel")) {
				// use tunnel length info:
				strValue = jsonObject.optString("TunnelLaenge", null);
				if (strValue != null) {
					if (strValue.equals("0")) {
						avoidTunnels = 1;
					} else if (strValue.equals("500")) {
						avoidTunnels = 2;
					} else if (strValue.equals("1000")) {
						avoidTunnels = 3;
					} else if (strValue.equals("5000")) {
						avoidTunnels = 4;
					}
				}
			} else {
				avoidTunnels = 0;
			}
		} catch (JSONException e) {
			// keep previous setting
		}
		// route options: ferries
		try {
			avoidFerries = jsonObject.getBoolean("Faehre");
		} catch (JSONException e) {
			// keep previous setting
		}
	}

	/**
	 * Writes every field into the given object, the inverse of overrideFromJSON. Booleans are
	 * written as "True"/"False" strings and country lists as tilde-joined plate codes in HashMap
	 * iteration order, which is unspecified.
	 */
	public void overrideJSON(JSONObject jsonObject)
	{
		try
		{
			// means of transport
			if (meansOfTransport == 0) {
				jsonObject.put("Fahrzeug", "pkw");
			} else if (meansOfTransport == 1) {
				jsonObject.put("Fahrzeug", "fuss");
			} else if (meansOfTransport == 2) {
				jsonObject.put("Fahrzeug", "motorrad");
			} else if (meansOfTransport == 3) {
				jsonObject.put("Fahrzeug", "gespann");
			} else if (meansOfTransport == 4) {
				jsonObject.put("Fahrzeug", "wohnmobil");
			}

			// excluded countries:
			StringBuilder strBuilder = new StringBuilder();
			// Only true entries are written, as the text before ';' in its stored case; e.g.
			// "CH;41" becomes "CH".
			for (String iso : excludedCountries.keySet()) {
				if (excludedCountries.get(iso)) {
					if (strBuilder.length() > 0) {
						strBuilder.append('~');
					}
					strBuilder.append(iso.substring(0, iso.indexOf(';')));
				}
			}
			jsonObject.put("LaenderAusschluss", strBuilder.toString());

			// highways
			jsonObject.put("Autobahn", avoidHighways ? "True" : "False");
			// toll
			jsonObject.put("Maut", avoidToll ? "True" : "False");

			// vignette countries
			strBuilder.setLength(0);
			for (String iso : avoidVignetteCountries.keySet()) {
				if (avoidVignetteCountries.get(iso)) {
					if (strBuilder.length() > 0) {
						strBuilder.append('~');
					}
					strBuilder.append(iso.substring(0, iso.indexOf(';')));
				}
			}
			// The Vignette flag is derived from whether any vignette country was written, so an
			// empty selection sends "False" together with an empty list.
			jsonObject.put("Vignette", strBuilder.length() > 0 ? "True" : "False");
			jsonObject.put("VignetteLaender", strBuilder.toString());

			// date mode
			if (dateMode == DATE_MODE_SUMMER) {
				jsonObject.put("Reisezeit", "summer");
			} else if (dateMode == DATE_MODE_WINTER) {
				jsonObject.put("Reisezeit", "winter");
			} else {
				// Both now and a specific date use the "date~" form; now stamps the current time.
				// Read back, that time is not more than 15 minutes ahead, so it becomes now again.
				Date startDateObject;
				if (dateMode == DATE_MODE_NOW) {
					startDateObject = new Date();
				} else {
					startDateObject = new Date(startDate);
				}
				jsonObject.put("Reisezeit", "date~" + jsonDateFormat.format(startDateObject));
			}

			// kind of route:
			if (kind == 0) {
				jsonObject.put("Route", "schnellste");
			} else if (kind == 1) {
				jsonObject.put("Route", "kuerzeste");
			}

			// avoid tunnels:
			if (avoidTunnels == 0) {
				jsonObject.put("Tunnel", "False");
				// only set when not present
				if (!jsonObject.has("TunnelLaenge")) {
					jsonObject.put("TunnelLaenge", "0");
				}
			} else if (avoidTunnels == 1) {
				jsonObject.put("Tunnel", "True");
				jsonObject.put("TunnelLaenge", "0");
			} else if (avoidTunnels == 2) {
				jsonObject.put("Tunnel", "True");
				jsonObject.put("TunnelLaenge", "500");
			} else if (avoidTunnels == 3) {
				jsonObject.put("Tunnel", "True");
				jsonObject.put("TunnelLaenge", "1000");
			} else if (avoidTunnels == 4) {
				jsonObject.put("Tunnel", "True");
				jsonObject.put("TunnelLaenge", "5000");
			}

			// ferries
			jsonObject.put("Faehre", avoidFerries ? "True" : "False");

			// make sure these entries are present in the json, with empty
			// values if missing; they are not otherwise handled by this class
			if (!jsonObject.has("RoutenInfos")) {
				jsonObject.put("RoutenInfos", "");
			}
			if (!jsonObject.has("Verkehrslage")) {
				jsonObject.put("Verkehrslage", "False");
			}
		} catch (JSONException e) {
			// should not happen as none of the key / value pairs are null
			throw new IllegalStateException("Unexpected JSONException", e);
		}
	}

	/**
	 * Comma-separated identifiers in table order, the form createFromPreferences reads back.
	 */
	public String getAvoidVignetteCountriesString() {
		return RouteOptions.createCountriesString(avoidVignetteCountries);
	}

	public String getExcludedCountriesString() {
		return RouteOptions.createCountriesString(excludedCountries);
	}

	/**
	 * Restores the same values that createFromPreferences uses when no keys are stored, including
	 * the default excluded country.
	 */
	public void reset() {
		meansOfTransport = 0;
		dateMode = DATE_MODE_NOW;
		startDate = 0L;
		kind = 0;
		avoidHighways = false;
		avoidToll = false;
		avoidVignetteCountries = RouteOptions.createCountriesMap("");
		showInfo = false;
		avoidTunnels = 0;
		avoidFerries = false;
		excludedCountries = RouteOptions.createCountriesMap(mmDefaultExcludedCountries);
	}

	/**
	 * Marks each given country true, keeping only identifiers known to mmCountriesHash; duplicates
	 * collapse into one key.
	 */
	public static HashMap<String, Boolean> createCountriesMap(RouteCountry[] countries) {
		HashMap<String, Boolean> countriesMap = new HashMap<String, Boolean>();
		for (RouteCountry country : countries) {
			String identifier = country.identifier;
			// only add if the country is internally known in that hashtable:
			if (RouteOptions.mmCountriesHash.get(identifier) != null) {
				countriesMap.put(identifier, true);
			}
		}
		return countriesMap;
	}

	/**
	 * Splits on commas without trimming, so " D;49" with a leading space is not found and is
	 * dropped, as is any unknown identifier.
	 */
	public static HashMap<String, Boolean> createCountriesMap(String identifierString) {
		HashMap<String, Boolean> countriesMap = new HashMap<String, Boolean>();
		for (String id : identifierString.split(",")) {
			// only add if the country is internally known in that hashtable:
			if (RouteOptions.mmCountriesHash.get(id) != null) {
				countriesMap.put(id, true);
			}
		}
		return countriesMap;
	}

	/**
	 * Iterates the countries table rather than the map, so the output order is fixed and
	 * identifiers not in the table are omitted; {"CH;41":true, "A;43":true} gives "A;43,CH;41"
	 * because Austria comes before Switzerland in the table.
	 */
	public static String createCountriesString(HashMap<String, Boolean> map) {
		StringBuilder resultString = new StringBuilder();
		for (RouteCountry country : countries) {
			String identifier = country.identifier;
			Boolean value = map.get(identifier);
			if ((value != null) && value) {	// unboxing
				if (resultString.length() > 0) {
					resultString.append(',');
				}
				resultString.append(identifier);
			}
		}
		return resultString.toString();
	}
}
