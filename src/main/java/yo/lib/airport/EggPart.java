/*
 * On attach, places egg 3 of the egg hunt model by the first beacon. An EggActor is positioned at
 * vector point (308.35, 926.75) relative to beacon1_mc, scaled to 0.8 of the vector scale and
 * given distance 50. It is then inserted as the first child of that beacon container.
 */
package yo.lib.airport;

import rs.lib.render.DisplayObjectContainer;

import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.landscape.LandscapePart;

public class EggPart extends LandscapePart {

	@Override
	protected void doAttach()
	{
		EggHuntModel model = stageModel.eggHuntModel;		
		
		float sc = getVectorScale();
		
		DisplayObjectContainer beacon1 = (DisplayObjectContainer)getContentContainer().getChildByName("beacon1_mc");
		
		Egg egg = model.getEgg(3);
		
		EggActor actor = new EggActor(egg, getLandscape());
		actor.setLandscapeVectorCoordinates(beacon1, 308.35f, 926.75f);
		actor.setScale(0.8f * sc);
		actor.distance = 50;
		
		beacon1.addChildAt(actor, 0);
	}
	
	@Override
	protected void doDetach() {

	}

}
