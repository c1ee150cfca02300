/*
 * Stand-in for every remote service the app calls on maps.example, gateway.example and api.example:
 * the URL list and its pages, geocoding, type-ahead, car routing, public transport, long-distance bus,
 * car pool, POI search/info/detail pages and gallery images, the map image server (session, MapServlet,
 * getPOIs), vector styles and tiles, traffic tiles, LOS lines and warnings, stored routes, the identity
 * API, statistics and FCD uploads. HTTPS on 127.0.0.1:443; answers are computed from the small data
 * files in stubs/server/data, in the app's Mercator (6 371 000 m sphere).
 *
 * Standalone (from the project root, as root): java stubs/server/src/standin/StandInServer.java
 * In a test JVM: standin.StandInServer.start() (idempotent for the whole JVM).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	static final double R = 6371000, HALF = Math.PI * R;
	static final String BASE = "https://maps.example", PASS = "standin";
	static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
	static Path home;
	static String stylesTimestamp;
	static final List<Town> towns = new ArrayList<>();
	static final List<Street> streets = new ArrayList<>();
	static final List<Poi> pois = new ArrayList<>();
	static final List<Warning> warnings = new ArrayList<>();
	static final Map<String, String[]> users = new LinkedHashMap<>();   // lower-case name -> name, password, member no, email
	static final Map<String, String[]> pages = new LinkedHashMap<>();   // key -> title, body
	static final Map<String, Long> routeIds = new HashMap<>();          // routeID -> issue time
	static final Map<String, Map<String, MapImage>> mapSessions = new HashMap<>();  // session -> imageId -> image
	static final Map<String, Map<Long, Map<String, Object>>> storedRoutes = new HashMap<>();  // user -> id -> route
	static long nextRouteId = 1000, nextStoredId = 1000;
	static final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());  // "METHOD path?query", oldest first

	static final class Town { String name, zip; int pop; double x, y; }
	static final class Street { String town, name; int cls, los; double[] x, y; }
	static final class Poi { String id, cat, name, town, addr, prices, teaser; boolean open; double x, y; }
	static final class Warning { long id; String symbol, text; int delay, age; double[] lat, lon, x, y; }
	record Reply(int status, String type, byte[] body) {}
	record MapImage(double l, double t, double r, double b, Set<String> cats) {}

	public static void main(String[] args) throws Exception {
		start();
	}

	public static synchronized void start() throws Exception {
		// A system property, not a static field: test sandboxes load this class more than once.
		if (Boolean.getBoolean("standin.running")) return;
		System.setProperty("java.awt.headless", "true");
		home = Paths.get(System.getProperty("standin.home", "stubs/server"));
		load();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(home.resolve("keystore.p12"))) { ks.load(in, PASS.toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		// Conscrypt when it is on the class path (Robolectric installs it as first provider, and SunJSSE
		// handshakes then fail on Conscrypt's key generators); SunJSSE otherwise.
		Provider tls = Security.getProvider("Conscrypt");
		try {
			if (tls == null) tls = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
		} catch (ReflectiveOperationException | LinkageError e) {
			// not on the class path
		}
		SSLContext ctx = tls != null ? SSLContext.getInstance("TLS", tls) : SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		ctx.createSSLEngine();
		HttpsServer server;
		try {
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), 443), 50);
		} catch (BindException e) {
			System.out.println("[stand-in] port 443 is taken; using the stand-in already running there");
			System.setProperty("standin.running", "true");
			return;
		}
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", StandInServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; }));
		server.start();
		System.setProperty("standin.running", "true");
		System.out.println("[stand-in] serving https://{maps,gateway,api}.example on 127.0.0.1:443");
	}

	// ---------------------------------------------------------------- data

	static List<String[]> tsv(String name) throws Exception {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(home.resolve("data").resolve(name), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
		return rows;
	}

	static void load() throws Exception {
		for (String[] f : tsv("towns.tsv")) {
			Town t = new Town();
			t.name = f[0]; t.zip = f[1]; t.y = my(d(f[2])); t.x = mx(d(f[3])); t.pop = Integer.parseInt(f[4]);
			towns.add(t);
		}
		for (String[] f : tsv("streets.tsv")) {
			Street s = new Street();
			s.town = f[0]; s.name = f[1]; s.cls = Integer.parseInt(f[2]); s.los = Integer.parseInt(f[3]);
			String[] pts = f[4].split(" ");
			s.x = new double[pts.length]; s.y = new double[pts.length];
			for (int i = 0; i < pts.length; i++) { String[] p = pts[i].split(","); s.y[i] = my(d(p[0])); s.x[i] = mx(d(p[1])); }
			streets.add(s);
		}
		for (String[] f : tsv("pois.tsv")) {
			Poi p = new Poi();
			p.id = f[0]; p.cat = f[1]; p.name = f[2]; p.y = my(d(f[3])); p.x = mx(d(f[4])); p.town = f[5]; p.addr = f[6];
			p.prices = f[7].equals("-") ? null : f[7]; p.open = f[8].equals("1"); p.teaser = f[9];
			pois.add(p);
		}
		for (String[] f : tsv("warnings.tsv")) {
			Warning w = new Warning();
			w.id = Long.parseLong(f[0]); w.symbol = f[1]; w.delay = Integer.parseInt(f[2]); w.age = Integer.parseInt(f[3]); w.text = f[4];
			String[] pts = f[5].split(" ");
			w.lat = new double[pts.length]; w.lon = new double[pts.length]; w.x = new double[pts.length]; w.y = new double[pts.length];
			for (int i = 0; i < pts.length; i++) {
				String[] p = pts[i].split(",");
				w.lat[i] = d(p[0]); w.lon[i] = d(p[1]); w.y[i] = my(w.lat[i]); w.x[i] = mx(w.lon[i]);
			}
			warnings.add(w);
		}
		for (String[] f : tsv("users.tsv")) users.put(f[0].toLowerCase(Locale.ROOT), f);
		for (String[] f : tsv("pages.tsv")) pages.put(f[0], new String[] { f[1], f[2] });
		long newest = 0;
		try (var files = Files.list(home.resolve("data"))) {
			for (Path p : (Iterable<Path>) files::iterator) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
		}
		stylesTimestamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(newest), BERLIN));
	}

	// ---------------------------------------------------------------- geometry (app Mercator)

	static double d(String s) { return Double.parseDouble(s.trim()); }
	static double mx(double lon) { return R * Math.toRadians(lon); }
	static double my(double lat) { return R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)); }
	static double lat(double y) { return Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2); }
	static double lon(double x) { return Math.toDegrees(x / R); }
	/** Ground distance in km between two app-Mercator points. */
	static double km(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1) * Math.cos(Math.toRadians(lat((y1 + y2) / 2))) / 1000;
	}
	/** Mercator units per ground metre at y. */
	static double perMetre(double y) { return 1 / Math.cos(Math.toRadians(lat(y))); }
	/** Distance (km) from a point to a polyline, and the polyline length (km) up to the nearest point. */
	static double[] toLine(double px, double py, double[] xs, double[] ys) {
		double best = Double.MAX_VALUE, along = 0, run = 0;
		for (int i = 0; i + 1 < xs.length; i++) {
			double dx = xs[i + 1] - xs[i], dy = ys[i + 1] - ys[i], len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - xs[i]) * dx + (py - ys[i]) * dy) / len2));
			double seg = km(xs[i], ys[i], xs[i + 1], ys[i + 1]), dist = km(px, py, xs[i] + t * dx, ys[i] + t * dy);
			if (dist < best) { best = dist; along = run + t * seg; }
			run += seg;
		}
		if (xs.length == 1) best = km(px, py, xs[0], ys[0]);
		return new double[] { best, along, run };
	}
	/** The point at a given length (km) along a polyline. */
	static double[] at(double[] xs, double[] ys, double kmAlong) {
		for (int i = 0; i + 1 < xs.length; i++) {
			double seg = km(xs[i], ys[i], xs[i + 1], ys[i + 1]);
			if (kmAlong <= seg || i + 2 == xs.length) {
				double t = seg == 0 ? 0 : Math.min(1, kmAlong / seg);
				return new double[] { xs[i] + t * (xs[i + 1] - xs[i]), ys[i] + t * (ys[i + 1] - ys[i]) };
			}
			kmAlong -= seg;
		}
		return new double[] { xs[0], ys[0] };
	}
	static Town nearestTown(double x, double y) {
		Town best = null;
		for (Town t : towns) if (best == null || km(x, y, t.x, t.y) < km(x, y, best.x, best.y)) best = t;
		return best;
	}
	static Town town(String name) {
		for (Town t : towns) if (t.name.equalsIgnoreCase(name.trim())) return t;
		return null;
	}
	static int popClass(int pop) { return pop > 500000 ? 6 : pop > 100000 ? 5 : pop > 50000 ? 4 : pop > 20000 ? 3 : pop > 5000 ? 2 : 1; }
	static double townRadiusKm(Town t) { return 1.5 + 0.3 * Math.sqrt(t.pop / 1000.0); }
	static long r(double v) { return Math.round(v); }
	static double r1(double v) { return Math.round(v * 10) / 10.0; }

	// ---------------------------------------------------------------- HTTP plumbing

	static void handle(HttpExchange ex) {
		Reply reply;
		try {
			String raw = ex.getRequestURI().getRawQuery();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> q = form(raw);
			reply = route(ex, ex.getRequestURI().getPath(), q, new String(body, StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			reply = text(500, "Interner Fehler: " + e);
		}
		System.out.println("[stand-in] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + reply.status);
		requestLog.add(ex.getRequestMethod() + " " + ex.getRequestURI());
		try {
			ex.getResponseHeaders().set("Content-Type", reply.type);
			ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
		} catch (Exception e) {
			System.out.println("[stand-in] reply failed: " + e);
		}
		ex.close();
	}

	static Reply route(HttpExchange ex, String p, Map<String, String> q, String body) throws Exception {
		if (p.equals("/pages/iphone/urls.ashx")) return json(urlList());
		if (p.startsWith("/pages/") && p.endsWith(".html")) return page(p.substring(7, p.length() - 5));
		if (p.startsWith("/mapserver/")) return mapServer(p.substring(11), q);
		if (p.startsWith("/vectortiles/")) return vector(p.substring(13));
		if (p.startsWith("/verkehr/tiles/")) return trafficTile(p.substring(15), q);
		if (p.startsWith("/images/")) return gallery(p.substring(8));
		switch (p) {
			case "/geocoding": return q.containsKey("Ort") ? forward(q) : reverse(q);
			case "/MVC/TypeAhead/GetLokationen": return typeAhead(q);
			case "/routing": return json(carRoute(q));
			case "/pt": return json(publicTransport(q));
			case "/bus": return json(bus(q));
			case "/carpool": return json(carPool(q));
			case "/poisearch": return json(poiSearch(q));
			case "/poiinfo": return json(poiInfo(q));
			case "/poidetails": return poiDetails(q);
			case "/los": return json(losLines(q));
			case "/trafficwarnings": return json(trafficWarnings());
			case "/storedroutes": return json(storedRoutes(q, body));
			case "/statistics": case "/fcd": return text(200, "");
			case "/requests": return text(200, String.join("\n", new ArrayList<>(requestLog)));  // the log, for tests
			case "/Oauth/Token": return token(ex, form(body));
			case "/api/identity/Register": return register(body);
			case "/api/identity/ForgotPassword": return forgotPassword(body);
			case "/api/identity/ForgotUserName": return forgotUserName(body);
			default: return text(404, "Nicht gefunden: " + p);
		}
	}

	static Map<String, String> form(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return m;
		for (String part : raw.split("&")) {
			int e = part.indexOf('=');
			m.put(dec(e < 0 ? part : part.substring(0, e)), e < 0 ? "" : dec(part.substring(e + 1)));
		}
		return m;
	}
	static String dec(String s) {
		try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
	}
	static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }
	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
	static int num(Map<String, String> q, String k, int def) {
		try { return Integer.parseInt(q.get(k).trim()); } catch (Exception e) { return def; }
	}
	static double dnum(Map<String, String> q, String k) {
		try { return Double.parseDouble(q.get(k).trim()); } catch (Exception e) { return Double.NaN; }
	}

	static Reply json(Object o) { return json(200, o); }
	static Reply json(int status, Object o) { return new Reply(status, "application/json; charset=utf-8", js(o).getBytes(StandardCharsets.UTF_8)); }
	static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
	static Reply html(int status, String title, String head, String body) {
		String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ esc(title) + "</title>" + head + "</head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
		return new Reply(status, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}
	static Reply png(BufferedImage img) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	/** An ordered JSON object; null values are left out (the app's org.json would read them as "null"). */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String js(Object o) { StringBuilder sb = new StringBuilder(); js(sb, o); return sb.toString(); }
	static void js(StringBuilder sb, Object o) {
		if (o == null) sb.append("null");
		else if (o instanceof Map<?, ?> m) {
			sb.append('{');
			for (Map.Entry<?, ?> e : m.entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
				js(sb, e.getKey().toString()); sb.append(':'); js(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection<?> c) {
			sb.append('[');
			for (Object e : c) { if (sb.charAt(sb.length() - 1) != '[') sb.append(','); js(sb, e); }
			sb.append(']');
		} else if (o instanceof Double v) {
			if (v == Math.rint(v) && Math.abs(v) < 1e15) sb.append(v.longValue()); else sb.append(v);
		} else if (o instanceof Number || o instanceof Boolean) sb.append(o);
		else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}

	/** A small JSON reader: objects become LinkedHashMaps, arrays Lists, numbers Doubles. */
	static Object parse(String s) {
		int[] i = { 0 };
		Object v = value(s, i);
		skip(s, i);
		if (i[0] != s.length()) throw new IllegalArgumentException("JSON: trailing text");
		return v;
	}
	static void skip(String s, int[] i) { while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++; }
	static Object value(String s, int[] i) {
		skip(s, i);
		char c = s.charAt(i[0]);
		if (c == '{' || c == '[') {
			boolean isObj = c == '{';
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			i[0]++; skip(s, i);
			if (s.charAt(i[0]) == (isObj ? '}' : ']')) { i[0]++; return isObj ? m : l; }
			while (true) {
				if (isObj) {
					String k = (String) value(s, i); skip(s, i);
					if (s.charAt(i[0]++) != ':') throw new IllegalArgumentException("JSON: ':' expected");
					m.put(k, value(s, i));
				} else l.add(value(s, i));
				skip(s, i);
				char n = s.charAt(i[0]++);
				if (n == (isObj ? '}' : ']')) return isObj ? m : l;
				if (n != ',') throw new IllegalArgumentException("JSON: ',' expected");
			}
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			for (i[0]++; s.charAt(i[0]) != '"'; i[0]++) {
				char ch = s.charAt(i[0]);
				if (ch == '\\') {
					ch = s.charAt(++i[0]);
					switch (ch) {
						case 'n': sb.append('\n'); break;
						case 't': sb.append('\t'); break;
						case 'r': sb.append('\r'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'u': sb.append((char) Integer.parseInt(s.substring(i[0] + 1, i[0] + 5), 16)); i[0] += 4; break;
						default: sb.append(ch);
					}
				} else sb.append(ch);
			}
			i[0]++;
			return sb.toString();
		}
		for (String w : new String[] { "true", "false", "null" })
			if (s.startsWith(w, i[0])) { i[0] += w.length(); return w.equals("null") ? null : Boolean.valueOf(w.equals("true")); }
		int st = i[0];
		while (i[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(i[0])) >= 0) i[0]++;
		return Double.parseDouble(s.substring(st, i[0]));
	}
	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(String body) {
		try {
			Object o = parse(body.trim());
			return o instanceof Map ? (Map<String, Object>) o : null;
		} catch (RuntimeException e) {
			return null;
		}
	}
	static String str(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : v.toString().trim();
	}

	// ---------------------------------------------------------------- URL list and pages

	static Map<String, Object> urlList() {
		Map<String, Object> m = obj(
				"geocoding-service", BASE + "/geocoding",
				"typeahead-service", BASE + "/MVC/TypeAhead/GetLokationen",
				"routing-service", BASE + "/routing",
				"publictransport-service", BASE + "/pt",
				"bus-service", BASE + "/bus",
				"carpool-service", BASE + "/carpool",
				"poisearch-service", BASE + "/poisearch",
				"poiinfo-service", BASE + "/poiinfo",
				"poidetails-service", BASE + "/poidetails",
				"mapcategories-service", BASE + "/mapcategories",
				"los-service", BASE + "/los",
				"inrix-los-service", "https://gateway.example/verkehr/tiles",
				"trafficwarnings-service", BASE + "/trafficwarnings",
				"storedroutes-service", BASE + "/storedroutes",
				"statistics-service", BASE + "/statistics",
				"fcd-service", BASE + "/fcd");
		for (String key : pages.keySet()) m.put(key, BASE + "/pages/" + key + ".html");
		return m;
	}

	static Reply page(String key) {
		String[] pg = pages.get(key);
		return pg == null ? html(404, "Seite nicht gefunden", "", "<p>Diese Seite gibt es nicht.</p>") : html(200, pg[0], "", pg[1]);
	}

	// ---------------------------------------------------------------- addresses, geocoding, type-ahead

	static Map<String, Object> townAddress(Town t) {
		double rr = townRadiusKm(t) * 1000 * perMetre(t.y);
		return obj("Label", t.zip + " " + t.name, "Town", t.name, "Zip", t.zip, "CountryCode", "D", "Population", popClass(t.pop),
				"Point1_X", r(t.x - rr), "Point1_Y", r(t.y - rr), "Point2_X", r(t.x + rr), "Point2_Y", r(t.y + rr));
	}
	static Map<String, Object> streetAddress(Street s, int number) {
		Town t = town(s.town);
		double len = toLine(s.x[0], s.y[0], s.x, s.y)[2];
		double[] p = at(s.x, s.y, number > 0 ? Math.min(len, (number - 1) * 0.01) : len / 2);
		String st = number > 0 ? s.name + " " + number : s.name;
		return obj("Label", st + ", " + t.zip + " " + t.name, "Street", st, "Town", t.name, "Zip", t.zip, "CountryCode", "D",
				"Point1_X", r(p[0]), "Point1_Y", r(p[1]));
	}
	static Map<String, Object> poiAddress(Poi p) {
		Town t = town(p.town);
		return obj("Label", p.name, "Street", p.addr, "Town", t.name, "Zip", t.zip, "CountryCode", "D",
				"POIID", p.id, "POICategory", p.cat, "Point1_X", r(p.x), "Point1_Y", r(p.y));
	}
	static String norm(String s) {
		return s.toLowerCase(Locale.GERMAN).replace("str.", "straße").replace("strasse", "straße").replaceAll("[,;]", " ").replaceAll("\\s+", " ").trim();
	}

	/** Forward geocoding: streets (with house number) in the named towns, then towns, then POIs by name. */
	static Reply forward(Map<String, String> q) {
		String n = norm(q.getOrDefault("Ort", ""));
		boolean withPois = !"MAPS_RoutingEU".equals(q.get("GeocodingMode"));
		List<Object> out = new ArrayList<>();
		if (n.isEmpty()) return json(out);
		Matcher zm = Pattern.compile("\\b(\\d{5})\\b").matcher(n);
		String zip = zm.find() ? zm.group(1) : null;
		List<Town> named = new ArrayList<>();
		for (Town t : towns) if (n.contains(norm(t.name)) || t.zip.equals(zip)) named.add(t);
		for (Street s : streets) {
			if (s.cls == 1) continue;
			String sn = norm(s.name);
			int at = n.indexOf(sn);
			if (at < 0 || (!named.isEmpty() && !named.contains(town(s.town)))) continue;
			Matcher hm = Pattern.compile("^\\s*(\\d{1,4})\\b").matcher(n.substring(at + sn.length()));
			out.add(streetAddress(s, hm.find() ? Integer.parseInt(hm.group(1)) : 0));
		}
		if (out.isEmpty()) for (Town t : named) out.add(townAddress(t));
		if (out.isEmpty()) {
			for (Town t : towns) if (norm(t.name).startsWith(n)) out.add(townAddress(t));
			for (Street s : streets) if (s.cls > 1 && norm(s.name).startsWith(n)) out.add(streetAddress(s, 0));
		}
		if (withPois && n.length() >= 3)
			for (Poi p : pois) if (norm(p.name).contains(n)) out.add(poiAddress(p));
		return json(out.size() > 20 ? out.subList(0, 20) : out);
	}

	/** Reverse geocoding: the nearest street within 300 m (house number from the position), then the nearest town. */
	static Reply reverse(Map<String, String> q) {
		double x = dnum(q, "X"), y = dnum(q, "Y");
		if (Double.isNaN(x) || Double.isNaN(y)) return text(400, "X und Y fehlen");
		List<Object> out = new ArrayList<>();
		Street best = null;
		double[] bestHit = null;
		for (Street s : streets) {
			if (s.cls == 1) continue;
			double[] h = toLine(x, y, s.x, s.y);
			if (h[0] < 0.3 && (bestHit == null || h[0] < bestHit[0])) { best = s; bestHit = h; }
		}
		if (best != null) out.add(streetAddress(best, 1 + (int) Math.round(bestHit[1] * 100)));
		Town t = nearestTown(x, y);
		if (km(x, y, t.x, t.y) < 30) out.add(townAddress(t));
		return json(out);
	}

	static String strong(String name, int len) { return "<strong>" + name.substring(0, len) + "</strong>" + name.substring(len); }

	/** Type-ahead: towns (largest first) and streets (nearest to the visible map first) starting with the term. */
	static Reply typeAhead(Map<String, String> q) {
		String term = q.getOrDefault("term", "").trim().toLowerCase(Locale.GERMAN);
		String[] rect = q.getOrDefault("rect", "").split(",");
		double cx = 0, cy = 0;
		try { cx = (d(rect[0]) + d(rect[2])) / 2; cy = (d(rect[1]) + d(rect[3])) / 2; } catch (RuntimeException e) { /* no map area given */ }
		List<Object> out = new ArrayList<>();
		if (term.isEmpty()) return json(out);
		List<Town> ts = new ArrayList<>();
		for (Town t : towns) if (t.name.toLowerCase(Locale.GERMAN).startsWith(term)) ts.add(t);
		ts.sort((a, b) -> b.pop - a.pop);
		for (Town t : ts) {
			double rr = townRadiusKm(t) * 1000 * perMetre(t.y);
			out.add(obj("ResultDisplay", strong(t.name, term.length()), "LocName", t.name, "X1", r(t.x - rr), "Y1", r(t.y - rr),
					"X2", r(t.x + rr), "Y2", r(t.y + rr), "PopulationClass", popClass(t.pop)));
		}
		List<Street> ss = new ArrayList<>();
		for (Street s : streets) if (s.cls > 1 && s.name.toLowerCase(Locale.GERMAN).startsWith(term)) ss.add(s);
		final double fx = cx, fy = cy;
		ss.sort(Comparator.comparingDouble(s -> toLine(fx, fy, s.x, s.y)[0]));
		for (Street s : ss) {
			double[] b = box(s.x, s.y);
			out.add(obj("ResultDisplay", strong(s.name, term.length()) + ", " + s.town + "|S", "LocName", s.town,
					"X1", r(b[0]), "Y1", r(b[1]), "X2", r(b[2]), "Y2", r(b[3])));
		}
		return json(out.size() > 10 ? out.subList(0, 10) : out);
	}
	static double[] box(double[] xs, double[] ys) {
		double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i < xs.length; i++) {
			b[0] = Math.min(b[0], xs[i]); b[1] = Math.min(b[1], ys[i]); b[2] = Math.max(b[2], xs[i]); b[3] = Math.max(b[3], ys[i]);
		}
		return b;
	}

	// ---------------------------------------------------------------- routing

	/** Parses "x~y~label|x~y~label~near:population|..." into {x, y} points and labels. */
	static List<double[]> stations(String param, List<String> labels) {
		List<double[]> pts = new ArrayList<>();
		for (String st : param.split("\\|")) {
			String[] f = st.split("~");
			if (f.length < 2) continue;
			try { pts.add(new double[] { d(f[0]), d(f[1]) }); } catch (NumberFormatException e) { continue; }
			labels.add(f.length > 2 ? f[2] : "");
		}
		return pts;
	}
	/** "D:76133:Karlsruhe:Kaiserstraße 12" becomes "Kaiserstraße 12, 76133 Karlsruhe"; other labels stay. */
	static String readable(String label, double x, double y) {
		String[] f = label.split(":", 4);
		if (f.length == 4 && f[0].length() <= 3) label = (f[3].isEmpty() ? "" : f[3] + ", ") + (f[1] + " " + f[2]).trim();
		return label.isBlank() ? nearestTown(x, y).name : label;
	}
	static String outsideArea(List<double[]> pts, List<String> labels) {
		for (int i = 0; i < pts.size(); i++) {
			double[] p = pts.get(i);
			Town t = nearestTown(p[0], p[1]);
			if (km(p[0], p[1], t.x, t.y) > 60) return "Für „" + readable(labels.get(i), p[0], p[1]) + "“ wurde keine Straße im Kartengebiet gefunden.";
		}
		return null;
	}
	static synchronized String newRouteId() {
		String id = "R" + (++nextRouteId) + "-" + Long.toHexString(System.nanoTime() & 0xffffff);
		routeIds.put(id, System.currentTimeMillis());
		return id;
	}
	static synchronized boolean knownRouteId(String id) {
		Long t = id == null ? null : routeIds.get(id);
		return t != null && System.currentTimeMillis() - t < 30 * 60000;
	}

	/** Car/pedestrian route through the stations: legs with a detour factor, speed by vehicle, warnings on the way. */
	static Map<String, Object> carRoute(Map<String, String> q) {
		List<String> labels = new ArrayList<>();
		List<double[]> pts = stations(q.getOrDefault("stations", ""), labels);
		if (pts.size() < 2) return obj("Fehlertext", "Bitte Start und Ziel angeben.");
		String outside = outsideArea(pts, labels);
		if (outside != null) return obj("Fehlertext", outside);
		String vehicle = q.getOrDefault("TypeOfVehicle", "PKW");
		boolean shortest = "SHORTEST".equals(q.get("RouteType")), noMotorway = "TRUE".equalsIgnoreCase(q.get("NoMotorway"));
		double speed = switch (vehicle) {
			case "PEDESTRIAN" -> 5;
			case "MOTORBIKE" -> noMotorway ? 60 : 85;
			case "CARWITHTRAILER" -> noMotorway ? 55 : 75;
			case "CAMPER" -> noMotorway ? 55 : 80;
			default -> noMotorway ? 65 : 95;
		};
		// The route in this stub ignores the street data. Each leg is a straight line with a point
		// every 2 km, and its length is the straight-line distance times this factor. A real
		// routing service follows the road network instead. For example, two stations 10 km apart
		// give 13.0 km with the default factor. At the car's 95 km/h, the total time is r(13 / 95
		// * 60) = 8 minutes.
		double factor = shortest ? 1.15 : 1.3;
		if (shortest) speed *= 0.85;
		List<Double> lx = new ArrayList<>(), ly = new ArrayList<>();
		List<Object> out = new ArrayList<>();
		double total = 0;
		for (int i = 0; i < pts.size(); i++) {
			double[] p = pts.get(i);
			if (i > 0) {
				double[] a = pts.get(i - 1);
				total += km(a[0], a[1], p[0], p[1]) * factor;
				int steps = Math.max(1, (int) (km(a[0], a[1], p[0], p[1]) / 2));
				for (int k = 1; k <= steps; k++) { lx.add(a[0] + (p[0] - a[0]) * k / steps); ly.add(a[1] + (p[1] - a[1]) * k / steps); }
			} else { lx.add(p[0]); ly.add(p[1]); }
			out.add(obj("x", r(p[0]), "y", r(p[1]), "description", readable(labels.get(i), p[0], p[1]), "distance", r1(total),
					"icon", i == 0 ? "start" : i == pts.size() - 1 ? "ziel" : "via", "Town", nearestTown(p[0], p[1]).name));
		}
		double[] xs = lx.stream().mapToDouble(Double::doubleValue).toArray(), ys = ly.stream().mapToDouble(Double::doubleValue).toArray();
		// POIs along the route ("corridor"), ordered by their position on the way, become stations between start and end.
		String corridor = q.get("corridor");
		if (corridor != null && !corridor.isEmpty()) {
			List<Object[]> hits = new ArrayList<>();
			for (Poi p : pois) {
				double[] h = toLine(p.x, p.y, xs, ys);
				if (h[0] < 1.5 && wanted(Arrays.asList(corridor.split("\\|")), p.cat)) hits.add(new Object[] { h[1], p });
			}
			hits.sort(Comparator.comparingDouble(o -> (Double) o[0]));
			int at = out.size() - 1;
			for (Object[] h : hits) {
				Poi p = (Poi) h[1];
				out.add(at++, obj("x", r(p.x), "y", r(p.y), "Typ", p.cat, "ID", p.id, "description", p.name,
						"distance", r1((Double) h[0] * factor), "Town", p.town));
			}
		}
		StringBuilder line = new StringBuilder(), hints = new StringBuilder();
		for (int i = 0; i < xs.length; i++) line.append(i == 0 ? "" : " ").append(r(xs[i])).append(' ').append(r(ys[i]));
		int delay = 0;
		for (Warning w : warnings) {
			boolean near = false;
			for (int i = 0; i < w.x.length; i++) near |= toLine(w.x[i], w.y[i], xs, ys)[0] < 1;
			if (near) { delay += w.delay; hints.append("<p>").append(esc(w.text)).append("</p>"); }
		}
		Town from = nearestTown(xs[0], ys[0]), to = nearestTown(xs[xs.length - 1], ys[ys.length - 1]);
		boolean car = !vehicle.equals("PEDESTRIAN");
		// Fees are always 0 and Vignette is always false here, whatever the route or vehicle. The
		// delay is only the sum of the delays of the data-file warnings that lie within 1 km of
		// the straight line.
		return obj("stations", out, "line", line.toString(), "routeID", newRouteId(), "totalDistance", r1(total),
				"totalTime", r(total / speed * 60), "totalFees", 0, "Vignette", false, "delayMinutes", delay,
				"RouteHints", hints.length() > 0 ? hints.toString() : null,
				"oepnv", car && total < 400, "mitfahrclub", car && total >= 20, "fernbus", car && total >= 30 && from != to,
				"fernbusStart", from.name, "fernbusZiel", to.name);
	}

	static String hm(LocalTime t) { return t.format(DateTimeFormatter.ofPattern("HH:mm")); }
	static String duration(long minutes) { return minutes / 60 + ":" + String.format("%02d", minutes % 60) + " h"; }
	static String euro(double v) { return String.format(Locale.GERMANY, "%.2f €", v); }

	/** Public transport: four connections from the given time; a long trip changes trains in the town halfway. */
	static Map<String, Object> publicTransport(Map<String, String> q) {
		if (!knownRouteId(q.get("SecSID"))) return obj("error", "Session abgelaufen, bitte erneut anfragen.");
		List<String> labels = new ArrayList<>();
		List<double[]> pts = stations(q.getOrDefault("stations", ""), labels);
		LocalTime time;
		try {
			// The travel date is parsed only to reject a malformed value; it has no effect on the
			// connections. A timetable service would answer with real departures for that day.
			// Here the four trips always leave 4, 24, 44 and 64 minutes after travelTime, whatever
			// the date.
			LocalDate.parse(q.get("traveldate"), DateTimeFormatter.ofPattern("dd-MM-yyyy"));
			time = LocalTime.parse(q.get("travelTime"));
		} catch (Exception e) {
			return obj("error", "Ungültiges Reisedatum.");
		}
		if (pts.size() < 2) return obj("error", "Bitte Start und Ziel angeben.");
		double[] a = pts.get(0), b = pts.get(pts.size() - 1);
		double dist = km(a[0], a[1], b[0], b[1]);
		if (dist < 1) return obj("error", "Start und Ziel liegen zu nah beieinander.");
		Town ta = nearestTown(a[0], a[1]), tb = nearestTown(b[0], b[1]), mid = nearestTown((a[0] + b[0]) / 2, (a[1] + b[1]) / 2);
		String cat = dist < 8 ? "Bus" : dist < 25 ? "S" : dist < 90 ? "RE" : "IC";
		double speed = switch (cat) { case "Bus" -> 22; case "S" -> 40; case "RE" -> 70; default -> 110; };
		String icon = cat.equals("Bus") ? "bus" : cat.equals("S") ? "sbahn" : "zug";
		String stopA = ta.name + (cat.equals("Bus") ? " Marktplatz" : " Hbf"), stopB = tb.name + (cat.equals("Bus") ? " Marktplatz" : " Hbf");
		List<Object> trips = new ArrayList<>();
		for (int k = 0; k < 4; k++) {
			LocalTime t = time.plusMinutes(4 + 20 * k);
			List<Object> details = new ArrayList<>();
			List<Object> cats = new ArrayList<>();
			details.add(obj("timestart", hm(t), "timeend", hm(t = t.plusMinutes(6)), "txtstart", readable(labels.get(0), a[0], a[1]),
					"txtend", stopA, "desc", "Fußweg", "desc2", "ca. 400 m", "icon", "fuss"));
			boolean change = dist >= 40 && k % 2 == 1 && mid != ta && mid != tb;
			String[] stops = change ? new String[] { stopA, mid.name + " Hbf", stopB } : new String[] { stopA, stopB };
			for (int s = 0; s + 1 < stops.length; s++) {
				// Ride times come from the straight-line distance, not from a timetable. The ride
				// is dist * 1.25, split over the legs, divided by the category speed, plus 2
				// minutes. For 30 km by RE at 70 km/h on one leg, that is round(37.5 / 70 * 60) +
				// 2 = 34 minutes. A change halfway adds an 8-minute wait before the second leg.
				long ride = Math.round(dist * 1.25 / (stops.length - 1) / speed * 60) + 2;
				if (s > 0) t = t.plusMinutes(8);
				String line = cat + " " + (cat.equals("Bus") ? 10 + k : 4700 + 10 * k + s);
				details.add(obj("timestart", hm(t), "timeend", hm(t = t.plusMinutes(ride)), "txtstart", stops[s], "txtend", stops[s + 1],
						"desc", line + " Richtung " + tb.name, "desc2", cat.equals("Bus") ? "Steig " + (k + 1) : "Gleis " + (k + 2), "icon", icon));
				cats.add(obj("catshort", cat));
			}
			details.add(obj("timestart", hm(t), "timeend", hm(t = t.plusMinutes(5)), "txtstart", stopB,
					"txtend", readable(labels.get(labels.size() - 1), b[0], b[1]), "desc", "Fußweg", "desc2", "ca. 350 m", "icon", "fuss"));
			LocalTime start = time.plusMinutes(4 + 20 * k);
			trips.add(obj("time", duration(java.time.Duration.between(start, t).toMinutes() + (t.isBefore(start) ? 1440 : 0)),
					"timespan", hm(start) + " - " + hm(t), "transfer", "Umstiege: " + (stops.length - 2), "category", cats, "details", details));
		}
		return obj("Trips", trips);
	}

	/** Long-distance bus between two towns of the data: five departures a day, price and duration from the distance. */
	static Map<String, Object> bus(Map<String, String> q) {
		if (!knownRouteId(q.get("SecSID"))) return obj("error", "Session abgelaufen, bitte erneut anfragen.");
		Town a = town(q.getOrDefault("from", "")), b = town(q.getOrDefault("to", ""));
		LocalDate date;
		try { date = LocalDate.parse(q.get("traveldate"), DateTimeFormatter.ofPattern("dd.MM.yyyy")); } catch (Exception e) { return obj("error", "Ungültiges Reisedatum."); }
		if (a == null || b == null || a == b || km(a.x, a.y, b.x, b.y) < 25) return obj("error", "Keine Fernbusverbindung gefunden.");
		double dist = km(a.x, a.y, b.x, b.y);
		List<Object> trips = new ArrayList<>();
		for (String dep : new String[] { "06:45", "10:30", "14:15", "18:00", "21:40" }) {
			trips.add(obj("costs", euro(Math.floor(4 + dist * 0.06) + 0.99), "timestart", date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " " + dep,
					"time", duration(Math.round(dist * 1.2 / 75 * 60) + 10), "desc", a.name + " ZOB → " + b.name + " ZOB"));
		}
		return obj("Trips", trips, "infobox", obj("desc", "Fernbusse von " + a.name + " nach " + b.name, "desc2", "Preise pro Person und Fahrt",
				"linktxt", "Hinweise zum Fernbus", "linkurl", BASE + "/pages/help.html"));
	}

	/** Car pool offers for the route and day, derived from the two towns and the date. */
	static Map<String, Object> carPool(Map<String, String> q) {
		if (!knownRouteId(q.get("SecSID"))) return obj("error", "Session abgelaufen, bitte erneut anfragen.");
		List<String> labels = new ArrayList<>();
		List<double[]> pts = stations(q.getOrDefault("stations", ""), labels);
		String day = q.getOrDefault("traveldate", "");
		try { LocalDate.parse(day, DateTimeFormatter.ofPattern("dd.MM.yyyy")); } catch (Exception e) { return obj("error", "Ungültiges Reisedatum."); }
		if (pts.size() < 2) return obj("error", "Bitte Start und Ziel angeben.");
		double[] a = pts.get(0), b = pts.get(pts.size() - 1);
		Town ta = nearestTown(a[0], a[1]), tb = nearestTown(b[0], b[1]);
		double dist = km(a[0], a[1], b[0], b[1]);
		List<Object> trips = new ArrayList<>();
		if (dist >= 10) {
			// Car pool offers are made up from a hash of the two town names and the date, not
			// taken from real offers. The same request therefore always gets the same two to four
			// trips, with times, prices and free seats fixed by that seed.
			int seed = Math.abs((ta.name + tb.name + day).hashCode());
			for (int i = 0; i < 2 + seed % 3; i++) {
				LocalTime t = LocalTime.of(6 + 4 * i, (seed >> i) % 4 * 15);
				trips.add(obj("costs", euro(Math.round(dist * (0.05 + 0.01 * ((seed >> i) % 3)))), "timestart", day + " " + hm(t),
						"seats", (1 + (seed >> (3 * i)) % 4) + " freie Plätze",
						"desc", ta.name + " → " + tb.name));
			}
		}
		return obj("Trips", trips);
	}

	// ---------------------------------------------------------------- POIs

	static boolean wanted(Collection<String> cats, String cat) {
		for (String c : cats) if (c.equals(cat) || cat.startsWith(c + "_") || (c.startsWith("BPD") && cat.startsWith("BPD"))) return true;  // PI_Stat: PI_Stat_frei, PI_Stat_belegt
		return false;
	}
	/** "1=1799 2=1669" becomes "1#1799#<date>|2#1669#<date>", dated a few minutes ago (Berlin time). */
	static String prices(Poi p) {
		// The price timestamp is not a real report time. It lies 0 to 89 minutes before the
		// current Berlin time, chosen by the POI id's hash, so a POI always gets the same age at
		// each request.
		String date = LocalDateTime.now(BERLIN).minusMinutes(Math.abs(p.id.hashCode()) % 90).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
		StringBuilder sb = new StringBuilder();
		for (String kv : p.prices.split(" ")) sb.append(sb.length() == 0 ? "" : "|").append(kv.replace('=', '#')).append('#').append(date);
		return sb.toString();
	}
	static Map<String, Object> poiJson(Poi p, int txtLength) {
		Town t = town(p.town);
		String teaser = p.addr + ", " + t.zip + " " + t.name + ". " + p.teaser;
		boolean gas = p.cat.startsWith("BPD");
		return obj("ID", p.id, "Typ", p.cat, "Label", p.name, "Point1_X", r(p.x), "Point1_Y", r(p.y),
				"Anrisstext", teaser.length() > txtLength ? teaser.substring(0, Math.max(0, txtLength - 1)) + "…" : teaser,
				"open", gas ? (p.open ? 1 : 0) : null, "Preis", gas && p.prices != null ? prices(p) : null);
	}

	/** POIs of the chosen categories, nearest to X/Y first, one page of Anz from startIndex. */
	static Map<String, Object> poiSearch(Map<String, String> q) {
		double x = dnum(q, "X"), y = dnum(q, "Y");
		List<String> cats = Arrays.asList(q.getOrDefault("Typen", "").split("\\|"));
		int anz = Math.max(0, num(q, "Anz", 20)), start = Math.max(0, num(q, "startIndex", 0)), len = num(q, "txtLength", 160);
		List<Poi> hits = new ArrayList<>();
		for (Poi p : pois) if (wanted(cats, p.cat)) hits.add(p);
		if (!Double.isNaN(x) && !Double.isNaN(y)) hits.sort(Comparator.comparingDouble(p -> km(x, y, p.x, p.y)));
		List<Object> page = new ArrayList<>();
		for (int i = start; i < hits.size() && i < start + anz; i++) page.add(poiJson(hits.get(i), len));
		return obj("TrefferGesamt", hits.size(), "POIS", page);
	}

	/** POIs by "Cat:ID~Cat:ID". */
	static Map<String, Object> poiInfo(Map<String, String> q) {
		List<Object> out = new ArrayList<>();
		for (String ref : q.getOrDefault("POIs", "").split("~")) {
			int c = ref.lastIndexOf(':');
			Poi p = c < 0 ? null : poi(ref.substring(c + 1));
			if (p != null && wanted(List.of(ref.substring(0, c)), p.cat)) out.add(poiJson(p, num(q, "txtLength", 160)));
		}
		return obj("TrefferGesamt", out.size(), "POIS", out);
	}
	static Poi poi(String id) {
		for (Poi p : pois) if (p.id.equals(id)) return p;
		return null;
	}

	/** The POI detail page: meta tags for position, name and category, prices, and a gallery link. */
	static Reply poiDetails(Map<String, String> q) {
		Poi p = poi(q.getOrDefault("id", ""));
		String cat = q.containsKey("lid") ? q.get("lid") : q.get("Kategorie");
		if (p == null || (cat != null && !cat.isEmpty() && !wanted(List.of(cat), p.cat)))
			return html(404, "Nicht gefunden", "", "<p>Zu dieser Kennung gibt es keinen Eintrag.</p>");
		Town t = town(p.town);
		String head = "<meta name=\"meta_adac_position_x\" content=\"" + r(p.x) + "\"><meta name=\"meta_adac_position_y\" content=\"" + r(p.y)
				+ "\"><meta name=\"meta_adac_poiname\" content=\"" + esc(p.name) + "\"><meta name=\"meta_adac_Kategorie\" content=\"" + esc(p.cat) + "\">";
		StringBuilder body = new StringBuilder("<p>" + esc(p.addr) + "<br>" + t.zip + " " + esc(t.name) + "</p><p>" + esc(p.teaser) + "</p>");
		if (p.prices != null) {
			body.append("<table>");
			for (String kv : p.prices.split(" ")) {
				String[] f = kv.split("=");
				body.append("<tr><td>Sorte ").append(f[0]).append("</td><td>").append(euro(Integer.parseInt(f[1]) / 1000.0)).append("</td></tr>");
			}
			body.append("</table><p>").append(p.open ? "Geöffnet" : "Geschlossen").append("</p>");
		}
		String img1 = BASE + "/images/" + p.id + "/1.png", img2 = BASE + "/images/" + p.id + "/2.png";
		body.append("<p><a href=\"show-fullscreen:").append(enc(img1)).append('/').append(enc(img2)).append("\"><img src=\"").append(img1)
				.append("\" width=\"160\" alt=\"Bilder\"></a></p>");
		return html(200, p.name, head, body.toString());
	}

	static Color color(String cat) {
		return cat.startsWith("BPD") ? new Color(0, 90, 200) : cat.equals("Baustellen") ? new Color(240, 130, 0)
				: cat.equals("Umweltzonen") ? new Color(40, 160, 60) : cat.equals("Geschaeftsstellen") ? new Color(220, 180, 0) : Color.GRAY;
	}

	/** Two gallery pictures per POI, coloured by its category. */
	static Reply gallery(String rest) throws Exception {
		String[] f = rest.split("/");
		Poi p = f.length == 2 ? poi(f[0]) : null;
		if (p == null || !(f[1].equals("1.png") || f[1].equals("2.png"))) return text(404, "Kein Bild");
		// Gallery pictures are synthetic 480×320 PNGs. They show the category colour with a white
		// circle (1.png) or a white rectangle (2.png), not photos of the place.
		BufferedImage img = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color(p.cat));
		g.fillRect(0, 0, 480, 320);
		g.setColor(Color.WHITE);
		if (f[1].equals("1.png")) g.fillOval(180, 100, 120, 120); else g.fillRect(170, 110, 140, 100);
		g.dispose();
		return png(img);
	}

	// ---------------------------------------------------------------- map image server

	static double[][] project(double l, double t, double rt, double b, int w, int h, double[] xs, double[] ys) {
		double[][] p = new double[2][xs.length];
		for (int i = 0; i < xs.length; i++) { p[0][i] = (xs[i] - l) / (rt - l) * w; p[1][i] = (t - ys[i]) / (t - b) * h; }
		return p;
	}
	static BufferedImage image(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }
	static Graphics2D graphics(BufferedImage img) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g;
	}
	/** A transparent image of the box with the POIs of the categories as dots. */
	static BufferedImage poiImage(double l, double t, double rt, double b, int w, int h, Set<String> cats) {
		BufferedImage img = image(w, h);
		Graphics2D g = graphics(img);
		for (Poi p : poisIn(l, t, rt, b, cats)) {
			int px = (int) ((p.x - l) / (rt - l) * w), py = (int) ((t - p.y) / (t - b) * h);
			g.setColor(Color.WHITE); g.fillOval(px - 8, py - 8, 16, 16);
			g.setColor(color(p.cat)); g.fillOval(px - 6, py - 6, 12, 12);
		}
		g.dispose();
		return img;
	}
	static List<Poi> poisIn(double l, double t, double rt, double b, Set<String> cats) {
		List<Poi> out = new ArrayList<>();
		for (Poi p : pois) if (p.x >= l && p.x <= rt && p.y >= b && p.y <= t && wanted(cats, p.cat)) out.add(p);
		return out;
	}
	/** Categories from poiCategories: "xmapLayers$<url>?POITypes=<enc A!B>&Caller=...@@@bbox=...", entries comma-separated. */
	static Set<String> categories(String param) {
		Set<String> cats = new LinkedHashSet<>();
		if (param == null) return cats;
		Matcher m = Pattern.compile("POITypes=([^&@,]*)").matcher(param);
		while (m.find()) for (String c : dec(m.group(1)).split("!")) if (!c.isEmpty()) cats.add(c);
		return cats;
	}

	static Reply mapServer(String rest, Map<String, String> q) throws Exception {
		int semi = rest.indexOf(";jsessionid=");
		String sid = semi < 0 ? null : rest.substring(semi + 12).split("/")[0];
		String name = semi < 0 ? rest : rest.substring(0, semi) + rest.substring(semi + 12 + sid.length());
		if (name.equals(".qxrpc")) {
			if (q.containsKey("_ScriptTransport_data")) return rpc(sid, q);
			synchronized (mapSessions) {
				if (sid == null || !mapSessions.containsKey(sid)) {
					sid = Long.toHexString(Double.doubleToLongBits(Math.random())).toUpperCase();
					mapSessions.put(sid, new LinkedHashMap<>() {
						protected boolean removeEldestEntry(Map.Entry<String, MapImage> e) { return size() > 50; }
					});
				}
			}
			return new Reply(200, "text/javascript; charset=utf-8",
					("{serverPathSuffix:\";jsessionid=" + sid + "\",sessionTimeoutInSeconds:1800}").getBytes(StandardCharsets.UTF_8));
		}
		if (name.startsWith("MapServlet/")) {
			// static form: MapServlet/left_<l>/top_<t>/right_<r>/bottom_<b>/width_<w>/height_<h>[/...]
			Map<String, String> f = new HashMap<>();
			for (String seg : name.substring(11).split("[/&]")) { int u = seg.indexOf('_'); if (u > 0) f.put(seg.substring(0, u), seg.substring(u + 1)); }
			q = f;
		} else if (!name.equals("MapServlet")) return text(404, "Nicht gefunden: " + name);
		double l = dnum(q, "left"), t = dnum(q, "top"), rt = dnum(q, "right"), b = dnum(q, "bottom");
		int w = num(q, "width", 0), h = num(q, "height", 0);
		if (!(rt > l && t > b) || w < 1 || h < 1 || w > 4096 || h > 4096) return text(400, "Ungültiger Kartenausschnitt");
		Set<String> cats = categories(q.get("poiCategories"));
		String imageId = q.get("imageId");
		synchronized (mapSessions) {
			Map<String, MapImage> images = sid == null ? null : mapSessions.get(sid);
			if (images != null && imageId != null) images.put(imageId, new MapImage(l, t, rt, b, cats));
		}
		// The map image shows only the POI dots of the requested categories on a transparent
		// background. It draws no map content, because roads and towns come from the vector tiles.
		return png(poiImage(l, t, rt, b, w, h, cats));
	}

	/** qooxdoo ScriptTransport JSON-RPC; getPOIs answers the POIs inside the box of the named image. */
	@SuppressWarnings("unchecked")
	static Reply rpc(String sid, Map<String, String> q) {
		String tid = q.getOrDefault("_ScriptTransport_id", "0");
		Map<String, Object> call = parseObject(q.get("_ScriptTransport_data"));
		Object id = call == null ? null : call.get("id");
		Map<String, Object> answer;
		if (call == null || !"getPOIs".equals(call.get("method")) || !(call.get("params") instanceof List<?> params) || params.isEmpty()) {
			answer = obj("id", id, "error", obj("origin", 1, "code", 4, "message", "Unbekannte Methode"));
		} else {
			List<Object> result = new ArrayList<>();
			synchronized (mapSessions) {
				Map<String, MapImage> images = sid == null ? null : mapSessions.get(sid);
				MapImage img = images == null ? null : images.get(String.valueOf(params.get(0)));
				if (img != null) {
					for (Poi p : poisIn(img.l, img.t, img.r, img.b, img.cats)) {
						String desc = p.cat + "|" + p.id + "|" + p.name + (p.prices != null ? "~preise/" + prices(p) + "~" : "");
						result.add(obj("description", desc, "x", r(p.x), "y", r(p.y)));
					}
				}
			}
			answer = obj("id", id, "result", result);
		}
		String s = "qx.io.remote.transport.Script._requestFinished(\"" + tid.replaceAll("[^0-9]", "") + "\", " + js(answer) + ");";
		return new Reply(200, "text/javascript; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- vector styles and tiles

	static final List<Object> STYLES = List.of(
			obj("c", "rgb(233,226,214)"),                                                         // 0 town area
			obj("c", "rgb(226,122,60)", "s", 5, "linejoin", "round", "linecap", "round"),          // 1 motorway
			obj("c", "rgb(250,204,92)", "s", 4, "linejoin", "round", "linecap", "round"),          // 2 main road
			obj("c", "rgb(255,255,255)", "s", 3, "linejoin", "round", "linecap", "round"),         // 3 street
			obj("c", "rgb(30,30,30)", "s", 14, "halofill", "rgb(255,255,255)", "haloradius", 2),   // 4 town name
			obj("c", "rgb(70,70,70)", "s", 10, "halofill", "rgb(255,255,255)", "haloradius", 1.5), // 5 street name
			obj("c", "rgb(150,215,150)", "theme", "uwz"));                                        // 6 green zone (map theme "uwz")

	static Reply vector(String rest) {
		if (rest.equals("styles.json")) return json(obj("timestamp", stylesTimestamp, "b", "rgb(242,239,233)", "s", STYLES));
		String[] f = rest.split("/");
		if (f.length != 5 || !f[0].equals("tile") || !f[1].startsWith("ts_")) return text(404, "Nicht gefunden");
		if (!f[1].substring(3).equals(stylesTimestamp)) return json(obj("Error", "Stile veraltet"));
		int z, x, y;
		try { z = Integer.parseInt(f[2]); x = Integer.parseInt(f[3]); y = Integer.parseInt(f[4]); } catch (NumberFormatException e) { return text(404, "Nicht gefunden"); }
		if (z < 0 || z > 22 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) return text(404, "Nicht gefunden");
		return json(vectorTile(z, x, y));
	}

	/** Signed-digit coding of VectorRenderer: A-J keep the running sign (first digit 0-9), K-S flip it (1-9). */
	static boolean code(StringBuilder sb, long v, boolean negative) {
		if (v == 0) { sb.append('A'); return negative; }
		String digits = Long.toString(Math.abs(v));
		int first = digits.charAt(0) - '0';
		if ((v < 0) == negative) sb.append((char) ('A' + first)); else { sb.append((char) ('J' + first)); negative = v < 0; }
		sb.append(digits, 1, digits.length());
		return negative;
	}
	static String coords(double[] px, double[] py, double scale) {
		StringBuilder sb = new StringBuilder();
		long lx = 0, ly = 0;
		boolean nx = false, ny = false;
		for (int i = 0; i < px.length; i++) {
			long x = Math.round(px[i] * scale), y = Math.round(py[i] * scale);
			nx = code(sb, x - lx, nx); ny = code(sb, y - ly, ny);
			lx = x; ly = y;
		}
		return sb.toString();
	}

	/** A JSON vector tile (z/x/y from the top): town areas, roads by class and zoom, town and street names. */
	static Map<String, Object> vectorTile(int z, int tx, int ty) {
		double size = 2 * HALF / (1 << z), l = -HALF + tx * size, t = HALF - ty * size, rt = l + size, b = t - size, m = size * 0.1;
		StringBuilder e = new StringBuilder(), s = new StringBuilder();
		List<String> c = new ArrayList<>(), texts = new ArrayList<>();
		int[] lastStyle = { 0 };
		Predicate<double[]> inside = bx -> bx[2] >= l - m && bx[0] <= rt + m && bx[3] >= b - m && bx[1] <= t + m;
		java.util.function.BiConsumer<Character, Integer> element = (type, style) -> {
			e.append(type);
			int delta = style - lastStyle[0];
			String digits = Integer.toString(Math.abs(delta));
			s.append((char) ((delta < 0 ? 'J' : 'A') + digits.charAt(0) - '0')).append(digits, 1, digits.length());
			lastStyle[0] = style;
		};
		for (Town town : towns) {
			// Town areas in the vector tiles are octagons around the town point, not real
			// outlines. The radius is townRadiusKm: a town of 250 000 people gets 1.5 + 0.3 *
			// sqrt(250) ≈ 6.24 km, converted to Mercator units at its latitude.
			double rr = townRadiusKm(town) * 1000 * perMetre(town.y);
			if (z < 7 || !inside.test(new double[] { town.x - rr, town.y - rr, town.x + rr, town.y + rr })) continue;
			double[] xs = new double[8], ys = new double[8];
			for (int i = 0; i < 8; i++) { xs[i] = town.x + rr * Math.cos(i * Math.PI / 4); ys[i] = town.y + rr * Math.sin(i * Math.PI / 4); }
			double[][] p = project(l, t, rt, b, 256, 256, xs, ys);
			element.accept('p', 0);
			c.add(coords(p[0], p[1], 1));
		}
		for (Poi zone : pois) {
			double rr = 3000 * perMetre(zone.y);
			if (z < 7 || !zone.cat.equals("Umweltzonen") || !inside.test(new double[] { zone.x - rr, zone.y - rr, zone.x + rr, zone.y + rr })) continue;
			double[] xs = new double[8], ys = new double[8];
			for (int i = 0; i < 8; i++) { xs[i] = zone.x + rr * Math.cos(i * Math.PI / 4); ys[i] = zone.y + rr * Math.sin(i * Math.PI / 4); }
			double[][] p = project(l, t, rt, b, 256, 256, xs, ys);
			element.accept('p', 6);
			c.add(coords(p[0], p[1], 1));
		}
		for (int cls = 3; cls >= 1; cls--) {
			if (z < (cls == 1 ? 5 : cls == 2 ? 9 : 12)) continue;
			for (Street st : streets) {
				if (st.cls != cls || !inside.test(box(st.x, st.y))) continue;
				double[][] p = project(l, t, rt, b, 256, 256, st.x, st.y);
				element.accept('l', cls);
				c.add(coords(p[0], p[1], 1));
			}
		}
		for (Town town : towns) {
			if (town.x < l || town.x >= rt || town.y <= b || town.y > t || z < (town.pop > 100000 ? 6 : 9)) continue;
			double[][] p = project(l, t, rt, b, 256, 256, new double[] { town.x }, new double[] { town.y });
			element.accept('t', 4);
			c.add(coords(p[0], p[1], 2));   // label points are read in half pixels
			texts.add(town.name);
		}
		if (z >= 14) {
			for (Street st : streets) {
				if (st.cls == 1) continue;
				int longest = 0;
				for (int i = 1; i + 1 < st.x.length; i++)
					if (km(st.x[i], st.y[i], st.x[i + 1], st.y[i + 1]) > km(st.x[longest], st.y[longest], st.x[longest + 1], st.y[longest + 1])) longest = i;
				double mxp = (st.x[longest] + st.x[longest + 1]) / 2, myp = (st.y[longest] + st.y[longest + 1]) / 2;
				if (mxp < l || mxp >= rt || myp <= b || myp > t) continue;
				boolean flip = st.x[longest + 1] < st.x[longest];
				double[] xs = { st.x[flip ? longest + 1 : longest], st.x[flip ? longest : longest + 1] };
				double[] ys = { st.y[flip ? longest + 1 : longest], st.y[flip ? longest : longest + 1] };
				double[][] p = project(l, t, rt, b, 256, 256, xs, ys);
				element.accept('t', 5);
				c.add(coords(p[0], p[1], 2));
				texts.add(st.name);
			}
		}
		return obj("c", String.join(":", c), "s", s.toString(), "e", e.toString(), "t", texts);
	}

	// ---------------------------------------------------------------- traffic

	static final Color[] LOS_COLORS = { new Color(0, 170, 0), new Color(255, 200, 0), new Color(255, 120, 0), new Color(220, 0, 0) };

	/** LOS lines of the streets in tile z/x/y: {"result":[{"Lines":[{"c":[x,y,...],"s":level}]}]}. */
	static Map<String, Object> losLines(Map<String, String> q) {
		int z = num(q, "Zoom", 0), x = num(q, "X", 0), y = num(q, "Y", 0);
		double size = 2 * HALF / (1 << Math.max(0, Math.min(z, 30))), l = -HALF + x * size, t = HALF - y * size;
		int maxCls = z < 9 ? 1 : z < 12 ? 2 : 3;
		List<Object> lines = new ArrayList<>();
		for (Street s : streets) {
			double[] bx = box(s.x, s.y);
			if (s.cls > maxCls || bx[2] < l || bx[0] > l + size || bx[3] < t - size || bx[1] > t) continue;
			List<Object> c = new ArrayList<>();
			for (int i = 0; i < s.x.length; i++) { c.add(r(s.x[i])); c.add(r(s.y[i])); }
			lines.add(obj("c", c, "s", s.los));
		}
		return obj("result", List.of(obj("Lines", lines)));
	}

	/** Traffic image for a Bing quadkey: the streets of the requested road classes, coloured by traffic level. */
	static Reply trafficTile(String quadkey, Map<String, String> q) throws Exception {
		if (!quadkey.matches("[0-3]{1,23}")) return text(400, "Ungültiger Quadkey");
		int z = quadkey.length(), x = 0, y = 0;
		for (char ch : quadkey.toCharArray()) { x = x * 2 + ((ch - '0') & 1); y = y * 2 + ((ch - '0') >> 1); }
		double size = 2 * HALF / (1 << z), l = -HALF + x * size, t = HALF - y * size;
		Set<String> frc = new HashSet<>(Arrays.asList(q.getOrDefault("frclevel", "1,2,3,4,5").split(",")));
		float pen = Math.max(1, num(q, "penWidth", 6)) / 2f;
		int alpha = Math.max(0, Math.min(100, num(q, "opacity", 100))) * 255 / 100;
		BufferedImage img = image(256, 256);
		Graphics2D g = graphics(img);
		g.setStroke(new BasicStroke(pen, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (Street s : streets) {
			if (!frc.contains(String.valueOf(s.cls))) continue;
			double[][] p = project(l, t, l + size, t - size, 256, 256, s.x, s.y);
			Path2D path = new Path2D.Double();
			for (int i = 0; i < s.x.length; i++) if (i == 0) path.moveTo(p[0][i], p[1][i]); else path.lineTo(p[0][i], p[1][i]);
			Color col = LOS_COLORS[Math.max(0, Math.min(3, s.los))];
			g.setColor(new Color(col.getRed(), col.getGreen(), col.getBlue(), alpha));
			g.draw(path);
		}
		g.dispose();
		return png(img);
	}

	/** The warnings of the data file, time-stamped relative to now. */
	static Map<String, Object> trafficWarnings() {
		List<Object> list = new ArrayList<>();
		for (Warning w : warnings) {
			List<Object> pts = new ArrayList<>();
			for (int i = 0; i < w.lat.length; i++) pts.add(obj("x", w.lon[i], "y", w.lat[i]));
			list.add(obj("id", w.id, "symbol", w.symbol, "text", w.text,
					"timestamp", LocalDateTime.now(BERLIN).minusMinutes(w.age).withNano(0).toString(), "geo", obj("coordinates", pts)));
		}
		return obj("viamessages", obj("viamessage", list));
	}

	// ---------------------------------------------------------------- identity API and stored routes

	static final String SECRET = "stand-in signing key";

	static String sign(String s) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest((SECRET + s).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 12; i++) sb.append(String.format("%02x", h[i]));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	/** Signed tokens "<kind>.<user>.<time>.<signature>", so tokens stay valid across restarts. */
	static String issue(String kind, String user) {
		String body = kind + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(user.getBytes(StandardCharsets.UTF_8)) + "." + System.currentTimeMillis();
		return body + "." + sign(body);
	}
	static String userOf(String kind, String token) {
		String[] f = token == null ? new String[0] : token.split("\\.");
		if (f.length != 4 || !f[0].equals(kind) || !sign(f[0] + "." + f[1] + "." + f[2]).equals(f[3])) return null;
		String user;
		try { user = new String(Base64.getUrlDecoder().decode(f[1]), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return null; }
		synchronized (users) { return users.containsKey(user.toLowerCase(Locale.ROOT)) ? user : null; }
	}

	static Reply token(HttpExchange ex, Map<String, String> f) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Only the "Basic " prefix of the Authorization header is checked. The client id and
		// secret after it are never decoded or compared, so any client credentials are accepted.
		if (auth == null || !auth.startsWith("Basic ")) return json(401, obj("error", "invalid_client", "error_description", "Client-Anmeldung fehlt."));
		String user;
		if ("password".equals(f.get("grant_type"))) {
			String[] u;
			synchronized (users) { u = users.get(f.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT)); }
			if (u == null || !u[1].equals(f.get("password")))
				return json(400, obj("error", "invalid_grant", "error_description", "Der Benutzername oder das Kennwort ist falsch."));
			user = u[0];
		} else if ("refresh_token".equals(f.get("grant_type"))) {
			user = userOf("rt", f.get("refresh_token"));
			if (user == null) return json(400, obj("error", "invalid_grant", "error_description", "Das Refresh-Token ist ungültig."));
		} else {
			return json(400, obj("error", "unsupported_grant_type", "error_description", "Nicht unterstützter grant_type."));
		}
		// The reply announces 3600 seconds, but userOf checks only the kind and the signature of a
		// token, not its time part. Tokens issued here stay valid for good, and nothing in this
		// server reads the access token at all.
		return json(obj("access_token", issue("at", user), "token_type", "bearer", "expires_in", 3600, "refresh_token", issue("rt", user)));
	}

	static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}");
	static Reply answer(List<Object> messages) {
		return json(messages.isEmpty() ? 200 : 400, obj("Success", messages.isEmpty(), "Messages", messages));
	}
	static Map<String, Object> message(int id, String source, String text) {
		return obj("Group", false, "Id", id, "Stop", true, "Source", source, "Message", text);
	}

	/** Registration: checks the fields and, when they are well-formed, adds the account (login by e-mail). */
	@SuppressWarnings("unchecked")
	static Reply register(String body) {
		Map<String, Object> m = parseObject(body);
		List<Object> msgs = new ArrayList<>();
		if (m == null) return answer(List.of(message(100999, "", "Ungültige Anfrage.")));
		Map<String, Object> person = m.get("Person") instanceof Map ? (Map<String, Object>) m.get("Person") : null;
		String email = str(m, "Email"), pw = str(m, "Password");
		if (!EMAIL.matcher(email).matches()) msgs.add(message(101007, "Email", "Die E-Mail-Adresse ist ungültig."));
		if (pw.length() < 8 || !pw.equals(str(m, "PasswordConfirmed"))) msgs.add(message(101003, "Password", "Das Kennwort muss mindestens 8 Zeichen haben und zweimal gleich eingegeben werden."));
		if (!str(m, "Postleitzahl").matches("\\d{5}")) msgs.add(message(101008, "Postleitzahl", "Die Postleitzahl ist ungültig."));
		if (str(m, "MglNo").length() > 0 && !str(m, "MglNo").matches("\\d{6,12}")) msgs.add(message(101001, "MglNo", "Die Mitgliedsnummer ist ungültig."));
		if (str(person, "Firma").isEmpty() && (str(person, "Vorname").isEmpty() || str(person, "Nachname").isEmpty())) msgs.add(message(100999, "Person", "Bitte Vor- und Nachnamen angeben."));
		synchronized (users) {
			if (msgs.isEmpty() && account(email) != null) msgs.add(message(101000, "Email", "Zu dieser E-Mail-Adresse gibt es schon ein Konto."));
			if (msgs.isEmpty()) users.put(email.toLowerCase(Locale.ROOT), new String[] { email, pw, str(m, "MglNo"), email });
		}
		return answer(msgs);
	}

	static Reply forgotPassword(String body) {
		Map<String, Object> m = parseObject(body);
		if (str(m, "LoginName").isEmpty()) return answer(List.of(message(100999, "LoginName", "Bitte Benutzernamen oder E-Mail-Adresse angeben.")));
		// No message is sent to the user here. The reply only says whether an account with that
		// user name or e-mail address exists.
		synchronized (users) { return answer(account(str(m, "LoginName")) == null ? List.of(message(101004, "LoginName", "Kein Konto gefunden.")) : List.of()); }
	}

	/** The account with this user name or e-mail address (caller holds the users lock), or null. */
	static String[] account(String nameOrEmail) {
		for (Map.Entry<String, String[]> e : users.entrySet())
			if (e.getKey().equalsIgnoreCase(nameOrEmail) || e.getValue()[3].equalsIgnoreCase(nameOrEmail)) return e.getValue();
		return null;
	}

	static Reply forgotUserName(String body) {
		Map<String, Object> m = parseObject(body);
		List<Object> msgs = new ArrayList<>();
		if (!EMAIL.matcher(str(m, "Email")).matches()) msgs.add(message(101007, "Email", "Die E-Mail-Adresse ist ungültig."));
		if (str(m, "Nachname").isEmpty() && str(m, "Firmenname").isEmpty()) msgs.add(message(100999, "Nachname", "Bitte den Nachnamen angeben."));
		synchronized (users) { if (msgs.isEmpty() && account(str(m, "Email")) == null) msgs.add(message(101004, "Email", "Kein Konto gefunden.")); }
		return answer(msgs);
	}

	/** Stored routes of the user behind the refresh token: GET, DEL (IDs), ADD and PUT (route JSON as body). */
	static Map<String, Object> storedRoutes(Map<String, String> q, String body) {
		String user = userOf("rt", q.get("token"));
		if (user == null) return obj("status", "ERROR", "message", "Ungültiges Token");
		synchronized (storedRoutes) {
			Map<Long, Map<String, Object>> mine = storedRoutes.computeIfAbsent(user.toLowerCase(Locale.ROOT), k -> new TreeMap<>());
			String op = q.getOrDefault("op", "");
			switch (op) {
				case "GET":
					return obj("status", "OK", "routen", new ArrayList<>(mine.values()));
				case "DEL": {
					boolean any = false;
					for (String id : q.getOrDefault("IDs", "").split(","))
						try { any |= mine.remove(Long.parseLong(id.trim())) != null; } catch (NumberFormatException e) { /* skipped */ }
					return any ? obj("status", "OK") : obj("status", "ERROR", "message", "Route nicht gefunden");
				}
				case "ADD": case "PUT": {
					int brace = body.indexOf('{');
					Map<String, Object> route = brace < 0 ? null : parseObject(body.substring(brace));
					if (route == null) route = parseObject(form(body).values().stream().filter(v -> v.trim().startsWith("{")).findFirst().orElse(""));
					if (route == null || !(route.get("stations") instanceof List)) return obj("status", "ERROR", "message", "Ungültige Route");
					long id;
					if (op.equals("ADD")) id = ++nextStoredId;
					else {
						try { id = Math.round(Double.parseDouble(str(route, "id"))); } catch (NumberFormatException e) { id = -1; }
						if (!mine.containsKey(id)) return obj("status", "ERROR", "message", "Route nicht gefunden");
					}
					route.put("id", id);
					mine.put(id, route);
					return obj("status", "OK", "id", "ID=" + id);
				}
				default:
					return obj("status", "ERROR", "message", "Unbekannte Operation");
			}
		}
	}
}
