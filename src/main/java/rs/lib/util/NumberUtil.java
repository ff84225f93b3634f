package rs.lib.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Utility functions that help working with numbers.
 */
public class NumberUtil {

    /**
     * The US locale fixes the decimal separator to '.' on every device.
     */
    public static DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
    static {
        // The pattern keeps at most two decimals and drops trailing zeros, so 1.50 formats as
        // "1.5".
        decimalFormat.applyPattern("0.##");
    }

    /**
     * Truncate the decimal part of the number.
     */
    public static double truncate(double value) {
        // Rounds toward zero, so -2.7 becomes -2 and 2.7 becomes 2.
        return value < 0 ? Math.ceil(value) : Math.floor(value);
    }

    /**
     * Returns the decimal part of the number.
     */
    public static float fractionalPart(float value) {
        // The sign follows the input, so -2.25 gives -0.25.
        return value - (int) value;
    }

    public static boolean isInRange(float value, float minBound, float maxBound,
            boolean useSimpleRange) {
        // When not in simple mode, the first two arguments swap roles before the range test.
        if (!useSimpleRange) {
            // swap value and minBound
            float temp = minBound;
            minBound = value;
            value = temp;
        }
        boolean result;
        // Without wrap, the bounds are exclusive; otherwise the range wraps past the limit, as
        // with angles.
        if (minBound < value) {
            result = maxBound > minBound && maxBound < value;
        } else {
            result = maxBound > minBound || maxBound < value;
        }
        return result;
    }

    /**
     * Formats decimal number, rounded to the given count of digits after the decimal point.
     * 
     * @param digitCount
     *            Digits after decimal point.
     */
    public static String formatDecimal(float number, int digitCount) {
        String result;
        if (digitCount == 0) {
            result = "" + Math.round(number);
        } else {
            float multiplier = (float) Math.pow(10, digitCount);
            // Rounds through a power of ten; for 3.14159 with 2 digits this is 314 / 100 = 3.14.
            result = "" + Math.round(number * multiplier) / multiplier;
        }
        return result;
    }

    public static float interpolate(float inputVal, float inputMin, float inputMax, float outputMin, float outputMax)
    {
        // Both tests compare against the direction of the input range, so inputMin greater than
        // inputMax also works.
        if (inputVal < inputMin != inputMin < inputMax) {
            // Inputs past inputMax clamp to outputMax and inputs before inputMin clamp to
            // outputMin; with 5 in [0, 10] mapped to [0, 100] the result is 50.
            if (inputVal > inputMax != inputMin < inputMax) {
                // Linearly interpolate to a value
                inputVal = outputMin + (outputMax - outputMin) *
                        (inputVal - inputMin) / (inputMax - inputMin);
            } else {
                inputVal = outputMax;
            }
        } else {
            inputVal = outputMin;
        }

        return inputVal;
    }

    // Below midVal interpolates over [minVal, midVal], otherwise over [maxVal, midVal2] with reversed output.
    public static float interpolatePiecewise(float value, float minVal, float midVal, float maxVal, float midVal2, float outputMin, float outputMax) {
        float result;
        if (value < midVal) {
            result = interpolate(value, minVal, midVal, outputMin, outputMax);
        } else {
            result = interpolate(value, maxVal, midVal2,  outputMax, outputMin);
        }
      return result;
    }
}
