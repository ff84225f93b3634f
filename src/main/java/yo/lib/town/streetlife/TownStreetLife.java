/*
 * Sets up pedestrian and car life for the town scene. During preload it queues sprite and armature
 * load tasks. doStart then takes their results, builds the parallax projector and the street map,
 * and registers doorway and cafe locations along two rows of buildings. doAfterAttach tunes the
 * motorbike odds, and doCreateCarsController plugs in TownCarFactory. doStart depends on the
 * preload tasks having finished.
 */
package yo.lib.town.streetlife;

import java.util.Arrays;
import java.util.List;

import rs.lib.Log2;
import rs.lib.armature.ArmatureFactoryCollectionLoadTask;
import rs.lib.atlas.SpriteTreeLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.landscapeparts.ParallaxProjector;
import yo.lib.landscapeparts.WinterLandscape;
import yo.lib.stage.YoStage;
import yo.lib.town.cafe.Cafe;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.cafe.CafeTable;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.CarsController;
import yo.lib.town.street.DoorwayLocation;
import yo.lib.town.street.Intersection;
import yo.lib.town.street.MotorbikesController;
import yo.lib.town.street.Road;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLane;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

public class TownStreetLife extends StreetLife {

	/**
	 * All horizontal roads span x 0 to 1200. Entries 0 and 3 are CarStreets with two lanes each,
	 * entries 1, 2 and 4 are Streets, and the last two are Avenues at x 403 and 790. Code below
	 * reaches streets by indexes 0, 1, 3 and 4, and those indexes assume this order.
	 */
	private Road[] streetLayout = new Road[] {
			new CarStreet(0f, 1200f, 831f, 810f, new StreetLane[] {
					new StreetLane(1, 831f, 831f),
					new StreetLane(2, 800f, 800f)
			}),
			new Street(0f, 1200f, 852f, 860f),
			new Street(0f, 1200f, 975f),
			new CarStreet(0f, 1200f, 1000f, 1070f, new StreetLane[] {
					new StreetLane(1, 1050f, 1050f),
					new StreetLane(2, 1000f, 1000f)
			}),
			new Street(0f, 1200f, 1085f, 1095f),
			new Avenue(403, 403, 25, 30, 1095, 860),
			new Avenue(790, 790, 25, 30, 1095, 860)
	};

	
	/**
	 * Ten entries, pairing each first value from 0 to 4 with second values 0 and 1.
	 */
	private final Intersection[] intersections = new Intersection[] {
			new Intersection(0, 0),
			new Intersection(1, 0),
			new Intersection(2, 0),
			new Intersection(3, 0),
			new Intersection(4, 0),
			new Intersection(0, 1),
			new Intersection(1, 1),
			new Intersection(2, 1),
			new Intersection(3, 1),
			new Intersection(4, 1)
	};

	public TownStreetLife(String id) {
		super(id);
	}

	
	@Override
	protected void doContributePreloadTask(final CompositeTask tasks, YoStage stage) {
		String sprDir = getLandscape().getTextureDir() + "/actors";
		myActorsSpriteTreeLoadTask = new SpriteTreeLoadTask(stage.getRenderer(), sprDir, true);
		tasks.add(myActorsSpriteTreeLoadTask);

		String mansDir = getLandscape().getStageModel().clipDir + "/stage/man";
		myArmatureFactoryCollectionLoadTask = new ArmatureFactoryCollectionLoadTask(mansDir);
		// The people armatures are named without a directory, while the cat and dog carry
		// animalsDir in their paths. All scales share the 1.066666667 factor, with the cat at 0.5
		// and the rest at 0.35.
		myArmatureFactoryCollectionLoadTask
				.addArmatureFiles(new String[] { "new_man", "woman", "boy", "girl" }, 0.35f * 1.066666667f);

		String animalsDir = getLandscape().getStageModel().clipDir + "/stage/animals";

		myArmatureFactoryCollectionLoadTask
				.addArmatureFiles(new String[] { animalsDir + "/cat" }, 0.5f * 1.066666667f);
		myArmatureFactoryCollectionLoadTask.addArmatureFiles(new String[] { animalsDir + "/dog" },
				0.35f * 1.066666667f);

		tasks.add(myArmatureFactoryCollectionLoadTask);

		// Set after the task is queued. A finish that was not cancelled and left no factory
		// collection reports an error; otherwise the task is removed from the composite.
		myArmatureFactoryCollectionLoadTask.onFinishCallback = new Task2.FinishCallback() {
			@Override
			public void onFinish (TaskEvent e) {
				if (!e.getTask().isCancelled() && myArmatureFactoryCollectionLoadTask.factoryCollection == null)
					Log2.reportError();
				else
					tasks.removeChild(myArmatureFactoryCollectionLoadTask);
			}
		};
	}

	@Override
	protected void doStart() {
		super.doStart();
				
		float sv = getVectorScale();
		
		// Both load tasks are used here and then cleared, so doStart assumes the preload tasks ran
		// and finished.
		myActorsSpriteTree = myActorsSpriteTreeLoadTask.getSpriteTree();
		myActorsSpriteTree.getAtlas().minFilter = 2;
		myActorsSpriteTreeLoadTask = null;

		setArmatureFactoryCollection(myArmatureFactoryCollectionLoadTask.factoryCollection);
		myArmatureFactoryCollectionLoadTask = null;

		ParallaxProjector p = new ParallaxProjector(getLandscape());
		// Points and horizon are vector units times sv, and the projector is not mirrored.
		p.setPoints(1051*sv, 1097*sv, 1200*sv, 775*sv);
		p.setHorizonY(760*sv);
		p.setMirrored(false);
		projector = p;

		initMap(streetLayout, intersections);
		// Takes z2 from streets entry 1, the same Street that the first doorway group and the cafe
		// chairs use.
		identityVolumeZ = streets.get(1).z2;
		addDoorwayLocations();
	}

	@Override
	protected void doDispose() {
		// Each resource is null-checked because doStart may not have run, and it clears the load
		// task when it does.
		if (myArmatureFactoryCollectionLoadTask != null) {
			myArmatureFactoryCollectionLoadTask.dispose();
			myArmatureFactoryCollectionLoadTask = null;
		}
		if (projector != null) {
			projector.dispose();
			projector = null;
		}
		if (myActorsSpriteTree != null) {
			myActorsSpriteTree.dispose();
			myActorsSpriteTree = null;
		}
		super.doDispose();
	}

	/**
	 * Links building doors to walkways and car streets in two groups: the first row on streets 1
	 * and 0, and the second line on streets 4 and 3. Each group's list also becomes the pois of
	 * its car street's first lane. The WinterLandscape cast expects the landscape to be one.
	 */
	private void addDoorwayLocations() {
		Street street = streets.get(1);

		WinterLandscape l = (WinterLandscape) getLandscape();
		CarStreet carStreet = (CarStreet) streets.get(0);
		
		{
			List<StreetLocation> locations = Arrays.asList(
				new DoorwayLocation(l.houseBlockPart.houseOneGarden.house.door, "house1", street, carStreet),
				new DoorwayLocation(l.houseBlockPart.houseTwoGarden.house.door, "house2", street, carStreet),
				new DoorwayLocation(l.houseBlockPart.shop.shopHouse.door, "shop", street, carStreet),
				new DoorwayLocation(l.houseBlockPart.cafe.cafeHouse.door, "cafe", street, carStreet),
				new DoorwayLocation(l.houseBlockPart.houseThreeGarden.house.door, "house3", street, carStreet),
				new DoorwayLocation(l.houseBlockPart.houseFourGarden.house.door, "house4", street, carStreet)
			);
			
			carStreet.lanes[0].pois = locations;			
			addLocations(locations);
		}
		
		addCafeLocations();
		
		Street street2 = streets.get(4);
		CarStreet carStreet2 = (CarStreet)streets.get(3);
		{
			List<StreetLocation> locations = Arrays.asList(
				new DoorwayLocation(l.secondLine.church.door, "church", street2, carStreet2),
				new DoorwayLocation(l.secondLine.townHall.leftDoor, "townHall.door1", street2, carStreet2),
				new DoorwayLocation(l.secondLine.townHall.rightDoor, "townHall.door2", street2, carStreet2),
				new DoorwayLocation(l.secondLine.houseTwo.door, "house2", street2, carStreet2)
			);
			
			carStreet2.lanes[0].pois = locations;	
			addLocations(locations);
		}
	}

	/**
	 * Creates the cafe with two tables of two chairs each, all on streets entry 1; every chair is
	 * linked back to both the cafe and its table.
	 */
	private void addCafeLocations() {
		float sv = getVectorScale();
		
		Street street = streets.get(1);
		WinterLandscape l = (WinterLandscape) getLandscape();
		
		Cafe cafe = new Cafe(this);
		setCafe(cafe);
		
		CafeTable t = new CafeTable("cafeTable1");
		cafe.addTable(t);

		// Each chair takes one x value at y 890 and another at y 1117, in vector units times sv,
		// and a last argument that alternates 2 then 1 within each table.
		CafeChairLocation chair = new CafeChairLocation("cafeChair1", street, 626*sv, 890*sv, 620*sv, 1117*sv, 2);
		chair.cafe = cafe;
		chair.table = t;
		cafe.addChair(chair);
		
		chair = new CafeChairLocation("cafeChair2", street, 654*sv, 890*sv, 660*sv, 1117*sv, 1);
		chair.cafe = cafe;
		chair.table = t;
		cafe.addChair(chair);
		
		t = new CafeTable("cafeTable2");
		cafe.addTable(t);

		chair = new CafeChairLocation("cafeChair3", street, 724*sv, 890*sv, 715*sv, 1117*sv, 2);
		chair.cafe = cafe;
		chair.table = t;
		cafe.addChair(chair);
		
		chair = new CafeChairLocation("cafeChair4", street, 753*sv, 890*sv, 760*sv, 1117*sv, 1);
		chair.cafe = cafe;
		chair.table = t;
		cafe.addChair(chair);

	}

	@Override
	protected void doAfterAttach() {
		super.doAfterAttach();
		MotorbikesController mbic = getMotorbikesController();
		float probabilities[] = mbic.probabilities;
		// Set after super.doAfterAttach, so these even odds replace whatever values it left in
		// probabilities.
		probabilities[MotorbikesController.VESPA] = 0.5f;
		probabilities[MotorbikesController.HARLEY] = 0.5f;
	}

	@Override
	protected CarsController doCreateCarsController() {
		// Each controller created here builds its cars with a new TownCarFactory.
		CarsController controller = new CarsController(this);
		controller.setFactory(new TownCarFactory(this));
		return controller;
	}
}
