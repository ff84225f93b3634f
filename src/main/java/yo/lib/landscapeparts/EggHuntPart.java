/*
 * Places two eggs from the shared egg-hunt model, numbers 8 and 9, into display layers that
 * already exist in the content. Each egg is inserted at the index of a named sibling (the
 * street-life shadow, a second-line house) so that it lands just before that sibling in the child
 * order.
 */
package yo.lib.landscapeparts;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {
	@Override
	protected void doAttach() {
		EggHuntModel eggHuntModel = this.stageModel.eggHuntModel;
		float scale = getVectorScale();
		DisplayObjectContainer layer = (DisplayObjectContainer)this.getContentContainer().getChildByName("streetLife");
		DisplayObject shadow = layer.getChildByName("shadow");
		// The index is taken before the insert, so addChildAt puts the egg directly ahead of the
		// shadow and shifts the shadow up by one.
		int shadowIndex = layer.children.indexOf(shadow);
		Egg egg = eggHuntModel.getEgg(8);
		EggActor eggActor = new EggActor(egg, this.getLandscape());
		eggActor.setLandscapeVectorCoordinates(layer, 570.35f, 1078.7f);
		eggActor.setScale(scale * 0.65f);
		// Minus π/2 radians is a quarter turn, so this first egg lies on its side.
		eggActor.setRotation(-(float)Math.PI/2f);
		eggActor.distance = 225;
		layer.addChildAt(eggActor, shadowIndex);

		DisplayObjectContainer line = (DisplayObjectContainer)this.getContentContainer().getChildByName("secondLine");
		DisplayObject house = line.getChildByName("second_line_house_2");
		int houseIndex = line.children.indexOf(house);
		egg = eggHuntModel.getEgg(9);
		eggActor = new EggActor(egg, this.getLandscape());
		// Only the second egg gets a name, which makes it findable by getChildByName("egg2").
		eggActor.name = "egg2";
		eggActor.setLandscapeVectorCoordinates(line, 385.15f, 926.4f);
		eggActor.setScale(scale * 0.65f);
		eggActor.distance = 225;
		line.addChildAt(eggActor, houseIndex);
	}

	@Override
	protected void doDetach() {
	}

}
