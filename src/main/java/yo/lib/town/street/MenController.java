/*
 * Keeps the town's walking crowd near a count that follows the local hour. start fills the street
 * at once; after that, a UnitSpawnController fires onSpawn at scheduled times. Each spawn picks a
 * man type, a start and a finish, then runs a ManRouteScript along a route from ManStreetRouter.
 * Cafe visitors, car rides and holiday types are chosen inside spawn. afterAdded and afterRemoved
 * keep the man list, and through it the controller's unit count, in step. dispose removes the
 * listeners that start added.
 */
package yo.lib.town.street;

import java.util.ArrayList;

import rs.lib.Interpolator;
import rs.lib.InterpolatorItem;
import rs.lib.Log2;
import rs.lib.action.ActorEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.cafe.Cafe;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.man.CarRideToDoorScript;
import yo.lib.town.man.ClassicManFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManHeartsController;
import yo.lib.town.man.ManRouteScript;
import yo.lib.town.man.ManStreetRouter;

public class MenController {
	private MorozClausController myMorozClausController;

	private static final long AVERAGE_MAN_LIFE = 20000;

	/**
	 * Expected man count by local hour; for example, the table gives 8 at hours 8 and 9 and 1 at
	 * midnight.
	 */
	private static final Interpolator ourDensityInterpolator = new Interpolator(new InterpolatorItem[] { new InterpolatorItem(0f, 1),
			new InterpolatorItem(7f, 2), new InterpolatorItem(8f, 8), new InterpolatorItem(9f, 8), new InterpolatorItem(18f, 5), new InterpolatorItem(19f, 8),
			new InterpolatorItem(21f, 4), new InterpolatorItem(22f, 3), new InterpolatorItem(23f, 2) });

	/**
	 * Every timed spawn is an entrance spawn and schedules the next one right away, so the chain
	 * keeps itself going.
	 */
	private final EventListener onSpawn = new EventListener() {
		public void onEvent(Event e) {
			spawn(true);
			scheduleSpawn();
		}
	};

	private ArrayList<Man> myMen = new ArrayList<Man>();

	private StreetLife myHost;

	private ManStreetRouter myRouter;

	private ClassicManFactory myFactory;

	private UnitSpawnController mySpawnController;

	private Ticker myTicker;

	/**
	 * Ticker time after which the next entrance spawn makes a cafe visitor; it stays -1 until
	 * scheduleCafeEntrance runs with a cafe present.
	 */
	private float myCafeEntranceTime = -1;

	public MenController(StreetLife host) {
		myHost = host;
		myRouter = new ManStreetRouter(myHost);
		myFactory = new ClassicManFactory(myHost.getCreatureContext());
		YoStageModel stage = myHost.getLandscape().getStageModel();
		myTicker = stage.ticker;
		mySpawnController = new UnitSpawnController(myTicker);
	}

	public void start() {
		mySpawnController.onSpawn.add(onSpawn);
		// Fills up to the expected count right away with spawn(false), which starts men along
		// streets or avenues rather than at entrances.
		saturate();
		scheduleSpawn();
		scheduleCafeEntrance();
		updateMorozClausControllerEnabled();
		YoStageModel stageModel = myHost.getLandscape().getStageModel();
		stageModel.onChange.add(onStageModelChange);
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
	}


	private EventListener onStageModelChange = new EventListener() {
		public void onEvent(Event event) {
			ValueEvent e = (ValueEvent)event;
			YoStageModelDelta stageModelDelta = (YoStageModelDelta)e.value;
			// Only a change of the moment reschedules, because the expected count read by
			// scheduleSpawn depends on the local hour.
			if (stageModelDelta.momentModelDelta == null || !stageModelDelta.momentModelDelta.moment) return;
			scheduleSpawn();
		}
	};
	
	private EventListener onGarlandsVisibleChange = new EventListener() {
		public void onEvent(Event event) {
			updateMorozClausControllerEnabled();
		}
	};
	
	/**
	 * The controller is made the first time garlands show; after that only its enabled flag
	 * follows the garland state.
	 */
	private void updateMorozClausControllerEnabled () {
		YoStageModel stage = myHost.getLandscape().getStageModel();
		boolean newYearPeriod = stage.newYearMonitor.toShowGarlands();
		if (newYearPeriod && myMorozClausController == null) {
			myMorozClausController = new MorozClausController(this);
		}
		if (myMorozClausController != null) myMorozClausController.setEnabled(newYearPeriod);
	}

	public void dispose() {

		// A null router is the guard against a second dispose, so the router is cleared here.
		if (myRouter == null) return;
		myRouter = null;
		YoStageModel stage = myHost.getLandscape().getStageModel();
		stage.onChange.remove(onStageModelChange);
		stage.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		myFactory.dispose();
		myFactory = null;

		mySpawnController.onSpawn.remove(onSpawn);
		mySpawnController.dispose();
		mySpawnController = null;
		
		if (myMorozClausController != null) {
			myMorozClausController.dispose();
			myMorozClausController = null;
		}
	}

	public void afterAdded(Man man) {
		myMen.add(man);
		onCountChange();
	}

	public void afterRemoved(Man man) {
		int index = myMen.indexOf(man);
		if (index == -1) Log2.log("Man.dispose(), man not found in StreetLife.men");
		myMen.remove(index);
		onCountChange();
	}

	private void onCountChange() {
		mySpawnController.setUnitCount(myMen.size());
	}

	public void saturate() {
		saturate(-1);
	}

	/**
	 * A targetCount of -1 means findExpectedCount is used. When the street already holds that many
	 * men or more, toCreate is zero or negative and no man is added. Nothing happens while
	 * SPAWN_MEN is off or no temperature is provided.
	 */
	public void saturate(int targetCount) {
		if (!StreetLife.SPAWN_MEN) return;
		YoStageModel stage = myHost.getLandscape().getStageModel();
		if (!stage.getWeather().temperature.isProvided()) return;

		saturateCafe();

		int toCreate = (targetCount == -1 ? findExpectedCount() : targetCount) - myMen.size();

		for (int i = 0; i < toCreate; i++) {
			spawn(false);
		}
	}

	private void saturateCafe() {
		Cafe cafe = myHost.getCafe();
		if (cafe == null || !cafe.isOpen() || !cafe.isGoodWeather()) return;

		// With a density of 0.5 and 4 chairs, the center is 2. The random value is then 1.25 to
		// 2.75 plus 0.5, and clamping to 0..4 and flooring gives 1, 2 or 3. Two or more fill a
		// chair pair, and any remainder seats one more man, so at most three are seated per call.
		float expectedDensity = cafe.findCurrentExpectedDensity() * cafe.getChairCount();
		float offset = 0.75f;
		float density = RandomUtil.randomInRange(expectedDensity - offset, expectedDensity + offset) + 0.5f;
		int toCreate = (int)Math.floor(Math.min(cafe.getChairCount(), Math.max(0, density)));

		if (toCreate >= 2) {
			CafeChairLocation[] pair = cafe.getChairPair();
			spawnManInChair(pair[0]);
			spawnManInChair(pair[1]);
			toCreate -= 2;
		}

		if (toCreate != 0) {
			CafeChairLocation chair = cafe.randomiseChair(true);
			spawnManInChair(chair);
		}
	}

	private void cafeEntrance() {
		Cafe cafe = myHost.getCafe();
		if (cafe == null || !cafe.isOpen() || !cafe.isGoodWeather()) return;

		// No visitor is made when randomiseChair returns null; otherwise he walks from a random
		// entrance to that chair.
		CafeChairLocation chair = cafe.randomiseChair(true);
		if (chair == null) return;
		Man man = createChairMan();
		StreetLocation start = myHost.getMenController().randomiseEntrance(man);
		ArrayList<StreetLocation> route = myHost.getMenController().myRouter.buildRoute(start, chair);
		
		man.runScript(new ManRouteScript(man, route));
	}

	private void scheduleCafeEntrance() {
		Cafe cafe = myHost.getCafe();
		if (cafe == null) return;
		
		// The next visit is due at now plus stay/(density*chairs); with a density of 0.5, a stay
		// of 60000 and 4 chairs, that is 30000 later.
		myCafeEntranceTime = 1 / cafe.findCurrentExpectedDensity() * cafe.stayRange.random() / cafe.getChairCount() + myTicker.getLastTime();
	}
	
	public void spawnManInChair(CafeChairLocation chair) {
		Man man = createChairMan();
		man.selectStreetLocation(chair);
	}
	
	private Man createChairMan () {
		// Chair men are always made as FOR_CAFE and must sit, with random height turned off.
		Man man = myFactory.createForType(ClassicManFactory.FOR_CAFE);
		man.requireSit = true;
		man.randomHeight = false;
		man.randomise();
		return man;
	}

	/**
	 * The current expected count and the average life go to the spawn controller before
	 * scheduling, so the hour's density applies to the next spawn.
	 */
	private void scheduleSpawn() {
		int expectedCount = findExpectedCount();
		mySpawnController.setAverageUnitLife(AVERAGE_MAN_LIFE);
		mySpawnController.setExpectedUnitCount(expectedCount);
		mySpawnController.schedule();
	}

	/**
	 * An entrance spawn first makes a cafe visitor if one is due. Failing that, it has a 10%
	 * chance of a car ride when cars are on and doorways exist. Otherwise a walker is made, which
	 * is the only path for spawn(false).
	 */
	public void spawn(boolean entrance) {
		StreetLocation start, finish;
		boolean enableAvenues = false;
		boolean disableDoorways = true;

		int subtype;
		if (entrance && myHost.getCafe() != null && myCafeEntranceTime < myTicker.getLastTime()) {
			// showing cafe visitor
			cafeEntrance();
			scheduleCafeEntrance();
			return;
		}
		else if (entrance && Math.random() < 0.1 && StreetLife.SPAWN_CARS && myHost.haveDoorways()) {
			spawnManWithCarRide();
			return;
		}
		else {
			YoStageModel stageModel = myHost.getLandscape().getStageModel();
			float hour = stageModel.moment.getLocalRealHour();
			float temp = stageModel.getWeather().feelsLikeTemperature.safeValue;
			// Before 7, after 21 or below a felt -30 only adults appear; a NaN temperature does
			// not count as cold.
			boolean cold = hour < 7 || hour > 21 || (!Float.isNaN(temp) && temp < -30);
			if (cold) {
				subtype = ClassicManFactory.NO_KIDS;
				disableDoorways = false;
			}
			else if (hour > 8 && hour < 9) {
				subtype = Math.random() < 0.5f ? ClassicManFactory.SCHOOLMATE : ClassicManFactory.ANYONE;
				if (subtype == ClassicManFactory.ANYONE) disableDoorways = false;
			}
			else if (hour > 14 && hour < 16 && Math.random() < 0.5f) {
				subtype = ClassicManFactory.SCHOOLMATE;
				disableDoorways = false;
				enableAvenues = true;
			}
			else {
				subtype = ClassicManFactory.ANYONE;
				disableDoorways = false;
			}

			// BEAR replaces the chosen type half the time on April Fool's Day and a tenth of the
			// time while garlands show; the two draws are independent.
			if (stageModel.getDay().isNotableDate(MomentDay.FOOL_DAY) && Math.random() < 0.5f) {
				subtype = ClassicManFactory.BEAR;
			}

			if (stageModel.newYearMonitor.toShowGarlands() && Math.random() < 0.1) {
				subtype = ClassicManFactory.BEAR;
			}

			Man man = myFactory.createForType(subtype);

			man.randomise();

			if (entrance) {
				start = randomiseEntrance(man, enableAvenues);
			}
			else {
				start = randomiseSpawnLocation(man);
			}

			finish = randomiseRouteFinish(man, start, disableDoorways);
			ArrayList<StreetLocation> route = myRouter.buildRoute(start, finish);

			ManRouteScript script = new ManRouteScript(man, route);
			man.runScript(script);

			if (stageModel.getDay().isNotableDate(MomentDay.VALENTINE) && Math.random() < 0.5f) {
				ManHeartsController heartsController = new ManHeartsController(man);
				man.setHeartsController(heartsController);
				heartsController.start();
			}
		}

	}

	/**
	 * A uniform index picks the doorway, and HOME or AWAY is chosen 50/50. spawn calls this only
	 * when haveDoorways is true.
	 */
	public void spawnManWithCarRide() {
		Man man = randomise(ClassicManFactory.ANYONE);
		DoorwayLocation doorway = myHost.getDoorwayLocations().get((int)(myHost.getDoorwayLocations().size() * Math.random()));
		int where = Math.random() < 0.5 ? CarRideToDoorScript.HOME : CarRideToDoorScript.AWAY;
		CarRideToDoorScript script = new CarRideToDoorScript(man, doorway, where);
		script.setPlay(true);
		YoStageModel stage = myHost.getLandscape().getStageModel();
		script.setTicker(stage.ticker);
		script.start();
	}

	public Man createRandomMan() {
		Man man = myFactory.createAnyone();
		man.randomise();
		man.onExit.add(onManExit);
		return man;
	}

	/**
	 * The listener detaches itself, removes the man from the host only if he is still a child, and
	 * then disposes him.
	 */
	private EventListener onManExit = new EventListener() {
		public void onEvent(Event event) {
			Man man = (Man)((ActorEvent)event).actor;
			man.onExit.remove(onManExit);
			if (myHost.isChild(man)) myHost.removeActor(man);
			man.dispose();
		}
	};

	public Man randomise(int subtype) {
		Man man = myFactory.createForType(subtype);
		if (Log2.enabled) {
		}
		man.randomise();
		return man;
	}

	public Street randomiseStreet() {
		// A random entry of manStreetIndices gives the index into streets, so only streets in that
		// list are used.
		int index = (int)(myHost.manStreetIndices.size() * Math.random());
		index = myHost.manStreetIndices.get(index).intValue();
		Street street = myHost.streets.get(index);
		return street;
	}

	public StreetLocation randomiseStreetLocation(Street street) {
		if (street == null) street = randomiseStreet();

		StreetLocation l = new StreetLocation();
		l.road = street;
		l.x = street.randomiseX();
		l.z = street.randomiseZ();
		l.direction = Math.random() < 0.5f ? 1 : 2;
		return l;
	}

	public StreetLocation randomiseAvenueLocation(Avenue avenue) {
		return randomiseAvenueLocation(avenue, 0);
	}
	/**
	 * z is uniform between z2 and z1; when findStreetForZ finds a street there, z moves to that
	 * street's z1+1 or z2-1. x and direction are set only for a non-zero direction, so the
	 * one-argument form leaves them unset.
	 */
	public StreetLocation randomiseAvenueLocation(Avenue avenue, int direction) {
		if (avenue == null) {
			int index = (int)(Math.random() * myHost.avenues.size());
			avenue = myHost.avenues.get(index);
		}

		StreetLocation l = new StreetLocation();
		l.road = avenue;
		l.z = avenue.z2 + (float)Math.random() * (avenue.z1 - avenue.z2);
		Street street = myHost.findStreetForZ(l.z);
		if (street != null) l.z = Math.random() < 0.5f ? street.z1 + 1 : street.z2 - 1;
		if (direction != 0) {
			l.direction = direction;
			l.x = avenue.getXForZ(l.z, l.direction);
		}
		return l;
	}

	public StreetLocation randomiseStreetEntrance() {
		return randomiseStreetEntrance(null);
	}

	public StreetLocation randomiseStreetEntrance(Street street) {
		return randomiseStreetEntrance(street, -1);
	}

	/**
	 * With anchor -1, start or end is chosen at random. ID_START puts the man at x1 with direction
	 * 2, and ID_END at x2 with direction 1. z is z2+(1-r)(z1-z2) with r in [0,1), so it can equal
	 * z1 but never z2.
	 */
	public StreetLocation randomiseStreetEntrance(Street road, int anchor) {
		if (road == null) road = randomiseStreet();
		StreetLocation start = new StreetLocation();
		start.road = road;
		start.anchor = anchor == -1 ? (Math.random() < 0.5f ? StreetLocation.ID_START : StreetLocation.ID_END) : anchor;
		if (start.anchor == StreetLocation.ID_START) {
			start.x = road.x1;
			start.direction = 2;
		}
		else {
			start.x = road.x2;
			start.direction = 1;
		}
		start.z = road.z2 + (1.0f - (float)Math.random()) * (road.z1 - road.z2);
		return start;
	}

	public StreetLocation randomiseAvenueEntrance() {
		return randomiseAvenueEntrance(null);
	}

	public StreetLocation randomiseAvenueEntrance(Avenue avenue) {
		// Returns null when avenue entrances are off, and randomiseEntrance then uses a street
		// entrance instead.
		if (!myHost.avenueEntranceEnabled) return null;
		if (avenue == null) {
			int index = (int)(Math.random() * myHost.avenues.size());
			avenue = myHost.avenues.get(index);
		}

		StreetLocation l = new StreetLocation();
		l.road = avenue;
		l.anchor = 2;
		l.direction = 3;
		l.z = avenue.z2;
		l.x = avenue.getXForZ(l.z, l.direction);
		return l;
	}

	public StreetLocation randomiseSpawnLocation(Man man) {
		StreetLocation l = null;
		// Profile-projected men stay on streets; others pick a street or an avenue 50/50, and only
		// a street when there are no avenues.
		if (man.profileProjection) {
			l = randomiseStreetLocation(null);
		}
		else {
			float e = (float)Math.random();
			if (e < 0.5f || man.profileProjection || myHost.avenues.size() == 0) l = randomiseStreetLocation(null);
			else if (e < 1) l = randomiseAvenueLocation(null);
		}
		return l;
	}

	public StreetLocation randomiseEntrance(Man man) {
		return randomiseEntrance(man, false);
	}
	
	/**
	 * By default a street entrance is used below 0.5, an avenue below 0.75 and a doorway above
	 * that. With enableAvenues or no doorways, the split becomes 0.7 street and 0.3 avenue. With
	 * avenue entrances off, the avenue share goes to streets, so e=0.6 gives a street. A busy
	 * doorway falls back to a street entrance.
	 */
	public StreetLocation randomiseEntrance(Man man, boolean enableAvenues) {
		StreetLocation start = null;

		if (man.profileProjection) {
			start = randomiseStreetLocation(null);
		}
		else {
			float oneMark = 0.5f;
			float twoMark = 0.75f;
			if (enableAvenues || !myHost.haveDoorways()) {
				oneMark = 0.7f;
				twoMark = 1.0f;
			}
			if (!myHost.avenueEntranceEnabled) oneMark = twoMark;
			float e = (float)Math.random();
			if (e < oneMark) {
				start = randomiseStreetEntrance();
			}
			else if (e < twoMark) {
				start = randomiseAvenueEntrance();
				if (start == null) start = randomiseStreetEntrance();
			}
			else if (e < 1) {
				start = myHost.randomiseDoorway();
				if (((DoorwayLocation)start).isBusy()) start = randomiseStreetEntrance();
			}
		}
		return start;
	}

	public ArrayList<StreetLocation> randomiseCasualRouteForEntrance(Man man) {
		ArrayList<StreetLocation> route = null;
		StreetLocation start = randomiseEntrance(man);
		StreetLocation finish = randomiseRouteFinish(man, start);
		route = myRouter.buildRoute(start, finish);
		return route;
	}

	public ArrayList<StreetLocation> randomiseRoute(StreetLocation start, StreetLocation finish) {
		ArrayList<StreetLocation> route = myRouter.buildRoute(start, finish);
		return route;
	}

	public StreetLocation randomiseRouteFinish(Man man, StreetLocation start) {
		return randomiseRouteFinish(man, start, false);
	}

	public StreetLocation randomiseRouteFinish(Man man, StreetLocation start, boolean disableDoorways) {
		StreetLocation finish = null;

		// Profile-projected men must start on a Street and finish at its other end, or at a random
		// end when start.anchor is -1.
		if (man.profileProjection && !(start.road instanceof Street))
			throw new RuntimeException("start.road is not Street for profileProjection");

		if (man.profileProjection) {
			int anchor = start.anchor == -1 ? (Math.random() < 0.5f ? StreetLocation.ID_START : StreetLocation.ID_END) : (start.anchor == StreetLocation.ID_START ? StreetLocation.ID_END
					: StreetLocation.ID_START);
			if (!(start.road instanceof Street)) Log2.log("road is not Street");
			finish = randomiseStreetEntrance( (Street)start.road, anchor);
		}
		else {
			float oneMark = 0.5f;
			float twoMark = 0.75f;
			// This is the same split as randomiseEntrance, with disableDoorways also removing the
			// doorway share.
			if (disableDoorways || man.profileProjection || !myHost.haveDoorways()) {
				oneMark = 0.7f;
				twoMark = 1f;
			}
			if (!myHost.avenueEntranceEnabled || man.profileProjection) oneMark = twoMark;
			float e = (float)Math.random();
			if (e < oneMark) {
				int index = (int)(myHost.manStreetIndices.size() * Math.random());
				index = myHost.manStreetIndices.get(index).intValue();
				Street road = (Street)myHost.roads.get(index);
				int anchor = Math.random() < 0.5f ? StreetLocation.ID_START : StreetLocation.ID_END;
				// A finish on the start's own street and anchor is flipped to the other end, so
				// the route does not end where it began.
				if (start != null && start.road == road && start.anchor == anchor) {
					anchor = (start.anchor == StreetLocation.ID_START ? StreetLocation.ID_END : StreetLocation.ID_START);
				}

				finish = randomiseStreetEntrance(road, anchor);
			}
			else if (e < twoMark) {
				int index = (int)(Math.random() * myHost.avenues.size());
				Avenue road = myHost.avenues.get(index);
				// going from avenue to itself
				if (start != null && start.road == road) road = myHost.avenues.get((index + 1) % myHost.avenues.size());
				finish = randomiseAvenueEntrance(road);
			}
			else if (e < 1) {
				DoorwayLocation exclude = start instanceof DoorwayLocation ? (DoorwayLocation)start : null;
				finish = myHost.randomiseDoorway(exclude);
			}
		}
		return finish;
	}

	public MorozClausController getMorozClausController() {
		return myMorozClausController;
	}

	public UnitSpawnController getSpawnController() {
		return mySpawnController;
	}

	private int findExpectedCount() {
		int count = 0;
		YoStageModel stageModel = myHost.getLandscape().getStageModel();
		// The count is 0 while men are off or no temperature is provided, so saturate and the
		// scheduler then expect an empty street.
		if (StreetLife.SPAWN_MEN && stageModel.getWeather().temperature.isProvided()) {
			float hour = stageModel.moment.getLocalRealHour();
			count = (Integer) ourDensityInterpolator.get(hour);
			// April Fool's Day doubles the crowd, then the garland period adds two, e.g. 8 becomes
			// 18.
			if (stageModel.getDay().isNotableDate(MomentDay.FOOL_DAY)) count *= 2;
			if (stageModel.newYearMonitor.toShowGarlands()) count += 2;
		}
		return count;
	}

	public ClassicManFactory getFactory() {
		return myFactory;
	}

	public StreetLife getStreetLife() {
		return myHost;
	}
}
