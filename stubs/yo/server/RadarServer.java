// Stand-in for the weather radar map services that yo.lib.radar.tile.utils.WeatherServiceUtils names (the NOAA
// nowCOAST ArcGIS export and the Canadian GeoMet WMS GetMap): answers their tile requests with PNG radar images.
package yo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Draws the radar echo of the weather that WeatherServer computes: rain cells around the places
 * whose sky is mostly cloudy or overcast at the asked time, drifting east with the hours. Paths:
 * <ul>
 * <li>/arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export?bbox=l,b,r,t&amp;size=w,h&amp;time=from,till</li>
 * <li>/geomet/?REQUEST=GetMap&amp;BBOX=l,b,r,t&amp;WIDTH=w&amp;HEIGHT=h&amp;TIME=yyyy-MM-ddTHH:mmZ</li>
 * </ul>
 * The boxes are in Web Mercator metres. Start: java -cp CLASSES yo.server.RadarServer [port] [host], then
 * start the app with -Dyo.radar.usa.url=URL -Dyo.radar.canada.url=URL
 */
public class RadarServer {
    public static final String USA_PATH = "/arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export";
    public static final String CANADA_PATH = "/geomet/";
    private static final double EARTH_RADIUS = 6378137.0;
    private static final double CELL_KM = 150.0;
    private static final double DRIFT_KM_PER_HOUR = 30.0;

    private final HttpServer myServer;

    public RadarServer(String host, int port) throws IOException {
        myServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        myServer.createContext("/", this::handle);
    }

    public static RadarServer start(String host, int port) throws IOException {
        RadarServer server = new RadarServer(host, port);
        server.myServer.start();
        return server;
    }

    public void stop() {
        myServer.stop(0);
    }

    /** Base address, to be given to the app as yo.radar.usa.url and yo.radar.canada.url */
    public String getUrl() {
        InetSocketAddress a = myServer.getAddress();
        return "http://" + a.getHostString() + ":" + a.getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        RadarServer server = start(host, port);
        System.out.println("Radar server at " + server.getUrl() + " (start the app with -Dyo.radar.usa.url="
                + server.getUrl() + " -Dyo.radar.canada.url=" + server.getUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        String type = "image/png";
        try {
            Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.equals(USA_PATH)) {
                String[] size = q.get("size").split(",");
                long time = Long.parseLong(q.get("time").split(",")[0]);
                // The ArcGIS export reads bbox in the system named by bboxSR and answers in the
                // format named by f. This stub ignores both and always reads Web Mercator metres
                // and returns a PNG.
                body = png(q.get("bbox"), Integer.parseInt(size[0]), Integer.parseInt(size[1]), time);
            } else if (path.equals(CANADA_PATH)) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                long time = format.parse(q.get("TIME")).getTime();
                // A WMS GetMap reads BBOX in the system named by CRS. This stub ignores CRS and
                // LAYERS and always reads Web Mercator metres.
                body = png(q.get("BBOX"), Integer.parseInt(q.get("WIDTH")), Integer.parseInt(q.get("HEIGHT")), time);
            } else {
                status = 404;
                type = "text/plain";
                body = ("Unknown path " + path).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException | ParseException e) {
            status = 400;
            type = "text/plain";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The radar image of a box "left,bottom,right,top" in Web Mercator metres, at a time */
    public static byte[] png(String bbox, int width, int height, long time) throws IOException {
        String[] b = bbox.split(",");
        double left = Double.parseDouble(b[0]), bottom = Double.parseDouble(b[1]);
        double right = Double.parseDouble(b[2]), top = Double.parseDouble(b[3]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < height; py++) {
            double lat = Math.toDegrees(2 * Math.atan(Math.exp((top - (top - bottom) * (py + 0.5) / height) / EARTH_RADIUS)) - Math.PI / 2);
            for (int px = 0; px < width; px++) {
                double lon = Math.toDegrees((left + (right - left) * (px + 0.5) / width) / EARTH_RADIUS);
                image.setRGB(px, py, color(echo(lat, lon, time)));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Echo strength 0..1 at a point: a cell around each place under a mostly cloudy or overcast sky */
    public static double echo(double lat, double lon, long time) {
        double result = 0;
        double hours = (time % (3 * 3600 * 1000L)) / 3600000.0;
        for (WeatherServer.Place p : WeatherServer.PLACES) {
            int clouds = WeatherServer.cloudIndex(p, time);
            if (clouds < 3) continue;
            double dy = (lat - p.lat) * 111.2;
            double dx = (lon - p.lon) * 111.2 * Math.cos(Math.toRadians(p.lat)) - hours * DRIFT_KM_PER_HOUR;
            double d2 = dx * dx + dy * dy;
            result += (clouds - 2) / 2.0 * Math.exp(-d2 / (2 * CELL_KM * CELL_KM));
        }
        return Math.min(1, result);
    }

    private static int color(double echo) {
        if (echo < 0.15) return 0;
        if (echo < 0.4) return 0xB000C000;
        if (echo < 0.7) return 0xB0FFD000;
        return 0xB0E00000;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            result.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return result;
    }
}
