/*
 * Car that drives along a street lane with a simple following model. Each RUN tick picks a
 * preferred speed and deceleration from three limits: a tap-requested stop, an optional point of
 * interest where the car halts and fires onPoiStop, and the car ahead, found on each start and
 * kept at a random safe stop distance. STOPPED ticks count down a start delay, set when the car
 * ahead starts or after a tap-requested stop, and a honk delay after queuing behind a stopped car.
 * It also moves a spawn x clear of same-direction cars and tints the cabin, flasher and beacon
 * from the current light.
 */
package yo.lib.town.car;

import java.util.ArrayList;

import rs.lib.Range;
import rs.lib.DirectionUtils;
import rs.lib.action.Actor;
import rs.lib.action.ActorEvent;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.MotionEventWrapper;
import rs.lib.util.RandomUtil;

import yo.lib.effects.beaconLight.BeaconLight;
import yo.lib.town.Vehicle;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

public class Car extends Vehicle {

    public static final int BLUE_FLASHER_COLOR = 0x70a6ff;
    public static final int RED_FLASHER_COLOR = 0xff4e4a;
    public static final float SYMBOL_SCALE = 0.85f;
    public static final String EVENT_POI_STOP = "poiStop";

    /**
     * Acts only while stopped: one start in five is immediate, otherwise the delay is under 2000,
     * and one of those in a hundred is replaced by 5000 to 15000. The STOPPED branch of tick
     * consumes the delay.
     */
    private EventListener onPreviousCarStart = new EventListener() {

        @Override
        public void onEvent(Event e) {
            // when the car in front starts, start too after a delay
            if (myState == STOPPED) {
                if (Math.random() < 0.2) {
                    myStartDelayMs = 0;
                }
                else {
                    myStartDelayMs = (long)(Math.random() * 2000);
                    if (Math.random() < 0.01) {
                        myStartDelayMs = (long)((5 + (Math.random() * 10)) * 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Dispatches an ActorEvent named EVENT_POI_STOP when the car reaches its point of interest and
     * stops.
     */
    public Signal onPoiStop = new Signal();
    
    private static final Range MANUAL_STOP_RANGE = new Range(60000f, 90000f);

    // drivability
    private boolean myIsStopRequested = false;
    /**
     * -1 means no start is pending; myRequestedStopDelayMs is the delay applied once a
     * tap-requested stop has brought the car to rest.
     */
    private long myStartDelayMs = -1;
    private long myRequestedStopDelayMs = -1;
    // POI - point of interest
    private float myPoiX = Float.NaN;

    /**
     * Nearest same-direction car ahead as of the last start; this car listens to its onStart.
     */
    private Car myPreviousCar;
    /**
     * -1 when inactive; counts down while queued behind a stopped car, then the car honks once.
     */
    private long myPreviousCarStopHonkToleranceMs = -1;
    /**
     * Both gaps scale with the vector scale: the stop gap is 20 to 100 times it and the drive gap
     * 50 to 100 times it.
     */
    private float mySafeStopDistance = 0;
    private float mySafeDriveDistance = 0;
    /**
     * Scratch list cleared and refilled on each doFindVacantX call.
     */
    private ArrayList<Car> myTempCars = new ArrayList<Car>();
    protected BeaconLight myBeaconLight;
    private boolean myIsBeaconOn = false;
    private StreetLocation myPoi;
    protected int myFlasherColor = -1;

    public Car(StreetLife streetLife, String symbolName) {
        super(streetLife, symbolName, SYMBOL_SCALE);
        float vs = getLandscape().getVectorScale();
        mySafeStopDistance = (float) ((20 + 80 * Math.random()) * vs);
        mySafeDriveDistance = (float) ((50 + Math.random() * 50) * vs);
        setGroundLightPoint(35, 12);
    }

    @Override
    public void doDispose() {
        if (myPreviousCar != null) {
            myPreviousCar.onStart.remove(onPreviousCarStart);
        }
        super.doDispose();
    }

    @Override
    protected void doAdded() {
        super.doAdded();
        updateBeaconVisibility();
    }

    /**
     * The switch only handles RUN and STOPPED, so any other state goes straight to the beacon
     * tick. A POI arrival and a STOPPED tick with no pending start return early and skip the
     * beacon tick.
     */
    @Override
    public void tick(float dt) {
        super.tick(dt);
        float vs = getLandscape().getVectorScale();

        switch (myState) {
            case RUN:

                float locX = getScreenX();
                float drivePreferredSpeed = myPreferredSpeed;
                float drivePreferredAcceleration = myPreferredAcceleration;
                // Crawl speed used when the car is already inside its braking distance to the
                // point of interest.
                float tsdMax = 0.01f * vs;
                if (myIsStopRequested) {
                    drivePreferredSpeed = 0;
                }

                // handle POI
                if (!Float.isNaN(myPoiX)) {
                    // Positive while the point lies ahead in the travel direction; a negative
                    // value means it was passed, which counts as arrival.
                    float poiDist = (myPoiX - locX) * getDirectionSign();
                    if (poiDist < 0) {
                        // arrived at POI
                        stop();
                        myPoi = null;
                        myPoiX = Float.NaN;
                        handlePoiStop();
                        return;
                    }
                    else {
                        // Braking distance v²/2a at the preferred deceleration; if it exceeds the
                        // remaining distance, the needed deceleration v²/2d is used instead.
                        // Example: speed 0.2, acceleration 0.001, 10 left: braking needs 20, so
                        // acceleration becomes 0.002 and speed is capped at tsdMax.
                        float brakingDistance = xSpeed * xSpeed / myPreferredAcceleration / 2;
                        if (brakingDistance > poiDist) {
                            float speed = xSpeed;
                            drivePreferredAcceleration = speed * speed / poiDist / 2;
                        }
                        if (poiDist < brakingDistance) {
                            drivePreferredSpeed = Math.min(drivePreferredSpeed, tsdMax);
                        }
                    }
                }

                boolean previousCarStopped = false;
                if (myPreviousCar != null) {
                    // Edge-to-edge gap to the car ahead, and the braking distance for the closing
                    // speed rather than the absolute speed.
                    float dist = getDistance(myPreviousCar, this);
                    float speedDelta = xSpeed - myPreviousCar.xSpeed;
                    float brakingDistance = (speedDelta * speedDelta) / drivePreferredAcceleration / 2;
                    // Inside the safe stop distance plus braking distance the car may not go
                    // faster than the car ahead, and when closing it brakes hard enough to match
                    // speed before the safe gap. Example: gap 60, safe 40, closing 0.1,
                    // acceleration 0.0001: braking needs 50, more than 20, so acceleration becomes
                    // 0.01/20/2 = 0.00025.
                    if (dist <= mySafeStopDistance + brakingDistance) {
                        drivePreferredSpeed = Math.min(drivePreferredSpeed, myPreviousCar.xSpeed);
                        if (speedDelta > 0) {

                            if (brakingDistance > dist - mySafeStopDistance) {
                                drivePreferredAcceleration = (speedDelta * speedDelta)
                                        / (dist - mySafeStopDistance) / 2;
                            }
                        }
                        // Marks a queue stop: the car ahead is stopped and this car is not allowed
                        // to speed up.
                        if (drivePreferredSpeed <= xSpeed && myPreviousCar.myState == STOPPED) {
                            previousCarStopped = true;
                        }
                    }
                }

                tickSpeed(dt, drivePreferredSpeed, drivePreferredAcceleration);
                tickMotion(dt);
                // A speed near zero counts as standing still. The start delay is assigned after
                // stop() because stop() resets it to -1.
                if (Math.abs(xSpeed) < 0.0001f * vs) {
                    if (myIsStopRequested) {
                        stop();
                        myStartDelayMs = myRequestedStopDelayMs;
                    }
                    else if (previousCarStopped) {
                        // With vector scale 1 the honk delay is 1000 to 1005.
                        myPreviousCarStopHonkToleranceMs = (long)((1000 + Math.random() * 5) * vs);
                        stop();
                    }
                }
                break;

            case STOPPED:
                // The honk delay and the start delay run independently; both can expire on the
                // same tick.
                if (myPreviousCarStopHonkToleranceMs != -1) {
                    myPreviousCarStopHonkToleranceMs -= dt;
                    if (myPreviousCarStopHonkToleranceMs < 0) {
                        myPreviousCarStopHonkToleranceMs = -1;
                        honk();
                    }

                }
                if (myStartDelayMs != -1) {
                    myStartDelayMs -= dt;
                    if (myStartDelayMs < 0) {
                        myStartDelayMs = -1;
                        start();
                    }
                    // With a pending start the tick falls through to the beacon; without one it
                    // returns early.
                    break;
                }
                return;
        }

        if (myBeaconLight != null && myBeaconLight.isVisible()) {
            myBeaconLight.tick(dt);
        }

    }

    private void handlePoiStop() {
        
        ActorEvent ev = new ActorEvent(EVENT_POI_STOP, this);
        onPoiStop.dispatch(ev);
    }

    /**
     * Gap along the travel direction from car2 back to car1: with direction 2 the car ahead has
     * the larger screen x, otherwise the smaller. Subtracting the two half widths gives an
     * edge-to-edge gap, which is negative when the bodies overlap.
     */
    private static float getDistance(Car car1, Car car2) {
        float dist = car1.getDirection() == 2
                ? car1.getScreenX() - car2.getScreenX() : car2.getScreenX() - car1.getScreenX();
        dist -= car1.getBoundsWidth() / 2 + car2.getBoundsWidth() / 2;
        return dist;
    }

    @Override
    protected void updateLight() {
        super.updateLight();
        DisplayObject cabin = getContainer().getChildByName("cabin");
        if (cabin != null) doUpdateCabinLight(cabin);
        DisplayObject flasher = getContainer().getChildByName("flasher");
        if (flasher != null && flasher.isVisible()) {
            DisplayObjectContainer flasherCont = flasher instanceof DisplayObjectContainer ? (DisplayObjectContainer)flasher : null;
            DisplayObject flasherBody = flasherCont != null ? flasherCont.getChildByName("body") : null;
            DisplayObject flasherLamp = flasherCont != null ? flasherCont.getChildByName("lamp") : null;
            if (flasherBody != null) flasher = flasherBody;
            if (flasher != null) {
                flasher.setColorTransform(myLight);
            }
            if (flasherLamp != null) {
                float[] ctv = myAirLight;
                if (myFlasherColor != -1) {
                    ctv = colorTransform;
                    ColorTransform.setMultiplier(colorTransform, myFlasherColor);
                    ColorTransform.concat(colorTransform, myLight);
                }
                flasherLamp.setColorTransform(ctv);
            }
        }
        if (myBeaconLight != null) {
            updateBeaconLight();
        }
    }
    
    /**
     * Subclasses can override this to tint the cabin differently.
     */
    protected void doUpdateCabinLight(DisplayObject cabin) {
    	cabin.setColorTransform(myAirLight);
    }

    @Override
    protected void onTap(MotionEventWrapper ev) {
        super.onTap(ev);
        if (myState == RUN) {
            myIsStopRequested = true;
            myRequestedStopDelayMs = (long)RandomUtil.randomInRange(MANUAL_STOP_RANGE);
        }
        if (myState == IDLE) {
            start();
        }
        else if (myState == STOPPED) {
            if (myPreviousCar == null || myPreviousCar.myState != STOPPED
                    || !(getDistance(myPreviousCar, this) <= mySafeStopDistance)) {
                start();
            }
        }
    }

    /**
     * Scans the street's actors for the nearest car going the same way and ahead of this one,
     * using getX rather than screen x; on equal distances the first one found is kept, and null
     * means no car ahead.
     */
    private Car findPreviousCar() {
        float dist = Float.MAX_VALUE;
        Car prevCar = null;
        Street street = myLane.street;
        for (int i = 0, n = street.getActors().size(); i < n; i++) {
            Actor actor = street.getActors().get(i);
            if (actor instanceof Car) {
                Car car = (Car)actor;
                if (this == car) continue;
                if (getDirection() != car.getDirection()) continue;
                boolean carAhead = car.getX() > getX() == (getDirection() == 2);
                if (!carAhead) continue;
                float d = Math.abs(car.getX() - getX());
                if (prevCar == null || d < dist) {
                    dist = d;
                    prevCar = car;
                }
            }
        }
        return prevCar;
    }

    @Override
    protected float doFindVacantX(float x) {
        myTempCars.clear();
        Street street = myLane.street;
        for (int i = 0, n = street.getActors().size(); i < n; i++) {
            Actor actor = street.getActors().get(i);
            if (actor instanceof Car) {
                Car car = (Car)actor;
                if (this == car) continue;
                if (getDirection() != car.getDirection()) continue;
                int index = myTempCars.size();
                for (int j = 0, m = myTempCars.size(); j < m; j++) {
                    Car tempCar = myTempCars.get(j);
                    if (car.getX() > tempCar.getX() == (car.getDirection() == 2)) {
                        index = j;
                        break;
                    }
                }
                myTempCars.add(index, car);
            }
        }

        float dx = DirectionUtils.directionSign(getDirection());
        for (int i = 0, n = myTempCars.size(); i < n; i++) {
            Car car = myTempCars.get(i);
            boolean f = (car.getX() - x) * dx
                    - (car.getBoundsWidth() / 2 + getBoundsWidth() / 2 + mySafeDriveDistance) <= 0;
            f = f
                    && (x - car.getX()) * dx
                            - (car.getBoundsWidth() / 2 + getBoundsWidth() / 2 + car.mySafeDriveDistance) <= 0;
            if (f) {
                x = car.getX()
                        - (car.getBoundsWidth() / 2 + getBoundsWidth() / 2 + mySafeDriveDistance) * dx;
            }
        }
        return x;
    }

    /**
     * Always clears the old point; a new one is accepted only if it lies beyond a spot 50 times
     * the vector scale ahead. Example: scale 1, screen x 100, sign +1, point at 140: the spot is
     * 150, the distance is −10, and it is rejected.
     */
    public void setPoi(StreetLocation poi) {
        float vs = myLandscape.getVectorScale();
        myPoiX = Float.NaN;
        myPoi = null;
        if (poi != null) {
            // accept the poi only if it is far enough ahead of the car
            float drivePoiDirSign = getDirectionSign();
            float locX = getScreenX();
            float futureX = locX + 50 * vs * drivePoiDirSign;
            float poiDist = (poi.x - futureX) * drivePoiDirSign;
            if (poiDist > 0) {
                myPoi = poi;
                myPoiX = poi.x;
            }
        }
    }

    @Override
    public void start() {
        super.start();
        if (myPreviousCar != null) {
            myPreviousCar.onStart.remove(onPreviousCarStart);
        }
        myPreviousCar = findPreviousCar();
        if (myPreviousCar != null) {
            myPreviousCar.onStart.add(onPreviousCarStart);
        }
    }

    @Override
    protected void stop() {
        myIsStopRequested = false;
        myStartDelayMs = -1;
        super.stop();
    }

    /**
     * Only a real change updates visibility.
     */
    public void setBeaconOn(boolean value) {
        if (myIsBeaconOn != value) {
            myIsBeaconOn = value;
            updateBeaconVisibility();
        }
    }

    /**
     * Does nothing until the beacon light exists, for example before Ambulance.doAdded builds it.
     */
    protected void updateBeaconVisibility() {
        if(myBeaconLight != null) {
            myBeaconLight.setVisible(myIsBeaconOn);
            if (myIsBeaconOn) {
                updateBeaconLight();
            }
        }
    }

    /**
     * Copies the air light into the beacon's colour values, then notifies the beacon that they
     * changed.
     */
    protected void updateBeaconLight() {
        if (myBeaconLight != null) {
            ColorTransform.copy(myAirLight, myBeaconLight.ctv);
            myBeaconLight.ctvUpdated();
        }
    }

}
