/*
 * Populates a landscape with runaway cars, each one a child RunawayCarPart. Attach spawns one or
 * two cars at random positions across the land. A timer then fires after a random 10 to 20
 * seconds, adds a car entering from either edge, and rearms itself. Pausing stops the timer and
 * resuming rearms it with a fresh delay; detach stops it and removes all child parts.
 */
package yo.lib.vehicles;

import rs.lib.action.Actor;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class CarsPart extends LandscapePart {
	
	/**
	 * The initial delay is overwritten by restartTimer before the timer ever starts.
	 */
	private Timer timer = new Timer(1000, 1);
	
	public CarsPart (String symbolId, String carSymbolId) {
		super(symbolId, carSymbolId);
	}

	@Override
	protected void doAttach() {
		spawnInitialCars();
		restartTimer();
		timer.tickDispatcher.add(timerListener);
	}

	@Override
	protected void doDetach() {
		timer.stop();
		timer.tickDispatcher.remove(timerListener);
		
		removeAll();
	}
	
	@Override
	protected void doPlay(boolean value) {
		if (!value) {
			timer.stop();
		}
		else {
			restartTimer();
		}
	}
	
	@Override
	protected void doStageModelChange (YoStageModelDelta dm) {
		if (dm.all) {
			onAllStageChange();
		}
		else 
			if (dm.light) {
				onLightChange();
			}
	}

	private void onAllStageChange() {
		onLightChange();
	}
	
	private void onLightChange() {
	}
	
	private void spawnInitialCars () {
		// Math.random()*2 floors to 0 or 1, so one or two cars.
		int initialCars = 1 + (int)Math.floor(Math.random()*2);
		for (int i=0;i<initialCars;i++) {
			spawnCar();
		}
	}
	
	private RunawayCarPart spawnCar () {
		float vs = getVectorScale();
		
		RunawayCarPart carPart = new RunawayCarPart();
		this.add(carPart);
		Actor car = carPart.getCarDob();
		// A null actor means no car display object was built, so the part is removed again and
		// null is returned.
		if (car == null) {
			remove(carPart);
			carPart = null;
		}
		else {
			car.xSpeed = randomSpeed()*vs;
			// x falls from -width/2 up to land width + width/2, so a car can start half off either
			// edge.
			car.setX((float)(-(car.getWidth()/2) + Math.floor(Math.random()*(myLandscape.getLand().getWidth() + car.getWidth()))));
			car.setY(5*vs);
			// Half the cars move left; flipping makes them face their direction of travel.
			if (Math.random() < 0.5) {
				car.xSpeed = -car.xSpeed;
				car.setFlipX(true);
			}
			carPart.startTween();
		}
		return carPart;
	}
	
	private RunawayCarPart spawnCarAtEdge () {
		float vs = getVectorScale();
		
		RunawayCarPart carPart = new RunawayCarPart();
		this.add(carPart);
		Actor car = carPart.getCarDob();
		if (car == null) {
			remove(carPart);
			return null;
		}
		car.xSpeed = randomSpeed()*vs;
		car.setX(-car.getWidth() / 2);
		
		car.setY(5*vs);
		if (Math.random() < 0.5) {
			// Cars moving left start half past the right edge instead of the left.
			car.setX(myLandscape.getLand().getWidth() + car.getWidth() / 2);
			car.xSpeed = -car.xSpeed;
			car.setFlipX(true);
		}
		
		carPart.startTween();

		return carPart;
	}
	
	private EventListener timerListener = new EventListener() {
		public void onEvent(Event event) {
			if (!myIsAttached) {
				throw new RuntimeException("CarsPart is not attached");
			}
			spawnCarAtEdge();
			restartTimer();
		}
	};
	
	void disposeCar (RunawayCarPart car) {
		car.dispose();
	}
	
	private float randomSpeed() {
		// Unscaled speed of 20 to 70, multiplied by the vector scale at spawn.
		return (float)(20 + 50*Math.random());
	}

	private void restartTimer() {
		long delay = (long)RandomUtil.randomInRange(10000f, 20000f);
		timer.setDelay(delay);
		timer.reset();
		timer.start();
	}
}
