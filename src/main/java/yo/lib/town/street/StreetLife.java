/*
 * Builds and runs the street scene of a landscape. initMap scales the road and intersection data
 * by the vector scale and links each intersection to its street and avenue. Attach creates the
 * particle manager and one spawn controller per kind (men, cars, cats, dog walkers, bikes,
 * motorbikes, carriages), and starts those the static SPAWN flags allow. Controllers add and
 * remove actors through addActor and removeActor, which keep myActors and the content container in
 * step and tell the men or cars controller about each change. Named locations and doorways are
 * registered here for route building, and detach clears every actor before disposing the
 * controllers.
 */
package yo.lib.town.street;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import rs.lib.Log2;
import rs.lib.Projector;
import rs.lib.armature.ArmatureFactoryCollection;
import rs.lib.armature.ArmatureFactoryCollectionLoadTask;
import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.atlas.SpriteTreeTask;
import rs.lib.core.ObjectEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;

import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.ParticleManager;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.cafe.Cafe;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.car.Car;
import yo.lib.town.car.CarStreet;
import yo.lib.town.creature.CreatureContext;
import yo.lib.town.man.CarRideToDoorScript;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManRouteScript;

public class StreetLife extends LandscapePart {
	public Projector projector;
	public static boolean SPAWN_ALL = true;
	public ArrayList<Street> streets = new ArrayList();
	public ArrayList<Avenue> avenues = new ArrayList();
	public List<Road> roads;
	protected ArmatureFactoryCollection myArmatureFactoryCollection;
	protected ArmatureFactoryCollectionLoadTask myArmatureFactoryCollectionLoadTask;
	protected CarsController myCarsController;
	/**
	 * Indices into the roads array, not into streets: CarStreets go to carStreetIndices and all
	 * other streets go to manStreetIndices.
	 */
	public List<Integer> carStreetIndices;
	public List<Integer> manStreetIndices;
	public List<Intersection> intersections;
	/**
	 * Static switches read in doAfterAttach. SPAWN_MEN takes SPAWN_CREATURES' value when the class
	 * is initialised, and the constructor copies SPAWN_ALL into these flags again when Log2 is
	 * enabled.
	 */
	public static boolean SPAWN_CREATURES = true;
	public static boolean SPAWN_MEN = SPAWN_CREATURES;
	public static boolean SPAWN_CARS = SPAWN_ALL;
	/**
	 * True only while doDetach runs, so that addActor rejects actors created while the scene is
	 * being cleared.
	 */
	private boolean myIsDetaching = false;
	private CreatureContext myCreatureContext = new CreatureContext();
	/**
	 * Keyed by location id, so a later location with the same id replaces the earlier one here,
	 * while doorways are also appended to myDoorwayLocations.
	 */
	private HashMap<String, StreetLocation> myIdToLocationMap = new HashMap<String, StreetLocation>();
	private ArrayList<DoorwayLocation> myDoorwayLocations = new ArrayList<DoorwayLocation>();
	private MenController myMenController;
	private CatsController myCatsController;
	private DogWalkersController myDogWalkersController;
	private BikesController myBikesController;
	private CarriagesController myCarriagesController;
	private MotorbikesController myMotorbikesController;
	private ParticleManager myParticleManager;
	private Cafe myCafe = null;
	public int countryTrafficSide = 2;
	public boolean avenueEntranceEnabled = false;
	public float identityVolumeZ = Float.NaN;

	public StreetLife(String id) {
		super(id);
		// Gives every creature that shares this context a way back to this StreetLife.
		myCreatureContext.streetLife = this;
		if (Log2.enabled) {
			SPAWN_CREATURES = SPAWN_ALL;
			SPAWN_MEN = SPAWN_CREATURES;
			SPAWN_CARS = SPAWN_ALL;
		}
	}

	/**
	 * Must run before attach and before any route or intersection lookup. Coordinates are
	 * multiplied by getVectorScale() in place, so calling this twice on the same Road objects
	 * scales them twice. Example: roads [CarStreet, Avenue, Street] yield carStreetIndices [0],
	 * manStreetIndices [2] and ids street-0, avenue-0, street-1.
	 */
	protected void initMap(Road[] roads, Intersection[] intersections) {
		this.roads = Arrays.asList(roads);
		this.intersections = Arrays.asList(intersections);
		float scale = getVectorScale();
		manStreetIndices = new ArrayList();
		carStreetIndices = new ArrayList();
		int len = roads.length;
		for (int i = 0; i < len; i++) {
			Road road = roads[i];
			road.init(this);
			if (road instanceof Street) {
				Street street = (Street) road;
				if (street instanceof CarStreet) carStreetIndices.add(i);
				else manStreetIndices.add(i);
				streets.add(street);
				// Ids follow the position in streets, not in roads, which matches the streetIndex
				// that intersections use below.
				road.id = "street-" + (streets.size() - 1);
				street.x1 *= scale;
				street.x2 *= scale;
				street.z1 *= scale;
				street.z2 *= scale;
				if (street instanceof CarStreet) {
					CarStreet carStreet = (CarStreet) road;
					int lenj = carStreet.lanes.length;
					for (int j = 0; j < lenj; j++) {
						StreetLane lane = carStreet.lanes[j];
						// Lanes carry only z bounds, so only z is scaled; each lane also gets a
						// back link to its street.
						lane.street = street;
						lane.z1 *= scale;
						lane.z2 *= scale;
					}
				}
			} else if (road instanceof Avenue) {
				Avenue avenue = (Avenue) road;
				avenues.add(avenue);
				road.id = "avenue-" + (avenues.size() - 1);
				avenue.x1 *= scale;
				avenue.x2 *= scale;
				avenue.z1 *= scale;
				avenue.z2 *= scale;
				avenue.width1 *= scale;
				avenue.width2 *= scale;
			}
		}
		// streetIndex and avenueIndex index the streets and avenues lists filled above, so in the
		// example an intersection with streetIndex 1 links to roads[2].
		for (Intersection intersection : intersections) {
			Street street = streets.get(intersection.streetIndex);
			Avenue avenue = avenues.get(intersection.avenueIndex);
			street.intersections.add(intersection);
			avenue.intersections.add(intersection);
			intersection.street = street;
			intersection.avenue = avenue;
		}
	}

	@Override
	protected void doDispose() {
		// Drops only the lookups and the resources owned here; actors and controllers are released
		// in doDetach.
		myIdToLocationMap.clear();
		myDoorwayLocations.clear();
		if (myCafe != null) {
			myCafe.dispose();
			myCafe = null;
		}
		if (myArmatureFactoryCollection != null) {
			myArmatureFactoryCollection.dispose3();
			myArmatureFactoryCollection = null;
		}
	}

	@Override
	protected void doAfterAttach() {
		// The armature collection must be set through setArmatureFactoryCollection before attach,
		// and the men controller must exist before any actor is added, because addActor calls it.
		myParticleManager = new ParticleManager(myLandscape);
		reflectLocationInfo();
		myArmatureFactoryCollection.setSpriteTree(myActorsSpriteTree);
		myMenController = new MenController(this);
		if (SPAWN_MEN) myMenController.start();
		// doCreateCarsController returns null here, so a subclass must supply a controller;
		// doDetach throws when it is null.
		myCarsController = doCreateCarsController();
		if (SPAWN_CARS) myCarsController.start();
		if (SPAWN_CREATURES) {
			myCatsController = new CatsController(this);
			myCatsController.start();
		}
		if (SPAWN_CREATURES) {
			myDogWalkersController = new DogWalkersController(this);
			myDogWalkersController.start();
		}
		if (SPAWN_CREATURES) {
			myBikesController = new BikesController(this);
			myBikesController.start();
		}
		// The motorbikes controller is always created but is started only under SPAWN_CREATURES.
		// The cat, dog walker, bike and carriage controllers stay null when that flag is off, so
		// their getters can return null.
		myMotorbikesController = new MotorbikesController(this);
		if (SPAWN_CREATURES) {
			myMotorbikesController.start();
		}
		if (SPAWN_CREATURES) {
			myCarriagesController = new CarriagesController(this);
			myCarriagesController.start();
		}
		if (myCafe != null) myCafe.attach();
	}

	@Override
	protected void doDetach() {
		// The flag makes addActor throw while actors are torn down. clear() runs first because
		// removeActor notifies the men and cars controllers, and those are disposed afterwards.
		myIsDetaching = true;
		clear();
		if (myCafe != null) myCafe.detach();
		// Detaching without a cars controller counts as a broken lifecycle and is reported
		// together with the men controller's state.
		if (myCarsController == null) {
			throw new RuntimeException("myCarsController is null, myMenController=" + myMenController);
		}
		myMenController.dispose();
		myMenController = null;
		myCarsController.dispose();
		myCarsController = null;
		if (myCatsController != null) {
			myCatsController.dispose();
			myCatsController = null;
		}
		if (myDogWalkersController != null) {
			myDogWalkersController.dispose();
			myDogWalkersController = null;
		}
		if (myBikesController != null) {
			myBikesController.dispose();
			myBikesController = null;
		}
		if (myMotorbikesController != null) {
			myMotorbikesController.dispose();
			myMotorbikesController = null;
		}
		if (myCarriagesController != null) {
			myCarriagesController.dispose();
			myCarriagesController = null;
		}
		if (myParticleManager != null) {
			myParticleManager.dispose();
			myParticleManager = null;
		}
		// Takes back the sprite tree handed over in doAfterAttach; the collection itself lives
		// until doDispose.
		myArmatureFactoryCollection.setSpriteTree((SpriteTreeBuilder) null);
		myIsDetaching = false;
	}

	/**
	 * Removes and disposes every actor, always taking the last one so the remaining indices stay
	 * valid. removeActor unhooks onActorDisposed before dispose() is called, so disposing does not
	 * re-enter removeActor. The count check throws if a removal did not shrink myActors by exactly
	 * one.
	 */
	public void clear() {
		int showCount = myActors.size();
		for (int i = 0; i < showCount; i++) {
			LandscapeActor actor = myActors.get(myActors.size() - 1);
			if (actor.isDisposed()) {
				Log2.log("actor is disposed, actor=" + actor);
			}
			int cnt = myActors.size();
			removeActor(actor);
			if (cnt - 1 != myActors.size()) {
				throw new RuntimeException("unexpected actors count on dispose");
			}
			actor.dispose();
		}
	}

	protected CarsController doCreateCarsController() {
		return null;
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		reflectLocationInfo();
	}

	public void setArmatureFactoryCollection(ArmatureFactoryCollection fc) {
		myArmatureFactoryCollection = fc;
	}

	public ArmatureFactoryCollection getArmatureFactoryCollection() {
		return myArmatureFactoryCollection;
	}

	public CreatureContext getCreatureContext() {
		return myCreatureContext;
	}

	private void reflectLocationInfo() {
		countryTrafficSide = getLandscape().getStageModel().getLocation().getInfo().getTrafficSide();
	}

	/**
	 * Returns the first street in road order whose z range contains z, with z1 as the upper bound
	 * and z2 as the lower, both inclusive. Avenues are skipped, and null means no match. Example:
	 * a street with z1=100 and z2=80 matches z=90 and z=80 but not z=101.
	 */
	public Street findStreetForZ(float z) {
		Road road;
		int len = roads.size();
		for (int i = 0; i < len; i++) {
			road = roads.get(i);
			if (road instanceof Street) {
				Street street = (Street) road;
				if (z <= street.z1 && z >= street.z2) {
					return street;
				}
			}
		}
		return null;
	}

	/**
	 * Registers a location for lookup by id; doorways also join the pool that randomiseDoorway
	 * picks from.
	 */
	public void addLocation(StreetLocation location) {
		myIdToLocationMap.put(location.id, location);
		if (location instanceof DoorwayLocation) {
			myDoorwayLocations.add((DoorwayLocation) location);
		}
	}

	public StreetLocation getLocation(String id) {
		return myIdToLocationMap.get(id);
	}

	protected void addLocations(List<StreetLocation> list) {
		int len = list.size();
		for (int i = 0; i < len; i++) {
			StreetLocation location = list.get(i);
			addLocation(location);
		}
	}

	public void setCafe(Cafe value) {
		myCafe = value;
	}

	public Cafe getCafe() {
		return myCafe;
	}

	public ArrayList<DoorwayLocation> getDoorwayLocations() {
		return myDoorwayLocations;
	}

	/**
	 * Picks a uniformly random doorway; the list must not be empty or get() throws.
	 */
	public DoorwayLocation randomiseDoorway() {
		return randomiseDoorway(null);
	}

	/**
	 * If the random pick equals exclude, the next doorway in list order is taken, wrapping at the
	 * end: with 3 doorways and index 2 excluded, the result is index 0. With a single doorway that
	 * equals exclude, that same doorway is returned.
	 */
	public DoorwayLocation randomiseDoorway(DoorwayLocation exclude) {
		int i = (int) (myDoorwayLocations.size() * Math.random());
		DoorwayLocation location = myDoorwayLocations.get(i);
		if (location == exclude) {
			i = (i + 1) % myDoorwayLocations.size();
		}
		return myDoorwayLocations.get(i);
	}

	/**
	 * Actors currently shown by this part, kept in step with the content container's children;
	 * isChild checks that they agree.
	 */
	private ArrayList<LandscapeActor> myActors = new ArrayList<LandscapeActor>();

	/**
	 * Adding the same actor twice, or adding during detach, throws. After the actor joins the
	 * container the matching controller is told, and a dispose listener is attached so that a
	 * disposed actor removes itself.
	 */
	public void addActor(LandscapeActor actor) {
		if (myIsDetaching) {
			throw new RuntimeException("addActor() called while detaching");
		}
		if (myActors.indexOf(actor) != -1) {
			throw new RuntimeException("StreetLife.addActor(), actor is already added, skipped");
		}
		myActors.add(actor);
		getContentContainer().addChild(actor);
		if (actor instanceof Man) {
			myMenController.afterAdded((Man) actor);
		} else if (actor instanceof Car) {
			myCarsController.afterAdded((Car) actor);
		}
		actor.onDisposed.add(onActorDisposed);
	}

	/**
	 * Tolerates an actor that is no longer in the container or in the list, and only logs the
	 * latter case, but still notifies the men or cars controller either way.
	 */
	public void removeActor(LandscapeActor actor) {
		if (getContentContainer() == actor.parent) {
			getContentContainer().removeChild(actor);
		}
		actor.onDisposed.remove(onActorDisposed);
		int i = myActors.indexOf(actor);
		if (i != -1) {
			myActors.remove(i);
		} else {
			Log2.log("actor not found in myActors, name=" + actor.name);
		}
		if (actor instanceof Man) {
			myMenController.afterRemoved((Man) actor);
		} else if (actor instanceof Car) {
			myCarsController.afterRemoved((Car) actor);
		}
	}

	public boolean haveDoorways() {
		return myDoorwayLocations.size() != 0;
	}

	/**
	 * Returns whether the actor is shown here, and throws when the container parent and myActors
	 * disagree, which means an actor was added or removed without going through addActor or
	 * removeActor.
	 */
	public boolean isChild(LandscapeActor actor) {
		boolean actor0 = actor.parent == getContentContainer();
		boolean actor1 = myActors.indexOf(actor) == -1 ? false : true;
		if (actor0 != actor1) {
			throw new RuntimeException("contract broken, actor=" + actor + ", actor.parent=" + actor.parent + ", container=" + getContentContainer() + ", disposed=" + actor.isDisposed());
		}
		return actor0;
	}

	EventListener onActorDisposed = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Fires when a registered actor is disposed; removeActor also unsubscribes this
			// listener.
			LandscapeActor actor = (LandscapeActor) ((ObjectEvent)event).target;
			removeActor(actor);
		}
	};

	@Override
	protected boolean doSpecialEvent(String value) {
		if (CoreUtil.equalsNullSafe(value, "q")) {
			onQ();
		} else if (CoreUtil.equalsNullSafe(value, "w")) {
			onW();
		} else if (CoreUtil.equalsNullSafe(value, "e")) {
			onE();
		}
		else return false;
		return true;
	}
	
	/**
	 * Spawns a man through the men controller, then a door-to-door walker.
	 */
	private void onQ () {
		getMenController().spawn(false);
		spawnDoorMan();
	}
	
	private void onW() {
		myCarriagesController.spawn(false);
	}

	private void onE() {
		getCarsController().spawn(false);
	}
	
	/**
	 * Sends a random man from z=1024 on the first avenue (before scaling) to a random entrance of
	 * the second street; this needs at least one avenue and two streets.
	 */
	private void avenueToStreet() {
		// AVE -> ST
		Man man = getMenController().randomise(1);
		Avenue avenue = avenues.get(0);
		StreetLocation from = new StreetLocation();
		from.road = avenue;
		from.z = 1024 * getVectorScale();
		Street street = streets.get(1);
		StreetLocation to = getMenController().randomiseStreetEntrance(street, 1);
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(from, to);
		man.runScript(new ManRouteScript(man, route));
	}

	/**
	 * The avenue target reuses the start z. The route is anchored at ID_START on the third street
	 * and at ID_END on the first avenue.
	 */
	private void streetToAvenue() {
		// ST -> AVE
		Man man = getMenController().randomise(1);
		Street street = streets.get(2);
		Avenue avenue = avenues.get(0);
		StreetLocation from = new StreetLocation();
		from.road = street;
		from.anchor = StreetLocation.ID_START;
		from.z = street.randomiseZ();
		from.x = 100 * getVectorScale();
		StreetLocation to = new StreetLocation();
		to.road = avenue;
		to.anchor = StreetLocation.ID_END;
		to.z = from.z;
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(from, to);
		man.runScript(new ManRouteScript(man, route));
		
	}

	/**
	 * Walks a man between the first two avenues, from z=800 to z=616 before scaling.
	 */
	private void avenueToAvenue() {
		// AVE -> AVE
		Man man = getMenController().randomise(1);
		Avenue avenue1 = avenues.get(0);
		Avenue avenue2 = avenues.get(1);
		StreetLocation from = new StreetLocation();
		from.road = avenue1;
		from.z = 800 * getVectorScale();
		StreetLocation to = new StreetLocation();
		to.road = avenue2;
		to.z = 616 * getVectorScale();
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(from, to);
		man.runScript(new ManRouteScript(man, route));
	}

	/**
	 * Routes from the first doorway to a random other doorway. When the first doorway is busy, it
	 * only logs and returns without running a route.
	 */
	private void spawnDoorMan() {
		// DOOR -> DOOR
		Man man = getMenController().randomise(1);
		DoorwayLocation fromDoor = getDoorwayLocations().get(0);
		if (fromDoor.isBusy()) {
			Log2.log("the door is busy");
			return;
		}
		DoorwayLocation toDoor = randomiseDoorway(fromDoor);
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(fromDoor, toDoor);
		man.runScript(new ManRouteScript(man, route));
	}

	/**
	 * Walks a man from x=500 (before scaling) at a random z on the second street to the first
	 * doorway.
	 */
	private void streetToDoor() {
		// ST -> DOOR
		Man man = getMenController().randomise(1);
		Street street = streets.get(1);
		StreetLocation from = new StreetLocation();
		from.road = street;
		from.x = 500 * getVectorScale();
		from.z = street.randomiseZ();
		StreetLocation to = getDoorwayLocations().get(0);
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(from, to);
		man.runScript(new ManRouteScript(man, route));
	}

	private void streetToCafeChair() {
		// ST -> CAFE-CHAIR
		Man man = getMenController().getFactory().createForType(6);
		man.randomise();
		Street street = streets.get(1);
		StreetLocation from = new StreetLocation();
		from.road = street;
		from.x = 500 * getVectorScale();
		from.z = street.randomiseZ();
		// Falls back from chair1 to chair2 to chair3, and takes chair3 even when it is busy.
		CafeChairLocation chair = (CafeChairLocation) getLocation("chair1");
		if (chair.isBusy()) chair = (CafeChairLocation) getLocation("chair2");
		if (chair.isBusy()) chair = (CafeChairLocation) getLocation("chair3");
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(from, chair);
		man.runScript(new ManRouteScript(man, route));
	}

	private void testCarPickAtDoorScript() {
		Man man = getMenController().randomise(1);

		DoorwayLocation toDoor = getDoorwayLocations().get(2);

		CarStreet carStreet = (CarStreet) streets.get(0);
		StreetLane lane = carStreet.lanes[1];

		// Runs a car-ride script for the third doorway, choosing HOME or AWAY with equal chance,
		// driven by the stage model's ticker.
		CarRideToDoorScript script = new CarRideToDoorScript(man, toDoor, Math.random() < 0.5 ? CarRideToDoorScript.HOME : CarRideToDoorScript.AWAY);
		script.setPlay(true);
		script.setTicker(getLandscape().getStageModel().ticker);
		script.start();
	}

	public MenController getMenController() {
		return myMenController;
	}

	public CarsController getCarsController() {
		return myCarsController;
	}

	public CatsController getCatController() {
		return myCatsController;
	}

	public DogWalkersController getDogWalkersController() {
		return myDogWalkersController;
	}

	public BikesController getBikesController() {
		return myBikesController;
	}

	public MotorbikesController getMotorbikesController() {
		return myMotorbikesController;
	}

	public CarriagesController getCarriagesController() {
		return myCarriagesController;
	}
	
	public ParticleManager getParticleManager() {
		return myParticleManager;
	}
	
	/**
	 * Sprite tree handed to the armature collection on attach and taken back from it on detach.
	 */
	protected SpriteTreeBuilder myActorsSpriteTree;
	protected SpriteTreeTask myActorsSpriteTreeLoadTask;
	
	public SpriteTreeBuilder getActorsSpriteTree() {
		return myActorsSpriteTree;
	}

}
