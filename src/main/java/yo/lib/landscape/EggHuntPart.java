/*
 * Places one egg-hunt egg, the model's egg 4, into the landscape on attach, as a child of the
 * rightWaterStones_mc clip so that it is drawn with those stones.
 */
package yo.lib.landscape;

import rs.lib.render.DisplayObjectContainer;

import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {

	public EggHuntPart() {
	}

	@Override
	protected void doAttach() {
		Landscape landscape = getLandscape();
		EggHuntModel eggHuntModel = stageModel.eggHuntModel;
		float scale = getVectorScale();
		DisplayObjectContainer container = (DisplayObjectContainer)getContentContainer();
		// The content must hold this child; the egg is positioned in its coordinates at 322,
		// 865.95 and scaled to 0.95 of the vector scale.
		container = (DisplayObjectContainer)container.getChildByName("rightWaterStones_mc");
		Egg egg = eggHuntModel.getEgg(4);
		EggActor eggActor = new EggActor(egg, landscape);
		eggActor.setLandscapeVectorCoordinates(container, 322, 865.95f);
		eggActor.setScale(0.95f * scale);
		eggActor.distance = 200;
		container.addChild(eggActor);
	}

	@Override
	protected void doDetach() {
	}

}
