/*
 * Keeps car traffic near a target count that follows the hour of day. start() fills the street up
 * to the expected count, schedules spawns through a UnitSpawnController, and listens for moment
 * changes to reschedule. Cars report through afterAdded and afterRemoved, which feed the live
 * count to the spawn controller; each spawn event adds one animated car and reschedules.
 * setFactory must be called before start, because every car comes from myFactory.
 */
package yo.lib.town.street;

import java.util.ArrayList;

import rs.lib.Interpolator;
import rs.lib.InterpolationPoint;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.time.Ticker;

import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.car.Car;
import yo.lib.town.car.CarStreet;
import yo.lib.town.car.ClassicCarStreetRideScript;
import yo.lib.town.car.FordBunny;

public class CarsController {
	/**
	 * Maps local hour to expected car count: 1 at midnight, peaking at 5 at 19:00, and down to 2
	 * at 23:00. findExpectedCount casts the result to Integer.
	 */
	private static final Interpolator ourDensityInterpolator = new Interpolator(new InterpolationPoint[] {
		new InterpolationPoint(0, 1),
		new InterpolationPoint(7, 2),
		new InterpolationPoint(9, 4),
		new InterpolationPoint(11, 3),
		new InterpolationPoint(19, 5),
		new InterpolationPoint(21, 4),
		new InterpolationPoint(22, 3),
		new InterpolationPoint(23, 2),
	});
	
	/**
	 * Average lifetime in milliseconds handed to the spawn controller with the expected count.
	 */
	private static final long AVERAGE_CAR_LIFE = 15 * 1000;
	private StreetLife myHost;
	private ArrayList<Car> myCars = new ArrayList<Car>();
	
	private CarFactory myFactory;

	private UnitSpawnController mySpawnController;
	
	public CarsController(StreetLife host) {
		myHost = host;
		Ticker ticker = myHost.getLandscape().getStageModel().ticker;
		mySpawnController = new UnitSpawnController(ticker);
		mySpawnController.onSpawn.addListener(onSpawn);
	}
	
	public void dispose() {
		myHost.getLandscape().getStageModel().onChange.removeListener(onStageModelChange);
		mySpawnController.onSpawn.removeListener(onSpawn);
		mySpawnController.dispose();
		mySpawnController = null;
	}

	public void start() {
		saturate();
		scheduleSpawn();
		myHost.getLandscape().getStageModel().onChange.addListener(onStageModelChange);
	}

	private void saturate() {
		// Saturation runs only when the spawn controller's fixedDelay is -1.
		if(mySpawnController.fixedDelay == -1) {
			// Example: expected 3 with 1 car present adds 2. When more cars exist than expected,
			// satCount is negative and the loop adds none.
			int satCount = findExpectedCount() - myCars.size();
			int carsToRemove = -satCount;
			
			ArrayList<Car> saturationCars = new ArrayList<Car>();
			for(int i=0; i<satCount; i++) {
				Car car = createRandomCar();
				car.randomiseLocation(false);
				saturationCars.add(car);
			}
			
			// All cars are created and located first, then started in a second pass.
			int length = saturationCars.size();
			for(int i=0; i<length; i++) {
				Car car = saturationCars.get(i);
				car.start();
			}
			
			YoStageModel stageModel = myHost.getLandscape().getStageModel();
			// The bunny car only appears on Easter day with haveFun on; on exit it respawns
			// itself, keeping one in circulation.
			if(stageModel.momentModel.day.isNotableDate(MomentDay.EASTER) && stageModel.haveFun()) {
				spawnEasterBunnyCar(false);
			}
		}
	}

	private final EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta modelDelta = (YoStageModelDelta)((ValueEvent)e).value;
			if(modelDelta.momentModelDelta == null) 
				return;
			
			// Only moment changes reschedule, because the expected count depends on the hour.
			if(modelDelta.momentModelDelta.moment) {
				scheduleSpawn();
			}
		}
		
	};
	
	private void onCountChange() {
		mySpawnController.setUnitCount(myCars.size());
	}
	
	private void scheduleSpawn() {
		// With car spawning switched off nothing is scheduled; findExpectedCount likewise returns
		// 0.
		if(!StreetLife.SPAWN_CARS) {
			return;
		}
		int expectedCount = findExpectedCount();
		mySpawnController.setAverageUnitLife(AVERAGE_CAR_LIFE);
		mySpawnController.setExpectedUnitCount(expectedCount);
		mySpawnController.schedule();
	}

	public void afterAdded(Car car) {
		myCars.add(car);
		onCountChange();
	}

	public void afterRemoved(Car car) {
		// The car must have been passed to afterAdded. Otherwise indexOf returns -1 and remove
		// throws IndexOutOfBoundsException.
		int index = myCars.indexOf(car);
		myCars.remove(index);
		onCountChange();
	}
	
	private final EventListener onSpawn = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Spawning before rescheduling lets the next delay be computed once this car is
			// counted.
			spawn(true);
			
			scheduleSpawn();
		}
	};

	public void spawn(boolean animated) {
		Car car = createRandomCar();
		car.randomiseLocation(animated);
		ClassicCarStreetRideScript script = new ClassicCarStreetRideScript(car);
		car.runScript(script);
	}

	private Car createRandomCar() {
		// The base CarFactory returns null here, so a subclass factory must be set.
		Car car = myFactory.randomise();
		return car;
	}

	
	private int findExpectedCount() {
		if(!StreetLife.SPAWN_CARS) {
			return 0;
		}
		float hour = myHost.getLandscape().getStageModel().moment.getLocalRealHour();
		int expectedCount = (Integer)ourDensityInterpolator.get(hour); 
		return expectedCount;
	}
	
	public void setFactory(CarFactory factory) {
		myFactory = factory;
	}
	
	public CarFactory getFactory() {
		return myFactory;
	}

	private void spawnEasterBunnyCar(boolean animate) {
		FordBunny car = new FordBunny(myHost);
		car.randomise();
		StreetLane lane = car.randomiseLane();
		// In 25% of cases the bunny is moved onto the first car street. It takes lane 1 with 50%
		// chance when that street has two lanes, otherwise lane 0.
		if(Math.random() < 0.25) {
			int index = myHost.carStreetIndices.get(0);
			CarStreet street = (CarStreet)myHost.streets.get(index);
			int laneIndex = street.lanes.length == 2 && !(Math.random() < 0.5) ? 1 : 0;
			lane = street.lanes[laneIndex];
		}
		car.randomiseLocation(animate, lane);
		car.onExit.addListener(onBunnyCarExit);
		ClassicCarStreetRideScript script = new ClassicCarStreetRideScript(car);
		car.runScript(script);
	}
	
	/**
	 * Respawns are animated, so the replacement enters from the street edge rather than appearing
	 * mid-street.
	 */
	private EventListener onBunnyCarExit = new EventListener() {
		@Override
		public void onEvent(Event event) {
			spawnEasterBunnyCar(true);
		}
	};
}
