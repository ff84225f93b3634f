/*
 * Assembles the park scene from a sky part and a land part. The land part's season book holds the
 * layered scenery: hills, ground colour, house, trees, fence, ground, horses, birds, snowman,
 * airplanes, garland, pumpkin and, when enabled, the egg hunt. A burdock foreground hangs directly
 * on the root. doInit also creates a wind model that is shared with the landscape sound
 * controller, and content-play changes and disposal are forwarded to both. setupScreenshot and
 * setupVideoCapture replace the live horses with hand-placed horses in fixed poses.
 */
package yo.lib.outdoor;

import rs.lib.Constants;
import rs.lib.Range;
import rs.lib.util.CoreUtil;

import yo.lib.animals.horse.Horse;
import yo.lib.effects.halloween.HalloweenPumpkinPart;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.FlowerForegroundPart;
import yo.lib.stage.landscape.parts.SnowmanPart;
import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.stage.landscape.parts.horse.WalkingHorsePart;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.util.DynamicWindModel;

public class ParkLandscape extends Landscape {
	/**
	 * Maximum distance passed to the birds part; it is static, so every instance shares it.
	 */
	private static float maxDistance = 600;
	public HouseNightPart house;
	public FlowerForegroundPart foregroundPart;
	public BalloonsPart balloonsPart;
	/**
	 * Stays null when the stage model has no sound manager, so every use is guarded.
	 */
	private LandscapeSoundController landscapeSound;
	private DynamicWindModel windModel;
	private ParkHorsesPart horsesPart;

	/**
	 * Uses focal length 1 with the land at distance 500; many parts below use 500 as their
	 * parallax distance so that they move with the land plane.
	 */
	public ParkLandscape() {
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(500);
	}

	@Override
	protected void doInit() {
		mySkyPart = new SkyPart("sky");
		myRootPart.add(mySkyPart);

		myLandPart = new LandPart("land");
		myRootPart.add(myLandPart);

		SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
		myLandPart.add(seasonBook);
		// The book is both a child of the land part and referenced from its seasonBook field; most
		// scenery is added to the book rather than to the land part directly.
		myLandPart.seasonBook = seasonBook;
		
		// Created before the sound controller, which takes this model as its wind source; its play
		// state starts in step with the landscape's content-play flag.
		windModel = new DynamicWindModel();
		windModel.setStageModel(getStageModel());
		windModel.setPlay(myIsContentPlay);

		balloonsPart = new BalloonsPart("balloons", "trees_mc");
		// The ground level of 855 is in vector units, scaled by the current vector scale in the
		// same way as the horse coordinates in setupScreenshot.
		balloonsPart.setGroundLevel(855*getVectorScale());
		seasonBook.add(balloonsPart);

		seasonBook.add(new DistantHillsPart());

		GroundColorPart groundColorPart = new GroundColorPart("singleTreeContainer_mc");
		groundColorPart.setParallaxDistance(500);
		seasonBook.add(groundColorPart);

		house = new HouseNightPart("house_mc");
		// The house, trees, fence and garland all share HouseNightPart.lightDistance as their
		// parallax distance, so they shift together as one depth plane.
		house.setParallaxDistance(HouseNightPart.lightDistance);
		seasonBook.add(house);

		StaticObjectPart treesPart = new StaticObjectPart("trees_mc", HouseNightPart.lightDistance);
		treesPart.setParallaxDistance(HouseNightPart.lightDistance);
		treesPart.snowInWinter = true;
		seasonBook.add(treesPart);

		StaticObjectPart fencePart = new StaticObjectPart("distantFence_mc", HouseNightPart.lightDistance);
		fencePart.setParallaxDistance(HouseNightPart.lightDistance);
		seasonBook.add(fencePart);

		AirCoveredPart groundPart = new AirCoveredPart("ground_mc", 50, 1000);
		// Its own distance of 5000 is set separately from its parallax distance of 500.
		groundPart.setDistance(5000);
		groundPart.setParallaxDistance(500);
		seasonBook.add(groundPart);
		groundPart.snowInWinter = true;
		
		// Kept in a field because setupScreenshot and setupVideoCapture rebuild its horses from
		// its first walking area.
		horsesPart = new ParkHorsesPart("horses");
		horsesPart.setDistance(1000);
		horsesPart.setParallaxDistance(500);
		seasonBook.add(horsesPart);

		foregroundPart = new FlowerForegroundPart("foreground");
		foregroundPart.dir = getStageModel().clipDir + "/stage/foreground/burdocks";
		foregroundPart.setParallaxDistance(300);
		// Added to the root rather than the season book; a parallax distance of 300 places it
		// nearer than the land at 500.
		myRootPart.add(foregroundPart);

		BirdsPart birdsPart = new BirdsPart(maxDistance, "birds", "trees_mc");
		birdsPart.birdType = "crow";
		birdsPart.setVectorHeight(125);
		seasonBook.add(birdsPart);

		SnowmanPart snowmanPart = new SnowmanPart("snowman");
		snowmanPart.vectorX =  330;
		snowmanPart.vectorY = 930;
		seasonBook.add(snowmanPart);
		snowmanPart.setParallaxDistance(500);

		AirplanesPart airplanesPart = new AirplanesPart();
		// Airplanes fly between vector y 550 and 750, at distances from 1200 to 2000.
		airplanesPart.yRange = new Range(550, 750);
		airplanesPart.distanceRange = new Range(1200, 2000);
		seasonBook.add(airplanesPart);

		GarlandPart garlandPart = new GarlandPart("garland_mc");
		garlandPart.setParallaxDistance(HouseNightPart.lightDistance);
		seasonBook.add(garlandPart);

		HalloweenPumpkinPart pumpkinPart = new HalloweenPumpkinPart(1000);
		pumpkinPart.setParallaxDistance(500);
		pumpkinPart.x = 320;
		pumpkinPart.y = 928;
		pumpkinPart.scaleRadiusPercent = 0.1f;
		pumpkinPart.identityScale = 0.75f;
		seasonBook.add(pumpkinPart);
		
		// Checked only once, at init, so enabling the egg hunt later does not add this part here.
		if (getStageModel().eggHuntModel.isEnabled()) {
			seasonBook.add(new EggHuntPart());
		}
		
		// With no sound manager, sound is skipped entirely. setPlay precedes start so that the
		// context's play state is set before the first updateSounds runs.
		if (getStageModel().soundManager != null) {
			landscapeSound = new LandscapeSoundController(getStageModel(), windModel);
			landscapeSound.setPlay(myIsContentPlay);
			landscapeSound.start();
		}
	}
	
	@Override
	protected void doDispose() {
		// The wind model and the sound controller, if it exists, are released before the base
		// landscape is disposed.
		windModel.dispose();
		windModel = null;
		if (landscapeSound != null) {
			landscapeSound.dispose();
		}
		super.doDispose();
	}
	
	@Override
	protected void doContentPlay(boolean value) {
		// Base handling runs first; then the wind model and the optional sound controller take the
		// same play flag.
		super.doContentPlay(value);
		windModel.setPlay(value);
		if (landscapeSound != null) {
			landscapeSound.setPlay(value);
		}
	}

	@Override
	public void setupScreenshot(String screenshotId) {
		// Replaces the walking horses with fixed poses for the given screenshot
		HorseWalkingArea area = horsesPart.areas.get(0);
		horsesPart.getContentContainer().removeChildren();
		// Tablet and non-tablet layouts use different positions and scales; ids other than "0" and
		// "1" leave the part empty.
		if (Constants.isTablet) {
			if (CoreUtil.equalsNullSafe(screenshotId, "0")) {
				// Coordinates are in vector units multiplied by getVectorScale(); at scale 2, for
				// example, x 82.089554 becomes about 164.18.
				WalkingHorsePart horse = horsesPart.createHorsePart(0, area);
				horsesPart.add(horse);
				Horse h = horse.getHorse();
				h.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
				h.setX(82.089554f*getVectorScale());
				h.setY(860.44775f*getVectorScale());
				
				horse = horsesPart.createHorsePart(1, area);
				horsesPart.add(horse);
				h = horse.getHorse();
				// Freezes the walk-start clip at frame index 10 instead of at its end frame.
				h.getTrackStack().selectTrackByName("start_walk_left").getClip().gotoAndStop(11 - 1);
				h.setDirection(1);
				h.setX(820.8955f*getVectorScale());
				h.setY(860.44775f*getVectorScale());
				
				horse = horsesPart.createHorsePart(1, area);
				horsesPart.add(horse);
				h = horse.getHorse();
				h.getTrackStack().selectTrackByName("graze_left");
				h.setDirection(1);
				h.setX(671.6418f*getVectorScale());
				h.setY(895.52234f*getVectorScale());
				// The scale is multiplied, so 1.5 makes this grazing horse half again its default
				// size.
				h.setScale(h.getScale()*1.5f);
			}
			else if (CoreUtil.equalsNullSafe(screenshotId, "1")) { 
				WalkingHorsePart horse = horsesPart.createHorsePart(0, area);
				horsesPart.add(horse);
				Horse h = horse.getHorse();
				h.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
				h.setX(320.8955f*getVectorScale());
				h.setY(869.40295f*getVectorScale());
				
				horse = horsesPart.createHorsePart(1, area);
				horsesPart.add(horse);
				h = horse.getHorse();
				h.getTrackStack().selectTrackByName("graze_left");
				h.setX(82.089554f*getVectorScale());
				h.setY(873.1343f*getVectorScale());
				// Here the grazing horse faces its default direction, since setDirection is not
				// called.
				h.setScale(h.getScale()*1.3f);
				
				horse = horsesPart.createHorsePart(1, area);
				horsesPart.add(horse);
				h = horse.getHorse();
				h.getTrackStack().selectTrackByName("graze_left");
				h.setDirection(1);
				h.setX(783.5821f*getVectorScale());
				h.setY(860.44775f*getVectorScale());
			}
		}
		else {
			if (CoreUtil.equalsNullSafe(screenshotId, "0")) {
				WalkingHorsePart horse = horsesPart.createHorsePart(0, area);
				horsesPart.add(horse);
				Horse h = horse.getHorse();
				h.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
				h.setX(253.73134f*getVectorScale());
				h.setY(865.67163f*getVectorScale());
				
				horse = horsesPart.createHorsePart(1, area);
				horsesPart.add(horse);
				h = horse.getHorse();
				h.getTrackStack().selectTrackByName("start_walk_left").getClip().gotoAndStop(11 - 1);
				h.setDirection(1);
				h.setX(708.9552f*getVectorScale());
				h.setY(860.44775f*getVectorScale());
				// On non-tablets the walking and grazing horses are shrunk to 0.9 and enlarged to
				// 1.1 of their default size.
				h.setScale(h.getScale()*0.9f);
				
				horse = horsesPart.createHorsePart(1, area);
				horsesPart.add(horse);
				h = horse.getHorse();
				h.getTrackStack().selectTrackByName("graze_left");
				h.setDirection(1);
				h.setX(634.32837f*getVectorScale());
				h.setY(880.597f*getVectorScale());
				h.setScale(h.getScale()*1.1f);
			}
			else if (CoreUtil.equalsNullSafe(screenshotId, "1")) { 
				WalkingHorsePart horse = horsesPart.createHorsePart(0, area);
				horsesPart.add(horse);
				Horse h = horse.getHorse();
				h.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
				h.setX(320.8955f*getVectorScale());
				h.setY(869.40295f*getVectorScale());
				
				horse = horsesPart.createHorsePart(1, area);
				horsesPart.add(horse);
				h = horse.getHorse();
				h.getTrackStack().selectTrackByName("start_walk_left").getClip().gotoAndStop(11 - 1);
				h.setDirection(1);
				h.setX(708.9552f*getVectorScale());
				h.setY(860.44775f*getVectorScale());
				h.setScale(h.getScale()*0.9f);
				
				horse = horsesPart.createHorsePart(1, area);
				horsesPart.add(horse);
				h = horse.getHorse();
				h.getTrackStack().selectTrackByName("graze_left");
				// Unlike the other posed horses, this grazing horse gets direction 2.
				h.setDirection(2);
				h.setX(634.32837f*getVectorScale());
				h.setY(880.597f*getVectorScale());
				h.setScale(h.getScale()*1.1f);
			}
		}
	}

	@Override
	public void setupVideoCapture(String customization) {
		// Repeats the first two horses of the tablet screenshot "0" layout, but clears the part
		// with removeAll and calls browse() on each horse after posing it.
		HorseWalkingArea area = horsesPart.areas.get(0);
		horsesPart.removeAll();
		WalkingHorsePart horse = horsesPart.createHorsePart(0, area);
		horsesPart.add(horse);
		Horse h = horse.getHorse();
		h.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
		h.setX(82.089554f*getVectorScale());
		h.setY(860.44775f*getVectorScale());
		horse.browse();
		
		horse = horsesPart.createHorsePart(1, area);
		horsesPart.add(horse);
		h = horse.getHorse();
		h.getTrackStack().selectTrackByName("start_walk_left").getClip().gotoAndStop(11 - 1);
		h.setDirection(1);
		h.setX(820.8955f*getVectorScale());
		h.setY(860.44775f*getVectorScale());
		horse.browse();
	}
}
