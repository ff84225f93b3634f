/*
 * Turns one ARGB color into an HSV acceptance window, a min and a max per channel, whose hue and
 * saturation widths depend on how saturated the color is. setPixel recomputes the window. The
 * getters return the arrays directly and give null before the first setPixel.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Color;

import java.util.Arrays;

import rs.lib.Log2;

public class HsvThresholds {
    private final float hueTolerance = 10;
    private final float sensitivityScale;

    private final float lowSatLimit = 0.07f;
    private final float midSatLimit = 0.2f;
    private final float highSatLimit = 0.85f;

    private final float fullValue = 1f;

    private final float zeroValue = 0f;
    private final float fullSat = 1f;

    private final float zeroSat = 0f;
    private final float hueMax = 360;
    private final float hueMin = 0;

    private float hueSpan;
    private float satSpan;
    private float valueSpan;

    private float[] minHsv;
    private float[] maxHsv;

    public HsvThresholds(int sensitivity) {
        // For example, sensitivity 50 gives a scale of 0.5 and a valueSpan of 0.25.
        this.sensitivityScale = (float) sensitivity / 100;
        this.hueSpan = 50;
        float valueFloor = 0;   // minimum of valueSpan
        this.valueSpan = valueFloor + 0.50f * this.sensitivityScale;
        this.satSpan = 0.20f;
    }

    public void setPixel(int color) {
        computeThresholds(color);
    }

    private void computeThresholds(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float h = hsv[0];
        float s = hsv[1];
        float v = hsv[2];
        float sensitivity = this.sensitivityScale;
        float hueSpan = 20;
        float satSpan = 0.20f;
        float satMin = Float.NaN;
        float satMax = Float.NaN;

        Log2.log("pixel h=" + h + ", s=" + s + ", v=" + v);

        if (s < midSatLimit + 0.10f) {
            hueSpan = 20;
        }

        // Later checks override earlier ones, so the lowest matching saturation tier wins: below
        // 0.06 any hue is accepted; below 0.2 the window is hue ±40 and saturation ±0.05;
        // otherwise it is hue ±20 and saturation ±0.2.
        if (s < midSatLimit) {
            hueSpan = 40;
            satSpan = 0.05f;
        }

        if (s < 0.06) {
            hueSpan = 360;
            satSpan = 0.06f;
            satMin = zeroSat;
        }

        // NaN marks a bound that no tier set; only the near-gray tier fixes satMin, at 0.
        if (Float.isNaN(satMin)) {
            satMin = s - satSpan;
        }

        if (Float.isNaN(satMax)) {
            satMax = s + satSpan;
        }

        // Fresh arrays are made on each call, so arrays handed out earlier keep their old values.
        // Hue is clamped to 0..360 without wrapping. For example, h 200, s 0.5, v 0.8 gives (180,
        // 0.3, 0.65) to (220, 0.7, 0.95), while h 10 at that saturation gives hue 0 to 30.
        minHsv = new float[3];
        minHsv[0] = Math.max(hueMin, h - hueSpan);
        minHsv[1] = Math.max(zeroSat, satMin);
        minHsv[2] = Math.max(zeroValue, v - 0.15f);

        maxHsv = new float[3];
        maxHsv[0] = Math.min(hueMax, h + hueSpan);
        maxHsv[1] = Math.min(fullSat, satMax);
        maxHsv[2] = Math.min(fullValue, v + 0.15f);

        Log2.log("myMinHsv=" + Arrays.toString(this.minHsv));
        Log2.log("myMaxHsv=" + Arrays.toString(this.maxHsv));
    }

    public float[] getMinHsv() {
        return minHsv;
    }

    public float[] getMaxHsv() {
        return maxHsv;
    }
}
