/*
 * A Man aged 16 built from the "boy" armature factory. Its randomise() scales the identity scale
 * by the age growth factor, 1 + 0.4*4/8 = 1.2, before the base randomisation.
 */
package yo.lib.town.man;

import dragonBones.ArmatureFactory;

import yo.lib.town.creature.CreatureContext;

public class Boy extends Man {

    private static int ROLE_COUNT = 1;

    public Boy (CreatureContext context) {
        super(context);

        ArmatureFactory af = context.getArmatureFactoryCollection().getArmatureFactory("boy");
        setBody(new BoyBody(this, af));
        age = 16;
    }

    @Override
    public void randomise() {
        animationXSpeed = 15.6F / vectorScale;
        animationZSpeed = 40 / vectorScale;
        setIdentityScale(getIdentityScale() * AnthropoUtil.getInfantScaleForAge(age));
        super.randomise();
    }
}
