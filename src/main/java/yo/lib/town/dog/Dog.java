/*
 * A dog creature whose constructor takes the "dog" armature factory from the context, gives the
 * dog a sequential name, builds a DogBody and sets its tap sounds and volume. Each tick advances
 * the body's animation while it plays, then runs the base tick, and a tap plays one of the tap
 * sounds.
 */
package yo.lib.town.dog;

import dragonBones.ArmatureFactory;

import rs.lib.render.MotionEventWrapper;

import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;

public class Dog extends Creature {
    
    public static final float ANIMATION_SPEED = 20f;
    public static final float VECTOR_SCALE = 0.35f;
    
    public Dog(CreatureContext c) {
        super(c);
        ArmatureFactory f = c.getArmatureFactoryCollection().getArmatureFactory("dog");
        // The shared counter makes names unique per construction, e.g. "dog-0", then "dog-1".
        name = "dog-" + ourNameCounter;
        ourNameCounter++;
        myBody = new DogBody(this, f);
        tapSoundNames = new String[] {"dog-05", "dog-06","dog-07","dog-08"};
        tapVolumeFactor = 0.2f;
    }

    protected void doDispose() {
        super.doDispose();
    }
    
    public void tick(float dt) {
        if (isDisposed()) return;
        // the body advances in seconds, dt is in milliseconds
        float sec = dt/1000;
        
        if (myBody.isPlay()) myBody.advanceTime(sec);
        super.tick(dt);
    }
    
    protected void doTap(MotionEventWrapper e) {
        makeTapSound();
    }

    /**
     * The cast always holds because the constructor assigns a DogBody to myBody.
     */
    public DogBody getDogBody() {
        return (DogBody)myBody;
    }

    public void randomise() {
        getDogBody().randomise();
    }
    
}
