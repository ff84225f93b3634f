/*
 * Maps the stage model's current season to a ground surface name: "snow" in winter, otherwise
 * "ground".
 */
package yo.lib.outdoor;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.model.YoStageModel;

public class GroundTypes {
	public static String getGroundType (YoStageModel stageModel) {
		String seasonId = stageModel.getDay().getSeasonId();
		if (SeasonMap.SEASON_WINTER.equals(seasonId)) return "snow";
		return "ground";
	}
}
