/*
 * Creates a woman from the "woman" armature factory with six laugh tap sounds numbered 1 to 6.
 * When random height is enabled, randomise enlarges her scale by a random factor between 1.0 and
 * 1.1 before the shared randomisation runs.
 */
package yo.lib.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.util.StringUtil;

import yo.lib.town.creature.CreatureContext;

public class Woman extends Man {


	public Woman(CreatureContext context) {
		super(context);
		ArmatureFactory af = context.getArmatureFactoryCollection().getArmatureFactory("woman");
		WomanBody body = new WomanBody(this, af);
		setBody(body);
		tapSoundNames = new String[6];
		for(int i = 0; i < 6; i++) {
			tapSoundNames[i] = "woman_laugh-" + StringUtil.twoDigits(i + 1);
		}
	}
	
	@Override
	public void randomise() {
		if(randomHeight) {
			float sz = getIdentityScale();
			sz *= 1. + 0.1f * Math.random();
			setIdentityScale(sz);
		}
		super.randomise();
	}
}
