/*
 * Assembles the seaside landscape: sky and land parts under the root, with a season book under
 * land holding mountains, front and back land, village, sea, seagulls, airplanes, balloons and a
 * Halloween pumpkin, plus an egg hunt part when the model enables it. A sound controller is
 * created only when the stage model has a sound manager, and it follows the landscape's play
 * state. For screenshots it places two lightning bolts in the sky's lightning box, preloading the
 * box first when needed, and disposing removes them.
 */
package yo.lib.seaside;

import rs.lib.Constants2;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task2;
import yo.lib.effects.halloween.HalloweenPumpkinPart;
import yo.lib.sea.SeaPart;
import yo.lib.village.VillagePart;
import yo.lib.model.location.climate.ClimateUtil;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.sky.lightening.Lightening;
import yo.lib.stage.sky.lightening.LighteningBox;

public class SeasideLandscape extends Landscape {
	public SeaPart seaPart;
	private SeasideSoundController soundController;
	private boolean lightningsAdded = false;

	public SeasideLandscape() {
		setParallaxFocalLength(1f);
		setParallaxDistanceToLand(200f);
	}
	
	@Override
	protected void doInit() {
		mySkyPart = new SkyPart("sky");
		myRootPart.add(mySkyPart);
		myLandPart = new LandPart("land");
		myRootPart.add(myLandPart);
		SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
		myLandPart.add(seasonBook);
		myLandPart.seasonBook = seasonBook;
		setClimateId(ClimateUtil.MEDITERRANIAN);
		
		MountainsPart mountains = new MountainsPart();
		seasonBook.add(mountains);
		
		FrontLandPart landFront = new FrontLandPart();
		seasonBook.add(landFront);
		
		BackLandPart backLand = new BackLandPart();
		// BackLandPart also sets its own distance to 300; here its parallax distance gets the same
		// value.
		backLand.setParallaxDistance(300f);
		seasonBook.add(backLand);
		
		VillagePart village = new VillagePart();
		village.setParallaxDistance(500f);
		seasonBook.add(village);		
		
		SeaPart seaPart = new SeaPart();
		seasonBook.add(seaPart);
		this.seaPart = seaPart;
		
		BirdsPart birds = new BirdsPart(300f, "birds", "sea_mc");
		birds.birdType = "seagull";
		seasonBook.add(birds);
		birds.setVectorHeight(20);
		
		AirplanesPart airplanes = new AirplanesPart();
		// Airplanes fly at y 400 to 750 and distances 1000 to 2500, drawn at scale 0.2 at distance
		// 1000, in white.
		airplanes.yRange = new Range(400, 750);
		airplanes.distanceRange = new Range(1000f, 2500f);
		airplanes.identityDistance = 1000;
		airplanes.identityScale = 0.2f;
		airplanes.color = 0xFFFFFF;
		
		seasonBook.add(airplanes);
		
		BalloonsPart balloons = new BalloonsPart("balloons", "backLand_mc");
		// Ground level in vector units, e.g. 855 at scale 1 or 1710 at scale 2.
		balloons.setGroundLevel(855 * getVectorScale());
		seasonBook.add(balloons);
		
		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(200);
		
		pumpkin.x = 677f;
		pumpkin.y = 943f;
		pumpkin.scaleRadiusPercent = 0.1f;
		pumpkin.identityScale = 0.75f;
		seasonBook.add(pumpkin);
				
		// Checked once, during init.
		if (getStageModel().eggHuntModel.isEnabled()) {
			EggHuntPart eggHuntPart = new EggHuntPart();
			seasonBook.add(eggHuntPart);
			}
				
		if (getStageModel().soundManager != null) {
			soundController = new SeasideSoundController(getStageModel());
			// Play state is set before start, so the first updateSounds already runs with it.
			soundController.setPlay(isPlay());
			soundController.start();
		}
	}
	
	@Override
	protected void doDispose() {
		if (soundController != null) {
			soundController.dispose();
			soundController = null;
		}
		
		// Lightnings are removed only if a screenshot setup added them.
		if (lightningsAdded) {
			removeLightnings();
		}
		
		super.doDispose();
	}
	
	@Override
	protected void doContentPlay(boolean play) {
		super.doContentPlay(play);
		if (soundController != null) {
			soundController.setPlay(play);
		}
	}
	
	@Override
	public void setupScreenshot(String manifestId) {
		LighteningBox box = mySkyPart.getView().lightening;
		if (box.isPreloaded()) {
			addLightnings();
		}
		else {
			final Task2 task = box.preload();
			// The listener removes itself on the first finish, so one preload adds lightnings
			// once.
			task.onFinishSignal.add(new EventListener() {
				@Override
				public void onEvent(Event event) {
					task.onFinishSignal.remove(this);
					addLightnings();
				}
			});
		}
	}
	
	private void addLightnings() {
		// The guard keeps repeated setupScreenshot calls from adding a second pair.
		if (!lightningsAdded) {
			LighteningBox box = mySkyPart.getView().lightening;
			Lightening lightening1 = box.createLightening(5);
			box.addChild(lightening1);
			// Centers the bolt in the sky view, then shifts it 180 vector units left; e.g. view
			// width 1000, body width 100 and scale 1 give x = -180 + 500 - 50 = 270.
			lightening1.setX((-180 * getVectorScale()) + mySkyPart.getView().getWidth() * 1f /2 - lightening1.getBody().getWidth()/2);
			float dy = -40 * getVectorScale();
			// Large and medium screens lift the bolt by a further 250 or 180 vector units.
			if (Constants2.largeScreen) {
				dy -= getVectorScale() * 250;
			}
			else if (Constants2.mediumScreen) {
				dy -= getVectorScale() * 180;
			}
			lightening1.setY(dy);
			
			Lightening lightening2 = box.createLightening(2);
			box.addChild(lightening2);
			lightening2.setX((-120 * getVectorScale()) + mySkyPart.getView().getWidth() * 1f /2 - lightening2.getBody().getWidth()/2);
			// The second bolt sits 120 units left of center and starts 80 units lower than the
			// first, before the same screen-size lift.
			dy = 40 * getVectorScale();
			if (Constants2.largeScreen) {
				dy -= getVectorScale() * 250;
			}
			else if (Constants2.mediumScreen) {
				dy -= getVectorScale() * 180;
			}			
			lightening2.setY(dy);
			
			lightningsAdded = true;
		}
	}
	
	private void removeLightnings() {
		LighteningBox box = mySkyPart.getView().lightening;
		// Removes every child of the box, not only the two bolts.
		box.removeChildren();
	}
}
