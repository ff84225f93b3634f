/*
 * Drives a car's ride as a loop. Start picks a point of interest, or none, and starts the car. A
 * POI-stop event arms a countdown, and when the countdown runs out a new target is picked and the
 * car restarts. The car's exit event cancels the script, and doFinish unhooks both listeners added
 * in doStart.
 */
package yo.lib.town.car;

import java.util.List;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.town.street.StreetLane;
import yo.lib.town.street.StreetLocation;

public class ClassicCarStreetRideScript extends CarScript {

 
  private EventListener onPoiStop = new EventListener() {
    @Override
    public void onEvent(Event event) {
      myStopFinishMs = POI_STOP_RANGE.getRandom();
    }
  };
  
  private EventListener onExit = new EventListener() {
    @Override
    public void onEvent(Event event) {
      cancel();
    }
  };

  private static final Range POI_STOP_RANGE = new Range(2000, 10000);
  
  // -1 means no stop is pending
  private float myStopFinishMs = -1;

  
  public ClassicCarStreetRideScript(Car car) {
    super(car);
    
    
  }
  
  @Override
  protected void doStart() {
    myCar.onExit.add(onExit);
    myCar.onPoiStop.add(onPoiStop);
    
    StreetLocation poi = randomisePoi();
    myCar.setPoi(poi);
    
    myCar.start();
  }
  
  @Override
  protected void doFinish() {
    myCar.onExit.remove(onExit);
    myCar.onPoiStop.remove(onPoiStop);
  }
  
  @Override
  protected void doTick(float t) {
    // myStopFinishMs counts down by t on each tick. Dropping below zero resets it to -1 before the
    // restart, so one stop triggers one restart. A value of exactly 0 waits one more tick.
    if (myStopFinishMs != -1) {
      myStopFinishMs -= t;
      if (myStopFinishMs < 0) {
        myStopFinishMs = -1;
        handleStopFinish();
      }
    }
  }
  
  private void handleStopFinish() {
    StreetLocation poi = randomisePoi();
    myCar.setPoi(poi);
    myCar.start();
  }
  
  private StreetLocation randomisePoi() {
    // About 80% of picks give null. Otherwise a random POI of the car's current lane is chosen,
    // and a lane whose list is null also gives null.
    boolean choice = Math.random() < 0.8;

    StreetLocation nextPoi = null;

    if (choice) {
      nextPoi = null;
    } else {
      StreetLane lane = myCar.getLane();
      List<StreetLocation> poiList = lane.pois;
      if (poiList != null) {
        int n = poiList.size();
        int index = (int) (Math.random() * n);
        StreetLocation poi = poiList.get(index);
        nextPoi = poi;
      }
    }
    
    return nextPoi;
  }
  
}
