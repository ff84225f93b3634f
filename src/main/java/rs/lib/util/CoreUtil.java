/*
 * Standalone static helpers for null-safe equality, lenient number parsing, stack-trace text,
 * stream reading, great-circle distance, power-of-two rounding and debug-only assertions. The
 * methods share no state except the Log2.debug flag. When that flag is set, logException,
 * assertNotNull and assertTrue throw RuntimeException; otherwise they do nothing, so release
 * builds continue past a failed check.
 */
package rs.lib.util;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import rs.lib.Log2;

/**
 * Misc core helper functions.
 */
public class CoreUtil {

    public static String currentTimeHex() {
        long timestamp = System.currentTimeMillis();
        return Long.toHexString(timestamp);
    }

    public static boolean equalsNullSafe(Object first, Object second) {
        // Two nulls count as equal; one null against a non-null is unequal; otherwise
        // first.equals(second) decides.
        return first == null ? (second == null) : (second != null && first.equals(second));
    }

    public static boolean equals(Object first, Object second) {
        return equalsNullSafe(first, second);
    }

    public static boolean isEqual(String first, String second) {
        return equalsNullSafe(first, second);
    }

    public static int compareFloats(float first, float second) {
        return first < second ? -1 : first > second ? 1 : 0;
    }

    public static float parseFloatOrNaN(String value) {
        // NaN is the result for null input and for text that Float.parseFloat rejects, so callers
        // test with Float.isNaN.
        float result = Float.NaN;
        if (value != null) {
            try {
                result = Float.parseFloat(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public static int parseIntOrZero(String value) {
        int result = 0;
        // Null, empty and unparsable text all give 0, so a parsed "0" cannot be told apart from
        // bad input.
        if (value != null && !"".equals(value)) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public static String currentStackTrace() {
        // The exception is created only to capture the caller's stack; it is never thrown.
        Throwable exception = new Exception();
        return stackTraceToString(exception);
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    public static String readStreamAsString(InputStream is) {
        String result = null;
        try {
            // available() only sizes the read buffer; reading continues until the end of the
            // stream.
            int ba = is.available();
            // The 4096 floor keeps the buffer usable when available() reports 0.
            byte[] buffer = new byte[Math.max(ba, 4096)];
            ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are decoded as UTF-8; on IOException the trace is printed and null is
            // returned.
            result = new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Calculates distance in meters.
     */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        int radius = 6371; // kilometers
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        // Haversine term: for two points one degree of latitude apart on the equator, the angle is
        // pi/180 and 6371 km times it is about 111.19 km, so 111195 m is returned.
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon/2) * Math.sin(dLon/2);

        double distanceKm = radius * (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)));

        // convert to meters
        return distanceKm * 1000;
    }

    public static int previousPowerOfTwo(int n) {
        int result;
        if (n <= 0) {
            result = 1;
        } else {
            // Largest power of two not above n, e.g. n=100 gives log2 6.64, floor 6, result 64;
            // zero and negatives give 1.
            result = (int)Math.pow(2, Math.floor(Math.log(n) / Math.log(2)));
        }
        return result;
    }

    public static void logException(Exception e) {
        // Outside debug builds the exception is dropped silently.
        if (Log2.debug) {
            throw new RuntimeException(e);
        }
    }
    
    public static void assertNotNull(Object value, String errorMessage) {
        if (value == null && Log2.debug) {
            throw new RuntimeException(errorMessage);
        }
    }
    
    public static void assertTrue(boolean condition, String errorMessage) {
        if (!condition && Log2.debug) {
            throw new RuntimeException(errorMessage);
        }
    }

    public static boolean containsString(@NonNull String[] strings, @NonNull String string) {
        boolean result = false;
        // Each element is compared with equals, so a null element throws NullPointerException.
        if (strings.length != 0) {
            for (String each : strings) {
                if (each.equals(string)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
