/*
 * Builds the winter landscape. doInit adds sky and land to the root, then fills a season book hung
 * on the land with scenery, water, birds, horses, aircraft and seasonal objects, each at a
 * parallax distance. It also creates a wind model and, when the stage model has a sound manager,
 * an ambient sound controller that shares it. Both follow the play state in doContentPlay and are
 * torn down in doDispose. The skyline set in the constructor is a polyline of vector points.
 */
package yo.lib.landscape;

import java.util.ArrayList;

import rs.lib.Range;
import rs.lib.render.Point2;

import yo.lib.house2.HousePart;
import yo.lib.mountain.MountainsPart;
import yo.lib.pine.PinePart;
import yo.lib.effects.halloween.HalloweenPumpkinPart;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.SkyLine;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.SnowmanPart;
import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.stage.landscape.parts.horse.WalkingHorsesPart;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.util.DynamicWindModel;

public class WinterLandscape extends Landscape {
	public PinePart riverbankPart;
	private DynamicWindModel windModel;
	private AmbientSoundController ambientSound;

	public WinterLandscape() {
		super();
		setParallaxDistanceToLand(200);
		// Nine vector-unit points ordered by x from 0 to 960, with y between 680 and 760.
		skyLine = new SkyLine(
			new Point2[] {
				new Point2(0, 745),
				new Point2(105, 745),
				new Point2(230, 680),
				new Point2(320, 680),
				new Point2(480, 760),
				new Point2(630, 730),
				new Point2(710, 740),
				new Point2(770, 690),
				new Point2(960, 726)
			}
		);
	}

	@Override
	protected void doInit() {
		mySkyPart = new SkyPart("sky");
		myRootPart.add(mySkyPart);
		myLandPart = new LandPart("land");
		myRootPart.add(myLandPart);
		
		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		myLandPart.add(book);
		// The book is both a child of the land part and its seasonBook, so all parts added below
		// are held by the book.
		myLandPart.seasonBook = book;
		
		// Created before the parts, since the ambient sound controller built at the end takes this
		// model.
		windModel = new DynamicWindModel();
		windModel.setStageModel(getStageModel());
		windModel.setPlay(isPlay());

		book.add(new ForegroundStonesPart());
		book.add(new MountainsPart());

		HousePart housePart = new HousePart();
		housePart.setParallaxDistance(400);
		book.add(housePart);
		
		riverbankPart = new PinePart();
		riverbankPart.setParallaxDistance(400);
		book.add(riverbankPart);
		
		// The variable is reused for each static clip below; each instance is a separate part
		// added to the book.
		StaticObjectPart farForestPart = new StaticObjectPart("farForest_mc", 800);
		farForestPart.setParallaxDistance(600);
		farForestPart.snowInWinter = true;
		book.add(farForestPart);

		farForestPart = new StaticObjectPart("farField_mc", 800);
		farForestPart.setParallaxDistance(600);
		farForestPart.snowInWinter = true;
		book.add(farForestPart);

		farForestPart = new StaticObjectPart("farRightForest_mc", 800);
		farForestPart.setParallaxDistance(600);
		farForestPart.snowInWinter = true;
		book.add(farForestPart);
		
		farForestPart = new StaticObjectPart("centerGround_mc", 600);
		farForestPart.setParallaxDistance(600);
		farForestPart.snowInWinter = true;
		book.add(farForestPart);
		
		farForestPart = new StaticObjectPart("smallTrees_mc", 600);
		farForestPart.setParallaxDistance(400);
		book.add(farForestPart);
		
		farForestPart = new StaticObjectPart("pagoda_mc", 600);
		farForestPart.setParallaxDistance(400);
		book.add(farForestPart);

		farForestPart = new StaticObjectPart("bridgeReflection_mc", 400);
		farForestPart.setParallaxDistance(400);
		book.add(farForestPart);

		LandscapePart farForestPart1 = new StaticObjectPart("leftWaterStones_mc", 400);
		farForestPart1.setParallaxDistance(400);
		book.add(farForestPart1);

		farForestPart = new StaticObjectPart("rightWaterStones_mc", 400);
		farForestPart.setParallaxDistance(400);
		book.add(farForestPart);
		
		farForestPart = new StaticObjectPart("piles_mc", 400);
		farForestPart.setParallaxDistance(400);
		book.add(farForestPart);

		farForestPart = new StaticObjectPart("bridge_mc", 400);
		farForestPart.setParallaxDistance(400);
		book.add(farForestPart);

		PondWaterPart waterPart = new PondWaterPart();
		waterPart.setParallaxDistance(400);
		book.add(waterPart);

		AirCoveredPart rightGroundPart = new AirCoveredPart("rightGround_mc", 400, 600);
		rightGroundPart.setParallaxDistance(400);
		rightGroundPart.snowInWinter = true;
		book.add(rightGroundPart);
		
		BirdsPart birdsPart = new BirdsPart(400, "birds_mc", "bridge_mc");
		birdsPart.setParallaxDistance(600);
		book.add(birdsPart);
		birdsPart.setVectorHeight(150);
		
		AirplanesPart airplanesPart = new AirplanesPart();
		airplanesPart.yRange = new Range(400, 700);
		airplanesPart.distanceRange = new Range(1000, 2500);
		book.add(airplanesPart);
		
		BalloonsPart balloonsPart = new BalloonsPart("balloons", "farForest_mc");
		// The ground level is given in vector units and scaled, for example 1650 at a vector scale
		// of 2.
		balloonsPart.setGroundLevel(825 * getVectorScale());
		book.add(balloonsPart);
		
		// objects
		SnowmanPart snowmanPart = new SnowmanPart("snowman");
		snowmanPart.vectorX = 720;
		snowmanPart.vectorY = 850;
		book.add(snowmanPart);
		snowmanPart.setParallaxDistance(600);
		
		addWalkingHorses(book);
		
		HalloweenPumpkinPart pumpkinPart = new HalloweenPumpkinPart(260);
		pumpkinPart.x = 920;
		pumpkinPart.y = 930;
		pumpkinPart.scaleRadiusPercent = 0.1f;
		pumpkinPart.identityScale = 1;
		book.add(pumpkinPart);
		
		// The egg part attaches its egg inside rightWaterStones_mc, which was added to the book
		// above.
		if (getStageModel().eggHuntModel.isEnabled()) {
			EggHuntPart eggHuntPart = new EggHuntPart();
			book.add(eggHuntPart);
		}
		// Without a sound manager ambientSound stays null, which is why doDispose and
		// doContentPlay check it.
		if (getStageModel().soundManager != null) {
			ambientSound = new AmbientSoundController(getStageModel(), windModel);
			// Play state is set before start(), so its first update already runs with sound on or
			// off.
			ambientSound.setPlay(isPlay());
			ambientSound.start();
		}
		
	}

	@Override
	protected void doDispose() {
		windModel.dispose();
		windModel = null;
		if (ambientSound != null) {
			ambientSound.dispose();
		}
		super.doDispose();
	}

	@Override
	protected void doContentPlay(boolean value) {
		// The play state is passed on to the wind model and, if present, to the ambient sound, so
		// both follow the scene.
		super.doContentPlay(value);
		windModel.setPlay(value);
		if (ambientSound != null) {
			ambientSound.setPlay(value);
		}
	}
	
	/**
	 * Returns null before doInit and after doDispose, which clears the field.
	 */
	public DynamicWindModel getWindModel() {
		return windModel;
	}

	private void addWalkingHorses(LandscapePart landscapePart) {
		WalkingHorsesPart part = new WalkingHorsesPart("horse_mc", "bridge_mc");
		
		ArrayList<HorseWalkingArea> areas = new ArrayList<HorseWalkingArea>();
		HorseWalkingArea area;
		
		// A single area: horses enter only from the left and walk between x 0 and 500 at y 825.
		area = new HorseWalkingArea();
		area.leftEntrance = true;
		area.rightEntrance = false;
		area.leftBorder = 0;
		area.rightBorder = 500;
		area.y = 825;
		areas.add(area);
		
		part.areas = areas;
		part.setDistance(600);
		part.setParallaxDistance(600);
		part.distanceScale = 1.2f;
		
		landscapePart.add(part);
	}
	
}
