/*
 * Maps four known provider ids to short labels, returning null for any other id.
 */
package yo.lib.model.weather;

public final class WeatherProviderUtil {

	public static String getNameForId(String providerId) {
		return WeatherRequest.PROVIDER_METNO.equals(providerId) ? "yr.no"
				: WeatherRequest.PROVIDER_NWS.equals(providerId) ? "NWS"
				: WeatherRequest.PROVIDER_OWM.equals(providerId) ? "OWM"
				: WeatherRequest.PROVIDER_METAR.equals(providerId) ? "Metar" : null;
	}

}
