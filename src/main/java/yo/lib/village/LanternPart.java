/*
 * Shades a village lantern's "body_mc" with the "ground" transform at distance 200 and shows
 * "light_mc" only when it is dark for humans, tinting it with the "light" transform then. It
 * refreshes on attach and on full or light changes; both children must exist.
 */
package yo.lib.village;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class LanternPart extends LandscapePart {

	public LanternPart (String landscapePartId) {
		super(landscapePartId);
	}

	@Override
	protected void doAttach () {
		updateLight();
	}

	@Override
	protected void doDetach () {
		// nothing to do here
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateLight();
		}
	}

	private void updateLight () {
		boolean isDark = stageModel.light.isDarkForHuman();
		DisplayObjectContainer c = getContentContainer();
		DisplayObject body = c.getChildByName("body_mc");
		DisplayObject light = c.getChildByName("light_mc");
		setDistanceColorTransform(body, 200, "ground");
		light.setVisible(isDark);
		if (isDark) {
			setDistanceColorTransform(light, 200, "light");
		}
	}
}
