/*
 * Places egg number 6 from the stage's egg-hunt model on the "secondLine" container, at fixed
 * vector coordinates, scaled by 0.65 times the landscape's vector scale and given distance 310.
 */
package yo.lib.decor;

import rs.lib.render.DisplayObjectContainer;

import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {

    @Override
    protected void doAttach () {
        EggHuntModel model = stageModel.eggHuntModel;
        float itemScale = getVectorScale();
        DisplayObjectContainer secondLine = (DisplayObjectContainer)getContentContainer().getChildByName("secondLine");
        int n = 6;
        Egg egg = model.getEgg(n);
        EggActor eggActor = new EggActor(egg, getLandscape());
        eggActor.setLandscapeVectorCoordinates(secondLine, 679.85f, 850.6f);
        eggActor.setScale(0.65f * itemScale);
        eggActor.distance = 310;
        // Index 0 puts the egg behind every existing child of secondLine.
        secondLine.addChildAt(eggActor, 0);
    }

    @Override
    protected void doDetach () {
    }
}
