/*
 * Reads launch parameters from an Intent into public fields: a location id, a free-text search
 * query, a date and a time. For an ACTION_VIEW with data, the location id comes from the
 * "locationId" extra, else from a JSON "geoname_id", else from the "location_id" parameter of an
 * http /weather link. Data not parsed as JSON becomes the query unless it is a URL or an image
 * file name. locationId, date and time are reassigned on every call; query only on the ACTION_VIEW
 * path.
 */
package yo.app.activity;

import android.content.Intent;
import android.net.Uri;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.UriUtil;

public class IntentParams {
    private static final Pattern WEATHER_URL_PATTERN = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE);
    public String query;
    public String locationId;
    public Date date;
    public Date time;

    public void parse(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        JSONObject openWeatherLocation = null;
		locationId = intent.getStringExtra("locationId");
        // Data equal to the literal "error" is ignored.
        if (Intent.ACTION_VIEW.equals(action) && data != null && !CoreUtil.equalsNullSafe(data, "error")) {
			// An explicit extra wins, so the data is not searched for an id.
			if (locationId == null) {
				try {
					// For example, {"geoname_id":"123"} gives locationId "123" and leaves
					// openWeatherLocation non-null, so no query is set.
					openWeatherLocation = new JSONObject(data);
					locationId = JsonUtil.getString(openWeatherLocation, "geoname_id");
				}
				catch (JSONException e) {
					// Non-JSON data, such as a plain place name, falls through to the link check
					// and the query.
					openWeatherLocation = null;
				}

				if (locationId == null && data.indexOf("http://") != -1) {
					// check if it's yowindow link
					Uri uri = Uri.parse(data);
					Matcher matcher = WEATHER_URL_PATTERN.matcher(data);
					if (matcher.matches()) {
						locationId = uri.getQueryParameter("location_id");
					}
				}
			}

            // Any data that parsed as JSON blocks the query, even when it has no geoname_id.
            if (openWeatherLocation == null) {
                query = data;
                if (query != null) {
                    if (query.indexOf("http://") == 0 || query.indexOf("https://") == 0 || UriUtil.isImageFileName(query)) {
                        query = null;
                    }
                }
            }
        }

        // Read whatever the action is.
        date = DateUtils.parseDate(intent.getStringExtra("date"));

        time = DateUtils.parseIsoDateTime(intent.getStringExtra("time"));
    }
}
