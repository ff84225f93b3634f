/*
 * Room type converters that store JSONObject, RsError and Date fields as strings and rebuild them
 * on read. Each pair is symmetric: null or empty maps to null in both directions. Errors
 * round-trip through a JSON object with "id" and "message" keys, and dates round-trip through ISO
 * date-time text.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.TypeConverter;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;

public class EntityTypeConverter {

    private static final String KEY_ID = "id";
    private static final String KEY_MESSAGE = "message";

    @SuppressWarnings("unused")
    @TypeConverter
    public static JSONObject jsonFromString(String jsonAsString) {
        // Malformed JSON is logged and replaced with an empty object rather than null, so readers
        // still get a usable JSONObject.
        if (TextUtils.isEmpty(jsonAsString)) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(jsonAsString);
        } catch (JSONException e) {
            e.printStackTrace();
            CoreUtil.logException(e);
            json = new JSONObject();
        }
        return json;
    }

    @SuppressWarnings("unused")
    @TypeConverter
    public static String jsonToString(JSONObject json) {
        if (json == null) {
            return null;
        }
        return json.toString();
    }

    @SuppressWarnings("unused")
    @Nullable
    @TypeConverter
    public static RsError fromString(String errorAsString) {
        // Both keys must be present. A missing key or unparsable text yields null instead of an
        // error.
        if (TextUtils.isEmpty(errorAsString)) return null;
        try {
            JSONObject errorAsJson = new JSONObject(errorAsString);
            String id = errorAsJson.getString(KEY_ID);
            String message = errorAsJson.getString(KEY_MESSAGE);
            return new RsError(id, message);
        } catch (JSONException je) {
            // Do nothing
        }
        return null;
    }

    @SuppressWarnings("unused")
    @Nullable
    @TypeConverter
    public static String errorToString(RsError error) {
        if (error == null) return null;
        // Writes the same two keys that fromString requires when reading.
        HashMap<String, String> map = new HashMap<>();
        map.put(KEY_ID, error.getId());
        map.put(KEY_MESSAGE, error.getMessage());
        return new JSONObject(map).toString();
    }

    @SuppressWarnings("unused")
    @Nullable
    @TypeConverter
    public static Date downloadTimeFromString(String value) {
        Date date = DateUtils.parseIsoDateTime(value);
        if (date == null) return null;
        Date now = DateUtils.now();
        long dateTime = date.getTime();
        long nowTime = now.getTime();
        // A stored time later than now is replaced with the current time, so later age
        // calculations never see a future download. The logged delta is negative.
        if (dateTime > nowTime) {
            // Download time in the future is replaced with the current time
            long timeDiffSec = (nowTime - dateTime) / 1000;
            Log2.warn("WeatherCacheNodeAccess, downloadTime is in the future, delta = " + timeDiffSec + "s");
            return new Date();
        }

        return date;
    }

    @SuppressWarnings("unused")
    @Nullable
    @TypeConverter
    public static String downloadTimeToString(Date date) {
        return DateUtils.formatIsoDateTimeZone(date, Float.NaN);
    }

}
