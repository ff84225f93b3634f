/*
 * Spawns a person walking a dog from 7:00 until midnight, with no season check, 5 seconds to 4
 * minutes apart. Each spawn places a man from the men controller's factory at a street entrance or
 * a random spot. A dog is then created, scaled by the owner's type, and set at an x offset that
 * shrinks with depth. Both get StreetWalkScripts toward the same anchor and are disposed on exit.
 */
package yo.lib.town.street;

import rs.lib.DirectionUtil;
import rs.lib.FloatRange;
import rs.lib.util.RandomUtil;

import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.dog.Dog;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.ClassicManFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.NewMan;
import yo.lib.town.man.Woman;

public class DogWalkersController extends AbstractStreetSpawnController {

	private static final FloatRange DELAY_RANGE = new FloatRange(5 * 1000, 4 * 60 * 1000);

	public DogWalkersController(StreetLife host) {
		super(host);
		
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected void saturate() {
		// Saturation adds one pair with 10% chance and a second with 0.01% chance from the same
		// draw.
		float rand = (float)Math.random();
		int count = 0;
		if(rand < 0.1) {
			count++;
		}
		
		if(rand < 0.0001) {
			count++;
		}
		
		for(int i = 0; i < count; i++) {
			spawn(false);
		}
	}

	@Override
	public void spawn(boolean animate) {
		MenController menController = myHost.getMenController();
		// Dog walkers always use man type ANYONE.
		Man man = menController.getFactory().createForType(ClassicManFactory.ANYONE);
		man.getManBody();
		man.profileProjection = true;
		man.randomise();
		Street street = menController.randomiseStreet();
		StreetLocation startLocation = animate ? menController.randomiseStreetEntrance(street) : menController.randomiseStreetLocation(street);
		man.selectStreetLocation(startLocation);
		
		Dog dog = (Dog)ClassicCreatureFactory.create(myHost.getCreatureContext(), "dog");
		dog.randomise();
		dog.getDogBody().selectArmature("Profile");
		float vectorScale = myHost.getVectorScale();
		dog.vectorScale = 0.35f * vectorScale;
		dog.animationXSpeed = 20 / dog.vectorScale;
		
		// Women get a smaller dog half the time; NewMan owners get a larger one half the time,
		// flagged as big.
		boolean makeBigDog = false;
		if(man instanceof Woman) {
			if(Math.random() < 0.5) {
				dog.setScale(0.71428573f);
			}
		} else if(man instanceof NewMan) {
			if(Math.random() < 0.5) {
				dog.setScale(1.4285715f);
				makeBigDog = true;
			}
		}
		
		// The offset falls with depth: focal length over start z times a random 10 to 50. Example:
		// focal length 1000, z 500, draw 20 gives 40.
		float dogXOffset = myHost.projector.getFocalLength() / startLocation.z * RandomUtil.randomInRange(10, 50);
		// For 10% of non-big dogs, an offset above 20 times vectorScale is negated, putting the
		// dog on the other side of the walker.
		if(!makeBigDog && Math.random() < 0.1) {
			if(dogXOffset > 20 * vectorScale) {
				dogXOffset = -dogXOffset;
			}
		}
		// A positive offset sets the dog ahead of the walker in the walking direction.
		float dogX = man.getX() + dogXOffset * DirectionUtil.getDirectionSign(man.getDirection());

		dog.setX(dogX);
		dog.setZ(man.getZ());
		dog.setDirection(man.getDirection());
		dog.setSpeed(man.getSpeed());
		
		myHost.addActor(dog);
		
		// Only a leading dog shifts the pair back, by its offset plus half its width, so their
		// spacing stays the same.
		if(animate && dogXOffset > 0) {
			float offset = (dogXOffset + dog.getWidth() / 2) * DirectionUtil.getDirectionSign(man.getDirection());
			man.setX(man.getX() - offset);
			dog.setX(dog.getX() - offset);
		}
		

		// Both scripts share this anchor, so man and dog head for the same street end.
		int targetAnchor = man.getDirection() == 2 ? 2 : 1;

		
		StreetWalkScript script = new StreetWalkScript(man, street);
		script.setTargetAnchor(targetAnchor);
		man.autoDisposeOnExit = true;
		man.runScript(script);
		
		script = new StreetWalkScript(dog, street);
		script.setTargetAnchor(targetAnchor);
		dog.autoDisposeOnExit = true;
		dog.runScript(script);
	}

	@Override
	protected boolean isSpawnTime() {
		float hour = myHost.stageModel.moment.getLocalRealHour();
		return hour > 7 && hour < 24;
	}
}
