package rs.lib.util;

import java.util.Date;
import java.util.List;

import rs.lib.Log2;
import rs.lib.Range;

public class RandomUtil {

    /**
	 * Returns random number that depends on now() and has the following
	 * properties: 1) it always has the same value for the same period of the day
	 * 2) the interval between new values is set in minutes
	 */
	public static float getMinuteIntervalSeed2(Date now, float minuteInterval) {
		// Only the millisecond within the UTC day is used; a 30-minute interval gives steps of
		// 1/48 and a top value of 47/48.
		float seed = (float) (Math.floor(now.getTime() % 86400000L / 60000.0F / minuteInterval) / (1440.0F / minuteInterval));
		// Values outside [0, 1] are only logged, not clamped.
		if (seed < 0 || seed > 1) {
		    Log2.severe("getMinuteIntervalSeed(), unexpected seed value, seed = " + seed);
		}
		return seed;
	}

	public static float randomInRange(Range range) {
		return randomInRange(range, Float.NaN);
	}

	public static float randomInRange(Range range, float seed) {
		return randomInRange(range.getMin(), range.getMax(), seed);
	}

	public static float randomInRange(float min, float max) {
		return randomInRange(min, max, Float.NaN);
	}

	/**
	 * Return random number in given range
	 */
	public static float randomInRange(float min, float max, float seed) {
	    // NaN stands for "no seed", and a fresh Math.random() value is used instead.
	    if (Float.isNaN(seed)) {
	        seed = (float) Math.random();
        }
		float range = max - min;
		float result = min + range * seed;
		return result;
	}

	public static float randomFloat(float min, float max) {
		return randomInRange(min, max);
	}

	public static float rnd(float min, float max) {
		return randomInRange(min, max);
	}

	public static int randomInt(int min, int max) {
		return randomInt(min, max, Float.NaN);
	}
	
	/**
	 * Return random number in range. min and max are both included.
	 */
	public static int randomInt(int min, int max, float seed) {
		// Adding 1 to max before flooring makes max reachable; a seed of 0.999 with range 1..3
		// gives 3.
		return (int) Math.floor(randomInRange(min, max + 1, seed));
	}

	public static long randomLong(Range range) {
		return randomLong((long) range.getMin(), (long) range.getMax());
	}
	
	public static int randomLong(long min, long max) {
	    return randomLong(min, max, Float.NaN);
	}
	
	/**
	 * Like randomInt but takes long values
	 */
	public static int randomLong(long min, long max, float seed) {
		// The result is narrowed to int, so values past the int range do not fit.
		return (int) Math.floor(randomInRange(min, max + 1, seed));
	}

	/**
	 * Picks random element from array
	 */
	public static Object randomElement(Object[] array) {
		return array[randomIndex(array)];
	}

	/**
	 * Picks random element from string array
	 */
	public static String randomString(String[] array) {
		return array[randomIndex((Object[]) array)];
	}

	/**
	 * Return random index of the elements in the given array.
	 */
	public static int randomIndex(Object[] array) {
		// An empty array gives index 0 and the element read then throws.
		return (int) Math.floor(Math.random() * array.length);
	}

	/**
	 * Picks random element from int array
	 */
	public static int randomElement(int[] array) {
		return array[randomIndex(array)];
	}

	/**
	 * Return random index of the elements in the given array.
	 */
	public static int randomIndex(int[] array) {
		return (int) Math.floor(Math.random() * array.length);
	}

	public static String randomIndex(String[] array) {
		return array[randomIndex2(array)];
	}

	/**
	 * Return random index of the elements in the given array.
	 */
	public static int randomIndex2(String[] array) {
		return (int) Math.floor(Math.random() * array.length);
	}

    public static int randomWeightedIndex(float[] weights) {
        return randomWeightedIndex(weights, Float.NaN);
    }

	/**
	 * Pick random index from weighted array
	 * 
	 * @param weights
	 *            array of floats, where values are weights
	 */
	public static int randomWeightedIndex(float[] weights, float weightSum) {
		// Pass a precomputed sum to skip the summing loop.
		if (Float.isNaN(weightSum)) {
	        // compute weight sum
	        weightSum = 0;
	        for (float weight : weights) {
	            weightSum += weight;
	        }
		}

		float r = (float) (Math.random() * weightSum);
		int len = weights.length;
		for (int i = 0; i < len; i++) {
			r -= weights[i];
			// Using <= lets r equal to 0 select the first entry.
			if (r <= 0) {
				return i;
			}
		}

		// Covers float rounding where r stays just above 0 after the last subtraction.
		return len - 1;
	}

	/**
     * Pick random weighted item.
     */
    public static Object randomWeightedItem(List<WeightedItem> weightedItems) {
        return randomWeightedItem(weightedItems, Float.NaN);
    }

	/**
	 * Pick random weighted item (assuming all weights are positive).
	 */
	public static Object randomWeightedItem(List<WeightedItem> weightedItems, float weightSum) {
        if (Float.isNaN(weightSum)) {
            // compute weight sum
            weightSum = 0;
            int len = weightedItems.size();
            for (int i = 0; i < len; ++i) {
                WeightedItem item = weightedItems.get(i);
                weightSum += item.weight;
            }
        }

        float r = (float) (Math.random() * weightSum);
        int len = weightedItems.size();
        for (int i = 0; i < len; ++i) {
            WeightedItem item = weightedItems.get(i);
            r -= item.weight;
            if (r <= 0) {
                // A new object is produced on each pick rather than reusing a stored one.
                return item.item.produce();
            }
        }

        // Returned only for an empty list or when rounding leaves r above 0.
        return null;
    }

}
