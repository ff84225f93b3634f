/*
 * Spawns cyclists from 7:00 until midnight outside winter, 5 to 120 seconds apart. Each spawn
 * builds a randomised rider and a bike built from the "BikeSymbol" display object, and places them
 * on a random street from the men controller. It then runs a ride script that carries them past
 * the street end they face.
 */
package yo.lib.town.street;

import rs.lib.FloatRange;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.town.bike.Bike;
import yo.lib.town.bike.BikeRideScript;
import yo.lib.town.man.Boy;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;

public class BikesController extends AbstractStreetSpawnController {

	private static final FloatRange DELAY_RANGE = new FloatRange(5 * 1000, 120 * 1000);

	public BikesController(StreetLife host) {
		super(host);
		
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected void saturate() {
		// Saturation adds one cyclist with 10% chance, otherwise none.
		int count = Math.random() < 0.1 ? 1 : 0;
		for(int i = 0; i < count; i++) {
			spawn(false);
		}
	}

	@Override
	public void spawn(boolean animate) {
		// 40% boys, whose age is then drawn from 5 to 20; the rest use the "new_man" type.
		String type = Math.random() < 0.4 ? "boy" : "new_man";
		Man man = (Man)ClassicCreatureFactory.create(myHost.getCreatureContext(), type);
		man.vectorScale = myHost.getLandscape().getVectorScale() * 0.35f;
		man.canBeBig = false;
		if(man instanceof Boy) {
			float minAge = 5;
			float maxAge = 20;
			man.age = RandomUtil.randomInRange(minAge, maxAge);
		}
		man.randomise();
		
		DisplayObjectContainer buildinSymbol = (DisplayObjectContainer)myHost.getActorsSpriteTree().buildDisplayObject("BikeSymbol");
		Bike bike = new Bike(myHost.getActorsSpriteTree(), myHost.getLandscape(), man, buildinSymbol);
		bike.build();
		Street street = myHost.getMenController().randomiseStreet();
		
		man.setDirection(Math.random() < 0.5 ? 2 : 1);
		
		BikeRideScript script = new BikeRideScript(man, bike);
		// Targets lie one body width beyond each street end, so the rider leaves the view
		// entirely; direction 2 heads for the x2 side, direction 1 for the x1 side.
		float rightX = street.x2 + man.getWidth();
		float leftX = street.x1 - man.getWidth();
		float targetX = man.getDirection() == 2 ? rightX : leftX;
		script.setTargetX(targetX);
		
		float z = street.randomiseZ();
		man.setZ(z);
		
		// Animated spawns enter from just outside the opposite end; saturation spawns appear at a
		// random x already on the street.
		if(animate) {
			float startX = man.getDirection() == 2 ? street.x1 - man.getWidth() : street.x2 + man.getWidth();
			man.setX(startX);
		} else {
			float startX = street.randomiseX();
			man.setX(startX);
		}
		
		float minSpeed = 140;
		float maxSpeed = 300;
		// Speed is a random 140 to 300, scaled by vectorScale per 1000 and the man's scale.
		// Example: vectorScale 0.35, scale 1, draw 200 gives 0.07.
		bike.setSpeed(RandomUtil.randomInRange(minSpeed, maxSpeed) * man.vectorScale / 1000 * man.getScale());
		
		myHost.addActor(man);
		man.runScript(script);
	}

	@Override
	protected boolean isSpawnTime() {
		float hour = myHost.stageModel.moment.getLocalRealHour();
		String season = myHost.stageModel.getDay().getSeasonId();
		// Both bounds are exclusive, so 7:00 itself and midnight fall outside.
		return hour > 7 && hour < 24 && !season.equals(SeasonMap.SEASON_WINTER);
	}
}
