/*
 * Animates small colored car lights sliding along a ramp, as a parallax landscape part. On attach
 * it inserts a sibling container directly above the ramp display object, copies the ramp's
 * position and scale onto it, and fills it with lights. Every stage change of all properties,
 * weather or light clears the lights and respawns them with new colors. A timer runs only while
 * the part plays; on each tick it moves every light by its speed and wraps it between the two
 * horizontal bounds. Detach stops the timer, removes the lights and the container, and unhooks the
 * tick listener.
 */
package yo.lib.building;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.color.ColorUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class SkylinePart extends LandscapePart {
	/**
	 * Daytime palette for the lights; repeated entries make those colors more likely to be picked
	 * at random.
	 */
	private static final int[] lightColors = new int[] {1074958, 2827915, 2827915, 0, 0, 8872611, 11150864, 11150864, 11150864, 13318412, 9264653}; 
	private static float frameRate = 25f;
	/**
	 * Horizontal ramp bounds in unscaled units; every use multiplies them by the vector scale.
	 */
	private static float minX = 10f;
	private static float maxX = 510f;
	
	public static String carLightSymbol = "ramp_car_light";
	
	private DisplayObjectContainer carLightsContainer;
	private ArrayList<RampLight> lightSprites;
	
	public SkylinePart () {
		super("ramp_mc");
		setParallaxDistance(1500f);
	}
	
	@Override
	protected void doAttach() {
		DisplayObjectContainer parent = getDob().parent;
		DisplayObjectContainer carLights = new DisplayObjectContainer();
		carLights.name = "carLights_" + ((DisplayObject)getDob()).name;
		// Inserted right after the ramp so the lights draw above it; the copied position and scale
		// put light coordinates in the ramp's own space.
		parent.addChildAt(carLights, parent.children.indexOf(getDob()) + 1);
		
		carLights.setX(getDob().getX());
		carLights.setY(getDob().getY());
		carLights.setScaleX(myDob.getScaleX());
		carLights.setScaleY(myDob.getScaleY());
		
		carLightsContainer = carLights;
		lightSprites = new ArrayList<RampLight>();
		
		refresh();
		
		timer.tickDispatcher.add(tickListener);
		syncTimer();
	}
	
	@Override
	protected void doDetach() {
		timer.stop();
		clearLights();
		carLightsContainer.parent.removeChild(carLightsContainer);
		timer.tickDispatcher.remove(tickListener);
	}
	
	@Override
	protected void doPlay(boolean value) {
		syncTimer();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta dm) {
		if (dm.all || dm.weather) {
			refresh();
		}
		else 
		if (dm.light) {
			applyLighting();
		}
	}

	private void refresh () {
		applyLighting();
	}
	
	private void applyLighting() {
		// The ramp gets the plain 1500-distance transform, while the light container gets the
		// 500-distance transform of the light kind.
		setDistanceColorTransform(myDob, 1500f);

		float[] carLightsCtv = carLightsContainer.requestColorTransform();
		stageModel.findColorTransform(carLightsCtv, 500f, "light");
		carLightsContainer.applyColorTransform();
		boolean darkForHuman = stageModel.light.isDarkForHuman();
		
		clearLights();

		spawnLights(darkForHuman);
	}
	
	/**
	 * Tick period is 1000/25 = 40 ms, multiplied by Log2.timeScale; as a field initializer, it
	 * exists before doAttach adds the listener.
	 */
	private Timer timer = new Timer((long)(1000f/frameRate * Log2.timeScale));
	
	private RampLight createLight(String symbol, boolean isDark) {
		RampLight light = new RampLight(2*getVectorScale(), 2*getVectorScale());
		carLightsContainer.addChild(light);
		light.movingRight = Math.random() < 0.5;
		// Base speed is 0.2 to 0.6 units per tick, with a 10% chance of a fast 1; the sign set
		// below encodes direction.
		float speed = (float)(0.4*Math.random() + 0.2);;
		if (Math.random() < 0.1) {
        	speed = 1;
        }
		light.speed = speed * getVectorScale();
        if (!light.movingRight) {
        	light.speed = -light.speed; 
        }
        lightSprites.add(light);
        int rgb;
        if (!isDark) {
        	rgb = RandomUtil.randomElement(lightColors);
        	rgb = ColorUtil.applyBrightness2(rgb, 0.2f);
        	light.setColor(rgb);
        }
        else {
        	// At night, lights moving right are white and lights moving left are red.
        	light.setColor((light.movingRight) ? 0xffffff : 0xff0000);
        }

		return light;
	}
	
	private void clearLights () {
		for (int i=0;i<lightSprites.size();i++) {
			RampLight l = lightSprites.get(i);
			l.parent.removeChild(l);
		}
		// The list is replaced rather than cleared, after each light is detached from its parent.
		lightSprites = new ArrayList<RampLight>();
	}	
	
	private void spawnLights (boolean isDark) {
		float vs = getVectorScale();
		clearLights();
		// Twenty lights go at random x on the ramp, and one more is added when dark.
		for (int i=0;i<20;i++) {
			RampLight l = createLight("light_" + (i+1) + "_mc", isDark);
			l.setX(RandomUtil.randomInRange(minX, maxX)*vs);
			l.setY(0);
		}
        
        if (isDark) {
			RampLight l = createLight("police_mc", isDark);
	        l.setX((float)(RandomUtil.randomInRange(minX, maxX)*vs));
	        l.setY(0);
        }
	}

	private void syncTimer () {
		timer.setRunning(isPlay());
	}
	
	private EventListener tickListener = new EventListener() {
		public void onEvent(Event event) {
			float vs = getVectorScale();
			for (int i=0;i<lightSprites.size();i++) {
				RampLight light = lightSprites.get(i);
				// Divided by timeScale because the timer period was multiplied by it: a speed of
				// 0.4*vs moves 0.4*vs per 40 ms tick at timeScale 1.
				light.setX(light.getX() + light.speed/Log2.timeScale);
				
				// wrap lights around the ramp
				if (light.getX() > maxX*vs) {
					// A light past 510*vs jumps to 10*vs and keeps its direction, so it loops the
					// ramp.
					light.setX(minX*vs);
				}
				else 
					if (light.getX() < minX*vs) {
						light.setX( maxX*vs);
				}
			}
		}
	};	
}
