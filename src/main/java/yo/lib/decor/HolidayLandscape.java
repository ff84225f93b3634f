/*
 * Builds a town scene from sky, land and a season book of scenery parts, with most street-level
 * parts hung under one shared street-life part, and offers two routines that restage that street
 * for screenshots or video capture. The constructor fixes the parallax and vector scale. doInit
 * then builds the part tree, a wind model and, when the stage model has a sound manager, a sound
 * controller. doContentPlay passes the play state on to wind and sound, and doDispose tears them
 * down and stops any pending gift timer. setupScreenshot and setupVideoCapture both clear the
 * street first and rely on the streetLife field that doInit sets.
 */
package yo.lib.decor;

import dragonBones.animation.Animation;

import rs.lib.FloatRange;
import rs.lib.DirectionUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

import yo.lib.town.houses.SecondLineLandscapePart;
import yo.lib.decor.model.FirstLineHouses;
import yo.lib.town.traffic.TownStreetLife;
import yo.lib.effects.newyearTree.NewyearTreePart;
import yo.lib.sound.town.TownSoundController;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.monitors.NewYearMonitor;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.SnowmanPart;
import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.util.DynamicWindModel;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.car.Bus;
import yo.lib.town.car.Car;
import yo.lib.town.car.CarStreet;
import yo.lib.town.car.Lorry;
import yo.lib.town.car.Taxi;
import yo.lib.town.car.WvBug;
import yo.lib.town.cat.Cat;
import yo.lib.town.cat.CatBody;
import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.dog.Dog;
import yo.lib.town.dog.DogBody;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManBody;
import yo.lib.town.man.moroz.Moroz;
import yo.lib.town.street.MenController;
import yo.lib.town.street.MorozClausController;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

public class HolidayLandscape extends Landscape {
	private DynamicWindModel windModel;
	private TownSoundController soundController;
	public BalloonsPart balloonsPart;
	public FirstLineHouses firstLineHouses;
	public SecondLineLandscapePart skylinePart;
	private TownStreetLife streetLife;

	public HolidayLandscape() {
		super();
		
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(400);
		setLandParallaxRadiusVector(40, 10);
		// Every hard-coded position below is multiplied by this scale, e.g. 490 * 3200/3000 ≈
		// 522.7.
		setVectorScale(3200/3000f);
	}
	
	/**
	 * Scenery goes into the season book, while houses, trees, monument, kiosk, garlands, tree and
	 * snowman are added to streetLife instead.
	 */
	protected void doInit() {
		mySkyPart = new SkyPart("sky");
		myRootPart.add(mySkyPart);
		
		myLandPart = new LandPart("land");

		myRootPart.add(myLandPart);
		
		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		myLandPart.add(book);
		myLandPart.seasonBook = book;
		
		// The constant is multiplied by the vector scale, so meter-based measures follow the same
		// scaling as the vector coordinates.
		pixelsPerMeter = 3.967741935483871f * getVectorScale();
		
		windModel = new DynamicWindModel();
		windModel.setStageModel(getStageModel());
		// This copies only the play state at init time; doContentPlay keeps it in step afterwards.
		windModel.setPlay(isPlay());
		
		AirCoveredPart airCoveredPart = new AirCoveredPart("ground", 100, 500);
		airCoveredPart.setDistance(5000);
		airCoveredPart.snowInWinter = true;
		airCoveredPart.setParallaxDistance(400);
		book.add(airCoveredPart);
		
		DistrictPart districtPart = new DistrictPart("ozerki");
		book.add(districtPart);
		
		TowerPart towerPart = new TowerPart("tv_tower");
		book.add(towerPart);
		
		towerPart = new TowerPart("cell_tower");
		book.add(towerPart);
		
		skylinePart = new SecondLineLandscapePart();
		skylinePart.setParallaxDistance(550);
		book.add(skylinePart);
		
		TownStreetLife streetLife = new TownStreetLife("streetLife");
		streetLife.setParallaxDistance(400);
		// The local shadows the field, so the field has to be set here explicitly or
		// setupScreenshot, setupVideoCapture and getStreetLife would see null.
		this.streetLife = streetLife;
		book.add(streetLife);
		
		// The house model is created before HouseLightPart, which takes firstLineHouses.houseThree.
		firstLineHouses = new FirstLineHouses();
		streetLife.add(firstLineHouses);
		
		{
			TreeGroupPart t = new TreeGroupPart();
			streetLife.add(t);
			
			HouseLightPart part = new HouseLightPart("cafe", firstLineHouses.houseThree);
			streetLife.add(part);
		}
		
		MonumentPart monument = new MonumentPart("monument");
		streetLife.add(monument);
		
		PosterPart posterOnWall = new PosterPart("booth");
		streetLife.add(posterOnWall);
		
		KioskPart kioskPart = new KioskPart();
		streetLife.add(kioskPart);
		
		BirdsPart birds = new BirdsPart(400, "birds", "secondLine");
		birds.setParallaxDistance(Float.NaN);
		birds.birdType = "crow";
		book.add(birds);
		birds.setVectorHeight(150);
		
		AirplanesPart airplanesPart = new AirplanesPart();
		airplanesPart.yRange = new FloatRange(500, 850);
		airplanesPart.distanceRange = new FloatRange(500, 2500);
		book.add(airplanesPart);
		
		GarlandsPart garlandsPart = new GarlandsPart();
		streetLife.add(garlandsPart);
		
		NewyearTreePart newyearTreePart = new NewyearTreePart(269, "newyearTree", "first_line_house_7");
		newyearTreePart.vectorX = 578;
		newyearTreePart.vectorY = 1085;
		streetLife.add(newyearTreePart);
		
		SnowmanPart snowmanPart = new SnowmanPart("snowman", "booth");
		snowmanPart.vectorX = 605;
		snowmanPart.vectorY = 1160;
		snowmanPart.setDistance(206);
		// The snowman is drawn at 0.6 of the landscape scale, about 0.64.
		snowmanPart.scale = getVectorScale() * 0.6f;
		streetLife.add(snowmanPart);

		balloonsPart = new BalloonsPart("balloons", "secondLine");
		
		balloonsPart.zRange = new FloatRange(350, 1200);
		// The ground level is in scaled units: 922 * 3200/3000 ≈ 983.5.
		balloonsPart.setGroundLevel(922 * getVectorScale());
		
		book.add(balloonsPart);	
		
		StreetDeathPart streetDeathPart = new StreetDeathPart();
		streetLife.add(streetDeathPart);
		
		// The egg hunt part is decided once at init; nothing here adds or removes it if the model
		// changes later.
		if (getStageModel().eggHuntModel.isEnabled()) {
			EggHuntPart eggHuntPart = new EggHuntPart();
			book.add(eggHuntPart);
		}
		
		// Without a sound manager the controller stays null, which is why doContentPlay and
		// doDispose check it.
		if (getStageModel().soundManager != null) {
			soundController = new TownSoundController(getStageModel(), windModel);
			soundController.setPlay(myIsContentPlay);
			soundController.start();
		}

	}
	
	/**
	 * windModel is disposed without a null check, so this needs doInit to have run. Stopping
	 * giftTimer here keeps a pending tick from launching gifts after teardown.
	 */
	protected void doDispose() {
		windModel.dispose();
		windModel = null;
		
		if (soundController != null) {
			soundController.dispose();
			soundController = null;
		}
		if (giftTimer != null) {
			giftTimer.stop();
			giftTimer = null;
		}
		firstLineHouses = null;
		skylinePart = null;
		streetLife = null;
		super.doDispose();
	}

	protected void doContentPlay(boolean value) {
		super.doContentPlay(value);
		
		windModel.setPlay(value);
		if (soundController != null) soundController.setPlay(value);
	}
	
	/**
	 * With NewYearMonitor.DEBUG on and name "0", a Moroz is frozen at x = 515 * 1.0667 ≈ 549.3 at
	 * 0.4 of its default animation and no other actors are added. Any other name, null included,
	 * gives x = 525 * scale and 0.8; name "1" also adds the street actors. With DEBUG off, only
	 * the actors are added.
	 */
	public void setupScreenshot(String name) {
		streetLife.clear();
		streetLife.getMenController().saturate(10);
		
		if (NewYearMonitor.DEBUG) {
			Man moroz = streetLife.getMenController().getMorozClausController().createMan(0);
			Street street = streetLife.streets.get(streetLife.manStreetIndices.get(0).intValue());
			StreetLocation l = new StreetLocation();
			l.road = street;
			l.x = ((CoreUtil.equalsNullSafe(name, "0")) ? 515:525) * getVectorScale();
			l.z = street.z2;
			moroz.selectStreetLocation(l);
			Animation anim = moroz.getBody().getCurrentArmature().getAnimation();
			anim.gotoAndStop("default");
			anim.advanceTime((CoreUtil.equalsNullSafe(name, "0"))? 0.4f: 0.8f);
		}
		
		if (!NewYearMonitor.DEBUG || CoreUtil.equalsNullSafe(name, "1")) addStreetActors();
	}
	
	/**
	 * The casts require streets 0, 3 and 4 to be CarStreet instances, and street 1 and road 2 must
	 * exist. The car, bus, man and dog are skipped in DEBUG mode, while the taxi, lorry, cat and
	 * the two seated men always appear.
	 */
	private void addStreetActors() {
		CarStreet carStreet = (CarStreet)streetLife.streets.get(0);
		StreetLocation lc;
		Car car;
		
		if (!NewYearMonitor.DEBUG) {
			lc = new StreetLocation();
			lc.lane = carStreet.lanes[1];
			lc.x = 490 * getVectorScale();
			car = new WvBug(streetLife);
			car.setColor(0x7ACADE);
			car.setStreetLocation(lc);
		}
		
		lc = new StreetLocation();
		lc.lane = carStreet.lanes[0];
		lc.x = 840 * getVectorScale();
		car = new Taxi(streetLife);
		car.setStreetLocation(lc);
		
		lc.x = 220 * getVectorScale();
		lc.lane = carStreet.lanes[0];
		Lorry lorry = new Lorry(streetLife);
		lorry.setDecorationAndStyle(Lorry.BREAD, null);
		lorry.randomiseStyle();
		lorry.setStreetLocation(lc);	
		
		CarStreet carStreet3 = (CarStreet)streetLife.streets.get(3);

		lc = new StreetLocation();
		lc.lane = carStreet3.lanes[0];
		
		CarStreet carStreet4 = (CarStreet)streetLife.streets.get(4);
		if (!NewYearMonitor.DEBUG) {
			lc = new StreetLocation();
			lc.lane = carStreet4.lanes[0];
			lc.x = 430 * getVectorScale();
			car = new Bus(streetLife);
			car.setStreetLocation(lc);
		}
		
		// The cat is half the landscape scale and sits 10 scaled units below street 1's z2.
		Cat cat = (Cat) ClassicCreatureFactory.create(streetLife.getCreatureContext(), "cat");
		cat.vectorScale = getVectorScale() * 0.5f;
		cat.setDirection(1);
		Street street = streetLife.streets.get(1);
		
		CatBody cb = cat.getCatBody();
		cb.setStyle(CatBody.GRAY);
		cb.selectArmature("Profile");
		cat.setX(350 * getVectorScale());
		cat.setZ(street.z2 - 10 * getVectorScale());
		streetLife.addActor(cat);
		
		MenController menController = streetLife.getMenController();
		
		if (!NewYearMonitor.DEBUG) {
			Man man = menController.getFactory().createMan("new_man");
			ManBody manBody = man.getManBody();
			man.profileProjection = true;
			man.randomise();
			StreetLocation streetLocation = new StreetLocation();
			Street roadB = (Street) streetLife.roads.get(2);
			streetLocation.road = roadB;
			streetLocation.x = (530) * getVectorScale();
			streetLocation.z = roadB.z2 - 0 * getVectorScale();
			// The man's direction is set before the dog copies it below.
			streetLocation.direction = 2;
			man.selectStreetLocation(streetLocation);		
			Animation anim = manBody.getCurrentArmature().getAnimation();
			anim.gotoAndStop("default");
			anim.advanceTime(0.8f);
			
			Dog dog = (Dog) ClassicCreatureFactory.create(streetLife.getCreatureContext(), "dog");
			DogBody dogBody = dog.getDogBody();
			dogBody.color = 0;
			dog.randomise();
			dogBody.selectArmature("Profile");
			dog.vectorScale = getVectorScale() * 0.35f;
			float gap = 20;
			// The dog is placed 20 units from the man in the direction DirectionUtil gives for his
			// direction, and it takes his z, direction and speed so the two move as a pair.
			dog.setX(man.getX() + gap * DirectionUtil.directionSign(man.getDirection()));
			dog.setZ(man.getZ());
			dog.setDirection(man.getDirection());
			dog.setSpeed(man.getSpeed());
			streetLife.addActor(dog);
		}
		
		// Each chair of the pair that the cafe returns gets a seated man.
		CafeChairLocation[] chairs = streetLife.getCafe().getChairPair();
		menController.spawnManInChair(chairs[0]);
		menController.spawnManInChair(chairs[1]);
	}
	
	/**
	 * Shared by doDispose, the tick listener and the exit listener, and whichever of them runs
	 * first sets it to null, so the others skip it.
	 */
	private Timer giftTimer;
	/**
	 * Unlike the screenshot setup, the vehicles here are started and the Moroz runs a walk script,
	 * so the scene moves while it is captured.
	 */
	public void setupVideoCapture(String id) {
		streetLife.clear();
		streetLife.getMenController().saturate(10);
		streetLife.getParticleManager().clean();
		
		MorozClausController controller = streetLife.getMenController().getMorozClausController();
		StreetLocation l = new StreetLocation();
		Street street = streetLife.streets.get(streetLife.manStreetIndices.get(0).intValue());
		l.road = street;
		l.x = 430 * getVectorScale();
		l.z = street.z2 - 0 * getVectorScale();
		l.direction = 2;
		
		final Moroz moroz = controller.createMan(0);
		
		float vs = moroz.vectorScale;
		// The speed is proportional to the Moroz's own vector scale and is used as both its
		// preferred and its current speed.
		float speed = vs * 0.07714286f;
		moroz.setPreferredSpeed(speed);
		moroz.setSpeed(speed);
		moroz.selectStreetLocation(l);
		moroz.runScript(new StreetWalkScript(moroz, street));
		
		giftTimer = new Timer(2500);
		giftTimer.start();
		
		// Gifts are launched once, when the timer ticks for the first time
		giftTimer.tickDispatcher.add(new EventListener() {
			public void onEvent(Event event) {
				moroz.launchGifts();
				giftTimer.tickDispatcher.remove(this);
				giftTimer = null;
			}
		});
		
		// If the Moroz leaves before the first tick, this stops the timer so launchGifts never
		// fires. The listener removes itself so it runs once.
		moroz.onExit.add(new EventListener() {	
			public void onEvent(Event event) {
				moroz.onExit.remove(this);
				if (giftTimer != null) {
					giftTimer.stop();
					giftTimer = null;
				}
			}
		});
		
		CarStreet carStreet = (CarStreet)streetLife.streets.get(0);
		StreetLocation lc;
		Car car;

		lc = new StreetLocation();
		lc.lane = carStreet.lanes[0];
		lc.x = 1540 * getVectorScale();
		car = new Taxi(streetLife);
		car.setStreetLocation(lc);
		car.start();

		// The lorry starts at x 0 on lane 1, the other lane from the taxi.
		lc.x = 0 * getVectorScale();
		lc.lane = carStreet.lanes[1];
		Lorry lorry = new Lorry(streetLife);
		lorry.setDecorationAndStyle(Lorry.BREAD, null);
		lorry.randomiseStyle();
		lorry.setStreetLocation(lc);	
		lorry.start();
		
		CarStreet carStreet4 = (CarStreet)streetLife.streets.get(4);

		lc = new StreetLocation();
		lc.lane = carStreet4.lanes[0];
		lc.x = 430 * getVectorScale();
		car = new Bus(streetLife);
		car.setStreetLocation(lc);
		car.start();
		
		// Two cats are spawned through the controller rather than placed by hand.
		streetLife.getCatController().spawn(false);
		streetLife.getCatController().spawn(false);
		MenController menController = streetLife.getMenController();
		CafeChairLocation[] pair = streetLife.getCafe().getChairPair();
		menController.spawnManInChair(pair[0]);
		menController.spawnManInChair(pair[1]);
	}

	public DynamicWindModel getWindModel() {
		return windModel;
	}

	public StreetLife getStreetLife() {
		return streetLife;
	}
}
