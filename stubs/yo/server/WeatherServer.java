// Stand-in for the app's own weather and location server (the *.example hosts that yo.lib.model.server.YoServer names).
package yo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers the requests the app sends to its server, over HTTP, from a small built-in set of places
 * and a weather model computed from place, season and time of day:
 * <ul>
 * <li>/cgi-bin/wimo/server/index.pl?request=current|forecast&amp;location=ID[&amp;provider=..][&amp;station=..][&amp;icao=..]</li>
 * <li>/cgi-bin/wimo/server/index.pl?request=world&amp;id=ID|auto, or &amp;lat=..&amp;lon=.. (location info)</li>
 * <li>/cgi-bin/wimo/server/index.pl?request=station_list&amp;lat=..&amp;lon=..</li>
 * <li>/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=..&amp;max_response_count=..</li>
 * </ul>
 * Start: java -cp CLASSES yo.server.WeatherServer [port] [host], then point the app at it with
 * -Dyo.server.url=http://host:port
 */
public class WeatherServer {
    public static final String SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl";
    public static final String SEARCH_PATH = "/cgi-bin/location_suggestion_search/index.pl/autocomplete";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneId.of("UTC"));
    private static final String[] CLOUDS = {"clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"};
    private static final String[] CLOUDS_TEXT = {"Clear", "Fair", "Partly Cloudy", "Mostly Cloudy", "Overcast"};
    private static final int FORECAST_HOURLY = 48;
    private static final int FORECAST_3HOURLY = 40;

    /**
     * One place of the data set: geoname ids of the place, its region and country, position, time
     * zone, nearest airport station and climate (mean yearly temperature, seasonal and daily
     * amplitude in degrees C).
     */
    public static class Place {
        public final String id, name, region, country, countryId, regionId, zone, icao, stationName;
        public final double lat, lon, stationLat, stationLon, meanTemp, seasonAmp, dayAmp;

        Place(String id, String name, String regionId, String region, String countryId, String country, double lat, double lon,
              String zone, String icao, String stationName, double stationLat, double stationLon, double meanTemp, double seasonAmp, double dayAmp) {
            this.id = id; this.name = name; this.regionId = regionId; this.region = region; this.countryId = countryId;
            this.country = country; this.lat = lat; this.lon = lon; this.zone = zone; this.icao = icao;
            this.stationName = stationName; this.stationLat = stationLat; this.stationLon = stationLon;
            this.meanTemp = meanTemp; this.seasonAmp = seasonAmp; this.dayAmp = dayAmp;
        }

        public String path() {
            return regionId == null ? countryId + "/" + id : countryId + "/" + regionId + "/" + id;
        }

        public String value() {
            return region == null ? name + ", " + country : name + ", " + region + ", " + country;
        }
    }

    public static final List<Place> PLACES = Arrays.asList(
        new Place("2640729", "Oxford", "6269131", "England", "2635167", "United Kingdom", 51.75222, -1.25596, "Europe/London", "EGTK", "Oxford Airport", 51.8369, -1.32, 10.5, 7, 4),
        new Place("2643743", "London", "6269131", "England", "2635167", "United Kingdom", 51.50853, -0.12574, "Europe/London", "EGLL", "London Heathrow", 51.4775, -0.4614, 11.5, 7, 4),
        new Place("2988507", "Paris", "3012874", "Ile-de-France", "3017382", "France", 48.85341, 2.3488, "Europe/Paris", "LFPG", "Paris Charles de Gaulle", 49.0097, 2.5479, 12.5, 8, 5),
        new Place("2950159", "Berlin", "2950157", "Land Berlin", "2921044", "Germany", 52.52437, 13.41053, "Europe/Berlin", "EDDB", "Berlin Brandenburg", 52.3667, 13.5033, 10, 10, 5),
        new Place("5128581", "New York City", "5128638", "New York", "6252001", "United States", 40.71427, -74.00597, "America/New_York", "KJFK", "New York Kennedy", 40.6398, -73.7789, 13, 12, 5),
        new Place("5368361", "Los Angeles", "5332921", "California", "6252001", "United States", 34.05223, -118.24368, "America/Los_Angeles", "KLAX", "Los Angeles International", 33.9425, -118.408, 18.5, 4, 6),
        new Place("524901", "Moscow", "524894", "Moscow", "2017370", "Russia", 55.75222, 37.61556, "Europe/Moscow", "UUEE", "Moscow Sheremetyevo", 55.9726, 37.4146, 6, 13, 4),
        new Place("703448", "Kyiv", "703447", "Kyiv City", "690791", "Ukraine", 50.45466, 30.5238, "Europe/Kiev", "UKKK", "Kyiv Zhuliany", 50.4019, 30.4497, 8.5, 12, 5),
        new Place("1850147", "Tokyo", "1850144", "Tokyo", "1861060", "Japan", 35.6895, 139.69171, "Asia/Tokyo", "RJTT", "Tokyo Haneda", 35.5523, 139.78, 16, 10, 4),
        new Place("2147714", "Sydney", "2155400", "New South Wales", "2077456", "Australia", -33.86785, 151.20732, "Australia/Sydney", "YSSY", "Sydney Kingsford Smith", -33.9461, 151.177, 18, 5, 5),
        new Place("1275339", "Mumbai", "1264418", "Maharashtra", "1269750", "India", 19.07283, 72.88261, "Asia/Kolkata", "VABB", "Mumbai Chhatrapati Shivaji", 19.0887, 72.8679, 27, 2, 4),
        new Place("3133880", "Tromso", null, null, "3144096", "Norway", 69.6489, 18.95508, "Europe/Oslo", "ENTC", "Tromso Langnes", 69.6833, 18.9189, 3, 7, 2)
    );

    private final HttpServer myServer;

    public WeatherServer(String host, int port) throws IOException {
        myServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        myServer.createContext("/", this::handle);
    }

    public static WeatherServer start(String host, int port) throws IOException {
        WeatherServer server = new WeatherServer(host, port);
        server.myServer.start();
        return server;
    }

    public void stop() {
        myServer.stop(0);
    }

    /** Base address, to be given to the app as yo.server.url */
    public String getUrl() {
        InetSocketAddress a = myServer.getAddress();
        return "http://" + a.getHostString() + ":" + a.getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        WeatherServer server = start(host, port);
        System.out.println("Weather server at " + server.getUrl() + " (start the app with -Dyo.server.url=" + server.getUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        try {
            Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            long now = System.currentTimeMillis();
            if (path.equals(SEARCH_PATH)) {
                body = search(q);
            } else if (path.equals(SCRIPT_PATH)) {
                body = answer(q, exchange.getRemoteAddress().getAddress(), now);
            } else {
                status = 404;
                body = error("notFound", "Unknown path " + path);
            }
        } catch (RuntimeException e) {
            status = 500;
            body = error("serverError", String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers the script's requests; "request" picks the kind */
    public static String answer(Map<String, String> q, InetAddress client, long now) {
        String request = q.get("request");
        if ("current".equals(request) || "forecast".equals(request)) {
            Place place = findById(q.get("location"));
            if (place == null) return error("locationNotFound", "Location not found, id=" + q.get("location"));
            return "current".equals(request) ? current(place, q, now) : forecast(place, q, now);
        }
        if ("world".equals(request)) {
            Place place;
            String id = q.get("id");
            if ("auto".equals(id)) place = findByAddress(client);
            else if (id != null) place = findById(id);
            else if (q.get("lat") != null && q.get("lon") != null) place = findNearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
            else return error("badRequest", "id or lat/lon missing");
            if (place == null) return error("locationNotFound", "Location not found, id=" + id);
            return new Json().object("l", locationInfo(place, now)).toString();
        }
        if ("station_list".equals(request)) {
            double lat = Double.parseDouble(q.get("lat"));
            double lon = Double.parseDouble(q.get("lon"));
            List<Place> near = new ArrayList<>(PLACES);
            near.sort(Comparator.comparingDouble(p -> distanceKm(lat, lon, p.stationLat, p.stationLon)));
            List<Json> stations = new ArrayList<>();
            for (Place p : near.subList(0, 3)) stations.add(station(p));
            return new Json().array("station", stations).toString();
        }
        return error("badRequest", "Unknown request " + request);
    }

    /** Location search by name: places whose name, or name with region and country, starts with the term */
    public static String search(Map<String, String> q) {
        String term = q.get("term") == null ? "" : q.get("term").trim().toLowerCase(Locale.ROOT);
        int max = q.get("max_response_count") == null ? 10 : Integer.parseInt(q.get("max_response_count"));
        int minLength = q.get("min_term_length") == null ? 2 : Integer.parseInt(q.get("min_term_length"));
        StringBuilder sb = new StringBuilder("[");
        int n = 0;
        if (term.length() >= minLength) {
            for (Place p : PLACES) {
                if (n == max) break;
                String name = p.name.toLowerCase(Locale.ROOT);
                if (!name.startsWith(term) && !p.value().toLowerCase(Locale.ROOT).startsWith(term)) continue;
                if (n++ != 0) sb.append(",");
                sb.append(new Json().put("geoname_id", p.id).put("name", p.name).put("value", p.value()));
            }
        }
        return sb.append("]").toString();
    }

    private static Json locationInfo(Place p, long now) {
        Json l = new Json().put("id", p.id).put("name", p.name).put("path", p.path())
            .put("latitude", Double.toString(p.lat)).put("longitude", Double.toString(p.lon))
            .put("e_time_zone", formatOffset(offsetMinutes(p, now))).put("icao_id", p.icao);
        // The digest changes when anything the client keeps changes, here the time zone offset.
        l.put("e_digest", Integer.toHexString((p.path() + p.icao + offsetMinutes(p, now)).hashCode()));
        return l;
    }

    private static String current(Place p, Map<String, String> q, long now) {
        // Observations are made every half hour; the answer is good until the next one.
        long slot = 30 * 60 * 1000L;
        long observed = now / slot * slot;
        long maxAgeSec = (observed + slot - now) / 1000;
        String stationId = q.get("station") != null ? q.get("station") : q.get("icao") != null ? q.get("icao") : p.icao;
        String provider = q.get("provider") != null ? q.get("provider") : "metar";
        Place stationPlace = findByIcao(stationId);
        // A station of the data set reports the weather of its own place.
        Json w = conditions(stationPlace != null ? stationPlace : p, observed, true);
        w.object("updateTime", new Json().put("value", ISO.format(Instant.ofEpochMilli(observed))));
        w.object("provider", new Json().put("id", provider));
        w.object("station", stationPlace != null ? station(stationPlace) : new Json().put("id", stationId).put("type", stationId.startsWith("pws:") ? "pws" : "metar"));
        w.object("link", new Json().put("url", "http://weather.example/" + provider + "/" + p.id).put("text", provider + ", " + p.name).put("shortText", provider));
        return response(w, maxAgeSec, now);
    }

    private static String forecast(Place p, Map<String, String> q, long now) {
        // The model runs every 6 hours; hourly points for two days, then three-hourly ones.
        long hour = 3600 * 1000L;
        long run = now / (6 * hour) * (6 * hour);
        long maxAgeSec = (run + 6 * hour - now) / 1000;
        String provider = q.get("provider") != null ? q.get("provider") : "yrno";
        long start = now / hour * hour;
        List<Json> intervals = new ArrayList<>();
        long t = start;
        for (int i = 0; i < FORECAST_HOURLY + FORECAST_3HOURLY; i++) {
            long step = i < FORECAST_HOURLY ? hour : 3 * hour;
            Json interval = conditions(p, t, false);
            interval.put("start", ISO.format(Instant.ofEpochMilli(t))).put("finish", ISO.format(Instant.ofEpochMilli(t + step)));
            intervals.add(interval);
            t += step;
        }
        Json w = new Json();
        w.object("intervals", new Json().array("interval", intervals).put("finish", ISO.format(Instant.ofEpochMilli(t))));
        w.object("updateTime", new Json().put("value", ISO.format(Instant.ofEpochMilli(run))));
        w.object("provider", new Json().put("id", provider));
        w.object("link", new Json().put("url", "http://weather.example/" + provider + "/" + p.id + "/forecast").put("text", provider + ", " + p.name));
        return response(w, maxAgeSec, now);
    }

    private static String response(Json weather, long maxAgeSec, long now) {
        return new Json().object("weather", weather).object("httpHeaders", new Json().put("maxAge", Long.toString(maxAgeSec)))
            .put("serverTime", ISO.format(Instant.ofEpochMilli(now))).toString();
    }

    /** Weather of the place at a moment, computed from climate, season, time of day and a per-place noise */
    private static Json conditions(Place p, long time, boolean current) {
        double temperature = temperature(p, time);
        int cloudIndex = cloudIndex(p, time);
        double wet = noise(p, time / (3 * 3600 * 1000L), 2);
        Json precipitation = new Json();
        String description = CLOUDS_TEXT[cloudIndex];
        if (cloudIndex == 4 && wet > 0.4) {
            String mode = temperature > 1 ? "rain" : "snow";
            String intensity = wet > 0.85 ? "heavy" : wet > 0.6 ? "regular" : "light";
            double rate = Math.round((wet - 0.4) * 80) / 10.0;
            precipitation.put("mode", mode).put("intensity", intensity).put("probability", Double.toString(Math.round(wet * 100) / 100.0));
            if (!current) precipitation.object("amount", new Json().put("value", Double.toString(rate)));
            description = (intensity.equals("regular") ? "" : Character.toUpperCase(intensity.charAt(0)) + intensity.substring(1) + " ") + (mode.equals("rain") ? "Rain" : "Snow");
        } else {
            precipitation.put("mode", "no");
        }
        Json sky = new Json().object("description", new Json().put("value", description))
            .object("clouds", new Json().put("value", CLOUDS[cloudIndex])).object("precipitation", precipitation);
        double windSpeed = Math.round(noise(p, time / (3600 * 1000L), 3) * 120) / 10.0;
        Json wind = new Json().object("speed", new Json().put("value", Double.toString(windSpeed)))
            .object("direction", new Json().put("value", Long.toString(Math.round(noise(p, time / (6 * 3600 * 1000L), 4) * 359))))
            .object("gusts", new Json().put("speed", Double.toString(Math.round(windSpeed * 15) / 10.0)));
        return new Json().object("temperature", new Json().put("value", Double.toString(temperature)))
            .object("sky", sky).object("wind", wind)
            .object("humidity", new Json().put("value", Double.toString(Math.round(50 + cloudIndex * 10 + wet * 5) / 100.0)))
            .object("pressure", new Json().put("value", Double.toString(Math.round((1025 - cloudIndex * 6 - wet * 5) * 10) / 10.0)))
            .object("visibility", new Json().put("value", cloudIndex == 4 && wet > 0.4 ? Long.toString(Math.round(12000 - wet * 10000)) : "unlimited"));
    }

    /** Temperature in degrees C, rounded to a tenth */
    public static double temperature(Place p, long time) {
        ZonedDateTime local = Instant.ofEpochMilli(time).atZone(ZoneId.of(p.zone));
        double dayOfYear = local.getDayOfYear();
        double hour = local.getHour() + local.getMinute() / 60.0;
        // Warmest around day 200 in the north and day 17 in the south, and around 15:00 local time.
        double peak = p.lat >= 0 ? 200 : 17;
        double season = p.seasonAmp * Math.cos(2 * Math.PI * (dayOfYear - peak) / 365.25);
        double day = p.dayAmp * Math.cos(2 * Math.PI * (hour - 15) / 24);
        // Day-to-day noise, interpolated between days so it changes smoothly.
        long dayIndex = time / (24 * 3600 * 1000L);
        double k = (time % (24 * 3600 * 1000L)) / (24 * 3600 * 1000.0);
        double weather = 6 * ((1 - k) * noise(p, dayIndex, 1) + k * noise(p, dayIndex + 1, 1) - 0.5);
        return Math.round((p.meanTemp + season + day + weather) * 10) / 10.0;
    }

    /** Index into CLOUDS, from a noise that changes every three hours */
    public static int cloudIndex(Place p, long time) {
        return (int)Math.min(4, Math.floor(noise(p, time / (3 * 3600 * 1000L), 0) * 5));
    }

    /** A repeatable number in [0, 1) for a place, a time slot and a channel */
    private static double noise(Place p, long slot, int channel) {
        long x = Long.parseLong(p.id) * 0x9E3779B97F4A7C15L + slot * 0xC2B2AE3D27D4EB4FL + channel * 0x165667B19E3779F9L;
        x ^= x >>> 33;
        x *= 0xFF51AFD7ED558CCDL;
        x ^= x >>> 33;
        x *= 0xC4CEB9FE1A85EC53L;
        x ^= x >>> 33;
        return (x >>> 11) / (double)(1L << 53);
    }

    private static Json station(Place p) {
        return new Json().put("id", p.icao).put("name", p.stationName).put("type", "metar")
            .put("latitude", Double.toString(p.stationLat)).put("longitude", Double.toString(p.stationLon));
    }

    /** Accepts "gn:123", "gn 123" and "123" */
    public static Place findById(String id) {
        if (id == null) return null;
        String n = id.replaceFirst("^gn[: ]", "");
        for (Place p : PLACES) if (p.id.equals(n)) return p;
        return null;
    }

    private static Place findByIcao(String icao) {
        for (Place p : PLACES) if (p.icao.equals(icao)) return p;
        return null;
    }

    public static Place findNearest(double lat, double lon) {
        Place best = null;
        double bestKm = Double.MAX_VALUE;
        for (Place p : PLACES) {
            double km = distanceKm(lat, lon, p.lat, p.lon);
            if (km < bestKm) { bestKm = km; best = p; }
        }
        return best;
    }

    /** IP location: local and private addresses are at the first place, others are spread over the set by address */
    public static Place findByAddress(InetAddress address) {
        if (address == null || address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()) return PLACES.get(0);
        return PLACES.get(Math.floorMod(Arrays.hashCode(address.getAddress()), PLACES.size()));
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static int offsetMinutes(Place p, long time) {
        return ZoneId.of(p.zone).getRules().getOffset(Instant.ofEpochMilli(time)).getTotalSeconds() / 60;
    }

    /** "h:mm", "-h:mm", as the client's offset parser reads it */
    private static String formatOffset(int minutes) {
        return (minutes < 0 ? "-" : "") + Math.abs(minutes) / 60 + ":" + String.format(Locale.ROOT, "%02d", Math.abs(minutes) % 60);
    }

    private static String error(String id, String text) {
        return new Json().object("error", new Json().put("id", id).put("$t", text)).toString();
    }

    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String key = i == -1 ? pair : pair.substring(0, i);
            String value = i == -1 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Minimal JSON object writer: string values, nested objects and arrays of objects */
    static class Json {
        private final StringBuilder sb = new StringBuilder();

        Json put(String key, String value) {
            key(key);
            quote(value);
            return this;
        }

        Json object(String key, Json value) {
            key(key);
            sb.append(value);
            return this;
        }

        Json array(String key, List<Json> values) {
            key(key);
            sb.append('[');
            for (int i = 0; i < values.size(); i++) sb.append(i == 0 ? "" : ",").append(values.get(i));
            sb.append(']');
            return this;
        }

        private void key(String key) {
            if (sb.length() != 0) sb.append(',');
            quote(key);
            sb.append(':');
        }

        private void quote(String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int)c));
                else sb.append(c);
            }
            sb.append('"');
        }

        @Override
        public String toString() {
            return "{" + sb + "}";
        }
    }
}
