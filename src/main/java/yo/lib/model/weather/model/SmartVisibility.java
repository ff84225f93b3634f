/*
 * Visibility that resolves its own value on validate. It uses an interpolated value first, then
 * the raw reported value, then an estimate from the shared sky. The estimate comes from
 * precipitation intensity, then mist type, then cloud cover. With nothing to estimate from, the
 * result is unlimited. The sky reference is shared and only read.
 */
package yo.lib.model.weather.model;

import yo.lib.model.weather.cwf.Cwf;

public class SmartVisibility extends Visibility {
    /**
     * Distance in metres used for a mist type other than fog or haze.
     */
    private static float DEFAULT_EXPLICIT_MIST_VISIBILITY_M = 2000;

    private WeatherSky mySky;

    public Visibility raw = new Visibility();
    /**
     * Filled by interpolate; when provided it takes precedence over raw in validate.
     */
    public Visibility myInterpolated;

    public SmartVisibility(WeatherSky sky) {
        super();
        raw.clear();
        myInterpolated = new Visibility();
        myInterpolated.clear();

        mySky = sky;
    }

    @Override
    public void clear() {
        super.clear();
        raw.clear();
        myInterpolated.clear();
    }

    public void set(SmartVisibility other) {
        super.set(other);
        myInterpolated.set(other.myInterpolated);
        raw.set(other.raw);
    }

    /**
     * Resolves this value in priority order, overwriting whatever it held before.
     */
    public void validate() {
        if (myInterpolated.isProvided())
            set(myInterpolated);
        else if (raw.isProvided()) {
            // Under a mostly cloudy sky the raw distance is capped at 4500 m, or set to it when
            // NaN; for example, a raw 10000 becomes 4500.
            String clouds = mySky.clouds.getValue();
            if (Cwf.CLOUDS_MOSTLY_CLOUDY.equals(clouds)) {
                float distance = raw.getDistance();
                if (!Float.isNaN(distance))
                    distance = Math.min(distance, Cwf.DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M);
                else
                    distance = Cwf.DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M;
                setDistance(distance);
            } else set(raw);
        }
        else {
            // A NaN estimate means no cue was found, so visibility becomes unlimited.
            float autoVisibility = autoVisibility();
            if (Float.isNaN(autoVisibility)) setUnlimited(true);
            else setDistance(autoVisibility);
        }
    }

    /**
     * Blends this object's current distance with another's by fraction, treating unlimited as
     * 50000 m; for example, 10000 and unlimited at 0.5 give 30000. When both are unlimited the
     * interpolated value becomes unlimited and validate is not called.
     */
    public void interpolate(SmartVisibility visibility, float fraction) {
        float thisDistance = this.getDistance();
        float vDistance = visibility.getDistance();
        if (this.isUnlimited() && visibility.isUnlimited()) myInterpolated.setUnlimited(true);
        else {
            if (this.isUnlimited()) thisDistance = Cwf.VISIBILITY_UNLIMITED_DISTANCE;
            if (visibility.isUnlimited()) vDistance = Cwf.VISIBILITY_UNLIMITED_DISTANCE;
            // Linear blend: a fraction of 0 keeps this distance and 1 takes the other's.
            float distance = thisDistance + (vDistance - thisDistance) * fraction;
            myInterpolated.setDistance(distance);
            validate();
        }
    }

    /**
     * Returns NaN when the sky is missing or in error, or when no cue matches.
     */
    private float autoVisibility() {
        float visibility = Float.NaN;
        if (mySky != null && mySky.error == null) {
            Float v = findPrecipitationVisibility();
            if (!Float.isNaN(v)) visibility = v;
            else {
                v = findExplicitMistVisibility();
                if (!Float.isNaN(v)) visibility = v;
                else {
                    String clouds = mySky.clouds.getValue();
                    if (Cwf.CLOUDS_MOSTLY_CLOUDY.equals(clouds))
                        visibility = Cwf.DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M;
                    else if (Cwf.CLOUDS_OVERCAST.equals(clouds)) visibility = Cwf.DEFAULT_OVERCAST_VISIBILITY_M;
                }
            }
        }
        return visibility;
    }

    /**
     * Light precipitation gives 8000 m, regular 4000 m and heavy 1000 m; any other intensity gives
     * NaN.
     */
    private float findPrecipitationVisibility() {
        float v = Float.NaN;
        Precipitation precipitation = mySky.precipitation;
        String mode = precipitation.mode;
        // A null mode also passes this check, so intensity alone decides.
        if (!Cwf.PRECIP_NO.equals(mode)) {
            String intensity = precipitation.intensity;
            if (Cwf.INTENSITY_LIGHT.equals(intensity)) v = 8000;
            else if (Cwf.INTENSITY_REGULAR.equals(intensity)) v = 4000;
            else if (Cwf.INTENSITY_HEAVY.equals(intensity)) {
                v = Cwf.PRECIP_RAIN.equals(mode) ? 1000 : 1000;
            }
        }
        return v;
    }

    /**
     * Fog gives 500 m; haze and any other non-null type give 2000 m.
     */
    private float findExplicitMistVisibility() {
        String type = mySky.mist.type;
        if (type == null) return Float.NaN;

        if (Cwf.MIST_FOG.equals(type)) return 500;

        if (type == Cwf.MIST_HAZE) return 2000;

        return DEFAULT_EXPLICIT_MIST_VISIBILITY_M;
    }

}
