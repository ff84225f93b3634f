/*
 * Loads weather JSON for one WeatherRequest from the server script URL. It finishes with an error
 * when the reply is null or carries a server-side error. The URL is built once, in the
 * constructor, from the request fields, the request's extra params, the cache flags, the shared
 * server params and the server version. YoServer must therefore be instantiated before any task is
 * created.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.RequestParams;
import rs.lib.RsError;
import rs.lib.json.JsonLoadTask;
import rs.lib.util.CoreUtil;

import yo.lib.model.server.YoServer;

public class WeatherLoadTask extends JsonLoadTask {
	private final WeatherRequest myRequest;

	public WeatherLoadTask (WeatherRequest request) {
		super(createUrl(request));
		myRequest = request;
	}

	@Override
	protected void doJsonComplete(Object json) {
		// An array reply is thrown as a RuntimeException instead of being reported through
		// errorFinish.
		if (json instanceof JSONArray) {
			throw new RuntimeException("JSONArray, myUrl=" + myUrl);
		}

		JSONObject obj = (JSONObject)json;
		if (obj == null) {
			String error = "json is null, " + "loadTask=" + this;
			Log2.warn("WeatherTask.onWeatherTaskFinish(), json is null", error + ", url=" + myUrl);
			RsError e = new RsError("loadError", "Update error");
			errorFinish(e);
			return;
		}

		RsError error = findServerSideError(obj);
		if (error != null) {
			errorFinish(error);
		}
		else {
			done();
		}
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	private static String createUrl(WeatherRequest request) {
		YoServer server = YoServer.geti();
		String uri = server.getServerScriptUrl() + "?";
		uri += "request=" + request.requestId;
		uri += "&location=" + request.locationId;
		if (request.providerId != null) uri += "&provider=" + request.providerId;
		if (request.stationId != null) uri += "&station=" + request.stationId;

		// Request params are copied into a new map, so the cache flags are added without changing
		// the request.
		Map<String, String> params = new HashMap<String, String>();
		params.putAll(request.params);

		if (request.ignoreServerCache) {
			params.put("force_update", "true");
		}

		if (request.ignoreHttpCache) {
			params.put("no_cache", CoreUtil.currentTimeHex());
		}

		// These pairs follow the fixed request, location, provider and station parts in HashMap
		// order, with no fixed sequence. A request param with the same key is replaced by a cache
		// flag, so force_update=false becomes true.
		for (Map.Entry<String, String> entry: params.entrySet()) {
			uri += "&" + entry.getKey() + "=" + entry.getValue();
		}

		RequestParams p = server.getParams();
		// Shared server params are appended after the request params. A key present in both
		// appears twice in the URL.
		for (Object key: p.keys()) {
			uri += "&" + key + "=" + p.get(key);
		}

		// Version 0 means unset and is left out.
		int v = YoServer.geti().version;
		if (v != 0) uri += "&version=" + v;

		// Appended as a bare flag with no value.
		if (request.background) {
			uri += "&background";
		}

		if (Log2.verbose) Log2.log("Download weather, url=" + uri);
		return uri;
	}
}
