/*
 * Spawns women pushing baby carriages from 8:30 to 20:00 outside winter, 5 seconds to 5 minutes
 * apart. Each spawn makes a woman with the carriage hand pose and puts her at a street entrance or
 * a random spot. It then creates a carriage matching her scale, direction, speed and depth, and
 * ties the carriage's disposal to hers. The woman walks the street with autoDisposeOnExit set.
 */
package yo.lib.town.street;

import rs.lib.DirectionUtil;
import rs.lib.FloatRange;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.town.carriage.Carriage;
import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.man.Man;
import yo.lib.town.man.WomanBody;

public class CarriagesController extends AbstractStreetSpawnController {

	private static final FloatRange DELAY_RANGE = new FloatRange(5 * 1000, 5 * 60 * 1000);

	public CarriagesController(StreetLife host) {
		super(host);
		
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected void saturate() {
		// Saturation adds one carriage with 10% chance.
		int count = (float)Math.random() < 0.1 ? 1 : 0;
		for(int i = 0; i < count; i++) {
			spawn(false);
		}
	}

	@Override
	public void spawn(boolean animate) {
		float scale = 0.35f * myHost.getLandscape().getVectorScale();
		MenController menController = myHost.getMenController();
		Man man = menController.getFactory().createMan("woman");
		man.profileProjection = true;
		man.randomHeight = false;
		man.canBeBig = false;
		man.canHoldUmbrella = false;
		WomanBody body = (WomanBody)man.getManBody();
		body.primaryHandBehavior = WomanBody.HAND_BABY_CARRIAGE;
		man.randomise();
		
		Street street = menController.randomiseStreet();
		man.selectStreetLocation(animate ? menController.randomiseStreetEntrance(street) : menController.randomiseStreetLocation(street));
		
		
		
		Carriage carriage = new Carriage(myHost);
		carriage.randomise();
		
		// The carriage is not given its own script, so it is disposed through the woman's disposal
		// event rather than on its own exit.
		man.onDisposed.addListener(new EventListener() {
			
			@Override
			public void onEvent(Event event) {
				carriage.dispose();
			}
		});
	
		
		carriage.setScale(man.getIdentityScale());
		carriage.setDirection(man.getDirection());
		// Refreshes the woman's speed before copying it; the absolute value is used because
		// direction is carried separately.
		man.updateXSpeed();
		carriage.xSpeed = Math.abs(man.xSpeed);
		carriage.setY(man.getY());
		carriage.setZ(man.getZ());
		// Places the carriage 68 units, scaled by the landscape and the carriage's x scale, from
		// the woman's x.
		float carrX = 68f * scale * carriage.getScaleX();
		carriage.setX(man.getX() + carrX);
		
		myHost.addActor(carriage);
		
		
		if(animate) {
			// Animated spawns shift both actors back by carrX plus half the carriage width signed
			// by direction, keeping their spacing while moving the pair toward the entrance.
			float offset = carrX + carriage.getWidth() / 2 * DirectionUtil.getDirectionSign(man.getDirection());
			man.setX(man.getX() - offset);
			carriage.setX(carriage.getX() - offset);
		}

		// Started only after its final position is set.
		carriage.start();
		
		
		
		StreetWalkScript script = new StreetWalkScript(man, street);
		man.autoDisposeOnExit = true;
		man.runScript(script);
	}

	@Override
	protected boolean isSpawnTime() {
		float hour = myHost.stageModel.moment.getLocalRealHour();
		String season = myHost.stageModel.getDay().getSeasonId();
		return hour > 8.5 && hour < 20 && !season.equals(SeasonMap.SEASON_WINTER);
	}
}
