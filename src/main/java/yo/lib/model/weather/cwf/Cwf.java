/*
 * String codes shared across the weather model: precipitation modes and intensities, mist types,
 * cloud covers, and the visibility and translation markers. It also holds fixed visibility
 * distances in metres. SmartVisibility compares model fields against these codes to choose a
 * distance.
 */
package yo.lib.model.weather.cwf;

public class Cwf {
    public static final String INTENSITY_UNKNOWN = "unknown";
    public static final String INTENSITY_HEAVY = "heavy";
    public static final String INTENSITY_REGULAR = "regular";
	public static final String INTENSITY_LIGHT = "light";
	public static final String PRECIP_NO = "no";
	public static final String PRECIP_RAIN = "rain";
	public static final String PRECIP_SNOW = "snow";
	public static final String PRECIP_HAIL = "hail";
    public static final String MIST_FOG = "fog";
    public static final String MIST_SMOKE = "smoke";
    public static final String MIST_HAZE = "haze";
    public static final String MIST_DUST = "dust";
    public static final String VISIBILITY_UNLIMITED = "unlimited";
    /**
     * Distance in metres that takes the place of an unlimited visibility wherever a number is
     * needed, as in interpolation and Visibility.resolveDistance.
     */
    public static final int VISIBILITY_UNLIMITED_DISTANCE = 50000;
    public static final String CLOUDS_CLEAR = "clear";
    public static final String CLOUDS_FAIR = "fair";
    public static final String CLOUDS_PARTLY_CLOUDY = "partlyCloudy";
    public static final String CLOUDS_MOSTLY_CLOUDY = "mostlyCloudy";
    public static final String CLOUDS_OVERCAST = "overcast";
    /**
     * Visibility in metres for a mostly cloudy sky; SmartVisibility also uses it as an upper bound
     * on raw distances under that cover.
     */
    public static final int DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M = 4500;
    public static final int DEFAULT_OVERCAST_VISIBILITY_M = 8000;
    /**
     * JSON key for a flag, parsed as a boolean, that SkyDescription keeps with its text.
     */
    public static final String NO_TRANSLATE = "no_translate";

    public static final String SOURCE_PWS = "pws";
}
