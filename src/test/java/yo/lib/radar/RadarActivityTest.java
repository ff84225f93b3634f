/*
 * Runs RadarActivity under Robolectric with native graphics against a local HTTP server that
 * answers tile requests. The server starts down, answering every request with 503, so the first
 * tiles fail and the map draws reload tiles. The test then brings the server up, taps the reload
 * spot of the tile under the city and waits until the drawn map shows the image the server last
 * sent. The server's address reaches the app through a system property set before the activity is
 * built, and the request counter and served bytes are shared between the server's thread and the
 * test thread.
 */
package yo.lib.radar;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import rs.lib.AppContext;
import yo.lib.R;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.server.RadarServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarActivityTest {
    private HttpServer myServer;
    /**
     * Counts every request the server receives on its own thread; atomic so the test thread reads
     * an up-to-date count.
     */
    private final AtomicInteger myRequests = new AtomicInteger();
    /**
     * While true the server answers 503 with no body; volatile because the handler runs on the
     * server's thread.
     */
    private volatile boolean myDown = true;
    /**
     * Last PNG sent with status 200, null until the first such response.
     */
    private volatile byte[] myServed;

    @After
    public void tearDown() {
        // Stops the server at once, with no wait for open exchanges.
        myServer.stop(0);
    }

    /**
     * The radar opens on New York with the service down and shows reload tiles; a tap on the
     * reload button of the tile under the city loads it again, from the radar server replacement.
     */
    @Test
    public void opensShowsTilesAndReloads() throws Exception {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        AppContext.getInstance().tracker = new Tracker();
        Intent intent = new Intent(app, RadarActivity.class)
                .putExtra(RadarActivity.EXTRA_LATITUDE, 40.71)
                .putExtra(RadarActivity.EXTRA_LONGITUDE, -74.0);
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();

        // Waits until the progress bar is gone and at least one tile request has reached the
        // server.
        runUntil(() -> activity.findViewById(R.id.progress_bar) == null && myRequests.get() > 0);
        // Count before the tap, so a later increase shows the reload requested a tile again.
        final int requests = myRequests.get();
        GoogleMap map = getMap(activity);
        View mapView = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        Point city = map.getProjection().toScreenLocation(new LatLng(40.71, -74.0));
        // the failed tiles show the reload chess board everywhere
        assertTrue(Color.alpha(draw(mapView).getPixel(city.x, city.y)) > 0);

        myDown = false;
        // Screen point of the center of the zoom-6 tile holding the city, where the tap lands.
        Point button = map.getProjection().toScreenLocation(tileCenter(40.71, -74.0, 6));
        // The tap is sent to the touch intercept view over the map, not to the map view itself.
        tap(activity.findViewById(R.id.map_toch_intercept_view), button);
        runUntil(() -> myRequests.get() > requests);
        runUntil(() -> showsServedImage(draw(mapView), button));
    }

    /** The map shows, at the point, the radar image that the server sent last */
    private boolean showsServedImage(Bitmap shown, Point point) {
        byte[] png = myServed;
        if (png == null) return false;
        // The center pixel, 128,128 of the 256 by 256 image, is the expected colour.
        int expected = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(128, 128);
        int pixel = shown.getPixel(point.x, point.y);
        // A transparent expected pixel must stay transparent on screen; otherwise each channel
        // must be within 39, e.g. expected red 200 accepts 161 to 239.
        if (Color.alpha(expected) == 0) return Color.alpha(pixel) == 0;
        return Color.alpha(pixel) > 0 && Math.abs(Color.red(pixel) - Color.red(expected)) < 40
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 40;
    }

    private void startServer() throws Exception {
        myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        myServer.createContext("/", exchange -> {
            myRequests.incrementAndGet();
            // The raw query is decoded so bbox and time can be pulled out with regular
            // expressions.
            String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            byte[] body = new byte[0];
            int status = 503;
            // Only requests to the US path get an image once the server is up; everything else
            // keeps 503 and an empty body.
            if (!myDown && exchange.getRequestURI().getPath().equals(RadarServer.USA_PATH)) {
                // bbox takes everything up to the next ampersand; time takes only the digits that
                // follow it.
                String bbox = query.replaceAll(".*bbox=([^&]*).*", "$1");
                long time = Long.parseLong(query.replaceAll(".*time=([0-9]*).*", "$1"));
                body = RadarServer.png(bbox, 256, 256, time);
                myServed = body;
                status = 200;
            }
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // sent.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        myServer.start();
        // Port 0 above lets the system pick a free port, which is read back here to build the
        // service base URL.
        System.setProperty(WeatherServiceUtils.USA_SERVICE_PROPERTY, "http://127.0.0.1:" + myServer.getAddress().getPort());
    }

    private static GoogleMap getMap(RadarActivity activity) {
        // The map arrives through a callback, so it is captured in an array and the looper is
        // pumped until it is set.
        final GoogleMap[] result = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                result[0] = map;
            }
        });
        runUntil(() -> result[0] != null);
        return result[0];
    }

    /**
     * Web-mercator tile numbering: x from longitude, y from latitude, then the tile's center back
     * to degrees. At zoom 6 n is 64; longitude -74 gives floor(106 / 360 * 64) = floor(18.84) =
     * 18, and center longitude 18.5 * 360 / 64 - 180 = -75.9375.
     */
    private static LatLng tileCenter(double lat, double lon, int zoom) {
        int n = 1 << zoom;
        int x = (int) Math.floor((lon + 180) / 360 * n);
        double r = Math.toRadians(lat);
        int y = (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
        double centerLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * (y + 0.5) / n)));
        return new LatLng(centerLat, (x + 0.5) * 360.0 / n - 180);
    }

    private static void tap(View view, Point point) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0);
        // Up follows down by 50 ms at the same point, so the view receives a tap rather than a
        // drag.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    private static Bitmap draw(View view) {
        // Draws the view into an ARGB bitmap so single pixels can be read.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void runUntil(BooleanSupplier condition) {
        // Fails after 20 seconds of wall time; each round advances the main looper by 10 ms and
        // sleeps 5 ms so other threads, such as the server's, get to run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
