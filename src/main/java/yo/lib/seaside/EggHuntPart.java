/*
 * On attach, places egg 2 from the stage's egg hunt model as an actor in the front land's ground
 * container at vector coordinates (503.7, 891.35), scaled to 0.65 of the vector scale, at distance
 * 200.
 */
package yo.lib.seaside;

import rs.lib.render.DisplayObjectContainer;
import rs.lib.ui3.DisplayUtil;
import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {

	@Override
	protected void doDetach() {
	}

	@Override
	protected void doAttach() {
		EggHuntModel model = stageModel.eggHuntModel;
		float vectorScale = getVectorScale();
		DisplayObjectContainer parent = (DisplayObjectContainer)DisplayUtil.getChildByPath(getContentContainer(), "frontLand_mc/ground_mc");
		Egg egg = model.getEgg(2);
		EggActor actor = new EggActor(egg, getLandscape());
		actor.setLandscapeVectorCoordinates(parent, 503.7f, 891.35f);
		actor.setScale(0.65f * vectorScale);
		actor.setRotation(0);
		actor.distance = 200;
		
		// Index 0 puts the egg behind the ground's other children.
		parent.addChildAt(actor, 0);
		
	}

}
