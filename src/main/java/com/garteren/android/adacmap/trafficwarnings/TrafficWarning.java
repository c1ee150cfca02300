/*
 * Holds one traffic warning parsed from server JSON and writes it back to JSON with its display
 * flags, so warnings can be stored and restored. Coordinates are kept as points in converted
 * units. The constructor accepts three input forms, while toJSON always writes the compact text
 * made by encodeCoordinates, which decodeCoordinates reads back. Two warnings are equal when their
 * ids match.
 */
package com.garteren.android.adacmap.trafficwarnings;

import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficWarning {
    /**
     * Cleared when the JSON has no readable id; id then stays 0.
     */
    public boolean valid = true;
    public Point[] coordinatesSu;
    public long id;
    public String symbol;
    public String message;
    public String timestamp;
    /**
     * Display flags set by the service: shown while the warning lies within the current radius,
     * shownInBackground once it has been through refresh at all.
     */
    public boolean shown;
    public boolean shownInBackground;

    /**
     * Reads three coordinate forms in order, and each one present replaces the earlier: plain
     * coordinates scaled by 100000 and converted, an encoded string, and already converted points
     * used as they are. Throws JSONException when none is present, or when geo, symbol, text or
     * timestamp is missing.
     */
    public TrafficWarning(JSONObject data) throws JSONException {
        JSONArray coords = data.getJSONObject("geo").optJSONArray("coordinates");
        if (coords != null) {
            coordinatesSu = new Point[coords.length()];

            for (int i = 0; i < coords.length(); ++i) {
                JSONObject p = coords.getJSONObject(i);

                Point pt = new Point(p.getDouble("x") * 100000.0, p.getDouble("y") * 100000.0);
                pt = CoordUtil.geoDecimal2SmartUnit(pt);
                coordinatesSu[i] = pt;
            }
        }

        String encodedCoordinates = data.getJSONObject("geo").optString("coordinatesEncoded", null);

        if (encodedCoordinates != null) {
            coordinatesSu = decodeCoordinates(encodedCoordinates);
        }

        // server variant to calculate the coordinates in SU and sent them to the client
        JSONArray coordsSU = data.getJSONObject("geo").optJSONArray("coordinatesSu");
        if (coordsSU != null) {
            coordinatesSu = new Point[coordsSU.length()];

            for (int i = 0; i < coordsSU.length(); ++i) {
                JSONObject p = coordsSU.getJSONObject(i);
                coordinatesSu[i] = new Point(p.getDouble("x"), p.getDouble("y"));
            }
        }

        if (coordinatesSu == null) {
            throw new JSONException("No coordinates present");
        }

        try {
            id = data.getLong("id");
        } catch (JSONException ex) {
            valid = false;
        }
        symbol = data.getString("symbol");
        message = data.getString("text");
        timestamp = data.getString("timestamp");
        shown = data.optBoolean("shown", false);
        shownInBackground = data.optBoolean("shownInBackground", false);
    }

    /**
     * Decoder states: each point is a sign letter followed by optional digits for x, then the same
     * for y.
     */
    private enum DecodeState {
        LOOKING_FOR_SIGN_X,
        LOOKING_FOR_X,
        LOOKING_FOR_SIGN_Y,
        LOOKING_FOR_Y,
    }

    /**
     * A letter starts a number, giving its sign and first digit; digits extend it, and a non-digit
     * ends it and is read again in the next state by stepping i back. The first pair is absolute
     * and each later pair is added to the previous point. Example: "B2OLA" gives (12,-5) and then
     * (12-2,-5+0) = (10,-5). Characters that fit no state are skipped.
     */
    private static Point[] decodeCoordinates(final String encodedCoordinates) {
        ArrayList<Point> coordinates = new ArrayList<>();

        DecodeState state = DecodeState.LOOKING_FOR_SIGN_X;

        int len = encodedCoordinates.length();
        int x = 0, y = 0;
        boolean signX = false, signY = false, append = false;

        for (int i = 0; i < len; ++i) {
            char c = encodedCoordinates.charAt(i);

            if (state == DecodeState.LOOKING_FOR_SIGN_X) {
                // A to J stand for a non-negative number whose first digit is 0 to 9.
                if (c >= 'A' && c <= 'J') {
                    // X >= 0
                    x = c - 'A';

                    // A value that ends the string is still appended, with y left at 0.
                    if (i == len - 1) {
                        // Ausnahmefall: Theoretisch sollte mindestens Y noch folgen...
                        append = true;
                    } else {
                        state = DecodeState.LOOKING_FOR_X;
                    }
                } else if (c >= 'K' && c <= 'S') {
                    // X < 0
                    signX = true;
                    // K to S stand for a negative number whose first digit is 1 to 9; a negative
                    // number never starts with 0.
                    x = c - 'K' + 1;

                    if (i == len - 1) {
                        // Ausnahmefall: Theoretisch sollte mindestens Y noch folgen...
                        append = true;
                    } else {
                        state = DecodeState.LOOKING_FOR_X;
                    }
                }
            } else if (state == DecodeState.LOOKING_FOR_X) {
                if (c >= '0' && c <= '9') {
                    x = 10 * x + (c - '0');

                    if (i == len - 1) {
                        // Ausnahmefall: Theoretisch sollte mindestens Y noch folgen...
                        append = true;
                    }
                } else {
                    // X ist komplett, gehe weiter zum nächsten State
                    state = DecodeState.LOOKING_FOR_SIGN_Y;
                    --i;
                }
            } else if (state == DecodeState.LOOKING_FOR_SIGN_Y) {
                if (c >= 'A' && c <= 'J') {
                    // Y >= 0
                    y = c - 'A';

                    if (i == len - 1) {
                        // Ausnahmefall: Theoretisch sollte sich noch eine Ziffer anschliessen
                        append = true;
                    } else {
                        state = DecodeState.LOOKING_FOR_Y;
                    }
                } else if (c >= 'K' && c <= 'S') {
                    // Y < 0
                    signY = true;
                    y = c - 'K' + 1;

                    if (i == len - 1) {
                        // Ausnahmefall: Theoretisch sollte sich noch eine Ziffer anschliessen
                        append = true;
                    } else {
                        state = DecodeState.LOOKING_FOR_Y;
                    }
                }
            } else if (state == DecodeState.LOOKING_FOR_Y) {
                if (c >= '0' && c <= '9') {
                    y = 10 * y + (c - '0');

                    if (i == len - 1) {
                        // Ende erreicht: letzte Koordinate anhängen
                        append = true;
                    }
                } else {
                    // Y ist komplett, append and continue
                    append = true;
                    state = DecodeState.LOOKING_FOR_SIGN_X;
                    --i;
                }
            }

            // Signs are applied only after all digits are read, and the accumulators are reset for
            // the next pair.
            if (append) {
                if (signX) {
                    x = -x;
                }
                if (signY) {
                    y = -y;
                }

                if (coordinates.isEmpty()) {
                    coordinates.add(new Point(x, y));
                } else {
                    Point p = coordinates.get(coordinates.size() - 1);
                    p = new Point(p.x + x, p.y + y);
                    coordinates.add(p);
                }
                x = 0;
                y = 0;
                signX = false;
                signY = false;
                append = false;
            }
        }

        return coordinates.toArray(new Point[coordinates.size()]);
    }

    /**
     * Writes each point as the rounded difference to the previous rounded point, the first one
     * relative to (0,0). Each difference is written as its absolute value, with the first digit
     * replaced by a letter: A to J for 0 to 9 when non-negative, K to S for 1 to 9 when negative,
     * and the other digits as they are. Fractional coordinates are rounded, so decoding returns
     * whole numbers.
     */
    private static String encodeCoordinates(Point[] coordinates) {
        StringBuilder b = new StringBuilder();
        int xPrevious = 0, yPrevious = 0;

        for (Point p : coordinates) {
            int x = (int)Math.round(p.x);
            int y = (int)Math.round(p.y);
            int dx = x - xPrevious;
            int dy = y - yPrevious;
            // Tracking the rounded values instead of the originals keeps rounding errors from
            // adding up over many points.
            xPrevious += dx;
            yPrevious += dy;

            boolean signX = (dx < 0), signY = (dy < 0);
            if (signX) {
                dx = -dx;
            }
            if (signY) {
                dy = -dy;
            }

            String sx = Integer.toString(dx);

            if (signX) {
                // 'J' plus the digit, so 5 becomes 'O'; a negative difference never starts with 0,
                // so 'J' itself is never written.
                b.append((char)(sx.charAt(0) - '0' + 'J'));
            } else {
                b.append((char)(sx.charAt(0) - '0' + 'A'));
            }
            if (sx.length() > 1) {
                b.append(sx.substring(1));
            }

            String sy = Integer.toString(dy);
            if (signY) {
                b.append((char)(sy.charAt(0) - '0' + 'J'));
            } else {
                b.append((char)(sy.charAt(0) - '0' + 'A'));
            }
            if (sy.length() > 1) {
                b.append(sy.substring(1));
            }
        }

        return b.toString();
    }

    /**
     * Writes the fields under the names the constructor reads, with coordinates only in encoded
     * form, so a warning rebuilt from this JSON keeps its id, texts and flags.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();

        o.put("id", id);
        o.put("symbol", symbol);
        o.put("text", message);
        o.put("timestamp", timestamp);

        JSONObject geo = new JSONObject();

        o.put("shown", shown);
        o.put("shownInBackground", shownInBackground);

        geo.put("coordinatesEncoded", encodeCoordinates(coordinatesSu));

        o.put("geo", geo);

        return o;
    }

    /**
     * A null symbol counts as "Achtung" and gives "Achtung Gefahr"; any other symbol, such as
     * "Stau", gives "Achtung Stau".
     */
    public String title() {
        String symbol = this.symbol;
        if (symbol == null) {
            symbol = "Achtung";
        }
        if (!symbol.equals("Achtung")) {
            return "Achtung " + symbol;
        } else {
            return symbol + " Gefahr";
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone, the same key the service uses for its map; hashCode folds the
        // long the same way Long.hashCode does.
        if (!(o instanceof TrafficWarning) || o == null) {
            return false;
        }

        TrafficWarning other = (TrafficWarning)o;

        return id == other.id;
    }

    @Override
    public int hashCode() {
        return (int)(id ^ (id >>> 32));
    }
}
