/*
 * Moves a Man along a list of street locations, one segment at a time. doStart consumes the first
 * location as the starting point. startNextRouteSegment then chooses a sub-script from where the
 * man stands and where the next location is: leave an entrance, enter one, walk along a street, or
 * walk along an avenue. Each walk's finish listener pops the reached location and makes it the
 * man's current one, then either continues or finishes when the list is empty. myRoute is kept by
 * reference and consumed, so the list passed in shrinks as the route progresses.
 */
package yo.lib.town.man;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.Script.ScriptFinishEvent;

import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.EntranceLocation;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLocation;

public class ManRouteScript extends ManScript {

	private ArrayList<StreetLocation> myRoute;

	public ManRouteScript(Man man, ArrayList<StreetLocation> route) 
	{
		super(man);
		
		if (route.size() == 0) Log2.log("ManRouteScript(), route is empty");

		myRoute = route;
	}


	@Override
	protected void doStart() 
	{
		StreetLocation loc = myRoute.remove(0);
		// Reference comparison: the location is selected only if the man is not already on that
		// very object.
		if (myMan.streetLocation != loc) {
			myMan.selectStreetLocation(loc);
		}

		startNextRouteSegment();
	}
	
	
	@Override
	protected void doFinish() 
	{
		// The body is touched only while the man is not disposed.
		if (!myMan.isDisposed()) {
			myMan.getBody().stopAnimation();
		}

		if (myIsCancelled == false) myMan.exited();
	}

	
	private void startNextRouteSegment() 
	{
		if (myRoute.size() == 0) {
			Log2.log("startNextPathSegment(), myPath is empty");
			return;
		}
		
		// In debug builds a detached StreetLife aborts with an exception; otherwise it is logged
		// and the segment still starts.
		if (!myMan.getStreetLife().isAttached()) {
			String message = "StreetLife is not attached, man=" + myMan + ", man.parent=" + myMan.parent;
			if (Log2.debug) throw new RuntimeException(message); else Log2.error(message);
		}
		
		StreetLocation dstLocation = myRoute.get(0);
		
		Script script;
		// Leaving an entrance comes first: the exit script is built toward the next location's z,
		// and onExitEntrance then advances the route.
		if (myMan.streetLocation instanceof EntranceLocation) {
			EntranceLocation entrance = (EntranceLocation)myMan.streetLocation;
			script = entrance.createExitScript(myMan, dstLocation.z);
			script.onFinishSignal.add(onExitEntrance);
			runSubScript(script);

		} else 
		if (dstLocation instanceof EntranceLocation) {
			EntranceLocation entrance = (EntranceLocation)dstLocation;
			// A busy entrance replaces the whole remaining route with one random entrance on the
			// same street, requested with side 1 when the man faces direction 1 and side 2
			// otherwise, and planning starts again.
			if (entrance.isBusy()) {
				myRoute.clear();
				Street street = (Street)dstLocation.road;
		    	StreetLocation streetLocation = myMan.getStreetLife().getMenController().randomiseStreetEntrance(street, myMan.getDirection() == 1 ? 1 : 2);
				myRoute.add(streetLocation);
				startNextRouteSegment();
			} else {
				// The enter script is run through the man rather than as a sub-script, and no
				// finish listener is attached here.
				script = entrance.createEnterScript(myMan);
				myMan.runScript(script);
			}
		} else
		if (myMan.streetLocation.road instanceof Street) {
			Street street = (Street)myMan.streetLocation.road;
			float dstStreetX = dstLocation.x;
			// A NaN x on an avenue location means the crossing point is taken from the avenue at
			// the man's current z.
			if (dstLocation.road instanceof Avenue) {
				Avenue avenue = (Avenue)dstLocation.road;
				if (Float.isNaN(dstStreetX)) dstStreetX = avenue.getXForZ(myMan.getZ(), dstLocation.direction);
			}
			
			StreetWalkScript walkScript = new StreetWalkScript(myMan, street);
			walkScript.autoExit = false;
			walkScript.setTargetAnchor(dstLocation.anchor);
			walkScript.setTargetX(dstStreetX);
			walkScript.checkTargetOnTick = true;
			walkScript.onFinishSignal.add(onStreetWalkFinish);
			runSubScript(walkScript);
		} else
		if (myMan.streetLocation.road instanceof Avenue) {
			Avenue avenue = (Avenue)myMan.streetLocation.road;
			float avenueZ = dstLocation.z;
			
			if (dstLocation.road instanceof Street) {
				Street street = (Street)dstLocation.road;
				// A NaN z toward a street is replaced by a random z from that street.
				if (Float.isNaN(avenueZ)) avenueZ = street.randomiseZ();
			}
			
			// Direction is 3 when the target z is ahead of the man's z and 4 otherwise, including
			// equal z; the target x then follows from the avenue at that z and direction.
			myMan.setDirection(avenueZ > myMan.getZ() ? 3 : 4);
			ManAvenueWalkScript walkScript = new ManAvenueWalkScript(myMan, avenue);
			walkScript.setTargetZ(avenueZ);
			walkScript.setTargetX(avenue.getXForZ(avenueZ, myMan.getDirection()));
			walkScript.checkTargetOnTick = true;
			walkScript.onFinishSignal.add(onAvenueWalkFinish);
			runSubScript(walkScript);
		}

	}
	
	
    private EventListener onStreetWalkFinish = new EventListener () {
        @Override
        public void onEvent(Event event) 
        {
        	ScriptFinishEvent finishEvent = (ScriptFinishEvent)event;
			Script s = finishEvent.script;
			s.onFinishSignal.remove(this);
			
			// After a cancelled walk or with a disposed man nothing happens, so the route stops
			// without calling finish.
			if (!s.isCancelled() && !myMan.isDisposed()) {
				if (myRoute.size() == 0) {
					finish();
				} else {
					// The reached location becomes current; if it was the last one, the route
					// finishes instead of starting another segment.
					myMan.selectStreetLocation(myRoute.remove(0));
					if (myRoute.size() == 0) {
						finish();
					} else {
						startNextRouteSegment();
					}
				}
			}
        }
    };

    
    private EventListener onAvenueWalkFinish = new EventListener () {
        @Override
        public void onEvent(Event event) 
        {
        	ScriptFinishEvent finishEvent = (ScriptFinishEvent)event;
			Script s = finishEvent.script;
			s.onFinishSignal.remove(this);
			
			if (!s.isCancelled()) {
				if (myRoute.size() == 0) {
					finish();
				} else {
					// Unlike the street handler, a disposed man still has the location popped
					// here; only the selection is skipped.
					if (!myMan.isDisposed()) myMan.selectStreetLocation(myRoute.remove(0));
					if (myRoute.size() == 0) {
						finish();
					} else {
						startNextRouteSegment();
					}
				}
			}
        }
    };
    
    
    private EventListener onExitEntrance = new EventListener () {
        @Override
        public void onEvent(Event event) 
        {
        	ScriptFinishEvent finishEvent = (ScriptFinishEvent)event;
        	ManScript s = (ManScript)finishEvent.script;
			s.onFinishSignal.remove(this);
			
			if (!s.isCancelled()) {
				// After exiting, the next location counts as reached before any further walking.
				StreetLocation location = myRoute.remove(0);
				myMan.selectStreetLocation(location);
				if (myRoute.size() == 0) {
					Log2.log("ManRouteScript.onDoorwayScriptFinish(), myPath.length == 0, finish");
					finish();
				} else {
					startNextRouteSegment();
				}
			}
        }
    };
	
}
