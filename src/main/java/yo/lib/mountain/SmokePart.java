/*
 * Plays a chimney smoke effect at a fixed spot in the mountains layer, only during set hours. A
 * LocalTimeMonitor moves between the named states "ok" and "" as the stage moment's time passes.
 * Smoke plays only while the part itself plays and the state is "ok", or alwaysPlay is set.
 * doStart must run before attach, because it creates both the timer and the smoke. Timer changes
 * switch the smoke smoothly when the moment is live, while weather changes switch it instantly.
 */
package yo.lib.mountain;

import java.util.ArrayList;

import rs.lib.render.TextureRegion;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.CoreUtil;

import yo.lib.effects.smoke.Smoke;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class SmokePart extends LandscapePart {
	
	/**
	 * This one value serves as both the parallax distance and the distance used to look up the
	 * smoke colour.
	 */
	public static float parallaxDistance = 7000;
	private static boolean alwaysPlay = false; 
			
	private Smoke smoke;
	private LocalTimeMonitor timer;
	private EventListener momentListener = new EventListener(){
		@Override
		public void onEvent (Event e) {
			smooth = stageModel.moment.isLive();
			updatePlay();
		}
	};
	/**
	 * When true, play changes fade through smoothPlay and smoothStop instead of switching at once.
	 */
	private boolean smooth = false; 
	
	public SmokePart(){
		super("smoke_mc");
		this.setParallaxDistance(parallaxDistance);
	}
	
	@Override
	protected void doStart(){
		timer = new LocalTimeMonitor();
		
		// hours of the day when the smoke is on ("ok") or off ("")
		ArrayList<LocalTimeMonitorEvent> events = new ArrayList<LocalTimeMonitorEvent>();
		events.add(new LocalTimeMonitorEvent(0.5f, "ok"));
		events.add(new LocalTimeMonitorEvent(3f, ""));
		events.add(new LocalTimeMonitorEvent(6f, "ok"));
		events.add(new LocalTimeMonitorEvent(7f, ""));
		events.add(new LocalTimeMonitorEvent(8f, "ok"));
		events.add(new LocalTimeMonitorEvent(9f, ""));
		events.add(new LocalTimeMonitorEvent(14f, "ok"));
				
		// This sets the end of the afternoon window at 14 + 65/60 ≈ 15.083 hours, which is 15:05.
		events.add(new LocalTimeMonitorEvent(14f + 65f/60, ""));
		events.add(new LocalTimeMonitorEvent(19f, "ok"));
		events.add(new LocalTimeMonitorEvent(20f, ""));
		
		this.timer.setStates(events);
		this.timer.setMoment(this.stageModel.momentModel.moment);
		
		TextureRegion[] textures = this.myLandscape.getYoStage().getTextures().landscapeShareTask.getSpriteTree().buildTextures("Puff2");
		
		float scale = this.getVectorScale();
		this.smoke = new Smoke();
		smoke.setPuffTextures(textures);
		// The position 1095, 35 and the 0.75 scale are given in vector units and multiplied by the
		// vector scale.
		smoke.setX(1095 * this.getVectorScale());
		smoke.setY(35 * this.getVectorScale());
		smoke.setScaleX(0.75f * scale);
		smoke.setScaleY(0.75f * scale);
		smoke.setTemperature(0);
	}
	
	@Override
	protected void doDispose(){
		// The timer and the smoke are both created in doStart, so a non-null timer means there is
		// smoke to dispose.
		if (this.timer != null) {
			this.timer.stop();
			this.smoke.dispose();
			this.smoke = null;
		}
	}
	
	@Override
	protected void doAttach(){
		this.getContentContainer().addChild(smoke);
		timer.changeSignal.add(momentListener);
		this.updateWind();
	}
	
	@Override
	protected void doDetach(){
		this.getContentContainer().removeChild(smoke);
		timer.changeSignal.remove(momentListener);
	}
	
	@Override
	protected void doPlay(boolean isPlay){
		updatePlay();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta){
		if (delta.all || delta.weather) {
			// A weather change resets smooth, so the smoke restarts at once instead of fading.
			smooth = false;
			updateWind();	
		}
		else if (delta.light) {
			updateColor();
		}
	}
	
	private void updateWind(){
		float speed = this.stageModel.getWindSpeed2d();
		// A NaN wind speed is treated as calm.
		if (Float.isNaN(speed)) speed = 0;
		if (smoke.getWindSpeed() != speed){
			smoke.setWindSpeed(speed);
			// Puffs that are already playing are cleared and then saturated, so none keep drifting
			// at the old wind speed.
			if (smoke.isPlay()){
				smoke.clearPuffs();
				smoke.saturate();
			}
		}
		updatePlay();
		updateColor();
	}
	
	private void updateColor(){
		float[] m = smoke.requestColorTransform();
		stageModel.findColorTransform(m, parallaxDistance);
		smoke.applyColorTransform();
	}
	
	private void updatePlay(){
		// Example: if the part is playing and the time is 2.0 hours, the state is "ok" and the
		// smoke plays; at 4.0 hours the state is "" and it stops.
		boolean play = this.isPlay() && (CoreUtil.equalsNullSafe(timer.getCurrentStateName(), "ok") || alwaysPlay);
		if (smoke.isPlay() != play) {
			// On the smooth path setPlay is not called here; only the immediate path sets it
			// directly.
			if (smooth) {
				if (play) smoke.smoothPlay(); else smoke.smoothStop();	
			}
			else{
				if (play) smoke.saturate(); else smoke.clearPuffs();
				smoke.setPlay(play);
			}
			
		}
	}
}
