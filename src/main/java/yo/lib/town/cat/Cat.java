/*
 * A walking cat creature with a unique "cat-N" name, an armature body built from the "cat"
 * factory, and tap handling. Each tick first advances the body animation and then runs the base
 * creature tick. A tap plays the cat sound and, when the running script is a CatBrowseScript,
 * speeds the cat up through it.
 */
package yo.lib.town.cat;

import dragonBones.ArmatureFactory;

import rs.lib.FloatRange;
import rs.lib.Log2;
import rs.lib.render.MotionEventWrapper;

import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;

public class Cat extends Creature {
	public static final float VECTOR_SCALE = 0.5f;
	public static final float REGULAR_SPEED = 0.04f;
	public static final FloatRange SPEED_RANGE = new FloatRange(0.02f, 0.12f);
	/**
	 * SPEED_RANGE and REGULAR_SPEED are raw values that CatBrowseScript multiplies by the
	 * creature's vectorScale before use.
	 */
	public static final float ACCELERATION = 0.00020000001f;
	public static final float ANIMATION_SPEED = 20f;	

	public Cat(CreatureContext cc) {
		super(cc);
		name = "cat-" + ourNameCounter;
		ourNameCounter++;

		ArmatureFactory f = cc.getArmatureFactoryCollection().getArmatureFactory("cat");
		myBody = new CatBody(this, f);
		tapSoundNames = new String[]{"cat-01"};
	}

	@Override
	protected void doDispose() {
		super.doDispose();
	}

	@Override
	public void tick(float dt){
		if(isDisposed()) return;
		// dt is divided by 1000 before it reaches the armature, so a 16 tick becomes 0.016.
		float duration = dt / 1000;
		if(myBody.isPlay()){
			myBody.advanceTime(duration);
		}
		super.tick(dt);
	}

    @Override
    protected void doTap(MotionEventWrapper event) {
        makeTapSound();
		// Only the browse script knows how to react to a tap; under any other script the tap makes
		// a sound and logs an error.
		if(myScript instanceof  CatBrowseScript) {			
			((CatBrowseScript)myScript).tapped();
		} else {
			Log2.error("Cat.onMouseDown() Not a browse script");
		}
    }

	public CatBody getCatBody() {
		return (CatBody)myBody;
	}

	public void randomise() {
		getCatBody().randomise();
	}


}
