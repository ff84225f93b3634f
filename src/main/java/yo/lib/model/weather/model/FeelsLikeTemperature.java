/*
 * Computes a feels-like temperature in Celsius from temperature, humidity and wind references
 * given at construction. validate picks the result. An explicitly provided custom value wins
 * outright. Otherwise wind chill applies at or below 10 degrees, heat index at or above 20, and
 * the plain temperature in between. Callers must run validate after the inputs change, since
 * nothing recomputes on its own.
 */
package yo.lib.model.weather.model;

import yo.lib.model.yodata.YoNumber;

public class FeelsLikeTemperature extends YoNumber {

    private static float MAX_WIND_CHILL_TEM = 10;
    private static float MIN_HEAT_INDEX_TEM = 20;

    private static float MIN_WIND_CHILL_WIND_SPEED_KPH = 4.8f;
    private static float MIN_HUMIDITY_PERCENT = 40;

    private Wind myWind;
    private YoNumber myHumidity;
    private YoNumber myTemperature;

    private YoNumber myCustomValue = new YoNumber();
    /**
     * Holds the last usable figure: the raw temperature when wind or humidity is missing,
     * otherwise the computed result; unlike value, it is not reset to NaN at the start of
     * validate.
     */
    public float safeValue = Float.NaN;

    public FeelsLikeTemperature(YoNumber temperature, YoNumber humidity, Wind wind) {
        myTemperature = temperature;
        myHumidity = humidity;
        myWind = wind;
    }

    @Override
    public void clear() {
        super.clear();
        myCustomValue.clear();
    }

    /**
     * Copies the number and the custom override, but not the input references or safeValue.
     */
    public void setContent(FeelsLikeTemperature other) {
        super.setNumber(other);
        myCustomValue.setNumber(other.myCustomValue);
    }

    public YoNumber getCustomValue() {
        return myCustomValue;
    }

    public void validate() {
        error = "notProvided";
        value = Float.NaN;

        // A custom value bypasses all computation, including its error and source.
        if (myCustomValue.isProvided()) {
            setValue(myCustomValue.getValue());
            error = myCustomValue.error;
            source = myCustomValue.source;
            return;
        }

        float dbValue;
        if (myTemperature == null || myTemperature.error != null) return;

        dbValue = myTemperature.getValue();
        // Set before the wind or humidity checks so that an early return still leaves the
        // temperature here.
        safeValue = dbValue;

        // Between 10 and 20 degrees neither branch runs, so the temperature passes through
        // unchanged.
        if (dbValue <= MAX_WIND_CHILL_TEM) {
            if (myWind == null || myWind.speed.error != null) return;
            dbValue = computeWindChill();
        }
        else if (dbValue >= MIN_HEAT_INDEX_TEM) {
            if (myHumidity == null || myHumidity.error != null) return;
            dbValue = computeHeatIndex();
        }

        setValue(dbValue);
        safeValue = dbValue;
        error = null;
    }

    private float computeWindChill() {
        float tC = myTemperature.getValue();
        float windChill;
        // Gust speed is preferred; the steady speed is used only when gusts are NaN, and the sign
        // is dropped.
        float windSpeed = myWind.gustsSpeed.getValue();
        if (Float.isNaN(windSpeed)) windSpeed = myWind.speed.getValue();
        windSpeed = Math.abs(windSpeed);

        // m/s to km/h
        float windSpeedV = windSpeed / 1000f * 3600f;
        // Speeds at or below 4.8 km/h (about 1.33 m/s) give no chill; for example, 5 m/s becomes
        // 18 km/h and takes the formula branch.
        if (tC > MAX_WIND_CHILL_TEM || windSpeedV <= MIN_WIND_CHILL_WIND_SPEED_KPH) {
            windChill = tC;
        }
        else {
            // Standard wind chill index in Celsius with wind in km/h.
            windChill = (float)(13.12 + 0.6215 * tC - 11.37 * Math.pow(windSpeedV, 0.16) + 0.3965 * tC * Math.pow(windSpeedV, 0.16));
        }
        return windChill;
    }

    private float computeHeatIndex() {
        float tC = myTemperature.getValue();
        // Humidity is stored as a fraction, so it is scaled to percent here; below 40 percent the
        // temperature is returned as is.
        float h = myHumidity.getValue()*100;
        float heatIndex;
        if (tC < MIN_HEAT_INDEX_TEM || h < MIN_HUMIDITY_PERCENT) {
            heatIndex = tC;
        }
        else if (tC < 27) {
            // Between 20 and 27 degrees a linear blend of temperature and vapour pressure is used;
            // at 25 degrees and 60 percent, cSat≈31.58, cH≈18.95 and the result ≈25.56.
            double cSat = 6.105 * Math.exp(17.27 * tC / (237.7 + tC)); // sat vapor density
            float cH = (float) (h / 100 * cSat);
            double c = tC;
            heatIndex = (float) (0.567 * c + 0.393 * cH + 3.94);
        }
        else {
            // From 27 degrees up, the Fahrenheit regression is evaluated and converted back to
            // Celsius.
            float tF = (float) (tC * 1.8 + 32);
            double hI = -42.379 + 2.04901523 * tF + 10.14333127 * h - 0.22475541 * tF * h - 6.83783 * Math.pow(10, -3) * Math.pow(tF, 2) - 5.481717 * Math.pow(10, -2) * Math.pow(h, 2) + 1.22874 * Math.pow(10, -3) * Math.pow(tF, 2) * h + 8.5282 * Math.pow(10, -4) * tF * Math.pow(h, 2) - 1.99 * Math.pow(10, -6) * Math.pow(tF, 2) * Math.pow(h, 2);
            heatIndex = (float) (((float) hI - 32) / 1.8);
        }
        return heatIndex;
    }


}
