/*
 * Runs a smoke puff effect that switches on and off at fixed local hours of the stage moment and
 * reacts to wind, temperature and light. doStart builds the time monitor and the effect; attach
 * then adds the effect to the content container and subscribes to the monitor. Weather updates
 * pass wind and temperature to the effect, and clear and refill its puffs when the wind changes
 * while smoke is on. The play state changes smoothly whenever the time state and the effect
 * disagree.
 */
package yo.lib.outdoor;

import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.TextureRegion;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.CoreUtil;

import yo.lib.effects.smoke.Smoke;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class SmokePart extends LandscapePart {

	/**
	 * When Log2.debug is set, smoke is forced on regardless of the hour.
	 */
	private static boolean forceSmoke = Log2.debug;
	
	private Smoke smokeEffect;
	private LocalTimeMonitor onOffTimer;
	private EventListener stageListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updatePlayState();
		}
	};
	private EventListener timeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updatePlayState();
		}
	};

	public SmokePart() {
		super("smoke");
	}

	@Override
	protected void doStart() {
		onOffTimer = new LocalTimeMonitor();
		// FIXME: all hard coded
		ArrayList<LocalTimeMonitorEvent> states = new ArrayList<LocalTimeMonitorEvent>(Arrays.asList(
				new LocalTimeMonitorEvent(7, "on"), new LocalTimeMonitorEvent(10, "off"),
				new LocalTimeMonitorEvent(14, "on"), new LocalTimeMonitorEvent(16.083f, "off"),
				new LocalTimeMonitorEvent(19, "on"), new LocalTimeMonitorEvent(20, "off")));
		// Smoke is on from 7 to 10, 14 to 16.083 and 19 to 20, and off otherwise.
		onOffTimer.setStates(states);
		onOffTimer.setMoment(stageModel.momentModel.moment);

		TextureRegion[] puffTextures = myLandscape.getYoStage().getTextures().landscapeShareTask.getSpriteTree().buildTextures("Puff2");
		Smoke smoke = new Smoke();
		smokeEffect = smoke;
		smoke.setPuffTextures(puffTextures);
		float p = getVectorScale();
		// The 153-unit horizontal offset is converted with the same vector scale that sizes the
		// effect.
		smoke.setX(153 * p);
		smoke.setY(0);
		float scale = getVectorScale();
		smoke.setScaleX(scale);
		smoke.setScaleY(scale);
	}

	@Override
	protected void doDispose() {
		if (onOffTimer != null) {
			onOffTimer.stop();
			onOffTimer = null;
		}

		if (smokeEffect != null) {
			smokeEffect.dispose();
			smokeEffect = null;
		}

	}

	@Override
	protected void doAttach() {
		getContentContainer().addChild(smokeEffect);
		onOffTimer.changeSignal.add(timeListener);
		updateWeather();
		smokeEffect.setPlay(isPlay());
	}

	@Override
	protected void doDetach() {
		getContentContainer().removeChild(smokeEffect);
		onOffTimer.changeSignal.remove(timeListener);
	}

    @Override
    protected void doPlay(boolean play) {
       smokeEffect.setPlay(play);
    }

    @Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather) {
			updateWeather();
        } else if (delta.light) {
            applyColorTransform();
        }
	}

	private void updateWeather() {
		float wind = stageModel.getWindSpeed2d();
		// Missing wind counts as calm and a missing temperature as 10; under Log2.debug the
		// temperature is pinned to 5.
		if (Float.isNaN(wind)) wind = 0;
		
		float temperature = stageModel.getWeather().temperature.getValue();
		if (Float.isNaN(temperature)) {
			temperature = 10;
		}
		if (Log2.debug) {
			temperature = 5;
		}
		smokeEffect.setTemperature(temperature);
		applyColorTransform();

		boolean windChanged = false;
		// Comparing before setting means the puffs are cleared and saturated only when the wind
		// actually changes, and only while smoke is on.
		if (smokeEffect.getWindSpeed() != wind) {
			smokeEffect.setWindSpeed(wind);
			windChanged = true;
		}
		if (isSmokeOn() && windChanged) {
			smokeEffect.clearPuffs();
			smokeEffect.saturate();
		}
		updatePlayState();
	}

    private void applyColorTransform() {
		// Winter picks the snow surface, and any other or null season picks ground. The light
		// distance is shared with HouseNightPart, so smoke and house get the same tint.
		String surface = CoreUtil.equalsNullSafe(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER) ? "snow" : "ground";
	   	float[] colorTransform = smokeEffect.requestColorTransform();
	   	stageModel.findColorTransform(colorTransform, HouseNightPart.lightDistance, surface);
		smokeEffect.applyColorTransform();
    }

    private void updatePlayState() {
		boolean smokeOn = isSmokeOn();
		// The effect is touched only on a mismatch, so repeated events with no change leave it
		// alone.
		if (smokeEffect.isPlay() != smokeOn) {
			if (smokeOn) {
				smokeEffect.smoothPlay();
			} else {
				smokeEffect.smoothStop();
			}
		}
	}

	private boolean isSmokeOn() {
		return CoreUtil.equalsNullSafe(onOffTimer.getCurrentStateName(), "on") || forceSmoke;
	}

}
