/*
 * Shows a single weather icon as a sprite whose texture is chosen by an integer frame index, with
 * an optional precipitation-cloud sprite and a dimmed alpha when the chance of precipitation is
 * low. The integer constants serve as both texture-array indices and keys into a static name
 * table. selectWeather asks the app's WeatherIconPicker for an index, passes it to select, and
 * then feeds in the precipitation probability. select creates both sprites lazily and reuses them
 * afterwards; updateRainAlpha sets the alpha from the stored chance. The static helpers sort an
 * index into rain or snow and grade its intensity.
 */
package yo.lib.ui.weather;

import rs.lib.render.ImageSprite;
import rs.lib.render.TextureRegion;
import rs.lib.ui2.Container;

import yo.lib.YoApp;
import yo.lib.model.weather.model.Weather;

public class WeatherIcon extends Container {

	public static final float HORIZONTAL_PADDING = 4;

	// running counter used to assign consecutive frame indices below
	private static int INDEX = 0;

	/**
	 * Static initializers run in textual order, so CLEAR gets 0 and each later constant gets one
	 * more, up to BOUNDS at 25. INDEX then holds 26.
	 */
	public static final int CLEAR = INDEX++;
	public static final int FAIR = INDEX++;
	public static final int PARTLY_CLOUDY = INDEX++;
	public static final int MOSTLY_CLOUDY = INDEX++;

	public static final int CLEAR_NIGHT = INDEX++;
	public static final int FAIR_NIGHT = INDEX++;
	public static final int PARTLY_CLOUDY_NIGHT = INDEX++;
	public static final int MOSTLY_CLOUDY_NIGHT = INDEX++;
	public static final int OVERCAST = INDEX++;
	public static final int LIGHT_RAIN = INDEX++;
	public static final int RAIN = INDEX++;
	public static final int HEAVY_RAIN = INDEX++;
	public static final int LIGHT_SNOW = INDEX++;
	public static final int SNOW = INDEX++;
	public static final int HEAVY_SNOW = INDEX++;
	public static final int THUNDERSTORM = INDEX++;
	public static final int UNSUPPORTED = INDEX++;
	public static final int DUST = INDEX++;

	public static final int FOG = INDEX++;
	public static final int HAZE = INDEX++;
	public static final int SMOKE = INDEX++;
	public static final int THICK_MIST = INDEX++;

	public static final int PRECIPITATION_CLOUD = INDEX++;
	public static final int THUNDERSTORM_CLOUD = INDEX++;

	public static final int LOCK = INDEX++;
	public static final int BOUNDS = INDEX++;

	/**
	 * Holds one name per constant, indexed by that constant's value.
	 */
	private static String ourNames[];
	/**
	 * Indexed by the constants above. Any index passed to select needs an entry here, and so do
	 * PRECIPITATION_CLOUD and THUNDERSTORM_CLOUD once rain, snow or thunderstorm is shown.
	 */
	private TextureRegion[] myTextures;


	/**
	 * -1 means no frame has been selected yet. copyFrom reads this field from another icon.
	 */
	public int frameIndex = -1;
	/**
	 * NaN stands for an unknown chance, which updateRainAlpha treats as full opacity.
	 */
	private float myPrecipitationChance = Float.NaN;

	/**
	 * This block follows every constant, so INDEX is already 26 here and the array has exactly one
	 * slot per constant.
	 */
	static
	{
		String[] a = new String[INDEX];
		a[CLEAR] = "clear";
		a[FAIR] = "fair";
		a[PARTLY_CLOUDY] = "partlyCloudy";
		a[MOSTLY_CLOUDY] = "mostlyCloudy";
		a[CLEAR_NIGHT] = "clear_night";
		a[FAIR_NIGHT] = "fair_night";
		a[PARTLY_CLOUDY_NIGHT] = "partlyCloudy_night";
		a[MOSTLY_CLOUDY_NIGHT] = "mostlyCloudy_night";
		a[OVERCAST] = "cloudy";
		a[LIGHT_RAIN] = "lightRain";
		a[RAIN] = "rain";
		a[HEAVY_RAIN] = "heavyRain";
		a[LIGHT_SNOW] = "lightSnow";
		a[SNOW] = "snow";
		a[HEAVY_SNOW] = "heavySnow";
		a[THUNDERSTORM] = "thunderstorm";
		a[UNSUPPORTED] = "unsupported";
		a[DUST] = "dust";
		a[FOG] = "fog";
		a[HAZE] = "haze";
		a[SMOKE] = "smoke";
		a[THICK_MIST] = "thickMist";
		a[PRECIPITATION_CLOUD] = "precipitationCloud";
		a[THUNDERSTORM_CLOUD] = "thunderCloud";
		a[LOCK] = "lock";
		a[BOUNDS] = "bounds";

		ourNames = a;
	}


	private ImageSprite myImage = null;
	private ImageSprite myPrecipitationCloud = null;

	public WeatherIcon(TextureRegion[] textures) {
		myTextures = textures;
	}

	public void selectWeather (Weather weather, boolean isNight) {
		int i = YoApp.getInstance().getWeatherIconPicker().pickForDayTime(weather, isNight);
		select(i);
		// Without precipitation data the chance becomes NaN, which gives full opacity.
		float v = weather.sky.precipitation.have() ? weather.sky.precipitation.probability : Float.NaN;
		setPrecipitationChance(v);
	}

	private void select(int i) {
		// UNSUPPORTED and -1 hide the whole container and leave frameIndex and the sprites as they
		// were.
		boolean visible = i!=UNSUPPORTED && i!=-1;
		setVisible(visible);
		if (visible) {
			// Reselecting the current frame changes nothing apart from the visibility set above.
			if (frameIndex == i) return;
			frameIndex = i;
			TextureRegion texture = myTextures[i];
			if (myImage == null) {
				myImage = new ImageSprite(texture);
				myImage.filtering = 1;
				addChild(myImage);
			}
			else {
				myImage.setTexture(texture);
			}
			// Resets alpha for frames that skip updateRainAlpha below. A later
			// setPrecipitationChance can still dim this sprite.
			myImage.setAlpha(1);



			if (isPrecipitation(i) || i == WeatherIcon.THUNDERSTORM) {
				if (myPrecipitationCloud == null) {
					TextureRegion cloudTexture = myTextures[PRECIPITATION_CLOUD];
					myPrecipitationCloud = new ImageSprite(cloudTexture);
					myPrecipitationCloud.filtering = 1;
					addChild(myPrecipitationCloud);
				}
				int ci = PRECIPITATION_CLOUD;
				// A thunderstorm swaps in the thunder-cloud texture on the same sprite. Rain and
				// snow use the plain precipitation cloud.
				if(i == WeatherIcon.THUNDERSTORM) ci = THUNDERSTORM_CLOUD;
				myPrecipitationCloud.setTexture(myTextures[ci]);
				myPrecipitationCloud.setVisible(true);
				updateRainAlpha();
			}
			else {
				if (myPrecipitationCloud != null) {
					myPrecipitationCloud.setVisible(false);
				}
			}
			// The size comes only from the main image, so the cloud sprite does not widen the
			// icon.
			setSize(myImage.getWidth(), myImage.getHeight());

		}
	}

	public void setPrecipitationChance(float value) {
		// NaN never equals itself, so setting NaN always reruns updateRainAlpha.
		if(myPrecipitationChance == value)return;
		myPrecipitationChance = value;
		updateRainAlpha();
	}

	public float getPrecipitationChance() {
		return myPrecipitationChance;
	}

	private void updateRainAlpha() {
		float a = 1;
		// A known chance of 0.25 or less dims the icon: 0.2 gives alpha 0.6, while 0.3 or NaN
		// gives 1. The same alpha goes to both sprites, whatever the current frame is.
		if(!Float.isNaN(myPrecipitationChance) && myPrecipitationChance <= 0.25) {
			a = 0.6f;
		}
		if(myImage != null) myImage.setAlpha(a);
		if(myPrecipitationCloud != null) myPrecipitationCloud.setAlpha(a);
	}

	public void copyFrom(WeatherIcon weatherSign) {
		// Copies only the frame. The precipitation chance is not copied, and a source with
		// frameIndex -1 hides this icon.
		select(weatherSign.frameIndex);
	}

	public static int getImportanceIndex(int index) {
		// Rain ranks 5, snow 4 and everything else 0.
		return isRain(index) ? 5: (isSnow(index) ? 4:0);
	}

	public static int getIntensityIndex(int index) {
		// LIGHT_* maps to 0, plain RAIN or SNOW to 1, HEAVY_* to 2, and every other index to -1.
		return index == LIGHT_RAIN || index == LIGHT_SNOW ? 0:
				(index == RAIN || index == SNOW ? 1: (index == HEAVY_RAIN || index == HEAVY_SNOW) ? 2:-1);
	}

	public static boolean isRain(int index) {
		return index == RAIN || index == LIGHT_RAIN || index == HEAVY_RAIN;
	}

	public static boolean isSnow(int index) {
		return index == SNOW ||  index == LIGHT_SNOW || index == HEAVY_SNOW;
	}

	public static boolean isPrecipitation(int index) {
		return isRain(index) || isSnow(index);
	}

	public static String getName (int index) {
		// The index must be in 0..25, otherwise the array access throws.
		return ourNames[index];
	}

	public static String[] getNames() {
		// Returns the shared static array itself, so writes to it change getName results.
		return ourNames;
	}
}
