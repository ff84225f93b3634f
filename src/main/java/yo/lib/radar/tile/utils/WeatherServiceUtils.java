/*
 * Builds the image URL for one map tile from one of two services, chosen by a static category that
 * starts as United States. getBounds converts slippy tile x, y and zoom into a Web Mercator box in
 * metres. buildUrlString writes that box as the bbox of either an ArcGIS export request with a
 * time range or a WMS GetMap request with a single time. Each service's base host can be replaced
 * through a system property. The category and date format are static state shared by every caller.
 */
package yo.lib.radar.tile.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import yo.lib.radar.utils.Constants;

public class WeatherServiceUtils {

    public enum LocationCategory {
        CANADA("canada"),
        UNITED_STATES("usa");

        private String myValue;

        LocationCategory(String value) {
            myValue = value;
        }

        /**
         * Matching ignores case, so "USA" finds UNITED_STATES; text that matches no value gives
         * null.
         */
        public static LocationCategory fromString(String text) {
            for (LocationCategory b : LocationCategory.values()) {
                if (b.myValue.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }

        public String value() {
            return myValue;
        }
    }

    /**
     * System properties that point the radar services at another server, e.g. http://localhost:8080.
     */
    public static final String USA_SERVICE_PROPERTY = "yo.radar.usa.url";
    public static final String CANADA_SERVICE_PROPERTY = "yo.radar.canada.url";

    private static LocationCategory ourCategory = LocationCategory.UNITED_STATES;
    private static SimpleDateFormat ourDateFormat;

    /**
     * Half the Web Mercator world width in metres; the full width 40075016.69578488 used in
     * getBounds is twice this.
     */
    private static final double[] mercatorLimits = new double[]{
            -20037508.34789244,
            20037508.34789244};
    private static final String BB_SEPARATOR = ",";

    protected static float[] getBounds(int x, int y, int zoom) {
        // Example at zoom 1: the side is 20037508.35, so tile x=1, y=0 spans left 0 to right
        // 20037508.35 and bottom 0 to top 20037508.35. y counts down from the top edge.
        float mercatorTileSideSize = (float) (40075016.69578488 / Math.pow(2, zoom));

        float left = (float) (mercatorLimits[0] + mercatorTileSideSize * x);
        float right = (float) (mercatorLimits[0] + mercatorTileSideSize * (x + 1));

        float top = (float) (mercatorLimits[1] - mercatorTileSideSize * y);
        float bottom = (float) (mercatorLimits[1] - mercatorTileSideSize * (y + 1));

        return new float[]{left, right, bottom, top};
    }

    public static String buildUrlString(int x, int y, int zoom, long fromTime, long tillTime) {
        float[] rectCoordinates = getBounds(x, y, zoom);
        // Reorders the left, right, bottom, top array into left, bottom, right, top, that is min
        // x, min y, max x, max y.
        String bboxValue = Float.toString(rectCoordinates[0]) +
                BB_SEPARATOR + Float.toString(rectCoordinates[2]) +
                BB_SEPARATOR + Float.toString(rectCoordinates[1]) +
                BB_SEPARATOR + Float.toString(rectCoordinates[3]);
        String urlString;

        switch (ourCategory) {
            case UNITED_STATES:
                urlString = System.getProperty(USA_SERVICE_PROPERTY, "http://nowcoast.noaa.gov") + "/arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export?" +
                        "dpi=" + Integer.toString(Constants.TILE_DPI) +
                        "&transparent=true&format=png32" +
                        "&bbox=" + bboxValue +
                        "&bboxSR=102100&imageSR=102100" +
                        "&size=" + Integer.toString(Constants.TILE_SIZE) + "%2C" + Integer.toString(Constants.TILE_SIZE) +
                        "&layers=show%3A3&f=image" +
                        "&time=" + fromTime + "%2C" + tillTime;
                break;
            // Any category other than UNITED_STATES lands here. That can only be CANADA, set
            // through setCategory, which also creates the ourDateFormat used below.
            default:
                String urlDateString = ourDateFormat.format(new Date(fromTime));
                // Only fromTime is sent, and tillTime is unused in this branch. Colons in the
                // formatted time are percent-encoded as %3A.
                urlString = System.getProperty(CANADA_SERVICE_PROPERTY, "http://geo.weather.gc.ca") + "/geomet/?service=WMS" +
                        "&LAYERS=GDPS.ETA_RT" +
                        "&FORMAT=image%2Fpng" +
                        "&SRS=EPSG%3A900913" +
                        "&TRANSPARENT=TRUE" +
                        "&SERVICE=WMS" +
                        "&VERSION=1.1.1" +
                        "&REQUEST=GetMap" +
                        "&STYLES=" +
                        "&BBOX=" + bboxValue +
                        "&WIDTH=" + Integer.toString(Constants.TILE_SIZE) +
                        "&HEIGHT=" + Integer.toString(Constants.TILE_SIZE) +
                        "&TIME=" + urlDateString.replace(":", "%3A");
                break;
        }
        return urlString;
    }

    public static void setCategory(LocationCategory category) {
        ourCategory = category;
        if (category == LocationCategory.CANADA) {
            // Minute precision in UTC with a literal Z suffix, so any seconds in fromTime are
            // dropped.
            ourDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", new Locale("en"));
            ourDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }
}
