/*
 * Places two eggs from the stage's egg hunt model onto the ground_mc clip when the part attaches,
 * each as an actor set in landscape vector coordinates and sized by the landscape's vector scale.
 */
package yo.lib.outdoor;

import rs.lib.render.DisplayObjectContainer;

import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {

	public EggHuntPart() {
		super();
        setParallaxDistance(1000);
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer grass = (DisplayObjectContainer) getContentContainer().getChildByName("ground_mc");

		EggHuntModel eggHuntModel = stageModel.eggHuntModel;
		
		// Factor from vector units to display size; both eggs use 0.65 times it.
		float sx = getVectorScale(); 
		
        Egg egg = eggHuntModel.getEgg(0);
		EggActor eggActor = new EggActor(egg, getLandscape());
		eggActor.setLandscapeVectorCoordinates(grass, 478.4f, 903.65f);
        eggActor.setScale(0.65f * sx);
        // 90 degrees in radians
        eggActor.setRotation(1.5707964f);
        eggActor.distance = 40;
		grass.addChild(eggActor);

        Egg egg2 = eggHuntModel.getEgg(1);
        EggActor eggActor2 = new EggActor(egg2, getLandscape());
        eggActor2.setLandscapeVectorCoordinates(grass, 694.8f, 852);
        eggActor2.setScale(0.65f * sx);
        eggActor2.setRotation(0f);
        // The second egg sits at distance 1000, the same as this part's parallax distance, while
        // the first is close at 40.
        eggActor2.distance = 1000;
        grass.addChild(eggActor2);
		
	}

	@Override
	protected void doDetach() {
	}
}
