/*
 * Human creature built on the girl armature with a GirlBody, with a default age of 16.
 */
package yo.lib.town.man;

import dragonBones.ArmatureFactory;

import yo.lib.town.creature.CreatureContext;

public class Girl extends Man {

	public Girl(CreatureContext context) {
		super(context);

		ArmatureFactory f = context.getArmatureFactoryCollection().getArmatureFactory("girl");
		setBody(new GirlBody(this, f));

		age = 16;
	}

	@Override
	public void randomise() {
		// Speeds scale inversely with vectorScale: at 0.35 the X speed is about 44.6 and the Z
		// speed about 114.3.
		animationXSpeed = 15.6f / vectorScale;
		animationZSpeed = 40f / vectorScale;

		setIdentityScale(getIdentityScale() * AnthropoUtil.getInfantScaleForAge(age));

		super.randomise();

	}
}
