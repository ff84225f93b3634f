/*
 * Builds the airport scene. The constructor fixes the land's parallax distance and the skyline
 * outline, and doInit assembles the part tree. Every airport prop goes under one
 * SpriteTreeSeasonBook inside the land part, and each prop has its own parallax distance. The
 * AirportPart is also kept as planeSource so the screenshot and video-capture hooks can reach its
 * planes, which means those hooks need doInit to have run first. An optional looping ambient sound
 * follows the landscape's play state and is released in doDispose.
 */
package yo.lib.airport;

import rs.lib.action.Actor;
import rs.lib.render.DisplayObject;
import rs.lib.render.Point2;

import yo.lib.building.CityPart;
import yo.lib.terminal.TerminalPart;
import yo.lib.vehicles.AirportPart;
import yo.lib.vehicles.PlanePart;
import yo.lib.effects.halloween.HalloweenPumpkinPart;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.SkyLine;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.SkyPart;

public class AirportLandscape extends Landscape {
	/**
	 * Set only in doInit; setupScreenshot and setupVideoCapture both read it.
	 */
	private AirportPart planeSource;
	private AmbientSound ambientSound;

	public AirportLandscape(){

		setParallaxDistanceToLand(200);
		
		// The skyline outline spans the 960-wide scene with x running from 0 to 960. A pair of
		// points that share an x, such as (150, 680) then (150, 760), makes a vertical step
		// between two levels.
		skyLine = new SkyLine(new Point2[]{
			new Point2(0, 680),
			new Point2(150, 680),
			new Point2(150, 760),
			new Point2(225, 760),
			new Point2(225, 620),
			new Point2(328, 620),
			new Point2(328, 730),
			new Point2(390, 730),
			new Point2(460, 740),
			new Point2(460, 780),
			new Point2(520, 780),
			new Point2(520, 700),
			new Point2(640, 700),
			new Point2(640, 770),
			new Point2(690, 770),
			new Point2(690, 670),
			new Point2(757, 670),
			new Point2(757, 800),
			new Point2(757, 810),
			new Point2(960, 810)
		});
	}
	
	@Override
	protected void doInit() {
		mySkyPart = new SkyPart("sky");
		myRootPart.add(mySkyPart);

		myLandPart = new LandPart("land");
		myRootPart.add(myLandPart);
		
		// The season book becomes both a child of the land and its seasonBook field, and every
		// prop below is added to it rather than to the land directly.
		SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
		myLandPart.add(seasonBook);
		myLandPart.seasonBook = seasonBook;
		AirCoveredPart ground = new AirCoveredPart("ground_mc", 10, 250);
		ground.snowInWinter = true;
		seasonBook.add(ground);
		ground.setParallaxDistance(200);
		
		StaticObjectPart trees = new StaticObjectPart("trees_mc", 400);
		trees.setParallaxDistance(400);
		seasonBook.add(trees);

		SignsPart signs = new SignsPart();
		signs.setParallaxDistance(200);
		seasonBook.add(signs);

		BeaconsPart beacons = new BeaconsPart();
		beacons.setParallaxDistance(200);
		seasonBook.add(beacons);

		LanternsPart lanterns = new LanternsPart();
		lanterns.setParallaxDistance(250);
		seasonBook.add(lanterns);

		PolesPart poles = new PolesPart();
		poles.setParallaxDistance(250);
		seasonBook.add(poles);

		WindSockPart windSock = new WindSockPart();
		windSock.setParallaxDistance(200);
		seasonBook.add(windSock);
		
		CityPart city = new CityPart();
		seasonBook.add(city);
		
		TerminalPart terminal = new TerminalPart();
		terminal.setParallaxDistance(280);
		seasonBook.add(terminal);
		
		AirportPart airport = planeSource = new AirportPart();
		airport.setParallaxDistance(250);
		seasonBook.add(airport);

		// Birds get their own distance of 400 and are also given the ground_mc name that the
		// ground part above uses.
		BirdsPart birds = new BirdsPart(400, "birds", "ground_mc");
		birds.setParallaxDistance(400);
		seasonBook.add(birds);
		birds.setVectorHeight(1000);
		
		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(200);
		pumpkin.x = 310;
		pumpkin.y = 940;
		pumpkin.scaleRadiusPercent = 0.1f;
		pumpkin.identityScale = 1;
		seasonBook.add(pumpkin);

		YoStageModel stageModel = getStageModel();
		// The egg hunt setting is checked once, at init, so the egg part exists only if the hunt
		// was enabled then.
		if (stageModel.eggHuntModel.isEnabled())
		{
			EggPart egg = new EggPart(); 
			seasonBook.add(egg);
		}
		
		// Sound is built only when the stage model has a sound manager. It starts with the
		// landscape's play state at init time.
		if (getStageModel().soundManager != null)
		{
			ambientSound = new AmbientSound(getStageModel());
			ambientSound.setPlay(this.isPlay());
			ambientSound.start();
		}
		
	}
	
	@Override
	protected void doDispose()
	{
		// The null check covers landscapes built without a sound manager. The sound is released
		// before the base dispose runs.
		if (ambientSound != null)
		{
			ambientSound.dispose();
			ambientSound = null;
		}
		
		super.doDispose();
	}
	
	@Override
	protected void doContentPlay(boolean value)
	{
		// The base handling runs first, then the sound, if there is one, follows the same value.
		super.doContentPlay(value);
		
		if (ambientSound != null)
		{
			ambientSound.setPlay(value);
		}
		
	}
	
	@Override
	public void setupScreenshot(String partId)
	{
		// Adds a new plane to the planes' take-off part; partId is not used.
		LandscapePart planes = planeSource.getPlanesPart().getTakeOffPart();
		
		PlanePart plane = new PlanePart("Aerobus1");
		planes.add(plane);
		
		Actor child = plane.getPlaneDob();
		
		child.name = "screenshot-plane";
		// Places the plane 50 vector units right of the land's centre and 200 units above y = 0,
		// both scaled. With a land width of 960 and a scale of 2, that gives x = 580 and y = -400.
		child.setX(myLandPart.getWidth() / 2 + 50 * getVectorScale());
		child.setY(-200 * getVectorScale());
		// -0.174532925 rad is -10 degrees, and scaleX -1 mirrors the plane horizontally.
		child.setRotation(-0.174532925f);
		child.setScaleX(-1);
		
		// The plane's top light is found by name in its container and forced visible at half alpha
		// for the still.
		DisplayObject topLight = child.getContainer().getChildByName("topLight_mc");
		
		topLight.setVisible(true);
		topLight.setAlpha(0.5f);
	}
	
	@Override
	public void setupVideoCapture(String partId)
	{
		// Starts a take-off at once for video capture; partId is not used.
		planeSource.getPlanesPart().startTakeOff();
	}
}
