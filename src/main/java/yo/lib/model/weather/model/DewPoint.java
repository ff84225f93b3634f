/*
 * Derives a dew point from a temperature and a humidity supplied at construction. Nothing is
 * computed until validate runs.
 */
package yo.lib.model.weather.model;

import yo.lib.model.yodata.YoNumber;

public class DewPoint extends YoNumber {
    private YoNumber myHumidity;
    private YoNumber myTemperature;

    public DewPoint(YoNumber temperature, YoNumber humidity) {
        myTemperature = temperature;
        myHumidity = humidity;
    }

    public void validate() {
        // Starts as an error so that a missing or failed input leaves this value unprovided.
        error = "notProvided";
        if (myTemperature == null || myTemperature.error != null) return;
        if (myHumidity == null || myHumidity.error != null) return;

        float t = myTemperature.getValue();
        float h = myHumidity.getValue();
        float a = 17.271f;
        float b = 237.7f;
        // Magnus-type formula with humidity as a fraction; for t=20 and h=0.5,
        // alpha≈1.340-0.693=0.647 and the dew point ≈237.7*0.647/(17.271-0.647)≈9.26.
        float alpha = (float)(a * t / (b + t) + Math.log(h));
        float dewPoint = b * alpha / (a - alpha);
        setValue(dewPoint);
        error = null;
        source = myTemperature.source;
    }
}
