package com.garteren.android.adacmap.activity;

import android.net.Uri;

import com.garteren.android.adacmap.routing.RouteOptions;
import com.garteren.android.adacmap.widget.SearchBar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed options from a navigator app remote control URI. These URIs change the
 * app's state from the outside.
 */
class RemoteControlOptions {
    /**
     * Possible views which can be opened via the remote interface.
     */
    enum RemoteControlView {
        /**
         * Unspecified view.
         */
        UNSPECIFIED,

        /**
         * Opens the map view.
         */
        MAP,

        /**
         * Opens the search results list view.
         */
        LIST,

        /**
         * Opens the route view.
         */
        ROUTE
    }

    /* URI query string options */
    private RemoteControlView mView;
    private JSONObject mDestination;
    private int mDestinationZoom;
    private String[] mPOICategories;
    private JSONObject mPOIData;
    private JSONObject mRoute;

    /**
     * Fallback/secondary date format that is used in {@link #RemoteControlOptions parsing a URI}.
     */
    private static final DateFormat mmAlternativeDateFormat =
            new SimpleDateFormat("dd-MM-yyyy~HH:mm", Locale.US);

    /**
     * Parses the URI's query string and fills this object.
     * @param uri The URI to parse
     */
    RemoteControlOptions(Uri uri) {
        // These defaults stand when the matching parameter is absent. A zoom of -1 means no
        // zoomlevel was given.
        mView = RemoteControlView.UNSPECIFIED;
        mDestinationZoom = -1;
        try {
            if (uri != null) {
                // The raw encoded query is split on '&' and '=' before decoding, so
                // percent-encoded '&' or '=' inside a value stays part of that value.
                String query = uri.getEncodedQuery();
                if (query != null) {
                    String[] pars = query.split("&");
                    for (String par : pars) {
                        // Only exact key=value pairs are used. "a=" splits into one part and
                        // "a=b=c" into three, so both are skipped silently.
                        String[] kv = par.split("=");
                        if (kv.length == 2) {
                            String k = Uri.decode(kv[0]).toLowerCase(Locale.US);
                            String v = Uri.decode(kv[1]);
                            // Keys are lowercased on both sides, so matching is case-insensitive.
                            // "RouteTo" matches "routeto".
                            if (k.equals("view".toLowerCase(Locale.US))) {
                                v = v.toLowerCase(Locale.US);
                                if (v.equals("map"))
                                    mView = RemoteControlView.MAP;
                                else if (v.equals("list"))
                                    mView = RemoteControlView.LIST;
                                else if (v.equals("route"))
                                    mView = RemoteControlView.ROUTE;
                            } else if (k.equals("destination".toLowerCase(Locale.US))) {
                                JSONObject jo = parseXYLabel(v);
                                if (jo != null) {
                                    mDestination = jo;
                                }
                            } else if (k.equals("zoomlevel".toLowerCase(Locale.US))) {
                                int i = 0;
                                // An absent zoomlevel stays -1, but a present and unparseable one
                                // becomes 0.
                                try { i = Integer.parseInt(v); } catch (NumberFormatException e) {}
                                mDestinationZoom = i;
                            } else if (k.equals("category".toLowerCase(Locale.US))) {
                                // A later category parameter replaces earlier ones rather than
                                // adding to them.
                                mPOICategories = v.split(",");
                            } else if (k.equals("POI".toLowerCase(Locale.US))) {
                                String[] cv = v.split("\\|");
                                // Needs at least category|id; extra parts are ignored.
                                if (cv.length >= 2) {
                                    mPOIData = new JSONObject();
                                    mPOIData.put("category", cv[0]);
                                    mPOIData.put("id", cv[1]);
                                }
                            } else if (k.equals("RouteTo".toLowerCase(Locale.US)) || k.equals("RouteFrom".toLowerCase(Locale.US))) {
                                JSONObject jo = parseXYLabel(v);
                                if (jo != null) {
                                    if (mRoute != null && mRoute.has("stations")) {
                                        JSONArray ja = mRoute.getJSONArray("stations");
                                        if (k.equals("RouteTo".toLowerCase(Locale.US))) {
                                            // ja.put(index, value) overwrites, so RouteTo replaces
                                            // the current last station and RouteFrom replaces the
                                            // first. Repeated keys therefore keep only the last
                                            // value.
                                            ja.put(ja.length() - 1, jo);
                                        } else if (k.equals("RouteFrom".toLowerCase(Locale.US))) {
                                            ja.put(0, jo);
                                        }
                                    } else {
                                        // Without existing stations, the missing end of the route
                                        // is the current location, which carries only a "Label"
                                        // and no coordinates. RouteTo gives [current, dest] and
                                        // RouteFrom gives [start, current].
                                        JSONArray ja = new JSONArray();
                                        JSONObject currentLocation = new JSONObject();
                                        currentLocation.put("Label", SearchBar.getCurrentLocationString());
                                        if (k.equals("RouteTo".toLowerCase(Locale.US))) {
                                            ja.put(currentLocation);
                                            ja.put(jo);
                                        } else if (k.equals("RouteFrom".toLowerCase(Locale.US))) {
                                            ja.put(jo);
                                            ja.put(currentLocation);
                                        }
                                        setRouteObject("stations", ja);
                                    }
                                }
                            } else if (k.equals("RouteViaExact".toLowerCase(Locale.US)) || k.equals("RouteViaNear".toLowerCase(Locale.US))) {
                                JSONObject jo = parseXYLabel(v);
                                if (jo != null) {
                                    if (k.equals("RouteViaExact".toLowerCase(Locale.US))) {
                                        jo.put("LinkMode", "exact");
                                    } else if (k.equals("RouteViaNear".toLowerCase(Locale.US))) {
                                        jo.put("LinkMode", "via");
                                    }
                                    if (mRoute != null && mRoute.has("stations")) {
                                        JSONArray ja = mRoute.getJSONArray("stations");
                                        // Inserts a via point just before the destination.
                                        // Stations [A, B] become [A, B, B] and then [A, V, B]. A
                                        // second via gives [A, V, V2, B], so vias keep their URI
                                        // order.
                                        int halfIndex = ja.length() - 1; // index of destination
                                        ja.put(ja.get(halfIndex)); // copy destination to end
                                        ja.put(halfIndex, jo); // replace the destination with the via point
                                    } else {
                                        // A via that arrives before any RouteTo/RouteFrom gets
                                        // NULL placeholders for start and end. A later RouteFrom
                                        // fills index 0 and a later RouteTo fills the last index.
                                        // Any placeholder still unfilled makes the discard step
                                        // below drop the route.
                                        JSONArray ja = new JSONArray();
                                        ja.put(JSONObject.NULL);
                                        ja.put(jo);
                                        ja.put(JSONObject.NULL);
                                        setRouteObject("stations", ja);
                                    }
                                }
                            } else if (k.equals("RouteMeansOfTransport".toLowerCase(Locale.US))) {
                                v = v.toLowerCase(Locale.US);
                                // An unknown means of transport maps to null, which removes
                                // "Fahrzeug" from the options.
                                setRouteOption(
                                        "Fahrzeug",
                                        v.equals("car") ? "pkw" :
                                                v.equals("pedestrian") ? "fuss" :
                                                        v.equals("motorcycle") ? "motorrad" :
                                                                v.equals("trailer") ? "gespann" :
                                                                        v.equals("camper") ? "wohnmobil" :
                                                                                null
                                );
                            } else if (k.equals("RouteAvoidCountries".toLowerCase(Locale.US))) {
                                v = v.toLowerCase(Locale.US);
                                StringBuilder builder = new StringBuilder();
                                // Codes missing from the lookup are dropped, and the rest are
                                // joined uppercase with '~'. "de,xx,at" gives "DE~AT". An empty
                                // result still sets the option, because the builder is never null.
                                for (String shortID : v.split(",")) {
                                    if (RouteOptions.countriesByLowercaseLicensePlateHash.containsKey(shortID)) {
                                        if (builder.length() > 0)
                                            builder.append('~');
                                        builder.append(shortID.toUpperCase(Locale.US));
                                    }
                                }
                                setRouteOption("LaenderAusschluss", builder);
                            } else if (k.equals("RouteAvoidHighways".toLowerCase(Locale.US))) {
                                v = v.toLowerCase(Locale.US);
                                setBoolStringRouteOption("Autobahn", v);
                            } else if (k.equals("RouteAvoidToll".toLowerCase(Locale.US))) {
                                v = v.toLowerCase(Locale.US);
                                setBoolStringRouteOption("Maut", v);
                            } else if (k.equals("RouteAvoidVignetteCountries".toLowerCase(Locale.US))) {
                                v = v.toLowerCase(Locale.US);
                                StringBuilder builder = new StringBuilder();
                                // "all" and "true" select every vignette country; any other value
                                // is read as a comma-separated list of codes.
                                if (v.equals("all") || v.equals("true")) {
                                    for (RouteOptions.RouteCountry rc : RouteOptions.vignetteCountries) {
                                        if (builder.length() > 0)
                                            builder.append('~');
                                        // Uses the part of each identifier before ';', so every
                                        // identifier in vignetteCountries must contain ';'.
                                        // Otherwise indexOf returns -1 and substring throws.
                                        builder.append(rc.identifier.substring(0, rc.identifier.indexOf(';')));
                                    }
                                } else {
                                    for (String shortID : v.split(",")) {
                                        RouteOptions.RouteCountry rc = RouteOptions.countriesByLowercaseLicensePlateHash.get(shortID);
                                        if (rc != null && RouteOptions.vignetteCountriesHash.containsKey(rc.identifier)) {
                                            if (builder.length() > 0)
                                                builder.append('~');
                                            builder.append(shortID.toUpperCase(Locale.US));
                                        }
                                    }
                                }
                                // "Vignette" is "True" only when at least one country was
                                // accepted, so "false" or only unknown codes give "False" with an
                                // empty list.
                                setRouteOption("Vignette", builder.length() > 0 ? "True" : "False");
                                setRouteOption("VignetteLaender", builder.toString());
                            } else if (k.equals("RouteStartDate".toLowerCase(Locale.US))) {
                                // The value is lowercased before parsing, so both date formats see
                                // lowercase input. The fallback format reads day-month-year, '~',
                                // then hours:minutes.
                                v = v.toLowerCase(Locale.US);
                                String newValue = null;
                                if (v.equals("summer"))
                                    newValue = "summer";
                                else if (v.equals("winter"))
                                    newValue = "winter";
                                else {
                                    Date date = null;
                                    if (v.equals("now"))
                                        date = new Date();
                                    else {
                                        try {
                                            date = RouteOptions.jsonDateFormat.parse(v);
                                        } catch (ParseException e) {
                                            try {
                                                date = mmAlternativeDateFormat.parse(v);
                                            } catch (ParseException e2) { /* Invalid date, do nothing */ }
                                        }
                                    }
                                    if (date != null) {
                                        // Any accepted date is written back in jsonDateFormat,
                                        // whichever format parsed it. An unparseable date leaves
                                        // newValue null, which removes "Reisezeit".
                                        newValue = "date~" + RouteOptions.jsonDateFormat.format(date);
                                    }
                                }
                                setRouteOption("Reisezeit", newValue);
                            } else if (k.equals("RouteKind".toLowerCase(Locale.US))) {
                                v = v.toLowerCase(Locale.US);
                                String newValue = null;
                                if (v.equals("fastest"))
                                    newValue = "schnellste";
                                else if (v.equals("shortest"))
                                    newValue = "kuerzeste";
                                setRouteOption("Route", newValue);
                            } else if (k.equals("RouteAvoidTunnels".toLowerCase(Locale.US))) {
                                v = v.toLowerCase(Locale.US);
                                // none/false gives Tunnel False with length 0. all/true gives True
                                // with length 0. 500, 1000 and 5000 give True with that length.
                                // Any other value removes both options.
                                String tunnelOption = "True", tunnelLengthOption = null;
                                if (v.equals("none") || v.equals("false")) {
                                    tunnelOption = "False";
                                    tunnelLengthOption = "0";
                                } else if (v.equals("all") || v.equals("true"))
                                    tunnelLengthOption = "0";
                                else if (v.equals("500"))
                                    tunnelLengthOption = "500";
                                else if (v.equals("1000"))
                                    tunnelLengthOption = "1000";
                                else if (v.equals("5000"))
                                    tunnelLengthOption = "5000";
                                else
                                    tunnelOption = null;
                                setRouteOption("Tunnel", tunnelOption);
                                setRouteOption("TunnelLaenge", tunnelLengthOption);
                            } else if (k.equals("RouteAvoidFerries".toLowerCase(Locale.US))) {
                                v = v.toLowerCase(Locale.US);
                                setBoolStringRouteOption("Faehre", v);
                            }
                        }
                    }
                }
            }
            // Discard the route if its start or destination is missing.
            if (mRoute != null) {
                // Every stations array built above has at least two entries, so get(0) and the
                // last index exist. A route holding only options and no stations is dropped here
                // as well, so options alone never reach getRoute().
                JSONArray jaStations = mRoute.optJSONArray("stations");
                if (jaStations == null
                        || JSONObject.NULL.equals(jaStations.get(0))
                        || JSONObject.NULL.equals(jaStations.get(jaStations.length() - 1))) {
                    mRoute = null;
                }
            }
            // If no other view is specified explicitly, fall back to map view,
            if (mView == RemoteControlView.UNSPECIFIED)
                mView = RemoteControlView.MAP;
            // merge 'standalone' POI data into destination/category lists...
            if (mPOIData != null) {
                // The POI category is appended to the category list. category=a,b with POI=c|7
                // gives ["a", "b", "c"].
                if (mPOICategories == null)
                    mPOICategories = new String[] { mPOIData.optString("category") };
                else
                {
                    int arrayLength = mPOICategories.length;
                    mPOICategories = Arrays.copyOf(mPOICategories, arrayLength + 1);
                    mPOICategories[arrayLength] = mPOIData.optString("category");
                }
                // ...if there is a destination set, too.
                if (mDestination != null) {
                    // With a destination present, the POI is attached to it and mPOIData is
                    // cleared, so getPOIData() returns null in that case.
                    mDestination.put("POICategory", mPOIData.optString("category"));
                    mDestination.put("POIID", mPOIData.optString("id"));
                    mPOIData = null;
                }
            }

        } catch (JSONException e) {
            // JSONException can come from put() with a non-finite double, for example a coordinate
            // given as "NaN". It leaves the constructor as IllegalStateException rather than being
            // ignored.
            throw new IllegalStateException("Unexpected JSONException", e);
        }
    }

    /**
     * Parses a string value containing a destination/waypoint description into a JSON object
     * containing the keys "Label", "Point1_X" and "Point1_Y".
     * @param input A map location in the format <code>longitude|latitude|label</code>, for example
     *              <code>7.12345|47.12345|Foo Street 4</code>.
     * @return A JSONObject containing the same data, or null, if the input has fewer than three parts.
     */
    private static JSONObject parseXYLabel(String input) throws JSONException {
        // String.split drops trailing empty parts, so "7|47|" has only two parts and yields null.
        // Parts after the third are ignored, so a label containing '|' is cut at that character.
        String[] cv = input.split("\\|");
        if (cv.length < 3)
            return null;
        JSONObject jo = new JSONObject();
        double x = 0, y = 0;
        // An unparseable coordinate becomes 0 while the point is still returned.
        try { x = Double.parseDouble(cv[0]); } catch (NumberFormatException e) {}
        try { y = Double.parseDouble(cv[1]); } catch (NumberFormatException e) {}
        jo.put("Point1_X", x);
        jo.put("Point1_Y", y);
        jo.put("Label", cv[2]);
        return jo;
    }

    /**
     * Sets a new key/value pair on the route object.
     * @param value Value to set, may be an Object, a JSONObject, a JSONArray, or null.
     *              Setting <code>value</code> to null erases <code>key</code> from the route object.
     * @throws JSONException On invalid value
     */
    private void setRouteObject(String key, Object value) throws JSONException {
        // Removing a key from a null route leaves it null. Removing the last key sets mRoute back
        // to null, so getRoute() never returns an empty object.
        if (mRoute == null) {
            if (value != null) {
                mRoute = new JSONObject();
                mRoute.put(key, value);
            }
        } else {
            if (value != null) {
                mRoute.put(key, value);
            } else {
                mRoute.remove(key);
                if (mRoute.length() == 0)
                    mRoute = null;
            }
        }
    }

    /**
     * Sets a route option in the route's "options" object.
     * @param value Value to set, may be an Object, a JSONObject, a JSONArray, or null.
     *              Setting <code>value</code> to null erases <code>key</code> from the route options.
     * @throws JSONException On invalid key/value pair
     */
    private void setRouteOption(String key, Object value) throws JSONException {
        // Removing the last option drops the whole "options" object, which can in turn null the
        // route.
        if (mRoute != null && mRoute.has("options")) {
            JSONObject jo = mRoute.getJSONObject("options");
            if (value != null) {
                jo.put(key, value);
            } else {
                jo.remove(key);
                if (jo.length() == 0)
                    setRouteObject("options", null);
            }
        } else if (value != null) {
            JSONObject jo = new JSONObject();
            jo.put(key, value);
            setRouteObject("options", jo);
        }
    }

    /**
     * Like {@link #setRouteOption} but maps the lowercase string values "true" and "false" to
     * "True" and "False", respectively.
     * @param value The value to set. Any value other than "true" or "false" erases
     *              <code>key</code> from the route options.
     * @throws JSONException On invalid key/value pair
     */
    private void setBoolStringRouteOption(String key, String value) throws JSONException {
        // Callers lowercase the value first, so "TRUE" and "True" also match.
        String newValue = null;
        if ("true".equals(value))
            newValue = "True";
        else if ("false".equals(value))
            newValue = "False";
        setRouteOption(key, newValue);
    }

    /**
     * For mapping the <code>view</code> option.
     * @return The view to open using the remote control URI
     */
    RemoteControlView getView() {
        return mView;
    }

    /**
     * For mapping the <code>destination</code> option.
     * @return The destination to set using the remote control URI. May contain the keys
     *         <code>Label</code>, <code>Point1_X</code> and <code>Point1_Y</code>.
     */
    JSONObject getDestination() {
        return mDestination;
    }

    /**
     * For mapping the <code>zoomlevel</code> option.
     * @return The zoom level for the current destination as sent by the remote control interface.
     */
    int getDestinationZoom() {
        return mDestinationZoom;
    }

    /**
     * For mapping the <code>category</code> option.
     * @return Categories set using the remote control interface.
     */
    String[] getPOICategories() {
        return mPOICategories;
    }

    /**
     * For mapping the <code>POI</code> option.
     * @return POI data set using the remote control interface.
     */
    JSONObject getPOIData() {
        return mPOIData;
    }

    /**
     * @return The route to display using the route view.
     */
    JSONObject getRoute() {
        return mRoute;
    }
}
