/*
 * Walks a man along an avenue in z from his start toward a target z, moving x linearly with z
 * progress. In WALK each tick moves z unless the man ahead would be passed, checks the next
 * car-street crossing, and refreshes the big-threat flag. Reaching the target is checked on each
 * animation loop, or on each tick when checkTargetOnTick is set. At a crossing, an approaching
 * vehicle that would arrive first puts the man into WAIT_VEHICLE, with the animation paused, and
 * the crossing is retried when the timer runs out. Listeners added in doStart are removed in
 * doFinish, and avenue actor changes re-sync the man ahead and the blocking speed.
 */
package yo.lib.town.man;

import dragonBones.Armature;

import java.util.List;

import rs.lib.DirectionUtil;
import rs.lib.Log2;
import rs.lib.action.Actor;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.town.Vehicle;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.Intersection;
import yo.lib.town.street.StreetLocation;

public class ManAvenueWalkScript extends ManScript {
	private static final int WALK = 1;
	private static final int WAIT_VEHICLE = 2;
	private Armature myArmature;
	private int myState = WALK;
	private float myStartZ = Float.NaN;
	private float myTargetZ = Float.NaN;
	private float myStartX = Float.NaN;
	private float myTargetX = Float.NaN;
	/**
	 * Set to 500 when waiting and decremented by the tick's dt. Below zero it triggers a new
	 * crossing check.
	 */
	private long myWaitVehicleTimer = -1;
	/**
	 * -1 means no slower man is ahead in the same direction.
	 */
	private float myBlockingSpeed = -1;
	private Avenue myAvenue;
	private CarStreet myNextVehicleStreet;
	/**
	 * The z at which the crossing check fires, 4 units inside the street's near edge. NaN when no
	 * street is ahead.
	 */
	private float myNextVehicleStreetZ;
	/**
	 * When true, the target is checked every tick instead of on animation loop completion.
	 */
	public boolean checkTargetOnTick = false;

	public ManAvenueWalkScript(Man man, Avenue avenue) {
		super(man);
		myAvenue = avenue;
	}

	@Override
	protected void doStart() {
		myMan.setPreviousMan(null);
		
		String armname;
		if(myMan.getDirection() == 3) {
			armname = "Back";
		}
		else {
			armname = "Front";
		}
		
		myMan.getBody().setAnimationName("walk");
		myArmature = myMan.getBody().selectArmature(armname);
		
		myStartX = myMan.getX();
		// Without a target x the man keeps his x.
		if(Float.isNaN(myTargetX)) {
			myTargetX = myStartX;
		}
		myStartZ = myMan.getZ();
		// Sibling sync sets speed and zSpeed before the first tick, and the vehicle-street search
		// uses the starting z.
		synchToSiblings();
		updateNextVehicleStreet();
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(myIsPlay);
		
		myArmature.addEventListener("loopComplete", onLoopComplete);
		myAvenue.onActorAdded.add(onActorAdded);
		myAvenue.onActorRemoved.add(onActorRemoved);
	}

	@Override
	protected void doFinish() {
		myMan.setPreviousMan(null);
		myArmature.removeEventListener("loopComplete", onLoopComplete);
		myAvenue.onActorAdded.remove(onActorAdded);
		myAvenue.onActorRemoved.remove(onActorRemoved);
	}

	private void onStep() {
		if(myState == WALK && !checkTargetOnTick) {
			checkTargetZ();
		}
	}

	private void checkTargetZ() {
		if(Float.isNaN(myTargetZ)) {
			Log2.error("myTargetZ is Float.NaN");
			return;
		}
		// Direction 4 walks toward lower z, the other direction toward higher z. Overshooting
		// snaps z to the target and finishes.
		if(myMan.getDirection() == 4) {
			if(myMan.getZ() < myTargetZ) {
				myMan.setZ(myTargetZ);
				finish();
			}
		}
		else {
			if(myMan.getZ() > myTargetZ) {
				myMan.setZ(myTargetZ);
				finish();
			}
		}
	}

	@Override
	protected void doTick(float dt) {
		if(myState == WALK) {
			float z = myMan.getZ() + myMan.zSpeed * dt;
			Man prevMan = myMan.getPreviousMan();
			boolean sameside = false;
			if(prevMan != null) {
				// Example: direction 3, previous man at z 100, next z 101; 101 > 100 matches
				// direction 3, so the step is skipped.
				if((z > prevMan.getZ()) == (myMan.getDirection() == 3)) {
					sameside = true;
				}
			}
			boolean blockMove = sameside;
			if(!blockMove) {
				myMan.setZ(z);
			}
			
			checkNextVehicleStreetCrossing();
			
			// Example: start z 0, target 200, now 50 gives 0.25, so x is a quarter of the way from
			// start x to target x.
			float progression = (myMan.getZ() - myStartZ) / (myTargetZ - myStartZ);
			myMan.setX(myStartX + progression * (myTargetX - myStartX));
			
			// grow only when no big-threat point is near
			{
				float threatDist = 30 * myMan.getLandscape().getVectorScale();
				List<StreetLocation> pois = myAvenue.pois;
				if(pois != null) {
					for(int i = 0, n = pois.size(); i < n; ++i) {
						StreetLocation poi = pois.get(i);
						// Each point of interest overwrites the threat flag until a near big-threat
						// point sets it and ends the search.
						if(poi.bigThreat && Math.abs(z - poi.z) < threatDist) {
							myMan.setBigThreat(true);
							break;
						}
						else {
							myMan.setBigThreat(false);
						}
					}
				}
			}
			if(checkTargetOnTick) {
				checkTargetZ();
			}
		}
		else if(myState == WAIT_VEHICLE) {
			myWaitVehicleTimer -= dt;
			if(myWaitVehicleTimer < 0) {
				onWaitVehicleTimerFinish();
			}
		}
	}

	private void synchToSiblings() {
		myBlockingSpeed = -1;
		
		Man prevMan = null;
		// Only men in the same direction and strictly ahead in z are considered. The slowest of
		// those below the preferred speed sets the blocking speed. The nearest ahead becomes the
		// previous man: the lowest z for direction 3, the highest otherwise.
		for(int i = 0, n = myAvenue.getActors().size(); i < n; ++i) {
			Man man = (Man)myAvenue.getActors().get(i);
			if(myMan == man) continue;
			if(!(myMan.getDirection() == man.getDirection())) continue;
			if(!(man.getZ() != myMan.getZ() && (man.getZ() > myMan.getZ() == (myMan.getDirection() == 3)))) continue;
			
			if(man.getSpeed() < myMan.getPreferredSpeed()) {
				if(myBlockingSpeed == -1 || man.getSpeed() < myBlockingSpeed) {
					myBlockingSpeed = man.getSpeed();
				}
			}
			
			if(prevMan == null || (man.getZ() < prevMan.getZ() == (man.getDirection() == 3))) {
				prevMan = man;
			}
		}
		if(myMan == prevMan) {
			Log2.error("same man");
		}
		// Dropping a previous man whose chain already leads back here keeps two men from blocking
		// each other forever.
		if(prevMan != null && prevMan.findInPreviousMen(myMan, 0)) {
			Log2.error("myMan prev loop, myMan.z=" + myMan.getZ() + ", prev.z=" + prevMan.getZ());
			prevMan = null;
		}
		myMan.setPreviousMan(prevMan);
		updateSpeed();
	}

	private void updateSpeed() {
		myMan.setSpeed(myMan.getPreferredSpeed());
		if(myBlockingSpeed != -1) {
			myMan.setSpeed(myBlockingSpeed);
		}
		myMan.updateZSpeed();
	}
	
	private EventListener onLoopComplete = new EventListener() {
		@Override
		public void onEvent(Event ev) {
			// controlPoint runs first. The step is skipped if that ended the script.
			myMan.controlPoint();
			if(!myIsRunning) return;
			onStep();
			if(!myIsRunning) return;
		}
	};
	
	private EventListener onActorAdded = new EventListener() {
		@Override
		public void onEvent(Event ev) {
			synchToSiblings();
		}
	};
	
	private EventListener onActorRemoved = new EventListener() {
		@Override
		public void onEvent(Event ev) {
			synchToSiblings();
		}
	};
	
	private void onWaitVehicleTimerFinish() {
		myWaitVehicleTimer = -1;
		if(myWaitVehicleTimer == -1) {
			checkNextVehicleStreetCrossing();
		}
	}
	
	private void enterState(int state) {
		if(myState == state) return;
		myState = state;
		updateTrackPlay();
	}
	
	@Override
	protected void doPlay(boolean play) {
		if(myMan.isDisposed()) return;
		updateTrackPlay();
	}

	private void updateTrackPlay() {
		if(myMan.getBody() == null) {
			throw new RuntimeException();
		}
		// The body is paused while waiting for a vehicle, even when the script is playing.
		myMan.getBody().setPlay(myIsPlay && (myState != WAIT_VEHICLE));
	}

	public void setTargetZ(float z) {
		myTargetZ = z;
	}


	public void setTargetX(float x) {
		myTargetX = x;
	}

	private void updateNextVehicleStreet() {
		float distance = Float.NaN;
		CarStreet prevnvs = myNextVehicleStreet;
		myNextVehicleStreet = null;
		myNextVehicleStreetZ = Float.NaN;
		for(int i = 0, n = myAvenue.intersections.size(); i < n; ++i) {
			Intersection int0 = myAvenue.intersections.get(i);
			if(!(int0.street instanceof CarStreet)) continue;
			CarStreet street = (CarStreet)int0.street;
			// The street just crossed is skipped so it does not fire again.
			if(prevnvs == street) continue;
			// Direction 3 uses z2 - 4 and distance mark - z; the other direction uses z1 + 4 and z
			// - mark. The nearest street with a non-negative distance wins.
			float m = street.z1 + 4;
			float d = myActor.getZ() - m;
			if(myMan.getDirection() == 3) {
				m = street.z2 - 4;
				d = m - myActor.getZ();
			}
			if(d >= 0) {
				if(Float.isNaN(distance) || d < distance) {
					myNextVehicleStreet = street;
					myNextVehicleStreetZ = m;
					distance = d;
				}
			}
		}
	}
	
	private void checkNextVehicleStreetCrossing() {
		boolean pass = false;
		// Fires once the man reaches or passes the mark in his direction of travel. With no street
		// ahead the mark is NaN, the comparison is false, and nothing fires.
		if(DirectionUtil.getSign(myMan.getDirection()) * (myMan.getZ() - myNextVehicleStreetZ) <= 0) {
			pass = true;
		}
		if(pass) {
			checkDangerVehicle();
		}
	}

	private void checkDangerVehicle() {
		Vehicle vehicle = findClosestDangerVehicle(myNextVehicleStreet);
		if(vehicle != null) {
			// The street's depth in z plus 5 meters of margin.
			float w = Math.abs(myNextVehicleStreet.z1 - myNextVehicleStreet.z2) + 5 * myMan.getLandscape().pixelsPerMeter;
			
			float vehicleMoveDir = DirectionUtil.getSign(vehicle.getDirection());
			float vehicleFrontSideX = vehicle.getX() + vehicle.getBoundsWidth() * vehicleMoveDir / 2;
			float humanDar = vehicleMoveDir * (myMan.getX() - vehicleFrontSideX);
			// Example: vehicle front 100 away at xSpeed 2 gives 50. Crossing 60 at zSpeed 0.5
			// gives 120. Since 50 < 120 the man waits.
			float vehdt = Math.abs(humanDar / vehicle.xSpeed);
			float humdt = Math.abs(w / myMan.zSpeed);
			// the vehicle arrives before the man is across, so wait
			boolean mustWait = vehdt < humdt;
			if(mustWait) {
				enterState(WAIT_VEHICLE);
				myWaitVehicleTimer = 500;
				return;
			}
			else {
				crossStreet();
			}
		}
		else {
			crossStreet();
		}
	}

	private void crossStreet() {
		enterState(WALK);
		updateNextVehicleStreet();
	}

	private Vehicle findClosestDangerVehicle(CarStreet street) {
		Vehicle res = null;
		float distance = Float.MAX_VALUE;
		for(int i = 0, n = street.getActors().size(); i < n; ++i) {
			Actor actor = street.getActors().get(i);
			if(!(actor instanceof Vehicle)) continue;
			Vehicle vehicle = (Vehicle)actor;
			float vehicleDirSign = DirectionUtil.getSign(vehicle.getDirection());
			float frontSideX = vehicle.getX() + vehicle.getBoundsWidth() * vehicleDirSign / 2;
			float d = vehicleDirSign * (myActor.getX() - frontSideX);
			// A vehicle whose front has not yet reached the man is a candidate, and the nearest
			// one is kept.
			if(d >= 0) {
				if(d < distance) {
					distance = d;
					res = vehicle;
				}
			}
			else {
				// the man is already beside the vehicle
				float backDistance = vehicleDirSign * (myActor.getX() - (vehicle.getX() - vehicle.getBoundsWidth() * vehicleDirSign / 2));
				// A man between a vehicle's front and back is returned at once, ahead of any
				// approaching vehicle.
				if(backDistance > 0) {
					return vehicle;
				}
			}
		}
		return res;
	}
	
}
