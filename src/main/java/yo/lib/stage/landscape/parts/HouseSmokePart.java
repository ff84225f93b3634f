/*
 * Shows smoke rising from a house, lit for its distance and driven by wind speed and temperature.
 * A LocalTimeMonitor walks a list of timed "on"/"off" fire states, random unless setEvents
 * supplies them, and the smoke plays only while the part plays and the state is "on". doStart
 * builds the monitor and the Smoke object, so it must run before attach; attach adds the smoke,
 * listens for fire changes and runs a full update.
 */
package yo.lib.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.TextureRegion;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.effects.smoke.Smoke;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class HouseSmokePart extends LandscapePart {
	private static final float DEFAULT_TEMPERATURE = 10;
	public static boolean DEBUG = false;
	private Smoke mySmoke;
	private EventListener onFireChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			validateLife();
		}
	};
	private float myX = 0;
	private float myY = 0;
	private LocalTimeMonitor myFireMonitor;
	private float myDistance = 1000;
	/**
	 * Coordinates in land units; they are multiplied by the vector scale when applied to the
	 * smoke.
	 */
	private boolean mySmoothSwitch = true;
	private List<LocalTimeMonitorEvent> myEvents;
	private static final float START_AGE_MS = 300000;

	public HouseSmokePart(float distance) {
		this(distance, "smoke");
	}

	public HouseSmokePart(float distance, String name) {
		super(name);
		myDistance = distance;
	}

	/**
	 * Events passed to setEvents are used only if set before this runs, because the monitor copies
	 * the list here.
	 */
	@Override
	protected void doStart() {
		if (myEvents == null) {
			randomiseEvents();
		}
		myFireMonitor = new LocalTimeMonitor();
		myFireMonitor.setStates(myEvents);
		myFireMonitor.setMoment(getLandscape().getStageModel().momentModel.moment);
		TextureRegion[] puffTextures = myLandscape.getYoStage().getTextures().landscapeShareTask.getSpriteTree().buildTextures("Puff2");
		Smoke smoke = new Smoke();
		smoke.setPuffTextures(puffTextures);
		smoke.rotationEnabled = false;
		smoke.setDensityFactor(1);
		float vectorScale = getVectorScale();
		// Location is scaled by the vector scale here, as setLocation does after attach.
		smoke.setX(myX * vectorScale);
		smoke.setY(myY * vectorScale);
		mySmoke = smoke;
	}

	@Override
	protected void doDispose() {
		// The monitor and smoke exist only after doStart, so an unstarted part has nothing to
		// release.
		if (!myIsStarted) {
			return;
		}
		myFireMonitor.stop();
		mySmoke.dispose();
		mySmoke = null;
	}

	@Override
	protected void doAttach() {
		getContentContainer().addChild(mySmoke);
		myFireMonitor.changeSignal.add(onFireChange);
		update();
	}


	@Override
	protected void doDetach() {
		getContentContainer().removeChild(mySmoke);
		myFireMonitor.changeSignal.remove(onFireChange);	
	}

	@Override
	protected void doPlay(boolean value) {
		validateLife();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		float windSpeed = stageModel.getWindSpeed2d();
		if (delta.all || delta.weather) {
			update();
		} else if (delta.light) {
			updateLight();
		}

	}

	/**
	 * NaN wind is treated as calm and NaN temperature as 10; wind is pushed to the smoke only when
	 * it differs, and life is validated last so the play state reflects the new weather.
	 */
	private void update() {
		float windSpeed = stageModel.getWindSpeed2d();
		if (Float.isNaN(windSpeed)) {
			windSpeed = 0;
		}
		float temperature = stageModel.getWeather().temperature.value;
		if (Float.isNaN(temperature)) {
			temperature = DEFAULT_TEMPERATURE;
		}
		mySmoke.setTemperature(temperature);
		updateLight();
		if (mySmoke.getWindSpeed() != windSpeed) {
			mySmoke.setWindSpeed(windSpeed);
		}
		validateLife();
	}

	private void updateLight () {
		float[] colorTransform = mySmoke.requestColorTransform();
		stageModel.findColorTransform(colorTransform, myDistance);
		mySmoke.applyColorTransform();
	}

	/**
	 * Acts only on a change of play state: turning off clears existing puffs, turning on saturates
	 * the smoke before it plays.
	 */
	private void validateLife () {
		boolean validLife = checkLife();
		if (mySmoke.isPlay() != validLife) {
			if (!validLife) {
				mySmoke.clearPuffs();
			}
			if (validLife) {
				mySmoke.saturate();
			}
			mySmoke.setPlay(validLife);
		}
	}

	private boolean checkLife() {
		// The fire state name is compared null-safely, so before any state is reached the smoke
		// stays off; either debug flag forces it on.
		boolean validLife = isPlay() && CoreUtil.equalsNullSafe(myFireMonitor.getCurrentStateName(), "on");
		if (DEBUG || Log2.debug) {
			validLife = true;
		}	
		return validLife;
	}

	/**
	 * Builds three on/off windows, each "off" at least 0.5 after its "on": on in [7, 9] and off up
	 * to 10, on in [13, 15] and off up to 16, on in [17, 21] and off up to 23. For example an "on"
	 * at 8.2 gets its "off" in [8.7, 10].
	 */
	private void randomiseEvents() {
		myEvents = new ArrayList<LocalTimeMonitorEvent>();
		float date1 = RandomUtil.randomInRange(7.0f, 9.0f);
		float date2 = RandomUtil.randomInRange(date1 + 0.5f, 10);
		myEvents.add(new LocalTimeMonitorEvent(date1, "on"));
		myEvents.add(new LocalTimeMonitorEvent(date2, "off"));
		float date3 = RandomUtil.randomInRange(13, 15);
		float date4 = RandomUtil.randomInRange(date3 + 0.5f, 16);
		myEvents.add(new LocalTimeMonitorEvent(date3, "on"));
		myEvents.add(new LocalTimeMonitorEvent(date4, "off"));
		float date5 = RandomUtil.randomInRange(17, 21);
		float date6 = RandomUtil.randomInRange(date5 + 0.5f, 23);
		myEvents.add(new LocalTimeMonitorEvent(date5, "on"));
		myEvents.add(new LocalTimeMonitorEvent(date6, "off"));
	}

	public void setLocation(float x, float y) {
		myX = x;
		myY = y;
		// Before attach only the raw values are kept; doStart applies them scaled.
		if (!myIsAttached) {
			return;
		}
		float vectorScale = getVectorScale();
		mySmoke.setX(x * vectorScale);
		mySmoke.setY(y * vectorScale);
	}

	public void setEvents(List<LocalTimeMonitorEvent> events) {
		myEvents = events;
	}

	public Smoke getSmoke() {
		return mySmoke;
	}

}
