/*
 * On attach, takes egg 5 from the stage's egg hunt model, wraps it in an actor and adds it to the
 * content child named windMill.
 */
package yo.lib.windmill;

import rs.lib.render.DisplayObjectContainer;
import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {

	@Override
	protected void doAttach() {
		EggHuntModel model = stageModel.eggHuntModel;
		float vectorScale = getVectorScale();
		DisplayObjectContainer c = (DisplayObjectContainer)getContentContainer().getChildByName("windMill");
		Egg egg = model.getEgg(5);
		EggActor actor = new EggActor(egg, getLandscape());
		// The position is in vector coordinates within that container, and the scale is 0.65 times
		// the vector scale, so a scale of 2 gives 1.3.
		actor.setLandscapeVectorCoordinates(c, 277.75f, 903.5F);
		actor.setScale(0.65f * vectorScale);
		actor.distance = 200;
		c.addChild(actor);
	}

	@Override
	protected void doDetach() {

	}

}
