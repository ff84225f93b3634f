/*
 * Gives landscape code access to the stage's classic sky and stage model.
 */
package yo.lib.stage.landscape;

import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.ClassicSky;

public interface ILandscapeHost {
	public ClassicSky getClassicSky();
	public YoStageModel getStageModel();
}
