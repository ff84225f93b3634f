/*
 * Holds the flags that SkyModel gathers between requestDelta calls and the next change dispatch,
 * together with the stage delta that triggered the latest stage-driven change.
 */
package yo.lib.stage.sky.model;

import yo.lib.stage.model.YoStageModelDelta;

public class SkyModelDelta {
	public boolean all = false;
	public YoStageModelDelta stageDelta = null;
	public boolean location = false;
	public boolean size = false;
	public boolean mist = false;
	
	
	@Override
	public String toString() {
		return "all=" + all + "\n" +
			"size=" + size + "\n" +
			"mist=" + mist + "\n" +
			"stageModelDelta...\n" + stageDelta;
	}


}
