/*
 * Assembles the winter town scene as a tree of parts and stages fixed scenes for screenshots and
 * video capture. The constructor sets the parallax geometry and vector scale. doInit then adds sky
 * and land to the root and hangs every scenery layer under a season book inside the land, giving
 * each layer the parallax distance its depth needs. A shared wind model, and a sound controller
 * when the stage has a sound manager, follow the landscape's play state through doContentPlay and
 * are released in doDispose. setupScreenshot and setupVideoCapture both empty the street-life part
 * and then place specific vehicles and creatures on its streets by index.
 */
package yo.lib.landscapeparts;

import dragonBones.Armature;
import dragonBones.animation.Animation;

import rs.lib.DirectionUtils;
import rs.lib.Range;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.houseparts.HouseBlockPart;
import yo.lib.town.secondline.SecondLinePart;
import yo.lib.town.streetlife.TownStreetLife;
import yo.lib.effects.newyearTree.NewyearTreePart;
import yo.lib.sound.americana.AmericanaSoundController;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.SnowmanPart;
import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.util.DynamicWindModel;
import yo.lib.town.bike.Bike;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.car.Car;
import yo.lib.town.car.CarStreet;
import yo.lib.town.car.FordCrown;
import yo.lib.town.car.Mustang;
import yo.lib.town.car.Pobeda;
import yo.lib.town.car.SchoolBus;
import yo.lib.town.car.Taxi;
import yo.lib.town.cat.Cat;
import yo.lib.town.cat.CatBody;
import yo.lib.town.dog.Dog;
import yo.lib.town.dog.DogBody;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManBody;
import yo.lib.town.man.NewMan;
import yo.lib.town.motorbike.Harley;
import yo.lib.town.motorbike.Motorbike;
import yo.lib.town.street.MenController;
import yo.lib.town.street.MotorbikesController;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLocation;

public class WinterLandscape extends Landscape {
	/**
	 * These public references let other parts reach key layers; HalloweenPart, for example, casts
	 * the landscape to this class to use streetLifePart.
	 */
	public HouseBlockPart houseBlockPart;
	public SecondLinePart secondLine;
	public TownStreetLife streetLifePart;
	public BalloonsPart balloonsPart;

	private DynamicWindModel windModel;

	private AmericanaSoundController soundController;

	public WinterLandscape() {
		super();
		setParallaxFocalLength(1.0f);
		setParallaxDistanceToLand(220.0f);
		setLandParallaxRadiusVector(40.0f, 20.0f);
		// 256/240 makes the vector scale about 1.0667, and positions given in vector units below
		// are multiplied by it.
		setVectorScale(256.0f / 240.0f);
	}

	@Override
	protected void doInit() {
		mySkyPart = new SkyPart("sky");
		myRootPart.add(mySkyPart);

		myLandPart = new LandPart("land");
		myRootPart.add(myLandPart);

		SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
		myLandPart.add(seasonBook);
		// The season book is both a child of the land and stored on it, so the land part can reach
		// it directly.
		myLandPart.seasonBook = seasonBook;

		// Must be set before the tree and snowman below, which convert meters to pseudo-depth with
		// it; for example 224 * 3.967742 * 1.0667 comes to about 948.
		pixelsPerMeter = 3.967742f * getVectorScale();

		this.windModel = new DynamicWindModel();
		this.windModel.setStageModel(this.getStageModel());
		this.windModel.setPlay(this.isPlay());

		MountainsPart mountains = new MountainsPart();
		seasonBook.add(mountains);

		OzerkiBuildingPart ozerki = new OzerkiBuildingPart();
		ozerki.setParallaxDistance(700);
		seasonBook.add(ozerki);

		TreesPart trees = new TreesPart();
		trees.setParallaxDistance(500);
		seasonBook.add(trees);

		WaterPumpPart pump = new WaterPumpPart();
		seasonBook.add(pump);

		WaterTowerPart tower = new WaterTowerPart();
		seasonBook.add(tower);

		secondLine = new SecondLinePart("secondLine");
		secondLine.setParallaxDistance(275.0f);
		seasonBook.add(secondLine);

		AirCoveredPart air2 = new AirCoveredPart("ground2", 250, 280);
		air2.snowInWinter = true;
		// This ground strip is attached under the second line, so it moves with that layer and not
		// with the season book.
		secondLine.add(air2);

		AirCoveredPart air1 = new AirCoveredPart("ground1", 150, 250);
		air1.snowInWinter = true;
		air1.setParallaxDistance(220.0f);
		seasonBook.add(air1);

		TownStreetLife streetLife = new TownStreetLife("streetLife");
		streetLife.setParallaxDistance(220.0f);
		seasonBook.add(streetLife);
		// The field is set here, before HalloweenPart and EggHuntPart are added, since both look
		// up street-life content when they attach.
		this.streetLifePart = streetLife;

		houseBlockPart = new HouseBlockPart();
		streetLife.add(houseBlockPart);

		BirdsPart birds = new BirdsPart(400.0f, "birds", "secondLine");
		// NaN is passed as the parallax distance instead of a real number.
		birds.setParallaxDistance(Float.NaN);
		birds.birdType = "crow";
		seasonBook.add(birds);
		birds.setVectorHeight(150.0f);

		NewyearTreePart tree = new NewyearTreePart(224.0f, "newyearTree", "shadow");
		tree.vectorX = 578.0f;
		tree.vectorY = 1135.0f;
		// The pseudo-depth puts the tree at the same 224 used as its distance in the constructor
		// call.
		tree.setPseudoZ(224.0f * this.pixelsPerMeter);
		streetLife.add(tree);

		SnowmanPart snowman = new SnowmanPart("snowman", "shadow");
		snowman.scale = 0.6f * this.getVectorScale();
		snowman.vectorX = 450.0f;
		snowman.vectorY = 1130.0f;
		// The snowman gets 226 both as pseudo-depth and as distance, placing it just behind the
		// tree at 224.
		snowman.setPseudoZ(226.0f * this.pixelsPerMeter);
		snowman.setDistance(226.0f);
		streetLife.add(snowman);

		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new Range(500.0f, 850.0f);
		airplanes.distanceRange = new Range(500.0f, 2500.0f);
		seasonBook.add(airplanes);

		balloonsPart = new BalloonsPart("balloons", "trees");
		balloonsPart.zRange = new Range(350.0f, 1200.0f);
		// 865 vector units become about 922.7 screen units at this scale.
		balloonsPart.setGroundLevel(865.0f * this.getVectorScale());
		seasonBook.add(balloonsPart);

		HalloweenPart halloween = new HalloweenPart();
		streetLife.add(halloween);

		// The egg-hunt part is built only when the model is enabled, and it asks that model for
		// eggs 8 and 9.
		if (this.getStageModel().eggHuntModel.isEnabled()) {
			EggHuntPart eggHuntPart = new EggHuntPart();
			seasonBook.add(eggHuntPart);
		}

		// With no sound manager soundController stays null, which is why doDispose and
		// doContentPlay check for it.
		if (this.getStageModel().soundManager != null) {
			soundController = new AmericanaSoundController(this.getStageModel(), this.windModel);
			soundController.setPlay(this.isPlay());
			soundController.start();
		}
	}

	@Override
	protected void doDispose() {
		// windModel is created in doInit, so this relies on doInit having run.
		windModel.dispose();
		windModel = null;
		if (soundController != null) {
			soundController.dispose();
			soundController = null;
		}
		houseBlockPart = null;
		secondLine = null;
		streetLifePart = null;
	}

	@Override
	protected void doContentPlay(boolean value) {
		// The base class goes first; then the wind and sound follow the same play state.
		super.doContentPlay(value);
		windModel.setPlay(value);
		if (soundController != null) {
			soundController.setPlay(value);
		}
	}

	@Override
	public void setupScreenshot(String locationId) {
		TownStreetLife part = this.streetLifePart;
		// Clearing first lets the fixed layout below replace whatever street life was present.
		part.clear();

		part.getMenController().saturate(15);

		CarStreet street;
		StreetLocation loc;
		Car car;

		// Streets 0 and 3 are cast to CarStreet for their lanes, while streets and roads 1 and 4
		// are used as plain streets for z positions.
		street = (CarStreet) part.streets.get(0);
		loc = new StreetLocation();
		loc.lane = street.lanes[1];
		// Each x is in vector units times the scale, so 180 becomes 192.
		loc.x = 180.0f * this.getVectorScale();
		car = new SchoolBus(this.streetLifePart);
		car.setStreetLocation(loc);

		loc = new StreetLocation();
		loc.lane = street.lanes[0];
		loc.x = 520.0f * this.getVectorScale();
		car = new Pobeda(this.streetLifePart);
		car.setColor(0x577BA3);
		car.setStreetLocation(loc);

		loc = new StreetLocation();
		loc.lane = street.lanes[0];
		loc.x = 900.0f * this.getVectorScale();
		FordCrown crown = new FordCrown(this.streetLifePart);
		crown.police = true;
		crown.setStreetLocation(loc);
		crown.setTicker(this.getStageModel().ticker);
		// The ticker has to be set before play so the police beacon can animate in the still
		// frame.
		crown.setPlay(true);
		crown.setBeaconOn(true);

		loc = new StreetLocation();
		loc.lane = street.lanes[1];
		loc.x = 1090.0f * this.getVectorScale();
		car = new Taxi(this.streetLifePart);
		((Taxi) car).taxi = false;
		car.setColor(0xD1789B);
		car.setStreetLocation(loc);

		street = (CarStreet) part.streets.get(3);
		street = (CarStreet) part.streets.get(3);
		loc = new StreetLocation();
		loc.lane = street.lanes[0];
		loc.x = 825.0f * this.getVectorScale();
		car = new Mustang(this.streetLifePart);
		car.setColor(0x65A357);
		car.setStreetLocation(loc);

		Cat cat = (Cat) ClassicCreatureFactory.create(this.streetLifePart.getCreatureContext(), "cat");
		cat.vectorScale = this.getVectorScale() * 0.5f;
		cat.setDirection(1);
		Street street2 = this.streetLifePart.streets.get(1);
		CatBody body = cat.getCatBody();
		body.setStyle(CatBody.BLACK);
		body.selectArmature("Profile");
		cat.setX(800.0f * this.getVectorScale());
		// The cat's z is the street's z2; the zero terms leave the value unchanged.
		cat.setZ(0 + street2.z2 - this.getVectorScale() * 0);
		this.streetLifePart.addActor(cat);

		MenController menController = part.getMenController();
		Man man = menController.getFactory().createMan("new_man");
		ManBody manBody = man.getManBody();
		man.profileProjection = true;
		man.randomise();

		loc = new StreetLocation();
		Street road = (Street) this.streetLifePart.roads.get(1);
		loc.road = road;
		loc.x = 380.0f * this.getVectorScale();
		loc.z = 0 + road.z2 - this.getVectorScale() * 0;
		loc.direction = 2;
		man.selectStreetLocation(loc);
		Armature armature = manBody.getCurrentArmature();
		Animation animation = armature.getAnimation();
		// Stopping on "default" and advancing 0.8 seconds freezes the pose at a fixed point, so
		// every screenshot looks the same.
		animation.gotoAndStop("default");
		animation.advanceTime(0.8f);

		Dog dog = (Dog) ClassicCreatureFactory.create(this.streetLifePart.getCreatureContext(),"dog");
		DogBody dogBody1 = dog.getDogBody();
		dogBody1.color = 0x000000;
		dog.randomise();
		dogBody1.selectArmature("Profile");
		dog.vectorScale = this.getVectorScale() * 0.35f;
		float x = man.getX();
		// The dog is placed 20 units from the man on the side given by the sign of his direction,
		// and it copies his z, direction and speed so the pair walks together.
		dog.setX(x + 20 * DirectionUtils.directionSign(man.getDirection()));
		dog.setZ(man.getZ());
		dog.setDirection(man.getDirection());
		dog.setSpeed(man.getSpeed());
		this.streetLifePart.addActor(dog);

		Motorbike motorbike = new Harley(this.streetLifePart);
		motorbike.randomise();
		Man driver = (Man) ClassicCreatureFactory.create(this.streetLifePart.getCreatureContext(), "new_man");
		driver.setInteractive(false);
		driver.canBeBig = false;
		// The driver is seated on the motorbike, so no projector of its own is set and its z
		// copies the motorbike's.
		driver.setProjector(null);
		driver.setZ(motorbike.getZ());
		driver.role = NewMan.BIKER;
		driver.randomise();
		armature = driver.getBody().selectArmature("Sit");
		animation = armature.getAnimation();
		animation.gotoAndStop("harley_driver");
		// The four right-side limb bones are hidden in the sitting pose.
		armature.findBone("ShoulderRight").setVisible(false);
		armature.findBone("ForearmRight").setVisible(false);
		armature.findBone("ThighRight").setVisible(false);
		armature.findBone("LegRight").setVisible(false);
		motorbike.selectDriver(driver);

		street = (CarStreet) part.streets.get(0);
		loc = new StreetLocation();
		loc.lane = street.lanes[1];
		loc.x = 680.0f * this.getVectorScale();
		motorbike.setStreetLocation(loc);

		Man man2 = (Man) ClassicCreatureFactory.create(this.streetLifePart.getCreatureContext(),"new_man");
		man2.vectorScale = this.getVectorScale() * 0.35f;
		man2.canBeBig = false;
		man2.randomise();
		man2.setDirection(1);
		DisplayObjectContainer bikeSymbol = (DisplayObjectContainer) this.streetLifePart.getActorsSpriteTree().buildDisplayObject("BikeSymbol");
		// The bike uses a symbol from the actors' sprite tree and is ridden by man2, who is added
		// to the street life only after it is built.
		Bike bike = new Bike(this.streetLifePart.getActorsSpriteTree(), this, man2, bikeSymbol);
		bike.build();

		loc = new StreetLocation();
		road = (Street) this.streetLifePart.roads.get(4);
		loc.road = road;
		loc.x = 590.0f * this.getVectorScale();
		loc.z = 0 + road.z2 - this.getVectorScale() * 0;
		this.streetLifePart.addActor(man2);
		// The z and x computed for road 4 are applied after addActor.
		man2.setZ(loc.z);
		man2.setX(loc.x);

		CafeChairLocation[] locations = part.getCafe().getChairPair();

		// getChairPair returns at least two chair locations, and one man is seated in each of
		// them.
		menController.spawnManInChair(locations[0]);
		menController.spawnManInChair(locations[1]);
	}

	@Override
	public void setupVideoCapture(String locationId) {
		TownStreetLife streetLifePart = this.streetLifePart;
		streetLifePart.clear();
		streetLifePart.getMenController().saturate(10);
		streetLifePart.getParticleManager().clean();

		CarStreet street;
		StreetLocation loc;
		Car car;

		street = (CarStreet) streetLifePart.streets.get(0);
		loc = new StreetLocation();
		loc.lane = street.lanes[1];
		// A negative x of -100 vector units makes the bus begin before x = 0 and drive in from
		// there.
		loc.x = -100.0f * this.getVectorScale();
		car = new SchoolBus(this.streetLifePart);
		car.setStreetLocation(loc);
		car.start();

		loc = new StreetLocation();
		loc.lane = street.lanes[1];
		loc.x = 890.0f * this.getVectorScale();
		car = new Taxi(this.streetLifePart);
		((Taxi) car).taxi = false;
		car.setColor(0xD1789B);
		car.setStreetLocation(loc);
		car.start();

		loc = new StreetLocation();
		loc.lane = street.lanes[0];
		loc.x = 750.0f * this.getVectorScale();
		car = new Pobeda(this.streetLifePart);
		car.setColor(0x577BA3);
		car.setStreetLocation(loc);
		car.start();

		loc = new StreetLocation();
		loc.lane = street.lanes[0];
		loc.x = 1490.0f * this.getVectorScale();
		FordCrown crown = new FordCrown(this.streetLifePart);
		crown.police = true;
		crown.setBeaconOn(true);
		crown.setStreetLocation(loc);
		crown.setTicker(this.getStageModel().ticker);
		// The preferred speed is the vector scale times 200/1000, about 0.213 at this scale; the
		// motorbike below uses 350/1000, about 0.373.
		crown.setPreferredSpeed(this.streetLifePart.getLandscape().getVectorScale() * 200 / 1000);
		crown.start();

		street = (CarStreet) streetLifePart.streets.get(3);
		loc = new StreetLocation();
		loc.lane = street.lanes[0];
		loc.x = 800.0f * this.getVectorScale();
		car = new Mustang(this.streetLifePart);
		car.setColor(0x65A357);
		car.setPreferredSpeed(this.streetLifePart.getLandscape().getVectorScale() * 200 / 1000);
		car.setStreetLocation(loc);
		car.start();

		street = (CarStreet) streetLifePart.streets.get(3);
		loc = new StreetLocation();
		loc.lane = street.lanes[1];
		loc.x = 100.0f * this.getVectorScale();
		car = new Mustang(this.streetLifePart);
		car.setColor(0x786852);
		car.setPreferredSpeed(this.streetLifePart.getLandscape().getVectorScale() * 200 / 1000);
		car.setStreetLocation(loc);
		car.start();

		// The motorbikes controller supplies a randomised Harley instead of one built here, as
		// setupScreenshot does.
		Motorbike motorbike = streetLifePart.getMotorbikesController().randomise(MotorbikesController.HARLEY);
		street = (CarStreet) streetLifePart.streets.get(0);
		loc = new StreetLocation();
		loc.lane = street.lanes[1];
		loc.x = 80.0f * this.getVectorScale();
		motorbike.setPreferredSpeed(this.streetLifePart.getLandscape().getVectorScale() * 350 / 1000);
		motorbike.setStreetLocation(loc);
		motorbike.start();

		MenController menController = streetLifePart.getMenController();
		// Bikes, dog walkers and cats are each spawned twice through their controllers with the
		// flag false.
		streetLifePart.getBikesController().spawn(false);
		streetLifePart.getBikesController().spawn(false);
		streetLifePart.getDogWalkersController().spawn(false);
		streetLifePart.getDogWalkersController().spawn(false);
		streetLifePart.getCatController().spawn(false);
		streetLifePart.getCatController().spawn(false);
		CafeChairLocation[] locations = streetLifePart.getCafe().getChairPair();
		menController.spawnManInChair(locations[0]);
		menController.spawnManInChair(locations[1]);
	}
}
