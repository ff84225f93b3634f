/*
 * Tints a distant tower for its parallax distance and shows its window lights only when the stage
 * is dark for humans. It refreshes on attach and on light or full stage changes.
 */
package yo.lib.building;

import rs.lib.render.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class TowerPart extends LandscapePart {

	public TowerPart(String symbolId) {
		super(symbolId);
		
		setParallaxDistance(1500f);
	}

	@Override
	protected void doAttach() {
		updateBodyLights();
	}

	@Override
	protected void doDetach() {
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta dm) {
		if (dm.all || dm.light) {
			updateBodyLights();
		}
	}

	private void updateBodyLights () {
		boolean darkForHuman = stageModel.light.isDarkForHuman();
		
		DisplayObject lights = getContentContainer().getChildByName("lights_mc");
		// The body and the optional snow use the 1500 distance; the lights, when visible, use a
		// nearer 200 distance with the light kind.
		setDistanceColorTransform(getContentContainer().getChildByName("body_mc"), 1500f);

		DisplayObject snow = getContentContainer().getChildByName("snow_mc");
		if (snow != null) {
			setDistanceColorTransform(snow, 1500f, "snow");
		}
		
		lights.setVisible(darkForHuman);
		if (darkForHuman ) {
			setDistanceColorTransform(lights, 200f, "light");
		}
	}	
	
}
