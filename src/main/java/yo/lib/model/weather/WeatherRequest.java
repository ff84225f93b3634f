/*
 * Describes one weather fetch: the location, the kind of data, an optional provider and station,
 * extra params and cache-bypass flags. The constructor normalizes the location id and looks the
 * location up. When the location's resolved ICAO code differs from the server-side one, the
 * constructor sends the resolved code as an "icao" param.
 */
package yo.lib.model.weather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Log2;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public class WeatherRequest {
	public static final String PROVIDER_DEFAULT = "default";
	public static final String PROVIDER_METAR = "metar";
	public static final String PROVIDER_METNO = "yrno";
	public static final String PROVIDER_OWM = "owm";
	public static final String PROVIDER_NWS = "nws";
	public static final String PROVIDER_WUNDERGROUND = "wunderground";
	public static final String PROVIDER_FORECA = "foreca";
	public static final String PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting";

	/**
	 * Lists the concrete request kinds; it leaves out the ALL wildcard.
	 */
	public static final List<String> WEATHER_REQUESTS = new ArrayList<String>(Arrays.asList(new String[]{WeatherRequest.CURRENT, WeatherRequest.FORECAST}));

	public static final String CURRENT = "current";
	public static final String FORECAST = "forecast";
	public static final String ALL = "*";
	
	public String locationId;
	public String requestId;
	public String providerId;
	public String stationId;
	public Map<String, String> params;
	public boolean ignoreLocalCache = false;
	/**
	 * HTTP cache bypass is on by default, while the local and server caches are used unless a flag
	 * is set.
	 */
	public boolean ignoreHttpCache = true;
	public boolean ignoreServerCache = false;
	public boolean background;

	public WeatherRequest(String locationId, String requestId){
		// The id is normalized before the collection lookup, so the stored id and the lookup key
		// agree.
		locationId = LocationUtil.normalizeId(locationId);
		this.locationId = locationId;
		this.requestId = requestId;
		this.providerId = null;
		this.stationId = null;
		this.params = new HashMap<String, String>();
		LocationInfo lInfo = LocationInfoCollection.geti().get(locationId);
		if(lInfo!=null){
			// With no resolved ICAO code, an error with a stack trace is logged and no param is
			// added.
			if(lInfo.getResolvedIcao()==null){
				Log2.error("icao is null for id=" + locationId + ", trace...\n" + CoreUtil.currentStackTrace());				
			}else{
				ServerLocationInfo sInfo = lInfo.getServerInfo();
				// The param is added only on a mismatch, so a matching code leaves params empty.
				if(!lInfo.getResolvedIcao().equals(sInfo.getIcao())){
					params.put("icao", lInfo.getResolvedIcao());
				}
			}
		}
	}

	@Override
	public String toString() {
		// Example: location "L", request "current" and provider "metar" give "L/current/metar";
		// the station, server-cache flag and params are appended only when set.
		String s = locationId + "/" + requestId;
		if(providerId!=null)s += "/" + providerId;
		if(stationId!=null)s += ", stationId=" + stationId;
		if(ignoreServerCache)s += ", ignoreServerCache=" + ignoreServerCache;
		String localParams = Log2.mapToString(params);
		if(localParams!=null && !"".equals(localParams))s += "\nparams...\n" + localParams;
		return s;
	}
	
}
