package yo.lib.town.man;

public class AnthropoUtil {

	/**
	 * For example, age 16 gives 1.2 and age 4 gives 0.8.
	 */
	public static float getInfantScaleForAge(float age) {
		// linear growth, 1.0 at age 12
		return 1.0f + 0.4f * (age - 12) / 8;
	}

	/**
	 * For example, age 16 gives 1.08.
	 */
	public static float getInfantHeadScaleForAge(float age) {
		// linear head growth, 1.0 at age 12
		return 1.0f + 0.16f * (age - 12) / 8;
	}

}
