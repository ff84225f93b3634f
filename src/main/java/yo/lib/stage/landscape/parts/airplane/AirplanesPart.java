/*
 * AirplanesPart spawns airplanes into the landscape after random delays and keeps a list of the
 * ones still alive. doInit creates a DelayScript on the stage model's ticker, and doAttach arms
 * it. Each time the delay finishes, onDelay spawns one plane and re-arms with a fresh random
 * delay. Planes remove themselves from myPlanes through onPlaneDisposed, so exits and doDetach
 * both keep the list in step. A "spawnAirplane" special event spawns one plane at once.
 */
package yo.lib.stage.landscape.parts.airplane;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.Range;
import rs.lib.action.ActorEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.script.DelayScript;
import rs.lib.time.Ticker;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.landscape.LandscapePart;

public class AirplanesPart extends LandscapePart {
	
	/**
	 * These are the default bounds for the random gap between spawns, passed to
	 * DelayScript.setDelay.
	 */
	private static final Range DELAY_RANGE = new Range(5000, 480000);
	
	private Airplane myDebugPlane;
		
	protected DelayScript myDelayScript;

	private EventListener onDelay = new EventListener() {
		public void onEvent(Event event) {
			// Ignores a finish event from a cancelled script, so a detach does not trigger a spawn
			// or a reschedule.
			if (myDelayScript.isCancelled()) return;
			spawn();
			scheduleSpawn();
		}
	};
	
	private EventListener onPlaneDisposed = new EventListener() {
		public void onEvent(Event event) {
			LandscapeActor plane = (LandscapeActor)((ActorEvent)event).actor;
			// Unsubscribes first, so each plane is removed from the list only once.
			plane.onDisposed.remove(onPlaneDisposed);
			int index = myPlanes.indexOf(plane);
			if (index == -1) {
				Log2.warn("plane not found");
			} else {
				myPlanes.remove(index);
			}
		}
	};
	
	public Range yRange = new Range(500, 850);
	public Range distanceRange = new Range(400, 2500);
	
	public float identityDistance = 1000;
	public float identityScale = 0.5F;
	public int color = 12627081;
	private ArrayList<Airplane> myPlanes = new ArrayList<Airplane>();
	protected Range myDelayRange = null;

    @Override
	protected void doInit()
	{
		Ticker ticker = getLandscape().getStageModel().ticker;
		myDelayScript = new DelayScript(1000);
		myDelayScript.setTicker(ticker);
		myDelayScript.onFinishSignal.add(onDelay);
		myDelayScript.setPlay(true);
	}
	
	protected void doDispose() {
		myDelayScript.onFinishSignal.remove(onDelay);
		myDelayScript = null;
	}
	
    @Override
	protected void doAttach()
	{
		scheduleSpawn();
	}
	
    @Override
	protected void doDetach()
	{
		// Stops future spawns before the existing planes are torn down.
		if (myDelayScript.isRunning()) myDelayScript.cancel();
		// each dispose removes the plane from the list via onPlaneDisposed
		int n = myPlanes.size();
		for(int i=0;i<n;i++) {
			// Always takes the current last element, because each dispose shrinks the list by one.
			myPlanes.get(myPlanes.size()-1).dispose();			
		}
	}
	
	protected void scheduleSpawn() {
		// Cancels any pending delay first, so only one spawn timer is ever running.
		if (myDelayScript.isRunning()) myDelayScript.cancel();
		long lng = RandomUtil.randomLong(myDelayRange);
		myDelayScript.setDelay(lng);
		myDelayScript.start();
	}
	
	protected boolean doSpecialEvent(String name)
	{
		if (CoreUtil.equalsNullSafe(name, "spawnAirplane")) {
			spawn();
			return true;
		}
		return false;
	}
	
	public AirplanesPart()
	{
		super();
		this.myDelayRange = DELAY_RANGE;
	}
	
	public void spawn()
	{
		float y = RandomUtil.randomInRange(yRange);
		y *= this.getVectorScale();
		
		DisplayObjectContainer planeMc = (DisplayObjectContainer)myLandscape.getYoStage().getTextures().aircraftsTask.getSpriteTree().buildDisplayObject("AirplaneMc");
		Airplane airplane = new Airplane(myLandscape, planeMc);
		airplane.setColor(this.color);
		airplane.identityDistance = identityDistance;
		airplane.identityScale = identityScale;
		airplane.distance = RandomUtil.randomInRange(distanceRange);
		// The on-screen size shrinks with distance. For example, distance 2000 with the default
		// identityDistance 1000 and identityScale 0.5 gives scale 1000/2000·0.5 = 0.25.
		airplane.setScale(airplane.identityDistance / airplane.distance * airplane.identityScale);
		airplane.autoSizeAndHitArea();
		airplane.speed = (0.07F * getVectorScale());
		airplane.manualRotationSpeed = 0.1308997F;
		
		airplane.setRotation(0);
		// About 30% of planes get a small random tilt of -5° to 5°, converted to radians; the rest
		// fly level.
		if (Math.random() < 0.3) {
			airplane.setRotation((float)(RandomUtil.randomInRange(-5, 5)*Math.PI / 180.0D));			
		}
		
		airplane.setDirection(Math.random() < 0.5D ? 1 : 2);
		// Each plane starts half its width outside the edge opposite its heading. Direction 2
		// flies right and starts left of 0; direction 1 starts past the land's right edge.
		float x = airplane.getDirection() == 2 ? -airplane.getWidth() / 2.0F : myLandscape.getLand().getWidth() + airplane.getWidth() / 2.0F;
		
		airplane.setX(x);
		airplane.setY(y);
		
		myLandscape.nestAtDistance(this.getContentContainer(), airplane, airplane.distance);
		
		// Only the most recent plane is kept in this field.
		myDebugPlane = airplane;

		airplane.onDisposed.add(onPlaneDisposed);
		myPlanes.add(airplane);
	}


}
