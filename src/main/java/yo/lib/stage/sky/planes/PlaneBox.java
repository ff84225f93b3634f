/*
 * Runs the sky layer of jet planes. It spawns planes with a random route, trace length, scale and
 * speed, keeps the list of live ones, and passes play state and light changes on to them. Planes
 * add and remove themselves through planeAdded and planeRemoved. Each layout clears the layer and
 * may seed up to two planes mid-flight, and a 60-second timer adds more while content plays.
 */
package yo.lib.stage.sky.planes;

import java.util.ArrayList;

import rs.lib.FloatRange;
import rs.lib.Log2;
import rs.lib.atlas.TextureAtlas;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.geom.Line;
import rs.lib.render.ImageSprite;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.model.light.SunlightColorInterpolator;
import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.model.SkyModelDelta;

public class PlaneBox extends SkyPartBox {

	// parts
	
	public TextureAtlas atlas;
	
	// data
	
	private SunlightColorInterpolator mySunlightColorInterpolator = new SunlightColorInterpolator();
	
	private ArrayList<Plane> myPlanes = new ArrayList<Plane>();
	private Timer mySpawnTimer;
	private PlaneEesGenerator myEesGenerator;
	
	// listeners
	
	private EventListener tickSpawn = new EventListener() {
		public void onEvent(Event e) {
			float probability = getPlaneTickGenerationProbability();
			// On each 60-second tick a spawn is certain when at most one plane exists, and happens
			// one time in four when two or more do.
			if (Math.random() >= probability) return; // to make generation happen less often
			
			spawnPlane();
		}
	};
	
	/////////////////////////////////////////////
	// PUBLIC
	/////////////////////////////////////////////
	
	public PlaneBox (Sky parent) 
	{
		super(parent);
		
		myEesGenerator = new PlaneEesGenerator(this);
		myEesGenerator.setAngle(new FloatRange(2, 5));
		
		mySpawnTimer = new Timer(60 * 1000);
	}
	
	@Override
	protected void doSkyChange (ValueEvent e) {
		SkyModelDelta delta = (SkyModelDelta)e.value;
		
		// Cloud cover removes every plane; otherwise only deltas flagged all, air or light re-tint
		// the planes.
		int planeVisibility = getSkyModel().isCoveredWithClouds() ? 0 : 1;
		
		if (planeVisibility == 0)
			removeAll();
		else {
			YoStageModelDelta momentDelta = delta.stageDelta;
			if (momentDelta != null && (momentDelta.all || momentDelta.air || momentDelta.light))
				updateLight();
		}
	}
	
	private void updateLight() {
		for (int i = 0; i < myPlanes.size(); ++i)
			myPlanes.get(i).updateLight();
	}

	@Override
	protected void doLayout() {
		removeAll();
		saturatePlanes();
	}
	
	@Override
	protected void doContentPlay(boolean value) {
		// to all planes
		for (int i = 0; i < myPlanes.size(); ++i)
			myPlanes.get(i).setPlay(value);
		
		// planes spawn
		if (value) {
			mySpawnTimer.start();
			mySpawnTimer.tickDispatcher.addListener(tickSpawn);
		}
		else {
			mySpawnTimer.stop();
			mySpawnTimer.tickDispatcher.removeListener(tickSpawn);
		}
	}

	private void removeAll() {
		while (myPlanes.size() != 0) myPlanes.get(0).dispose();
	}
	
	void planeAdded (Plane plane) {
		myPlanes.add(plane);
	}
	
	void planeRemoved (Plane plane) {
		int i = myPlanes.indexOf(plane);
		if (i == -1) {
			Log2.warning("planeRemoved(), plane not found");
		} else {
			myPlanes.remove(i);
		}	
	}
	
	public int getNextPlaneIndex () {
		// This is the current count, so names can repeat once planes have been removed.
		return myPlanes.size();
	}
	
	public void debugSpawnPlane() {
		spawnPlane();
	}
	
	private void saturatePlanes() {
    	// Half of all layouts seed nothing; the rest seed one plane, or two with 30% chance, each
    	// at a random phase so it appears mid-route.
    	if (Math.random() < .5)
    		return;
    	
    	int numPlanes = 1;
    	if (Math.random() < .3f)
    		numPlanes = 2;
    	
    	for (int i = 0; i < numPlanes; ++i)
    		spawnPlane().setPhase((float)Math.random());
	}
	
    private float getPlaneTickGenerationProbability() {
    	return (myPlanes.size() > 1) ? .25f : 1;
    }
    
    private Plane spawnPlane () {
        Plane plane = new Plane( this, "JetPlane");
        Line jetEes = myEesGenerator.generateSegment();
        
        // The segment is set before the trace is resized, so the later setPlaneScale call rebuilds
        // the route using both the new trace width and the new scale.
        plane.setEntryExitSegment(jetEes);
        ImageSprite trace = plane.getTrace();
        float traceWidth = (float)(100 + Math.random() * 400);
        trace.setSize(traceWidth, trace.getHeight());
        
    	// Scale falls between .56 and 1.12, trace width between 100 and 500 units, and speed
    	// between 10 and 25 units per second.
    	float scale = RandomUtil.randomInRange(.4f, .8f) * 1.4f;
        plane.setPlaneScale(scale);

        float speed = (float)(10 + Math.random() * 15);
        plane.setSpeed(speed);
        plane.setPlay(true);
        addChild(plane.getSprite());
    
        return plane;
    }

	public SunlightColorInterpolator getSunlightColorInterpolator() {
		return mySunlightColorInterpolator;
	}
}
